/*
 * Builds the MainCanvas, shows it and starts its thread in the constructor, so the game runs
 * before startApp; pausing and destroying are forwarded to that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public MainCanvas view = null;
	public static GameMidlet instance;

	public GameMidlet()
	{
		instance = this;

		view = new MainCanvas(instance);
		Display.getDisplay(instance).setCurrent(view);
		new Thread(view).start();
	}

	public final void startApp()
	{
	}

	public final void pauseApp()
	{
		view.pause();
	}

	public final void destroyApp(boolean unconditional)
	{
		if (view.soundManager != null)
		{
			view.resetSound();
		}
		view = null;
	}
}
