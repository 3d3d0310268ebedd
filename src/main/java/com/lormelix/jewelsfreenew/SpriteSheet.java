package com.lormelix.jewelsfreenew;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Scanner;
import javax.microedition.khronos.opengles.GL10;

/**
 * A texture of frames. Each line of the frame table gives a frame's place in the image, its size
 * and the offset of its top-left corner from the point it is drawn at: u v w h dx dy.
 */
final class SpriteSheet
{
    static final FloatBuffer vertices = MenuRenderer.toFloatBuffer(new float[8]);
    static final FloatBuffer texCoords = MenuRenderer.toFloatBuffer(new float[8]);
    static final float[] corners = new float[8];

    MenuRenderer menu;
    int imageId;
    int[][] frames;
    int texture;
    float width, height;
    float scale = 1.0f;

    SpriteSheet(MenuRenderer menu, int imageId, int tableId)
    {
        this.menu = menu;
        this.imageId = imageId;
        ArrayList<int[]> list = new ArrayList<int[]>();
        try (InputStream in = menu.game.context.getResources().openRawResource(tableId))
        {
            Scanner scanner = new Scanner(in);
            while (scanner.hasNextInt())
            {
                int[] frame = new int[6];
                for (int i = 0; i < 6; i++)
                {
                    frame[i] = scanner.nextInt();
                }
                list.add(frame);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        frames = list.toArray(new int[0][]);
    }

    /**
     * Binds a new texture holding the bitmap and returns its name; the bitmap is recycled.
     */
    static int loadTexture(GL10 gl, Bitmap bitmap)
    {
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return names[0];
    }

    /**
     * Draws the texture's region u, v (pixels) of size w x h at x, y, size w * scale x h * scale.
     */
    static void drawQuad(GL10 gl, int texture, float x, float y, float u, float v, float w, float h, float scale,
            float textureWidth, float textureHeight)
    {
        float right = x + w * scale;
        float bottom = y + h * scale;
        put(vertices, x, y, right, bottom);
        put(texCoords, u / textureWidth, v / textureHeight, (u + w) / textureWidth, (v + h) / textureHeight);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Puts the corners of a rectangle into the buffer in triangle strip order.
     */
    static void put(FloatBuffer buffer, float left, float top, float right, float bottom)
    {
        float[] c = corners;
        c[0] = c[4] = left;
        c[1] = c[3] = top;
        c[2] = c[6] = right;
        c[5] = c[7] = bottom;
        buffer.put(c).position(0);
    }

    void upload(GL10 gl)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeResource(menu.game.context.getResources(), imageId, options);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        texture = loadTexture(gl, bitmap);
    }

    void drawFrame(GL10 gl, int frame, int x, int y)
    {
        drawFrame(gl, frame, x, y, false);
    }

    void drawFrame(GL10 gl, int frame, int x, int y, boolean slide)
    {
        int[] f = frames[frame];
        if (slide)
        {
            x += (int) menu.slideOffset;
        }
        drawQuad(gl, texture, x + f[4] * scale, y + f[5] * scale, f[0], f[1], f[2], f[3], scale, width, height);
    }

    int getFrameWidth(int frame)
    {
        return frames[frame][2];
    }

    int getFrameHeight(int frame)
    {
        return frames[frame][3];
    }

    int getOffsetY(int frame)
    {
        return frames[frame][5];
    }
}
