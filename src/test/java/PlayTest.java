/*
 * Plays level 1 through its opening text into play. The bomb key uses energy, a drop is picked up,
 * and walking scrolls the map to the first wave, which firing then hits. Other tests cover the
 * in-game menu, which pausing or hiding the canvas opens with the sound stopped, and the hero's
 * death through game over to the title. count tallies non-hero actors of one kind whose animation
 * is at least a given number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PlayTest extends GameCase
{
	private int count(int kind, int fromAnimation)
	{
		int n = 0;
		// Index 0 is the hero and is skipped. Because of the >= test, count(1, 3) counts kind-1
		// actors in animation 3 or any later one.
		for (int i = 1; i < game.actors.size(); i++)
		{
			Actor actor = (Actor)game.actors.elementAt(i);
			if (actor.kind == kind && actor.animation >= fromAnimation)
			{
				n++;
			}
		}
		return n;
	}

	@Test
	public void levelOnePlaysWalkScrollShootWaveBombAndPickup() throws Exception
	{
		toTitle();
		press(FIRE);
		press(FIRE);
		waitFor("the opening text", () -> game.state == 1);
		assertEquals(0, game.subState);
		press(FIRE);
		assertEquals(1, game.subState);
		waitFor("play", () -> game.subState == 2);
		Actor hero = (Actor)game.actors.elementAt(0);
		assertEquals(200, hero.energy);

		// Key '1' costs 100 of the hero's 200 energy and adds one kind-7 actor.
		press('1');
		waitFor("the bomb", () -> hero.energy == 100);
		assertEquals(1, count(7, 0));

		freeze();
		hero.hp = 200;
		// Seed 1 makes spawnDrop produce the same kind-12 drop on every run. hp is set to 200 so
		// the 50 it adds on DOWN shows as 250.
		game.random = new Random(1);
		hero.spawnDrop(hero.x, hero.groundLine);
		assertEquals(1, count(12, 0));
		resume();
		press(DOWN);
		assertEquals(250, hero.hp);
		assertEquals(0, count(12, 0));

		int startX = hero.x;
		hold(RIGHT);
		waitFor("the hero to walk", () -> hero.x > startX);
		waitFor("the map to scroll", () -> game.scrollX > 0);
		// The marker turns from 21 to 121 when the wave fires. The screen's right edge (scrollX +
		// 128) has then reached the waypoint's column times 16, and the wave adds two kind-1
		// actors and one kind-9 actor.
		waitFor("the first wave", () -> game.waypoints[1][0] == 121);
		release(RIGHT);
		assertTrue(game.scrollX + 128 >= game.waypoints[1][2] * 16);
		assertEquals(2, count(1, 0));
		assertEquals(1, count(9, 0));

		hold(FIRE);
		// Holding FIRE must bring a kind-1 actor into animation 3, the hit, and then 4, dying.
		waitFor("an enemy hit", () -> count(1, 3) > 0);
		waitFor("an enemy dying", () -> count(1, 4) > 0);
		release(FIRE);
	}

	@Test
	public void inGameMenuAndPauseStopTheGameUntilAKey() throws Exception
	{
		toTitle();
		play();
		press(SOFT_LEFT);
		assertEquals(5, game.subState);
		press(FIRE);
		assertEquals(2, game.subState);

		// Pausing opens the in-game menu and drops the sound. The first FIRE only wakes the game:
		// it restarts the level tune and stays in the menu.
		freeze();
		assertEquals(5, game.subState);
		assertNull(game.soundManager.sound);
		press(FIRE);
		assertEquals(5, game.subState);
		assertNotNull(game.soundManager.sound);
		assertEquals(1, game.soundManager.currentTrack);

		press(SOFT_RIGHT);
		assertEquals(2, game.subState);
		// Showing another screen in place of the canvas has the same effect as pausing. After the
		// canvas is back, the first FIRE wakes the game and the second takes the menu's first
		// entry, which resumes play.
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		waitFor("the menu", () -> game.subState == 5);
		assertNull(game.soundManager.sound);
		Display.getDisplay(midlet).setCurrent(game);
		waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() == game);
		press(FIRE);
		assertEquals(5, game.subState);
		press(FIRE);
		assertEquals(2, game.subState);
	}

	@Test
	public void heroWithNoHitPointsEndsTheGameAtTheTitle() throws Exception
	{
		toTitle();
		Actor hero = play();
		freeze();
		// The hero gets zero hit points and its hit animation (4) restarts from frame 0, so the
		// game's own update finds the death. Track 3 is the game-over tune, and the title then
		// plays track 0 with every actor removed.
		hero.hp = 0;
		hero.animation = 4;
		hero.frame = 0;
		resume();
		// the state changes just before its tune starts, in the same update
		waitFor("game over and its tune", () -> game.subState == 4 && game.soundManager.currentTrack == 3);
		waitFor("the title and its tune", () -> game.state == 0 && game.soundManager.currentTrack == 0);
		assertEquals(0, game.actors.size());
	}
}
