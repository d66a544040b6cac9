/*
 * Tests what happens when a level's last wave is cleared. Level 1 shows its story pages, then
 * loads level 2 with the same hero object and saves level 2. A higher saved level is never
 * lowered, and level 5 ends on scrolling credits that the back key leaves for the title.
 * clearLastWave sets up the clear while the game thread is frozen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LevelEndTest extends GameCase
{
	/** Brings play to the last waypoint with its wave fired, and its last enemy dying. */
	private void clearLastWave(Actor hero) throws Exception
	{
		freeze();
		for (int i = 0; i < game.waypoints.length; i++)
		{
			// A marker of 21 means a wave not yet fired, and 121 one that has fired (see
			// RulesTest), so adding 100 keeps every remaining wave from spawning.
			if (game.waypoints[i][0] == 21)
			{
				game.waypoints[i][0] += 100;
			}
		}
		game.waypointIndex = game.waypoints.length - 1;
		// After this the only actor besides the hero is one kind-4 actor, set up with the last
		// argument 5, so once it is gone the stage-clear check sees the last wave cleared.
		hero.spawnSprite(4, hero.x + 40, hero.groundLine, "/boss1.bin", 5);
		resume();
		// the win tune starts just after the state changes, in the same update
		waitFor("the level's end and the win tune", () -> game.subState == 3 && game.soundManager.currentTrack == 2);
		waitFor("the story", () -> game.frameTimer >= 50);
	}

	@Test
	public void clearingALevelShowsItsStoryThenLoadsTheNextWithTheHeroKept() throws Exception
	{
		toTitle();
		Actor hero = play();
		clearLastWave(hero);
		// Five story pages follow. Each FIRE moves textOffset on by two lines, and after a page's
		// last pair it moves to the next page at offset 0. For example, a five-line page takes
		// presses at offsets 0, 2 and 4.
		for (int page = 0; page < 5; page++)
		{
			Vector lines = game.storyPages[page];
			for (int line = 0; line < lines.size(); line += 2)
			{
				assertEquals(page, game.storyIndex);
				assertEquals(line, game.textOffset);
				press(FIRE);
			}
		}
		waitFor("level 2", () -> game.level == 2 && game.state == 1);
		// Every actor except the original hero has been dropped.
		assertSame(hero, game.actors.elementAt(0));
		assertEquals(1, game.actors.size());
		assertEquals(2, savedLevel());
		waitFor("play", () -> game.subState == 2);
	}

	@Test
	public void replayingAnEarlierLevelKeepsTheHigherSavedLevel() throws Exception
	{
		saveLevel(3);
		toTitle();
		clearLastWave(play());
		// Presses FIRE until the level changes, without counting story pages.
		while (game.level == 1)
		{
			press(FIRE);
		}
		waitFor("level 2", () -> game.state == 1);
		assertEquals(3, savedLevel());

		// A second GameCanvas loaded from the same store and saved with map 2 must not lower the
		// stored 3 either.
		GameCanvas other = new GameCanvas(midlet);
		other.loadRecord();
		other.mapNumber = 2;
		other.saveRecord();
		assertEquals(3, savedLevel());
	}

	@Test
	public void clearingLevelFiveShowsTheEndingAndBackReturnsToTheTitle() throws Exception
	{
		saveLevel(5);
		toTitle();
		// FIRE opens the level select at its first entry, and UP wraps to the last unlocked one:
		// index 4, which is level 5.
		press(FIRE);
		press(UP);
		assertEquals(4, game.menuIndex);
		Actor hero = play();
		assertEquals(5, game.level);
		clearLastWave(hero);
		// On level 5, FIRE stays in subState 3 and scrolls the credits on, rather than leaving as
		// the story pages do.
		int scrolled = game.creditScroll;
		press(FIRE);
		assertEquals(3, game.subState);
		assertTrue(game.creditScroll > scrolled);
		press(SOFT_RIGHT);
		waitFor("the title", () -> game.state == 0);
	}
}
