/*
 * Plays through GameLauncher commands and checks how the game handles hints, saving and
 * continuing, pausing, boards without moves and bonus timing. Private JewelsGame fields and
 * methods are reached by reflection. Each test starts a mode from the menu, lets the board settle,
 * then sets fields or lays a known board before driving taps, drags and waits.
 */
package com.lormelix.jewelsfreenew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JewelsGameTest
{
    private final GameLauncher launcher = new GameLauncher();
    private JewelsGame game;
    private GemSprite[][] grid;

    private Object get(String name) throws Exception
    {
        Field field = JewelsGame.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    private void set(String name, Object value) throws Exception
    {
        Field field = JewelsGame.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    /**
     * Invokes the first declared method with this name, so overloads are not told apart.
     */
    private Object call(String name, Object... args) throws Exception
    {
        for (Method method : JewelsGame.class.getDeclaredMethods())
        {
            if (method.getName().equals(name))
            {
                method.setAccessible(true);
                return method.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void start() throws Exception
    {
        // 170 is the menu entry of mode 2.
        start(170);
    }

    /**
     * Starts a game of the mode whose menu entry is at y from the main menu, through the tutorial,
     * and waits for the board to settle.
     */
    private void start(int y) throws Exception
    {
        launcher.start();
        game = launcher.game;
        launcher.command("tap 150 " + y);
        launcher.command("tap 240 250");
        launcher.command("wait 150");
        assertEquals(0, get("boardState"));
        grid = (GemSprite[][]) get("grid");
    }

    /**
     * Lays out a board without runs whose one move is at the top right: the kinds other than the
     * given one as (col + 2 * row) % 5, and the given kind at (6, 0), (7, 0) and (5, 1).
     */
    private void layBoard(int kind)
    {
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                int other = (col + 2 * row) % 5;
                // Skips the given kind: for kind 2 the others become 0, 1, 3, 4 and 5, so the
                // given kind appears only at the three placed cells.
                grid[col][row].kind = other < kind ? other : other + 1;
            }
        }
        grid[6][0].kind = kind;
        grid[7][0].kind = kind;
        grid[5][1].kind = kind;
    }

    private void saveQuitAndContinue()
    {
        // Pauses, quits with a save, and continues; the game must be back in play, phase 0.
        launcher.command("pause");
        launcher.command("tap 240 200");
        launcher.command("tap 330 170");
        launcher.command("wait 150");
        assertEquals(0, game.phase);
    }

    @Test
    public void aSwapThatMatchesNothingLeavesTheHintOnAMoveOfTheBoardShown() throws Exception
    {
        start();
        layBoard(6);
        // x 418 is column 6, so this drags (6, 0) down to (6, 1), which matches nothing and must
        // swap back.
        launcher.command("drag 418 20 418 60");
        launcher.command("wait 60");
        assertEquals(0, get("boardState"));
        assertEquals(6, grid[6][0].kind);
        int[] hint = { (Integer) get("hintCol"), (Integer) get("hintRow") };
        call("findMatches", false);
        // The hint must be the one findMatches computes for the board as shown.
        assertArrayEquals(new int[] { (Integer) get("hintCol"), (Integer) get("hintRow") }, hint);
    }

    @Test
    public void continueWithEveryRoundDoneKeepsTheLastCoin() throws Exception
    {
        start();
        set("taskProgress", get("taskGoal"));
        grid[3][2].kind = 7;
        saveQuitAndContinue();
        assertEquals(get("taskGoal"), get("taskProgress"));
        assertEquals(7, grid[3][2].kind);
    }

    @Test
    public void aRoundSavedWhileItsLastJewelFliesEndsAfterContinue() throws Exception
    {
        start();
        int[] matched = (int[]) get("taskMatched");
        for (int i = 0; i < (Integer) get("taskCount"); i++)
        {
            matched[i] = (Integer) call("getTaskTarget", i);
        }
        // One jewel of task 0 is short and counted as still flying when the game is saved.
        matched[0]--;
        ((int[]) get("taskPending"))[0] = 1;
        saveQuitAndContinue();
        layBoard(((int[]) get("taskColors"))[0]);
        // x 378 is column 5: moving (5, 1) up matches the task's kind in row 0, which supplies the
        // missing jewel.
        launcher.command("drag 378 60 378 20");
        launcher.command("wait 150");
        assertEquals(1, get("taskProgress"));
    }

    @Test
    public void anActivityPauseWhileACoinFliesLeavesTheLevelToEndOnResume() throws Exception
    {
        start();
        grid[3][7].kind = 7;
        set("boardState", 1);
        launcher.frames(1);
        // After one frame the coin is in flight but not yet counted.
        assertEquals(1, get("coinsPending"));
        launcher.command("pause");
        assertEquals(0, get("coinsCollected"));
        // Resuming from the pause must let the coin land and end level 0, with state code 5.
        launcher.command("tap 240 150");
        launcher.command("wait 300");
        assertEquals(0, game.level);
        assertEquals(5, game.renderer.pendingStateCode);
    }

    @Test
    public void aBoardWithoutMovesWhileTheLastCoinFliesEndsTheLevel() throws Exception
    {
        start();
        grid[3][7].kind = 7;
        set("boardState", 1);
        launcher.frames(1);
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                // Replaces the board with one without moves while the coin is still flying.
                grid[col][row].kind = (col + 2 * row) % 5;
            }
        }
        launcher.command("wait 300");
        assertEquals(1, game.phase);
        assertEquals(5, game.renderer.pendingStateCode);
    }

    @Test
    public void aTaskJewelArrivingWithTheBonusSpriteInTimedModeIsRecycled() throws Exception
    {
        // 125 is the menu entry of another mode, the timed one.
        start(125);
        GemSprite jewel = (GemSprite) call("obtainSprite");
        jewel.kind = ((int[]) get("taskColors"))[0];
        jewel.index = 0;
        jewel.state = 5;
        // A task jewel in state 5 with counter 29 and a bonus sprite with timer 95, so both finish
        // within the next two frames.
        jewel.counter = 29;
        call("createBonusSprite");
        ((GemSprite) get("bonusFish")).timer = 95;
        launcher.frames(2);
        assertEquals(1, ((int[]) get("taskMatched"))[0]);
        // The arrived jewel counts for task 0 and its sprite ends as kind 9.
        assertEquals(9, jewel.kind);
    }
}
