/*
 * Draws the menu screens in an immediate style. handleTouch is called each frame with that frame's
 * touch and redraws the screen chosen by pendingStateCode. Each button both draws itself and
 * reports whether the touch hit it. An action either changes the shown screen through go, writes
 * game settings or high scores, or returns a code for the game to act on. The class also owns the
 * sprite sheets and fonts, uploading them one per frame after a GL context is created, and it
 * offers the GL helpers for backgrounds, clipping and flat-coloured quads.
 */
package com.lormelix.jewelsfreenew;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The menu screens drawn over the game, with their buttons, the high score tables, and the
 * textures, fonts, sounds and GL helpers that the game draws and plays with.
 */
final class MenuRenderer
{
    /**
     * Sent through game.postMessage, and the Activity answers it with the name dialog.
     */
    static final int MSG_PLAYER_NAME = 7; // asks the Activity for the player's name

    private static final String[] MODE_NAMES = {"NORMAL", "TIMED", "RELAXED", "ENDLESS"};

    JewelsGame game;
    SoundManager soundPlayer;
    GL10 gl;
    int unlockBits;
    boolean levelFinished;
    boolean reloadPending; // textures are uploaded one a frame while set
    boolean nameEntryDone;
    boolean gameOverFlag;
    int pendingStateCode; // the screen shown
    float slideOffset; // the screen slides in from the right
    BitmapFont[] textRenderers;
    FloatBuffer quadBuffer;
    int viewWidth = 480; // surface size in pixels
    int viewHeight = 320;

    private SpriteSheet[] sheets;
    private int uploadIndex;
    private boolean touched;
    private int touchX, touchY;
    private int scoreMode; // mode of the high score table shown
    private int resultRank; // place of the time-up score, -1 until the name is entered

    MenuRenderer(JewelsGame game, GL10 gl)
    {
        this.game = game;
        this.gl = gl;
        soundPlayer = new SoundManager(game);
        sheets = new SpriteSheet[] {
                new SpriteSheet(this, R.drawable.sheet0, R.raw.frames0),
                new SpriteSheet(this, R.drawable.sheet1, R.raw.frames1),
                new SpriteSheet(this, R.drawable.sheet2, R.raw.frames2),
                new SpriteSheet(this, R.drawable.sheet3, R.raw.frames3)};
        textRenderers = new BitmapFont[] {new BitmapFont(14), new BitmapFont(20)};
        // A 40 x 40 square centred on the origin, in triangle-strip order.
        quadBuffer = toFloatBuffer(new float[] {-20f, -20f, 20f, -20f, -20f, 20f, 20f, 20f});
        // Set so the first frames upload the textures before anything is drawn from them.
        reloadPending = true;
    }

    static FloatBuffer toFloatBuffer(float[] values)
    {
        // GL reads client arrays from native memory, so the buffer is direct and in native byte
        // order, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    SpriteSheet getSpriteSheet(int n)
    {
        return sheets[n];
    }

    /**
     * Uploads one texture a call, the sheets first, then the fonts.
     */
    void uploadNextTexture()
    {
        // Indices 0 to 3 are the sheets and 4 and 5 are the fonts, so a full reload takes six
        // calls.
        if (uploadIndex < sheets.length)
        {
            sheets[uploadIndex].upload(gl);
        }
        else
        {
            textRenderers[uploadIndex - sheets.length].upload(gl);
        }
        // After the last texture, the index goes back to 0, ready for the next new context.
        if (++uploadIndex == sheets.length + textRenderers.length)
        {
            uploadIndex = 0;
            reloadPending = false;
        }
    }

    void drawBackground()
    {
        gl.glColor4f(1f, 1f, 1f, 1f);
        sheets[0].drawFrame(gl, 0, 0, 0);
    }

    /**
     * Clips to a rectangle of the 480 x 320 game space; the caller disables GL_SCISSOR_TEST.
     */
    void setScissorRect(int x, int y, int w, int h)
    {
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        // GL counts window y from the bottom, so the top edge is flipped to 320 - y - h; for
        // example, 40, 20, 400, 100 on a 960 x 640 surface gives 80, 400, 800, 200.
        gl.glScissor(x * viewWidth / 480, (320 - y - h) * viewHeight / 320, w * viewWidth / 480, h * viewHeight / 320);
    }

    /**
     * Draws the vertices, centred on x, y, in the colours, untextured.
     */
    void drawQuad(int x, int y, FloatBuffer colours, FloatBuffer vertices)
    {
        // Texturing and the colour array change only for this draw and are restored after it, so
        // other drawing keeps the state that onSurfaceCreated set.
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colours);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
        gl.glPushMatrix();
        // The translation is pushed and popped, so the modelview matrix is left as it was.
        gl.glTranslatef(x, y, 0f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * The backing of the coin slots.
     */
    void drawQuadAt(int x, int y)
    {
        sheets[1].drawFrame(gl, 5, x, y);
    }

    void showScreen(int screen)
    {
        pendingStateCode = screen;
        game.phase = 1;
    }

    void beginSlideOut()
    {
        // handleTouch takes 40 off this each frame, so the text slides in over 12 frames.
        slideOffset = 480f;
    }

    /**
     * The Activity paused while a menu is shown: a touch that the pause cut off is dropped.
     */
    void markTouchPending()
    {
        game.touchPending = false;
    }

    /**
     * Draws the screen shown and acts on the touch; returns 0, or the code that JewelsGame.update
     * acts on: 1 and 2 start a new game, 3 resumes, 4 starts the next level, 5 saves and leaves,
     * 6 continues the saved game.
     */
    int handleTouch(GL10 gl, boolean touched, int x, int y)
    {
        this.gl = gl;
        this.touched = touched;
        touchX = x;
        touchY = y;
        // The press is cleared on the game so that it is handled only here.
        game.touchPending = false;
        slideOffset = slideOffset > 40f ? slideOffset - 40f : 0f;
        for (BitmapFont font : textRenderers)
        {
            font.setOffsetX((int) slideOffset);
        }
        int code = 0;
        switch (pendingStateCode)
        {
            case 0: // main menu
            {
                drawBackground();
                text(1, "JEWELS", 240, 30);
                // gameMode is set to each mode in turn so that calls made for that row, such as
                // isLevelFlagSet, see that mode. Afterwards it becomes the mode of the pressed
                // button, or goes back to the earlier value.
                int chosen = game.gameMode;
                for (int mode = 0; mode < 4; mode++)
                {
                    int y2 = 80 + 45 * mode;
                    game.gameMode = mode;
                    if (button(150, y2, true, false, MODE_NAMES[mode]))
                    {
                        chosen = mode;
                        code = 1;
                    }
                    if (game.isLevelFlagSet("iGAME_AVAILABLE") && button(330, y2, false, false, "CONTINUE"))
                    {
                        chosen = mode;
                        code = 6;
                    }
                }
                game.gameMode = chosen;
                if (button(90, 285, false, false, "SCORES"))
                {
                    go(2);
                }
                if (button(240, 285, false, false, "STATS"))
                {
                    go(3);
                }
                if (button(390, 285, false, false, "SETTINGS"))
                {
                    go(6);
                }
                break;
            }
            case 1: // pause
                panel("PAUSED");
                if (button(240, 150, true, false, "RESUME"))
                {
                    code = 3;
                }
                if (button(240, 200, true, false, "SAVE AND QUIT"))
                {
                    code = 5;
                }
                break;
            case 2: // high scores of modes 0-2
                drawBackground();
                text(1, MODE_NAMES[scoreMode] + " HIGH SCORES", 240, 24);
                for (int rank = 0; rank < 10; rank++)
                {
                    textRenderers[0].drawString((rank + 1) + ". " + game.getHighScoreName(scoreMode, rank), 120, 52 + 20 * rank, 2);
                    textRenderers[0].drawString(String.valueOf(game.getHighScore(scoreMode, rank)), 320, 52 + 20 * rank, 2);
                }
                if (button(150, 285, false, false, "NEXT"))
                {
                    // Cycles through 0, 1 and 2, so the ENDLESS table is never shown.
                    scoreMode = (scoreMode + 1) % 3;
                }
                if (button(330, 285, false, false, "BACK"))
                {
                    go(0);
                }
                break;
            case 3: // statistics
                drawBackground();
                text(1, "STATISTICS", 240, 24);
                // statTime is shown as seconds split into minutes; for example, 125 gives "2 min 5
                // s".
                lines(60, "Time played: " + game.statTime / 60 + " min " + game.statTime % 60 + " s",
                        "Rows of three: " + game.statGo3, "Rows of four: " + game.statGo4,
                        "Rows of five: " + game.statGo5, "Jewels collected: " + game.statJewels,
                        "Jokers used: " + game.statJokers, "Longest combo: " + game.statCombos,
                        "Total score: " + game.statScore);
                if (button(240, 285, false, false, "BACK"))
                {
                    go(0);
                }
                break;
            case 4: // the game is complete
                panel("CONGRATULATIONS!");
                lines(120, "You finished all levels", "Final score: " + game.score);
                if (button(240, 230, true, false, "MENU"))
                {
                    go(0);
                }
                break;
            case 5: // level complete
                panel("LEVEL " + (game.level + 1) + " COMPLETE");
                lines(80, "Score: " + game.score, "Rows of three: " + game.matchThreeCount,
                        "Rows of four: " + game.matchFourCount, "Rows of five: " + game.matchFiveCount,
                        "Jokers used: " + game.jokersUsed, "Time: " + game.levelElapsed / 1000 + " s");
                if (button(240, 250, true, false, "NEXT LEVEL"))
                {
                    code = 4;
                }
                break;
            case 6: // settings
            {
                drawBackground();
                text(1, "SETTINGS", 240, 24);
                // Only a changed music volume goes to the sound player; the effect volume is just
                // stored.
                int music = volumeRow(75, "MUSIC", game.musicVolume);
                if (music != game.musicVolume)
                {
                    game.musicVolume = music;
                    soundPlayer.setMusicVolume(music);
                }
                game.fxVolume = volumeRow(120, "EFFECTS", game.fxVolume);
                boolean vibration = game.isVibrationOn();
                if (button(240, 165, true, vibration, vibration ? "VIBRATION ON" : "VIBRATION OFF"))
                {
                    // Toggles the setting, storing 0 when vibration was on and 1 when it was off.
                    game.prefs.put("iVIBRATION", Integer.valueOf(vibration ? 0 : 1));
                }
                if (button(240, 210, true, false, "NAME: " + game.getPlayerName()))
                {
                    // The dialog opens on the UI thread, and the new name shows on a later frame.
                    game.postMessage(MSG_PLAYER_NAME);
                }
                if (button(240, 285, false, false, "BACK"))
                {
                    // Settings are saved on the way out, before the main menu slides in.
                    game.saveGame(false);
                    go(0);
                }
                break;
            }
            case 7: // results after time-up
                panel("TIME UP");
                lines(80, "Score: " + game.score);
                // Nothing beyond the score shows until the name dialog is confirmed.
                if (nameEntryDone)
                {
                    // This screen is redrawn every frame, so the negative resultRank makes sure
                    // the score is inserted and saved only once.
                    if (resultRank < 0)
                    {
                        resultRank = insertHighScore(game.score, game.gameMode);
                        game.saveGame(false);
                    }
                    lines(120, resultRank < 10 ? "Rank " + (resultRank + 1) + ": " + game.getPlayerName() : "No new high score",
                            "High score: " + game.getHighScore(game.gameMode, 0) + " " + game.getHighScoreName(game.gameMode, 0));
                    if (button(240, 240, true, false, "MENU"))
                    {
                        go(0);
                    }
                }
                break;
            case 8: // tutorial
                panel("HOW TO PLAY");
                lines(80, "Swap two neighbouring jewels to line up three or more.",
                        "Four in a row make a power jewel, five a special one.",
                        "Collect the jewels of the tasks on the left to earn a coin,",
                        "and bring each coin down to the bottom row.",
                        "A joker clears a whole row and column.");
                if (button(240, 250, true, false, "START"))
                {
                    // Records that the tutorial was seen, then code 2 starts the game.
                    game.prefs.put("iHAD_TUTORIAL", Integer.valueOf(1));
                    code = 2;
                }
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Puts the score into the mode's top ten under the player's name; returns its place, 10 when
     * it has none.
     */
    int insertHighScore(int score, int mode)
    {
        int rank = 10;
        // A score must beat an entry to pass it, so a tie ranks below the older score; for
        // example, a table of 500, 400, 300 and a score of 450 gives rank 1.
        while (rank > 0 && game.getHighScore(mode, rank - 1) < score)
        {
            rank--;
        }
        // Entries from rank down move one place and the tenth drops off; at rank 10 nothing moves
        // or changes.
        for (int i = 9; i > rank; i--)
        {
            game.putHighScore(mode, i, game.getHighScore(mode, i - 1));
            game.putHighScoreName(mode, i, game.getHighScoreName(mode, i - 1));
        }
        if (rank < 10)
        {
            game.putHighScore(mode, rank, score);
            game.putHighScoreName(mode, rank, game.getPlayerName());
        }
        return rank;
    }

    /**
     * Time is up: the level's figures go into the statistics, the results show, and the Activity
     * asks for the name under which the score enters the high scores.
     */
    void saveScoreAndShowResults()
    {
        game.collectStats();
        showScreen(7);
        // Both are reset before the message goes out, so screen 7 waits for this dialog and then
        // inserts this score.
        nameEntryDone = false;
        resultRank = -1;
        game.postMessage(MSG_PLAYER_NAME);
    }

    private void go(int screen)
    {
        showScreen(screen);
        beginSlideOut();
    }

    private void text(int font, String text, int x, int y)
    {
        textRenderers[font].setColor(1f, 1f, 1f, 1f);
        // The colour is reset to white each time, and align 3 centres the text on both x and y.
        textRenderers[font].drawString(text, x, y, 3);
    }

    private void lines(int y, String... lines)
    {
        for (String line : lines)
        {
            text(0, line, 240, y);
            // Lines are 24 pixels apart and centred on x 240.
            y += 24;
        }
    }

    private void panel(String title)
    {
        gl.glColor4f(1f, 1f, 1f, 1f);
        sheets[1].drawFrame(gl, 4, 240, 160, true);
        text(1, title, 240, 44);
    }

    private int volumeRow(int y, String label, int volume)
    {
        text(0, label + " " + volume, 150, y);
        if (button(300, y, false, false, "-"))
        {
            // The value is clamped to 0 to 100; for example, 5 minus 10 gives 0 and 95 plus 10
            // gives 100.
            volume = Math.max(0, volume - 10);
        }
        if (button(420, y, false, false, "+"))
        {
            volume = Math.min(100, volume + 10);
        }
        return volume;
    }

    /**
     * Draws a button centred on x, y (sheet 1: frames 0 and 1 wide, 2 and 3 narrow, the second of
     * each pressed or on) and tells whether this frame's touch hit it.
     */
    private boolean button(int x, int y, boolean wide, boolean on, String label)
    {
        SpriteSheet sheet = sheets[1];
        int frame = wide ? 0 : 2;
        // A hit means the touch lies within half the unpressed frame's width and height of the
        // centre.
        boolean hit = touched && Math.abs(touchX - x) * 2 < sheet.getFrameWidth(frame)
                && Math.abs(touchY - y) * 2 < sheet.getFrameHeight(frame);
        gl.glColor4f(1f, 1f, 1f, 1f);
        // The next frame is drawn while the button is pressed this frame or shown as on.
        sheet.drawFrame(gl, hit || on ? frame + 1 : frame, x, y, true);
        text(0, label, x, y);
        if (hit)
        {
            // Clearing touched makes this the only button that reacts to this frame's touch, since
            // later buttons see no touch.
            touched = false;
            soundPlayer.playEffect(11);
        }
        return hit;
    }
}
