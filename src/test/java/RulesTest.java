/*
 * Checks single rules by calling game methods directly, mostly with the game thread frozen. These
 * cover text wrapping, waves firing once and stage clears, damage by kind, animation and cooldown,
 * and healing. They also cover attacks that start at frame 0, the partition of the draw order,
 * sprite parts placed with mirroring and rotation, and key bits with press and repeat timing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends GameCase
{
	@Test
	public void wrapTextFitsTheWidthBreaksAtNewlinesAndCutsAfterSpaces() throws Exception
	{
		// The width of four characters is the limit, so ten characters wrap into 4, 4 and 2.
		int four = game.font.stringWidth("\u4e00\u4e8c\u4e09\u56db");
		assertEquals(Arrays.asList("\u4e00\u4e8c\u4e09\u56db", "\u4e94\u516d\u4e03\u516b", "\u4e5d\u5341"),
				game.wrapText("\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341", game.font, four, ""));
		// A newline breaks the line even when the width of 100 would fit both words.
		assertEquals(Arrays.asList("ab", "cd"), game.wrapText("ab\ncd", game.font, 100, ""));
		// With " " as the last argument, the cut comes after a space, which stays at the end of
		// the first line.
		assertEquals(Arrays.asList("ab ", "cd ef"),
				game.wrapText("ab cd ef", game.font, game.font.stringWidth("ab cd"), " "));
	}

	@Test
	public void wavesFireOnceAndClearingThemMovesTheScrollBoundsToTheLevelsEnd() throws Exception
	{
		toTitle();
		Actor hero = play();
		freeze();
		// Before the screen reaches waypoint 1's column, spawnWave does nothing: the marker stays
		// 21 and only the hero exists.
		hero.spawnWave();
		assertEquals(21, game.waypoints[1][0]);
		assertEquals(1, game.actors.size());

		// This puts the screen's right edge, scrollX + 128, on the waypoint's column times 16, so
		// the wave fires once: the marker becomes 121, three actors are added, and a second call
		// adds none.
		game.scrollX = game.waypoints[1][2] * 16 - 128;
		hero.spawnWave();
		assertEquals(121, game.waypoints[1][0]);
		assertEquals(4, game.actors.size());
		hero.spawnWave();
		assertEquals(4, game.actors.size());

		// While the wave's actors live, the index stays at 1. Once only the hero remains it moves
		// to 2, and the scroll bounds become the columns of waypoints 0 and 2 times 16. A third
		// call does nothing, since wave 2 has not fired.
		hero.checkStageClear();
		assertEquals(1, game.waypointIndex);
		game.actors.setSize(1);
		hero.checkStageClear();
		assertEquals(2, game.waypointIndex);
		assertEquals(game.waypoints[0][2] * 16, game.scrollMinX);
		assertEquals(game.waypoints[2][2] * 16, game.scrollMaxX);
		hero.checkStageClear();
		assertEquals(2, game.waypointIndex);

		// Firing and clearing every remaining wave ends on the last waypoint with the level won
		// (subState 3) and the win tune, track 2.
		for (int wave = 2; wave < game.waypoints.length; wave++)
		{
			game.scrollX = game.waypoints[wave][2] * 16 - 128;
			hero.spawnWave();
			game.actors.setSize(1);
			hero.checkStageClear();
		}
		assertEquals(game.waypoints.length - 1, game.waypointIndex);
		assertEquals(3, game.subState);
		assertEquals(2, game.soundManager.currentTrack);
	}

	private Actor actor(int kind, String file, int animation)
	{
		// A kind's two stats sit side by side in unitStats at 2 * kind and 2 * kind + 1; for
		// example, kind 4 uses 8 and 9.
		Actor actor = new Actor(game.sprites, file, kind, game.unitStats[kind << 1], game.unitStats[(kind << 1) + 1]);
		actor.hp = game.unitMaxHp[kind];
		actor.animation = animation;
		return actor;
	}

	private void assertDamage(Actor hero, int kind, String file, int animation, int hitAnimation, int damage)
	{
		Actor target = actor(kind, file, animation);
		hero.applyDamage(target);
		assertEquals(hitAnimation, target.animation);
		assertEquals(game.unitMaxHp[kind] - damage, target.hp);
	}

	@Test
	public void damageDependsOnKindAnimationAndCooldown() throws Exception
	{
		toTitle();
		Actor hero = play();
		freeze();
		// Kind 1 in animation 2 goes to 3 and loses 30, but takes nothing while already in 3. Kind
		// 4 goes from 3 to 4 and loses 30, and kind 6 goes from 0 to 1 and loses 30, then nothing
		// while in 1. Kind 2 in 5 and kind 5 in 4 take nothing. Kind 9 moves from 3 to 4 without
		// losing hit points.
		assertDamage(hero, 1, "/guai1.bin", 2, 3, 30);
		assertDamage(hero, 1, "/guai1.bin", 3, 3, 0);
		assertDamage(hero, 2, "/guai2.bin", 5, 5, 0);
		assertDamage(hero, 4, "/boss1.bin", 3, 4, 30);
		assertDamage(hero, 5, "/boss2.bin", 4, 4, 0);
		assertDamage(hero, 6, "/factory.bin", 0, 1, 30);
		assertDamage(hero, 6, "/factory.bin", 1, 1, 0);
		assertDamage(hero, 9, "/property.bin", 3, 4, 0);

		// A kind-1 Monster on the hero's spot does no harm while the hero's cooldown is 2. At 0 it
		// takes 5 (300 to 295) and starts the hit animation, 4.
		Monster shot = new Monster(1, hero.x, hero.groundLine, false, game);
		hero.cooldown = 2;
		shot.attackFirst();
		assertEquals(300, hero.hp);
		hero.cooldown = 0;
		shot.attackFirst();
		assertEquals(295, hero.hp);
		assertEquals(4, hero.animation);

		// Recovery from 295 hp and 200 energy ends at the 300 cap with 180 energy. From 100 hp and
		// 10 energy neither value changes.
		recover(hero, 295, 200);
		assertEquals(300, hero.hp);
		assertEquals(180, hero.energy);
		recover(hero, 100, 10);
		assertEquals(100, hero.hp);
		assertEquals(10, hero.energy);
	}

	@Test
	public void hitsVolleysAndCloseAttacksStartFromTheirFirstFrame() throws Exception
	{
		toTitle();
		Actor hero = play();
		freeze();
		hero.animation = 1;
		hero.frame = 1;
		Actor bomb = actor(13, "/monster_bomb.bin", 1);
		bomb.x = hero.x;
		bomb.groundLine = hero.groundLine;
		// The bomb sits on the hero's spot. attackHero reports a hit and restarts the hero's hit
		// animation (4) at frame 0, though the hero was mid-way through animation 1.
		assertTrue(bomb.attackHero());
		assertEquals(4, hero.animation);
		assertEquals(0, hero.frame);

		// every randomInt below then answers 1: the volley, and the close attack, are chosen
		game.random = new Random()
		{
			public int nextInt()
			{
				return 2;
			}
		};
		Actor big = actor(5, "/boss2.bin", 1);
		// From animation 1, the boss picks the volley (animation 2) and starts it at frame 0.
		big.update();
		assertEquals(2, big.animation);
		assertEquals(0, big.frame);

		big.animation = 1;
		big.phase = 2;
		// With phase 2 and a ground line spacing - enemySpeed above the hero's, the same update
		// picks the close attack (animation 3) instead, again from frame 0.
		big.groundLine = hero.groundLine - (game.spacing - game.enemySpeed);
		big.update();
		assertEquals(3, big.animation);
		assertEquals(0, big.frame);
	}

	@Test
	public void drawOrderMovesKindsThreeAndFiveBehindTheRestOfTheirRange() throws Exception
	{
		// The two rows are parallel arrays, and the range runs from index 2 up to, but not
		// including, 6. Entries whose second-row value is 3 or 5 move to the end of the range, the
		// others keep their order, and both rows move together; indices 0 and 1 stay put.
		// MainCanvas.moveToBack and a fresh GameCanvas's partitionSprites must give the same
		// result.
		int[][] expected = {{0, 1, 4, 5, 2, 3}, {1, 6, 0, 1, 3, 5}};
		int[][] order = {{0, 1, 2, 3, 4, 5}, {1, 6, 3, 5, 0, 1}};
		game.moveToBack(order[0], order[1], 2, 6);
		assertArrayEquals(expected, order);
		order = new int[][] {{0, 1, 2, 3, 4, 5}, {1, 6, 3, 5, 0, 1}};
		new GameCanvas(midlet).partitionSprites(order[0], order[1], 2, 6);
		assertArrayEquals(expected, order);
	}

	private void recover(Actor hero, int hp, int energy)
	{
		hero.hp = hp;
		hero.energy = energy;
		hero.animation = 7;
		hero.frame = -1;
		// Runs update until the hero leaves animation 7, the recovery.
		while (hero.animation == 7)
		{
			hero.update();
		}
	}

	@Test
	public void spriteDrawPlacesMirroredAndRotatedParts() throws Exception
	{
		// hero.png's part 0 is 24 x 34; this image of that size is blue with a red 4 x 4 top-left
		int[] rgb = new int[24 * 34];
		for (int i = 0; i < rgb.length; i++)
		{
			// Index i is column i % 24 and row i / 24.
			rgb[i] = (i % 24 < 4 && i / 24 < 4) ? 0xffff0000 : 0xff0000ff;
		}
		Sprite sprite = new Sprite(new Image[] {Image.createRGBImage(rgb, 24, 34, false)}, "/hero_bomb.bin", 0, 0, 0);
		// An anchor of (12, 34) is the bottom centre of the 24 x 34 part. At (60, 40) the
		// unrotated part's left edge is 60 - 12 = 48 and its top is 40 - 34, shifted by
		// tileOriginY.
		sprite.anchor = new int[][] {{12, 34}};
		sprite.frameBounds = new short[][][] {{{12, 34, 0, 0, 0, 0}}};
		sprite.setPosition(60, 40);
		int top = 40 - 34 + MainCanvas.tileOriginY;

		// The red corner's expected left edges are 48 plain, 68 mirrored (24 - 4 further right),
		// 78 with rotation 5, and 38 with rotation 5 mirrored.
		assertRed(sprite, 0, false, 48, top);
		assertRed(sprite, 0, true, 48 + 20, top);
		assertRed(sprite, 5, false, 48 + 30, top);
		assertRed(sprite, 5, true, 60 - 22, top);
	}

	private void assertRed(Sprite sprite, int rot, boolean mirrored, int x, int y)
	{
		sprite.frameParts = new short[][][] {{{0, 0, 0, 0, (short)rot}}};
		sprite.mirrored = mirrored;
		Image screen = Image.createImage(128, 128);
		sprite.draw(screen.getGraphics());
		int[] block = new int[6 * 6];
		// Reads a 6 x 6 block starting one pixel above and left of the expected corner. Its inner
		// 4 x 4 must be red and the ring around it must not, so an off-by-one position fails.
		screen.getRGB(block, 0, 6, x - 1, y - 1, 6, 6);
		for (int i = 0; i < block.length; i++)
		{
			boolean inside = i % 6 >= 1 && i % 6 <= 4 && i / 6 >= 1 && i / 6 <= 4;
			boolean red = (block[i] & 0xffffff) == 0xff0000;
			assertEquals("rot " + rot + " mirrored " + mirrored + " pixel " + i, inside, red);
		}
	}

	@Test
	public void keysMapToBitsAndAPressIsSeenForOneUpdateWhileHoldingRepeats() throws Exception
	{
		MainCanvas canvas = new MainCanvas(midlet);
		int[][] keys = {{UP, 1024}, {DOWN, 2048}, {LEFT, 4096}, {RIGHT, 8192}, {FIRE, 16384},
				{SOFT_LEFT, 0x8000}, {SOFT_RIGHT, 0x10000}, {'1', 2}, {'2', 1028}, {'5', 16416}, {'9', 512}};
		for (int i = 0; i < keys.length; i++)
		{
			assertEquals(keys[i][1], canvas.mapKey(keys[i][0]));
		}

		// A press shows in isKeyPressed only for the first update after it. isKeyRepeated first
		// turns true on the fourth update with the key still down, and turns false on the first
		// update after the release.
		canvas.keyPressed(FIRE);
		canvas.updateInput();
		assertTrue(canvas.isKeyPressed(16384));
		canvas.updateInput();
		assertFalse(canvas.isKeyPressed(16384));
		canvas.updateInput();
		assertFalse(canvas.isKeyRepeated(16384));
		canvas.updateInput();
		assertTrue(canvas.isKeyRepeated(16384));
		canvas.keyReleased(FIRE);
		canvas.updateInput();
		assertFalse(canvas.isKeyRepeated(16384));
	}
}
