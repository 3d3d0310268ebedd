/*
 * Loads the 21 effects into a SoundPool when built and plays them by index, keeping stream ids
 * only for looping effects 0 and 14 so that isPlaying and stopSound can find them later. Music
 * uses one MediaPlayer at a time, released before each new track. musicVolume is kept apart from
 * the player, so a volume set while no track plays still applies to the next one.
 */
package com.lormelix.jewelsfreenew;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/**
 * The effects (res/raw/fx0 to fx20) and the music (res/raw/music0 to music5).
 */
final class SoundManager
{
    JewelsGame game;
    SoundPool pool;
    int[] sounds = new int[21];
    /**
     * Only indices 0 and 14 are ever written by playEffect; any other entry stays 0.
     */
    int[] streams = new int[21]; // the streams of the looping effects, 0 when stopped
    MediaPlayer music;
    float musicVolume = 1.0f;

    SoundManager(JewelsGame game)
    {
        this.game = game;
        // At most 8 effects sound at once; the pool decides which stream gives way beyond that.
        pool = new SoundPool.Builder().setMaxStreams(8).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        for (int i = 0; i < sounds.length; i++)
        {
            // Each effect is found by name, fx0 to fx20, so the sounds array length must match the
            // number of raw files.
            sounds[i] = pool.load(game.context, resource(game.context, "fx" + i), 1);
        }
    }

    static int resource(Context context, String name)
    {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Plays effect id at the game's effect volume; 0 and 14 loop until stopSound.
     */
    void playEffect(int id)
    {
        // fxVolume is a percentage, so 50 gives 0.5 on both channels.
        float volume = game.fxVolume / 100.0f;
        boolean loop = id == 0 || id == 14;
        if (loop)
        {
            // Stopping first keeps a replay from leaving the earlier looping stream running with
            // its id lost.
            stopSound(id);
        }
        int stream = pool.play(sounds[id], volume, volume, 1, loop ? -1 : 0, 1.0f);
        if (loop)
        {
            // SoundPool.play returns 0 on failure; -1 is stored so isPlaying still reads true
            // while stopSound, which only stops positive ids, just clears the entry.
            streams[id] = stream == 0 ? -1 : stream;
        }
    }

    boolean isPlaying(int id)
    {
        return streams[id] != 0;
    }

    void stopSound(int id)
    {
        if (streams[id] > 0)
        {
            pool.stop(streams[id]);
        }
        streams[id] = 0;
    }

    void setMusicVolume(int volume)
    {
        musicVolume = volume / 100.0f;
        if (music != null)
        {
            music.setVolume(musicVolume, musicVolume);
        }
    }

    /**
     * Replaces the music with track 0-3 (the levels, looping), 4 (time up) or 5 (game complete).
     */
    void playMusic(Context context, int track)
    {
        if (music != null)
        {
            // The old player is released before it is replaced.
            music.release();
        }
        // MediaPlayer.create returns null if the track cannot be prepared, and music then stays
        // null.
        music = MediaPlayer.create(context, resource(context, "music" + track));
        if (music != null)
        {
            // Tracks 0 to 3 loop; 4 and 5 play once.
            music.setLooping(track < 4);
            music.setVolume(musicVolume, musicVolume);
            music.start();
        }
    }
}
