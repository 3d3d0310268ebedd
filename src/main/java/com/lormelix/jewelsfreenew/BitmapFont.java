/*
 * Builds a texture atlas of the 95 printable ASCII glyphs and draws strings from it as textured
 * quads. upload must run first: it measures each glyph, packs the glyphs into rows of a
 * 256-pixel-wide alpha texture, and keeps the GL object and texture handle that drawString later
 * uses. drawString reuses vertex and texture-coordinate arrays that only grow. It tints the white
 * glyphs with the setColor colour and shifts them by offsetX.
 */
package com.lormelix.jewelsfreenew;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import java.nio.FloatBuffer;
import javax.microedition.khronos.opengles.GL10;

/**
 * Text in the printable ASCII characters of the default typeface, drawn into a texture on upload.
 */
final class BitmapFont
{
    /**
     * Glyph i is character FIRST + i, which covers 32 (space) to 126.
     */
    static final int FIRST = 32;
    static final int COUNT = 95;
    static final int TEXTURE_WIDTH = 256;

    GL10 gl;
    int size;
    int texture;
    int textureHeight;
    int lineHeight;
    int offsetX;
    /**
     * Top-left pixel of each glyph in the texture, set by upload.
     */
    int[] glyphX = new int[COUNT];
    int[] glyphY = new int[COUNT];
    /**
     * The unrounded pen advance of each glyph; quads are ceil(advance) wide, but the pen moves by
     * the exact value.
     */
    float[] advance = new float[COUNT];
    float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 1.0f;
    float[] vertexArray = new float[0];
    float[] coordArray;
    FloatBuffer vertices;
    FloatBuffer texCoords;

    BitmapFont(int size)
    {
        this.size = size;
    }

    void upload(GL10 gl)
    {
        this.gl = gl;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(size);
        paint.setColor(0xffffffff);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this gives the full line height; for example, ascent -13.2 and
        // descent 3.5 give ceil(16.7) = 17.
        lineHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
        char[] chars = new char[COUNT];
        int x = 0, y = 0;
        for (int i = 0; i < COUNT; i++)
        {
            chars[i] = (char) (FIRST + i);
            advance[i] = paint.measureText(chars, i, 1);
            // Each cell gets two pixels of padding, and a glyph that would cross the 256-pixel
            // edge starts a new row lineHeight + 2 lower.
            int w = (int) Math.ceil(advance[i]) + 2;
            if (x + w > TEXTURE_WIDTH)
            {
                x = 0;
                y += lineHeight + 2;
            }
            glyphX[i] = x;
            glyphY[i] = y;
            x += w;
        }
        textureHeight = 1;
        // Smallest power of two that holds the last row; for example, a last row at y 38 with line
        // height 17 needs 55, which gives 64.
        while (textureHeight < y + lineHeight)
        {
            textureHeight *= 2;
        }
        Bitmap bitmap = Bitmap.createBitmap(TEXTURE_WIDTH, textureHeight, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < COUNT; i++)
        {
            // The baseline sits at glyphY - ascent, which puts the glyph's top at glyphY.
            canvas.drawText(chars, i, 1, glyphX[i], glyphY[i] - metrics.ascent, paint);
        }
        texture = SpriteSheet.loadTexture(gl, bitmap);
    }

    void setOffsetX(int offsetX)
    {
        this.offsetX = offsetX;
    }

    void setColor(float r, float g, float b, float a)
    {
        red = r;
        green = g;
        blue = b;
        alpha = a;
    }

    /**
     * Draws the text with its top-left corner at x, y; align 1 centres it on x, align 2 on y.
     */
    void drawString(String text, int x, int y, int align)
    {
        int n = text.length();
        if (n == 0)
        {
            return;
        }
        // Each character takes 12 floats, which is two triangles of three x, y pairs.
        if (vertexArray.length < n * 12)
        {
            vertexArray = new float[n * 12];
            coordArray = new float[n * 12];
            vertices = MenuRenderer.toFloatBuffer(vertexArray);
            texCoords = MenuRenderer.toFloatBuffer(coordArray);
        }
        float left = x + offsetX;
        if ((align & 1) != 0)
        {
            for (int i = 0; i < n; i++)
            {
                // Centring moves the start left by half the total advance of the string.
                left -= advance[glyph(text.charAt(i))] / 2;
            }
        }
        // Halving uses integer division, so a line height of 17 moves the top up by 8.
        float top = (align & 2) != 0 ? y - lineHeight / 2 : y;
        float bottom = top + lineHeight;
        for (int i = 0; i < n; i++)
        {
            int g = glyph(text.charAt(i));
            float w = (float) Math.ceil(advance[g]);
            float u = (float) glyphX[g] / TEXTURE_WIDTH;
            float v = (float) glyphY[g] / textureHeight;
            quad(vertexArray, i * 12, left, top, left + w, bottom);
            quad(coordArray, i * 12, u, v, u + w / TEXTURE_WIDTH, v + (float) lineHeight / textureHeight);
            left += advance[g];
        }
        // put advances the buffer position, so it is reset to 0 before GL reads from the start.
        vertices.put(vertexArray, 0, n * 12).position(0);
        texCoords.put(coordArray, 0, n * 12).position(0);
        gl.glColor4f(red, green, blue, alpha);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, n * 6);
    }

    static int glyph(char c)
    {
        // Characters outside 32 to 126 are drawn as '?'; for example, 'A' (65) gives 33 and a tab
        // gives 31.
        return c >= FIRST && c < FIRST + COUNT ? c - FIRST : '?' - FIRST;
    }

    /**
     * Writes a rectangle as two triangles.
     */
    static void quad(float[] a, int i, float left, float top, float right, float bottom)
    {
        // Vertices run (left,top), (right,top), (left,bottom), then (right,top), (left,bottom),
        // (right,bottom); positions and texture coordinates use the same layout.
        a[i] = a[i + 4] = a[i + 8] = left;
        a[i + 1] = a[i + 3] = a[i + 7] = top;
        a[i + 2] = a[i + 6] = a[i + 10] = right;
        a[i + 5] = a[i + 9] = a[i + 11] = bottom;
    }
}
