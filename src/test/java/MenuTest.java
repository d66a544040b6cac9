/*
 * Exercises the menus. The title menu has four entries that LEFT and RIGHT cycle with wraparound,
 * and the last of them exits the MIDlet. Tests cover the help list (state 4) and its scroll
 * limits, the sound option (state 5) as a toggle, and the level select (state 6) bounded by the
 * saved level. From the title or from the in-game menu (subState 5), the back key returns to where
 * the screen was opened, with the cursor on the entry that opened it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MenuTest extends GameCase
{
	@Test
	public void titleMenuCyclesItsFourEntriesAndExitEndsTheMidlet() throws Exception
	{
		toTitle();
		// LEFT from entry 0 wraps to 3 and RIGHT from 3 wraps to 0; from 2, three LEFTs give 1, 0,
		// then 3.
		press(LEFT);
		assertEquals(3, game.menuIndex);
		press(RIGHT);
		assertEquals(0, game.menuIndex);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, game.menuIndex);
		press(LEFT);
		press(LEFT);
		press(LEFT);
		assertEquals(3, game.menuIndex);

		// Only the press is sent, with no release or frame wait, because the MIDlet ends and the
		// canvas stops painting.
		keys().keyPressed(FIRE);
		waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertNull(midlet.view);
		assertNull(game.soundManager.sound);
	}

	@Test
	public void helpListScrollsWithinItsBoundsAndGoesBackWhereItCameFrom() throws Exception
	{
		toTitle();
		press(RIGHT);
		press(FIRE);
		assertEquals(4, game.state);
		assertEquals(0, game.menuIndex);
		press(UP);
		assertEquals(0, game.menuIndex);
		// In the help list, menuIndex is a scroll offset that runs from 0 down to 4 minus the item
		// count, since four rows show. For example, 10 items give -6, and a negative value means
		// more than four items.
		int last = 4 - game.menuItems.size();
		assertTrue(last < 0);
		hold(DOWN);
		waitFor("the end of the list", () -> game.menuIndex == last);
		// Three more frames with DOWN still held prove the scroll stops at the limit.
		frames(3);
		release(DOWN);
		assertEquals(last, game.menuIndex);
		press(UP);
		assertEquals(last + 1, game.menuIndex);
		press(SOFT_RIGHT);
		assertEquals(0, game.state);
		assertEquals(1, game.menuIndex);

		// LEFT from help (entry 1) returns to the start entry. In the in-game menu, DOWN then FIRE
		// opens its second entry, help.
		press(LEFT);
		play();
		press(SOFT_LEFT);
		assertEquals(5, game.subState);
		press(DOWN);
		press(FIRE);
		assertEquals(4, game.state);
		press(SOFT_RIGHT);
		assertEquals(1, game.state);
		assertEquals(5, game.subState);
		assertEquals(1, game.menuIndex);
	}

	@Test
	public void soundOptionTogglesTheTuneOffAndOn() throws Exception
	{
		toTitle();
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(5, game.state);
		assertEquals(0, game.menuIndex);
		// LEFT switches sound off and drops the Sound object; RIGHT switches it on again and
		// restarts the title tune, track 0.
		press(LEFT);
		assertFalse(game.soundEnabled);
		assertNull(game.soundManager.sound);
		press(RIGHT);
		assertTrue(game.soundEnabled);
		assertNotNull(game.soundManager.sound);
		assertEquals(0, game.soundManager.currentTrack);
		press(SOFT_RIGHT);
		assertEquals(0, game.state);
		assertEquals(2, game.menuIndex);

		// Two RIGHTs from entry 2 wrap to entry 0, start.
		press(RIGHT);
		press(RIGHT);
		play();
		press(SOFT_LEFT);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(5, game.state);
		// Either key flips the setting. Here, with sound on, RIGHT turns it off, and LEFT brings
		// back the level tune, track 1.
		press(RIGHT);
		assertNull(game.soundManager.sound);
		press(LEFT);
		assertNotNull(game.soundManager.sound);
		assertEquals(1, game.soundManager.currentTrack);
		press(SOFT_RIGHT);
		assertEquals(1, game.state);
	}

	@Test
	public void levelSelectListsTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception
	{
		saveLevel(3);
		toTitle();
		press(FIRE);
		assertEquals(6, game.state);
		assertEquals(3, game.maxLevel);
		// With three levels unlocked, UP from index 0 wraps to 2 and DOWN from 2 wraps to 0.
		press(UP);
		assertEquals(2, game.menuIndex);
		press(DOWN);
		assertEquals(0, game.menuIndex);
		press(DOWN);
		press(DOWN);
		// FIRE is held so the loading screen (state 3) can be seen before the release. 48 is level
		// 3's map width in columns.
		keys().keyPressed(FIRE);
		waitFor("the loading screen", () -> game.state == 3);
		keys().keyReleased(FIRE);
		waitFor("level 3", () -> game.state == 1);
		assertEquals(3, game.level);
		assertEquals(48, game.mapCols);
		waitFor("play", () -> game.subState == 2);
	}
}
