/*
 * Starts the game through GameLauncher before each test and checks sprite sheets, effects and
 * music. Every frame the game draws must exist in its sheet with a positive size. Effects 0 and 14
 * must stay tracked until stopped while other effects are never tracked. The music track and
 * volume must follow the level and the settings screen.
 */
package com.lormelix.jewelsfreenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class ArtAndSoundTest
{
    final GameLauncher launcher = new GameLauncher();
    JewelsActivity activity;
    JewelsGame game;

    @Before
    public void start()
    {
        launcher.start();
        activity = launcher.activity;
        game = launcher.game;
    }

    @Test
    public void everyDrawnFrameExists()
    {
        // highest frame drawn + 1 of sheets 0-3, see JewelsGame.draw, drawBoard, drawSprites
        int[] frameCounts = {2, 6, 374, 134};
        // drawFrame needs a GL10; StubGL.create supplies one for drawing in the test.
        GL10 gl = StubGL.create();
        for (int n = 0; n < 4; n++)
        {
            SpriteSheet sheet = game.renderer.getSpriteSheet(n);
            // An exact count, so the frame table may have neither missing nor extra lines.
            assertEquals(frameCounts[n], sheet.frames.length);
            for (int frame = 0; frame < frameCounts[n]; frame++)
            {
                // Passing slide true also adds the menu's slideOffset to x.
                sheet.drawFrame(gl, frame, 0, 0, true);
                assertTrue(sheet.getFrameWidth(frame) > 0 && sheet.getFrameHeight(frame) > 0);
            }
        }
        SpriteSheet jewels = game.renderer.getSpriteSheet(2);
        assertEquals(34, jewels.getFrameWidth(14));
        // The offset of -17 is half the width of 34, so this frame starts 17 pixels (times scale)
        // above its y.
        assertEquals(-17, jewels.getOffsetY(14));
        // Only checks that drawing text does not throw.
        game.renderer.textRenderers[1].drawString("Level 1", 70, 63, 3);
    }

    @Test
    public void loopingEffectPlaysUntilStopped()
    {
        SoundManager sound = game.renderer.soundPlayer;
        for (int id : new int[] {0, 14})
        {
            sound.playEffect(id);
            assertTrue(sound.isPlaying(id));
            assertTrue(shadowOf(sound.pool).wasResourcePlayed(resource("fx" + id)));
            // A game frame must not end the loop.
            launcher.frames(1);
            assertTrue(sound.isPlaying(id));
            sound.stopSound(id);
            assertFalse(sound.isPlaying(id));
        }
        sound.playEffect(11);
        // Effect 11 does not loop, so its streams entry stays 0.
        assertFalse(sound.isPlaying(11));
    }

    @Test
    public void musicFollowsLevelAndVolume()
    {
        // With this preference set, the one touch on NORMAL is expected to start level 0.
        game.prefs.put("iHAD_TUTORIAL", Integer.valueOf(1));
        touch(150, 80); // NORMAL
        assertEquals(0, game.level);
        MediaPlayer first = music("music0", true, 1.0f);
        game.renderer.showScreen(6);
        // One step down takes the volume from 100 to 90, which reaches the playing player as 0.9.
        touch(300, 75); // settings: music volume down
        assertEquals(90, game.musicVolume);
        assertEquals(0.9f, shadowOf(first).getLeftVolume(), 0.001f);
        game.renderer.showScreen(5);
        touch(240, 250); // NEXT LEVEL
        assertEquals(1, game.level);
        assertNotSame(first, music("music1", true, 0.9f));
        // The level change released the first player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        game.soundManager.playMusic(activity, 4);
        music("music4", false, 0.9f);
    }

    void touch(int x, int y)
    {
        game.pointerX = x;
        game.pointerY = y;
        game.touchPending = true;
        launcher.frames(1);
    }

    /**
     * Checks the current player's track, looping, playing state and left volume, and returns it so
     * callers can compare identities.
     */
    MediaPlayer music(String name, boolean looping, float volume)
    {
        MediaPlayer player = game.renderer.soundPlayer.music;
        assertEquals(resource(name), shadowOf(player).getSourceResId());
        assertEquals(looping, player.isLooping());
        assertTrue(player.isPlaying());
        assertEquals(volume, shadowOf(player).getLeftVolume(), 0.001f);
        return player;
    }

    int resource(String name)
    {
        return activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
    }
}
