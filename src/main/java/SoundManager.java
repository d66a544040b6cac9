import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

//******************************************************************
//Clase que administra los sonidos de la aplicación
//******************************************************************
public final class SoundManager
{
	public Sound sound = null;
	private String[] soundFiles = new String[]
	{
		"title.ott", "back.ott", "win.ott", "lose.ott"	//Definir los archivos de sonido
	};
	/**
	 * Exact byte counts for the files above, index for index. A missing or shorter file is
	 * swallowed, and that slot stays zero-filled.
	 */
	private int[] soundSizes = new int[]
	{
		122, 80, 25, 35
	};
	private byte[][] soundData = null;
	public int currentTrack;

	public SoundManager()
	{
		soundData = new byte[soundFiles.length][];
		DataInputStream stream = null;

		for (int i = 0; i < soundFiles.length; i++)
		{
			soundData[i] = new byte[soundSizes[i]];
			try
			{
				stream = new DataInputStream(getClass().getResourceAsStream(soundFiles[i]));
				stream.readFully(soundData[i]);
				stream.close();
				stream = null;
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (stream != null)
				{
					try
					{
						stream.close();
						stream = null;
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
	}

	public final void play(int soundID)
	{
		// Recorded even when the tune fails to build.
		currentTrack = soundID;
		stop();
		try
		{
			sound = new Sound(soundData[soundID], Sound.FORMAT_TONE);
			sound.getGain();
			switch (soundID)
			{
				case 2: //Se gano el nivel?
				case 3: //Se perdio el nivel?
					// Win and lose tunes play twice; every other tune gets 0, which loops it until
					// stop.
					sound.play(2);
					break;
				default:
					sound.play(0);
					break;
			}
		}
		catch (Exception ignored)
		{
		}
	}

	public final void stop()
	{
		try
		{
			if (sound != null)
			{
				sound.stop();
				sound = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
