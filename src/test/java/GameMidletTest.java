import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class GameMidletTest extends GameCase
{
	@Test
	public void startsOnTheSplashWithItsGameThreadRunning() throws Exception
	{
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
		assertSame(game, Display.getDisplay(midlet).getCurrent());
		assertEquals(7, game.state);
		frames(3);
		assertEquals(7, game.state);
	}
}
