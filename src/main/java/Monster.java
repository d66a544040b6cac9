/*
 * A projectile that moves 10 pixels sideways on each update, hits actors from view.actors and
 * removes itself from view.effects once it leaves the screen. Kind 0 tests every actor after index
 * 0. Other kinds test only the actor at index 0 and take hit points from it. The paint methods
 * draw colored bars or two circles, depending on kind.
 */
import javax.microedition.lcdui.Graphics;

public final class Monster
{
	private int posX;
	private int posY;
	public int kind;
	public boolean facingLeft;
	public MainCanvas view;
	public int[] widths =
	{
		15, 12, 15, 12, 15, 15
	};
	public int[] offsets =
	{
		0, 30, 0, 25, 0, 51, 0, 32, 0, 32, 0, 16
	};
	public int hitHeight = 10;

	public Monster(int monsterKind, int x, int y, boolean fLeft, MainCanvas pView)
	{
		kind = monsterKind;
		facingLeft = fLeft;
		// offsets holds an (x, y) pair per kind at kind*2 and kind*2+1. For kind 2 this gives posY
		// = y - 51.
		posY = y - offsets[(kind << 1) + 1];
		if (facingLeft)
		{
			// Facing left puts the left edge one width further left, so kind 1 gets posX = x - 0 -
			// 12.
			posX = x - offsets[kind << 1] - widths[kind];
		}
		else
		{
			posX = x + offsets[kind << 1];
		}
		view = pView;
	}

	public final void shift(int x, int y)
	{
		posX += x;
		posY += y;
	}

	public final void update()
	{
		if (kind == 0)
		{
			attackAll();
		}
		else
		{
			attackFirst();
		}

		if (facingLeft)
		{
			shift(-10, 0);
			// Removal waits until the whole width has passed the left edge.
			if (posX < -widths[kind])
			{
				view.effects.removeElement(this);
				return;
			}
		}
		else
		{
			shift(+10, 0);
			if (posX > MainCanvas.screenWidth)
			{
				view.effects.removeElement(this);
			}
		}
	}

	public final void attackFirst()
	{
		Actor hero = (Actor)view.actors.elementAt(0);

		// A target still in cooldown takes no hit, so damage does not stack on each tick.
		if (hero.cooldown > 0)
		{
			return;
		}

		int hX = hero.x;
		int hY = hero.groundLine;
		int hType = hero.kind;

		int rest = offsets[(kind << 1) + 1];

		if (kind == 5)
		{
			// Kind 5 lowers its probe by spacing - enemySpeed, which attackAll also adds to type 5
			// targets in phase 2.
			rest += view.spacing - view.enemySpeed;
		}

		// The probe is one pixel wide and hitHeight tall. The target is the unitStats width
		// centered on x and 32 tall around groundLine, with hero.kind as the type index.
		if (hero.overlaps(posX, posY + rest, posX + 1, posY + rest + hitHeight,
				hX - (view.unitStats[hType << 1] >> 1), hY - 16,
				hX + (view.unitStats[hType << 1] >> 1), hY + 16))
		{
			if (kind != 3 && kind != 5 && kind != 2)
			{
				hero.animation = 4;
			}
			else
			{
				hero.animation = 3;
			}
			int damage = 0;
			// Kind 3 uses the same unitAttack entry as kind 4. Any kind without a case deals 0
			// damage.
			switch (kind)
			{
				case 1:
					damage = view.unitAttack[1];
					break;
				case 5:
					damage = view.unitAttack[5];
					break;
				case 3:
				case 4:
					damage = view.unitAttack[4];
					break;
				case 2:
					damage = view.unitAttack[2];
					break;
			}

			hero.frame = 0;
			hero.hp -= damage;
		}
	}

	public final void attackAll()
	{
		Actor hero = (Actor)view.actors.elementAt(0);

		// Starts at 1 so the actor at index 0 is never tested against itself.
		for (int i = 1; i < view.actors.size(); i++)
		{
			Actor fighter = (Actor)view.actors.elementAt(i);
			int type = fighter.kind;
			int otherX = fighter.x;
			int otherY = fighter.groundLine;

			if (type == 5 && fighter.phase == 2)
			{
				otherY += view.spacing - view.enemySpeed;
			}

			if (hero.overlaps(posX, posY + offsets[(kind << 1) + 1], posX + 1, posY + offsets[(kind << 1) + 1] + hitHeight,
					otherX - (view.unitStats[type << 1] >> 1), otherY - 16,
					otherX + (view.unitStats[type << 1] >> 1), otherY + 16))
			{
				if (fighter.cooldown == 0)
				{
					hero.applyDamage(fighter);
				}
			}
		}
	}
	// <editor-fold defaultstate="collapsed" desc="Clase Gráfica">

	public final void swap(int[] values, int indexA, int indexB)
	{
		int storage = values[indexA];
		values[indexA] = values[indexB];
		values[indexB] = storage;
	}

	public final void paint(Graphics g)
	{
		// Resets the clip to the full screen, since earlier drawing may have narrowed it.
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		switch (kind)
		{
			//Ataque milagro
			case 0:
				paintBars(g, new int[]
				{
					0xFFFF12, 0xFFC012, 0xED7009, 0xC83F00, 0xED7009
				});
				break;
			//Lluvia de flechas / ataque cercano
			case 1:
			case 4:
				g.setColor(0x421F02);
				g.fillArc(posX, posY + MainCanvas.tileOriginY, 12, 12, 0, 360);

				g.setColor(0xCF8140);
				g.fillArc(posX + 2, posY + 2 + MainCanvas.tileOriginY, 5, 5, 0, 360);
				break;
			//Ataque flecha cercano
			case 2:
			//Ataque flecha lejano
			case 3:
			case 5:
				paintBars(g, new int[]
				{
					0xA0FF12, 0xA0C012, 0xA07009, 0xA03F00, 0xA07009
				});
				break;
		}
	}

	public final void paintBars(Graphics g, int[] params)
	{
		int[] fire =
		{
			4, 1, 3, 3, 3, 5, 3, 5, 2, 3
		};

		if (facingLeft)
		{
			// Facing left reverses the colors and the (width, height) pairs in place. Both arrays
			// are new on each call, so nothing carries over to the next frame.
			int half = params.length >> 1;
			for (int i = 0; i < half; i++)
			{
				int otherIndex = params.length - 1 - i;
				swap(params, i, otherIndex);
				swap(fire, i << 1, otherIndex << 1);
				swap(fire, (i << 1) + 1, (otherIndex << 1) + 1);
			}
		}

		// Each step adds the current bar's width before drawing. Facing right, the first bar
		// starts at posX with width 4 and the second starts at posX+3.
		int x = posX - fire[0];
		int h;
		for (int i = 0; i < params.length; i++)
		{
			x += fire[i << 1];
			// Centers each bar in a band 5 pixels tall: height 1 gives an offset of 2, height 3
			// gives 1 and height 5 gives 0.
			h = (5 - fire[(i << 1) + 1]) >> 1;
			g.setColor(params[i]);
			g.fillRect(x, posY + h + MainCanvas.tileOriginY, fire[i << 1], fire[(i << 1) + 1]);
		}
	}
// </editor-fold>
}
