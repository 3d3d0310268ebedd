package com.lormelix.jewelsfreenew;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Stand-in for the device and its launcher: starts JewelsActivity under Robolectric, calls its
 * renderer with StubGL at 480 x 320 and runs frames, the clock advancing 16 ms a frame. Reads one
 * command a line from standard input, in game coordinates (480 x 320): tap x y, drag x1 y1 x2 y2,
 * wait n (frames), type TEXT (into the open dialog, confirmed), pause, resume, quit. After each
 * line it prints the phase, menu screen, game mode, level and score. The game's classes are
 * instrumented, so that their clock, and with it the board, is the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lormelix.jewelsfreenew")
public final class GameLauncher
{
    ActivityController<JewelsActivity> controller;
    JewelsActivity activity;
    JewelsGame game;
    private GL10 gl;

    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(GameLauncher.class);
        for (Failure failure : result.getFailures())
        {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        System.out.println(start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
        {
            System.out.println(command(line));
        }
    }

    /**
     * Starts the Activity and its surface and runs frames until the menu is up.
     */
    String start()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        controller = Robolectric.buildActivity(JewelsActivity.class).setup();
        activity = controller.get();
        game = activity.game;
        gl = StubGL.create();
        activity.onSurfaceCreated(gl, null);
        activity.onSurfaceChanged(gl, 480, 320);
        frames(30);
        return status();
    }

    String command(String line)
    {
        String[] word = line.trim().split("\\s+", 2);
        String[] arg = word.length > 1 ? word[1].split("\\s+") : new String[0];
        switch (word[0])
        {
            case "tap":
                touch(MotionEvent.ACTION_DOWN, arg, 0);
                frames(1);
                touch(MotionEvent.ACTION_UP, arg, 0);
                frames(30);
                break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, arg, 0);
                frames(1);
                touch(MotionEvent.ACTION_MOVE, arg, 2);
                frames(1);
                touch(MotionEvent.ACTION_UP, arg, 2);
                frames(30);
                break;
            case "wait":
                frames(Integer.parseInt(arg[0]));
                break;
            case "type":
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) shadowOf(dialog).getView()).setText(word.length > 1 ? word[1] : "");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                frames(30);
                break;
            case "pause":
                controller.pause();
                frames(30);
                break;
            case "resume":
                controller.resume();
                frames(30);
                break;
            default:
                return "unknown command: " + line;
        }
        return status();
    }

    void frames(int count)
    {
        for (int i = 0; i < count; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.onDrawFrame(gl);
        }
    }

    private void touch(int action, String[] arg, int first)
    {
        float x = Float.parseFloat(arg[first]) * activity.view.getWidth() / 480f;
        float y = Float.parseFloat(arg[first + 1]) * activity.view.getHeight() / 320f;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.view.dispatchTouchEvent(event);
        event.recycle();
    }

    private String status()
    {
        synchronized (game)
        {
            return "phase " + game.phase + " screen " + game.renderer.pendingStateCode + " mode " + game.gameMode
                    + " level " + game.level + " score " + game.score;
        }
    }
}
