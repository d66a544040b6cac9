/*
 * Stand-in for the Nokia Sound API, which no package registry serves. The phone's tone player
 * is a device, so this one takes the tune and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public Sound(byte[] data, int type)
	{
	}

	/**
	 * This always returns 0, where Nokia's Sound reports the gain last set with setGain.
	 */
	public int getGain()
	{
		return 0;
	}

	public void play(int loops)
	{
	}

	public void stop()
	{
	}
}
