/*
 * Starts the game and checks that it comes up idle on the main menu, with no reload pending, phase
 * 1 and state code 0, and that tapping (240, 285) sets pending state code 3.
 */
package com.lormelix.jewelsfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JewelsActivityTest
{
    @Test
    public void startsToTheMainMenuAndTapsReachIt()
    {
        GameLauncher launcher = new GameLauncher();
        launcher.start();
        JewelsGame game = launcher.game;
        assertFalse(game.renderer.reloadPending);
        assertEquals(1, game.phase);
        assertEquals(0, game.renderer.pendingStateCode);
        launcher.command("tap 240 285");
        assertEquals(3, game.renderer.pendingStateCode);
    }
}
