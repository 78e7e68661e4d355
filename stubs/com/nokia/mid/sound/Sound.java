package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, a device's class that no registry serves.
 * It keeps only the play state that the game asks for; it makes no sound.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
	}

	/**
	 * Unlike Nokia's Sound, which returns to SOUND_STOPPED when playback ends, this stays
	 * SOUND_PLAYING until stop().
	 */
	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void stop()
	{
		state = SOUND_STOPPED;
	}

	public int getState()
	{
		return state;
	}
}
