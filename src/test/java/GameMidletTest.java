/*
 * Checks that launching shows the MainCanvas on the splash (state 7) at no more than 20 frames a
 * second, and that the splash moves through two logos to the title. A key before the title is
 * ignored, and one after it opens the title menu with track 0 playing. splashCentre draws the
 * intro into its own 128 x 128 image and reads the centre pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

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
		// the loop keeps to its 50 ms frames
		int painted = game.frameTimer;
		Thread.sleep(1000);
		// At 50 ms a frame, 1000 ms allows 20 frames, and one more covers a frame that straddles
		// the start or end.
		assertTrue(game.frameTimer - painted <= 21);
	}

	@Test
	public void splashShowsBothLogosThenTheTitleAndAKeyOpensTheTitleMenu() throws Exception
	{
		waitFor("logo1", () -> game.frameTimer >= 5);
		assertEquals(0x283c8c, splashCentre());
		// keys are ignored until the title shows
		press(FIRE);
		assertEquals(7, game.state);
		waitFor("logo2", () -> game.frameTimer >= 35);
		assertEquals(0x1e7846, splashCentre());
		waitFor("the title", () -> game.frameTimer > 61);
		assertEquals(0xe6b428, splashCentre());

		press(FIRE);
		assertEquals(0, game.state);
		assertEquals(0, game.soundManager.currentTrack);
		assertNotNull(game.soundManager.sound);
	}

	private int splashCentre()
	{
		Image screen = Image.createImage(128, 128);
		// drawIntro paints into the test's own image, so the sample does not depend on what the
		// emulator display shows; the mask drops alpha.
		game.drawIntro(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 64, 64, 1, 1);
		return pixel[0] & 0xffffff;
	}
}
