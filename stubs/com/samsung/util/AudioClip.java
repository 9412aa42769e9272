package com.samsung.util;

/**
 * Stand-in for the handset's sound device, which no registry serves. It plays nothing; it only
 * keeps whether the clip is playing.
 */
public class AudioClip
{
    public boolean playing;

    public AudioClip(int type, String file)
    {
    }

    /**
     * Loop and volume are ignored in this stub.
     */
    public void play(int loop, int volume)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
