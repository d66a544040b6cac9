/*
 * Runs each JUnit test against a live GameMidlet inside MicroEmulator's headless launcher. Before
 * each test it starts the launcher and waits for a new GameMidlet.instance whose view exists.
 * After each test it sets the exit flag and waits until the launcher's MIDlet is current again.
 * All timing goes through game.frameTimer, which the game thread advances as it paints, polled by
 * waitFor. Key helpers post events through the MIDlet's DisplayAccess and then wait frames so the
 * game's update has consumed them. The two record helpers read and write the first byte of record
 * 1 in the "RMSDATA" store as the saved level.
 */
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Starts GameMidlet in MicroEmulator's headless host for each test and plays it with the key
 * codes that MicroEmulator sends, through its own event queue.
 */
public abstract class GameCase
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	protected GameMidlet midlet;
	protected MainCanvas game;

	@Before
	public void startMidlet() throws Exception
	{
		// GameMidlet.instance is static and outlives the previous test, so the wait must see a
		// different object rather than just a non-null one.
		final GameMidlet before = GameMidlet.instance;
		// Asks MicroEmulator for in-memory record stores and loads the MIDlet class through the
		// system class loader, the one the tests themselves use.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
		// The view must exist as well, because game is read from it on the next lines.
		waitFor("the MIDlet", () -> GameMidlet.instance != before && GameMidlet.instance.view != null);
		midlet = GameMidlet.instance;
		game = midlet.view;
	}

	@After
	public void stopMidlet() throws Exception
	{
		// The wait for the launcher keeps the next test's startMidlet from overlapping this
		// MIDlet's shutdown.
		game.exitRequested = true;
		waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	protected void waitFor(String what, BooleanSupplier done) throws Exception
	{
		// The deadline is 20 s; fail throws, so the loop never runs past it.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(1);
		}
	}

	/** Waits until the game has painted n more frames. */
	protected void frames(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			final int painted = game.frameTimer;
			// Any change counts, so two paints between polls would pass as one; with 1 ms polls
			// and 50 ms frames that does not happen in practice.
			waitFor("a frame", () -> game.frameTimer != painted);
		}
	}

	protected DisplayAccess keys()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	protected void hold(int key) throws Exception
	{
		keys().keyPressed(key);
		// Waiting two frames lets the game's input update run at least once with the key down
		// before the caller moves on.
		frames(2);
	}

	protected void release(int key) throws Exception
	{
		keys().keyReleased(key);
		frames(2);
	}

	protected void press(int key) throws Exception
	{
		hold(key);
		release(key);
	}

	/** Waits out the splash and opens the title menu. */
	protected void toTitle() throws Exception
	{
		// 61 is the last splash frame, and keys sent before it are ignored (see GameMidletTest).
		waitFor("the splash", () -> game.frameTimer > 61);
		press(FIRE);
		assertTrue(game.state == 0);
	}

	/** From the title or the level select, starts the level under the cursor and waits for play. */
	protected Actor play() throws Exception
	{
		// From the title the first FIRE opens the level select, and the next starts the level
		// under its cursor.
		if (game.state == 0)
		{
			press(FIRE);
		}
		press(FIRE);
		waitFor("the level", () -> game.state == 1);
		// subState 0 is the level's opening text, which FIRE skips; play itself is subState 2, and
		// the hero is always actor 0.
		if (game.subState == 0)
		{
			press(FIRE);
		}
		waitFor("play", () -> game.subState == 2);
		return (Actor)game.actors.elementAt(0);
	}

	/** Pauses the MIDlet and waits until its game thread has stopped painting. */
	protected void freeze() throws Exception
	{
		// pauseApp is called directly. The loop samples frameTimer every 200 ms until two samples
		// match, so tests can then edit game fields without racing the game thread.
		midlet.pauseApp();
		int painted;
		do
		{
			painted = game.frameTimer;
			Thread.sleep(200);
		}
		while (painted != game.frameTimer);
	}

	/** Resumes from freeze: the first key only wakes the game, back leaves the in-game menu. */
	protected void resume() throws Exception
	{
		press(FIRE);
		if (game.state == 1 && game.subState == 5)
		{
			press(SOFT_RIGHT);
		}
	}

	protected static int savedLevel() throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("RMSDATA", true);
		// Passing true creates the store if it is missing, and an empty store reads as level 0.
		int level = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
		store.closeRecordStore();
		return level;
	}

	protected static void saveLevel(int level) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("RMSDATA", true);
		// addRecord appends. On an empty store it gets record ID 1, which savedLevel reads, but a
		// second call adds a later record that savedLevel never sees. Levels above 127 turn
		// negative in the byte.
		store.addRecord(new byte[] {(byte)level}, 0, 1);
		store.closeRecordStore();
	}
}
