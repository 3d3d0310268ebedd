/*
 * Drives the jewel board through GameLauncher taps and frames, and reaches private JewelsGame
 * fields by reflection. start lays out a known board in which adjacent kinds differ by 1 across
 * and 2 down, modulo 5, so no three match. The tests then check that a matching swap removes and
 * refills, that a swap without a match goes back, and that a coin on the bottom row flies into its
 * slot. They also check that in mode 2 one collected coin ends the level.
 */
package com.lormelix.jewelsfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GemSpriteTest
{
    private final GameLauncher launcher = new GameLauncher();
    private JewelsGame game;
    private GemSprite[][] grid;

    private void tap(int x, int y)
    {
        // Sets touch and pointer coordinates together so the game sees the same point whichever it
        // reads.
        game.touchX = game.pointerX = x;
        game.touchY = game.pointerY = y;
        game.touchPending = true;
        launcher.frames(1);
    }

    private void tapCell(int col, int row)
    {
        // Cells are 40 pixels square from x 158, and 20 hits the centre: cell (3, 7) is tapped at
        // (298, 300).
        tap(158 + 40 * col + 20, 40 * row + 20);
    }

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
     * Starts a game of the mode from the main menu, through the tutorial, and waits for the board
     * to settle. Then lays out a board without runs whose one move is at the top right: kinds
     * (col + 2 * row) % 5, and kind 6 at (6, 0), (7, 0) and (5, 1).
     */
    private void start(int mode) throws Exception
    {
        launcher.start();
        game = launcher.game;
        // Menu entries are 45 pixels apart from y 80; the second tap goes through the tutorial.
        tap(150, 80 + 45 * mode);
        tap(240, 250);
        launcher.frames(200);
        assertEquals(0, game.phase);
        assertEquals(0, get("boardState"));
        grid = (GemSprite[][]) get("grid");
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                // Neighbours across differ by 1 and down by 2 modulo 5, so no row or column of the
                // same kind can form.
                grid[col][row].kind = (col + 2 * row) % 5;
            }
        }
        // Moving (5, 1) up makes three of kind 6 across row 0, the board's only move.
        grid[6][0].kind = 6;
        grid[7][0].kind = 6;
        grid[5][1].kind = 6;
    }

    private void assertBoardAtRest() throws Exception
    {
        assertEquals(0, get("boardState"));
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                GemSprite cell = grid[col][row];
                assertEquals(0, cell.state);
                assertEquals(0.0, cell.offsetX, 0.0);
                assertEquals(0.0, cell.offsetY, 0.0);
                assertTrue(cell.kind < 7 && !cell.destroy);
            }
        }
    }

    @Test
    public void matchingSwapExchangesRemovesAndRefills() throws Exception
    {
        start(0);
        // row 7: 5 5 6 5; moving the last 5 left makes a three
        grid[0][7].kind = 5;
        grid[1][7].kind = 5;
        grid[2][7].kind = 6;
        grid[3][7].kind = 5;
        tapCell(3, 7);
        tapCell(2, 7);
        // Right after the second tap, the tapped jewel is in state 2.
        assertEquals(2, grid[3][7].state);
        launcher.frames(100);
        assertBoardAtRest();
        assertEquals(6, grid[3][7].kind);
        // columns 0 to 2 lost their bottom jewel and moved down by one
        for (int col = 0; col < 3; col++)
        {
            for (int row = 1; row < 8; row++)
            {
                // Each cell now holds what was one row above: (col + 2 * (row - 1)) % 5. Row 0 was
                // refilled, so it is not checked.
                assertEquals((col + 2 * row - 2) % 5, grid[col][row].kind);
            }
        }
    }

    @Test
    public void swapWithoutMatchGoesBack() throws Exception
    {
        start(0);
        // Cell (3, 3) holds (3 + 6) % 5 = 4 and (4, 3) holds 0; the exchange makes no run.
        tapCell(3, 3);
        tapCell(4, 3);
        int n = 0;
        // Waits, up to 100 frames, for the kinds to change places mid-swap.
        while (grid[3][3].kind == 4 && n++ < 100)
        {
            launcher.frames(1);
        }
        assertEquals(0, grid[3][3].kind);
        assertEquals(4, grid[4][3].kind);
        launcher.frames(100);
        assertBoardAtRest();
        assertEquals(4, grid[3][3].kind);
        assertEquals(0, grid[4][3].kind);
    }

    @Test
    public void coinOnBottomRowIsCollectedIntoItsSlot() throws Exception
    {
        start(0);
        grid[3][7].kind = 7;
        set("boardState", 1);
        launcher.frames(1);
        GemSprite coin = null;
        // The coin leaves the grid, whose cell turns to 0, and is found in the activeSprites list.
        for (GemSprite s = (GemSprite) get("activeSprites"); s != null; s = s.next)
        {
            if (s.kind == 7)
            {
                coin = s;
            }
        }
        assertNotNull(coin);
        assertEquals(0, grid[3][7].kind);
        int n = 0;
        // Waits, up to 300 frames, for the flight to finish.
        while ((Integer) get("coinsCollected") == 0 && n++ < 300)
        {
            launcher.frames(1);
        }
        assertEquals(1, get("coinsCollected"));
        assertEquals(0, get("coinsPending"));
        assertEquals(game.slotPositions[0][0], coin.x, 0.0);
        assertEquals(game.slotPositions[0][1], coin.y, 0.0);
    }

    @Test
    public void levelEndsWhenAllCoinsAreIn() throws Exception
    {
        // Mode 2, the third entry at y 170, ends the level on its first coin.
        start(2);
        grid[3][7].kind = 7;
        set("boardState", 1);
        int n = 0;
        while (game.phase == 0 && n++ < 600)
        {
            launcher.frames(1);
        }
        assertEquals(1, game.phase);
        assertEquals(5, game.renderer.pendingStateCode);
        assertEquals(96, ((GemSprite) get("bonusFish")).timer);
        for (int col = 0; col < 8; col++)
        {
            for (int row = 0; row < 8; row++)
            {
                GemSprite cell = grid[col][row];
                // Every jewel has left the 320-pixel-high board and is in neither state 1 nor
                // state 9.
                assertTrue(cell.state != 1 && cell.state != 9 && cell.y + cell.offsetY > 320);
            }
        }
    }
}
