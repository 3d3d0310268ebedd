/*
 * Hosts the game on a GLSurfaceView and also serves as its renderer and touch listener. The GL
 * thread calls the surface and frame callbacks. The UI thread delivers touches, pauses and dialog
 * clicks. Each of these locks the JewelsGame object around its use of it. The game talks back
 * through a Handler on the main looper, which starts board drawing and opens the player name
 * dialog.
 */
package com.lormelix.jewelsfreenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game: a GL surface whose frames run the game, touch input scaled to the 480 x 320
 * game space, and the dialog that asks for the player's name.
 */
public final class JewelsActivity extends Activity implements GLSurfaceView.Renderer, View.OnTouchListener
{
    JewelsGame game;
    GLSurfaceView view;
    private volatile boolean gameStarted; // set by message 13, the board is drawn from then on

    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Each message carries its code as an Integer in obj; codes other than 13 and
            // MSG_PLAYER_NAME are ignored.
            int code = (Integer) msg.obj;
            if (code == 13)
            {
                gameStarted = true;
            }
            else if (code == MenuRenderer.MSG_PLAYER_NAME)
            {
                askPlayerName();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        game = new JewelsGame(this, this, handler);
        view = new GLSurfaceView(this);
        view.setRenderer(this);
        view.setOnTouchListener(this);
        setContentView(view);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        synchronized (game)
        {
            // Pausing is skipped until initSurface has made the surface ready.
            if (game.surfaceReady)
            {
                game.setPaused(true);
            }
        }
        view.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        view.onResume();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        synchronized (game)
        {
            // Only the first surface builds the game's 480 x 320 state; later ones keep it and
            // just swap in the new GL object.
            if (!game.surfaceReady)
            {
                game.initSurface(gl, 480, 320);
            }
            else
            {
                // a new GL context has lost the textures
                game.renderer.gl = gl;
                // While this flag is set, onDrawFrame skips the board; the menu renderer clears it
                // once every texture is uploaded again.
                game.renderer.reloadPending = true;
            }
        }
        // GL state belongs to the context, so it is set again for each new one: textured 2D
        // drawing with alpha blending from client-side vertex and texture arrays.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        synchronized (game)
        {
            game.renderer.viewWidth = width;
            game.renderer.viewHeight = height;
        }
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Maps game coordinates onto the whole surface whatever its size, with y running down: 0,
        // 0 is the top left and 480, 320 the bottom right.
        gl.glOrthof(0f, 480f, 320f, 0f, -1f, 1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public void onDrawFrame(GL10 gl)
    {
        synchronized (game)
        {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // The menu draws itself in update(), over the board.
            if (gameStarted && !game.renderer.reloadPending)
            {
                // update still runs every frame before the game starts and while textures reload,
                // so uploads and menus keep going.
                game.draw(gl);
            }
            game.update();
        }
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        // Scales view pixels to game space; for example, x 960 on a 1920-pixel-wide view becomes
        // 240.
        int x = (int) (event.getX() * 480f / v.getWidth());
        int y = (int) (event.getY() * 320f / v.getHeight());
        synchronized (game)
        {
            if (!game.surfaceReady)
            {
                return true;
            }
            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // The down point is kept so later moves can report the drag from it, and
                    // touchPending marks a new press for the game.
                    game.touchX = game.pointerX = x;
                    game.touchY = game.pointerY = y;
                    game.touchPending = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    game.pointerX = x;
                    game.pointerY = y;
                    // Drag is measured from the down point, not from the previous move.
                    game.dragDeltaX = x - game.touchX;
                    game.dragDeltaY = y - game.touchY;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    game.resetInput();
                    break;
            }
        }
        // Returning true keeps the move and up events of the gesture coming, even before the
        // surface is ready.
        return true;
    }

    private void askPlayerName()
    {
        final EditText input = new EditText(this);
        synchronized (game)
        {
            input.setText(game.getPlayerName());
        }
        // The dialog can't be cancelled, so it only closes through OK, and OK is what sets
        // nameEntryDone for the results screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.player_name)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        synchronized (game)
                        {
                            // Runs on the UI thread, so the game is locked here just as for
                            // touches; the name is trimmed before it is stored.
                            game.setPlayerName(input.getText().toString().trim());
                            game.renderer.nameEntryDone = true;
                        }
                    }
                })
                .show();
    }
}
