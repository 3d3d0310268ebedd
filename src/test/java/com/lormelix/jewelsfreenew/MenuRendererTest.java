/*
 * Drives the game through GameLauncher's text commands in 480 x 320 game coordinates, then checks
 * the menu screen code, phase, game mode, score, saved board, high scores and preferences. Each
 * test calls start first, since the launcher's activity and game exist only after it. The helpers
 * read the renderer's pending screen code and the private gem grid.
 */
package com.lormelix.jewelsfreenew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuRendererTest
{
    /**
     * JUnit makes a new test instance for each test method, so each test starts from its own
     * launcher.
     */
    private final GameLauncher launcher = new GameLauncher();
    private JewelsGame game;

    private void start()
    {
        launcher.start();
        game = launcher.game;
    }

    private int screen()
    {
        return game.renderer.pendingStateCode;
    }

    /**
     * Snapshots the board as gem kinds, read through reflection on the grid field, so two boards
     * can be compared as arrays.
     */
    private int[] kinds() throws Exception
    {
        Field field = JewelsGame.class.getDeclaredField("grid");
        field.setAccessible(true);
        GemSprite[][] grid = (GemSprite[][]) field.get(game);
        int[] kinds = new int[64];
        for (int i = 0; i < 64; i++)
        {
            // Flattens the 8 x 8 grid row by row: index 10 is row 1, column 2.
            kinds[i] = grid[i / 8][i % 8].kind;
        }
        return kinds;
    }

    @Test
    public void aNewGameOfEachModeStartsTheFirstAfterTheTutorial()
    {
        start();
        for (int mode = 0; mode < 4; mode++)
        {
            // Mode buttons sit 45 apart at x 150: mode 0 at y 80, mode 1 at 125, mode 2 at 170 and
            // mode 3 at 215.
            launcher.command("tap 150 " + (80 + 45 * mode));
            // Only the first new game, before the tutorial flag is set, shows screen 8, which the
            // tap at 240 250 closes; later modes go straight to phase 0.
            if (mode == 0)
            {
                assertEquals(8, screen());
                launcher.command("tap 240 250");
            }
            assertEquals(0, game.phase);
            assertEquals(mode, game.gameMode);
            launcher.command("pause");
            launcher.command("tap 240 200"); // save and quit
            assertEquals(0, screen());
        }
        assertEquals(1, game.prefs.get("iHAD_TUTORIAL"));
    }

    @Test
    public void pauseThenResume()
    {
        start();
        // y 125 is the row for mode 1.
        launcher.command("tap 150 125");
        launcher.command("pause");
        assertEquals(1, game.phase);
        assertEquals(1, screen());
        launcher.command("tap 240 150");
        assertEquals(0, game.phase);
    }

    @Test
    public void continueRestoresTheSavedBoardAndScore() throws Exception
    {
        start();
        launcher.command("tap 150 170");
        launcher.command("tap 240 250");
        launcher.command("wait 150");
        // Sets a known score so that its return after continue can be checked.
        game.score = 1230;
        int[] kinds = kinds();
        launcher.command("pause");
        launcher.command("tap 240 200");
        launcher.command("tap 150 80"); // another game replaces the board
        assertEquals(0, game.score);
        launcher.command("pause");
        launcher.command("tap 240 200");
        // x 330 on mode 2's row continues the saved game rather than starting a new one, as the
        // checks on mode, score and board show.
        launcher.command("tap 330 170");
        assertEquals(0, game.phase);
        assertEquals(2, game.gameMode);
        assertEquals(1230, game.score);
        assertArrayEquals(kinds, kinds());
    }

    @Test
    public void aTimeUpScoreEntersTheHighScoresUnderTheEnteredName()
    {
        start();
        launcher.command("tap 150 125");
        game.score = 4321;
        // 2200 frames of 16 ms make 35.2 s, past the 30 s, so time runs out and screen 7 asks for
        // a name.
        launcher.command("wait 2200"); // the timed mode starts with 30 s left
        assertEquals(7, screen());
        launcher.command("type ZED");
        assertEquals(4321, game.getHighScore(1, 0));
        assertEquals("ZED", game.getHighScoreName(1, 0));
        // The second place stays 0, so one finished game adds one entry.
        assertEquals(0, game.getHighScore(1, 1));
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart()
    {
        start();
        launcher.command("tap 390 285");
        launcher.command("tap 300 75");
        launcher.command("tap 300 120");
        launcher.command("tap 300 120");
        launcher.command("tap 240 165");
        launcher.command("tap 240 210");
        launcher.command("type ZED");
        launcher.command("tap 240 285");
        assertEquals(0, screen());
        // A second launcher builds a new activity and game, so the values checked below come back
        // from saved storage, not from fields left over.
        GameLauncher next = new GameLauncher();
        next.start();
        assertEquals(90, next.game.musicVolume);
        assertEquals(80, next.game.fxVolume);
        assertTrue(next.game.isVibrationOn());
        assertEquals("ZED", next.game.getPlayerName());
    }
}
