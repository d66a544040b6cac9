/*
 * Runs every actor on a scrolling stage, one tick per update call. update picks a per-kind state
 * machine from kind, and each machine is driven by animation and frame: the hero reads keys,
 * enemies wander, chase and shoot, and bombs, pickups and props animate, strike or expire. All
 * actors share the stage.actors vector, with the hero at index 0. Updates add and remove elements
 * of that vector and write other actors' hp, animation and frame directly. Damage passes through
 * applyDamage and attackHero, spawning through the spawn methods, and stage progress through
 * spawnWave and checkStageClear, which move waypointIndex and the scroll bounds.
 */
import javax.microedition.lcdui.Image;

/**
 * Every behavior here is chosen by `kind` (0 is the hero). Index 0 of stage.actors is taken to be
 * the hero throughout, so loops over other actors start at 1.
 */
public final class Actor extends Sprite
{
	/**
	 * energy pays for bombs and recovery and grows from stomps. cooldown counts down once per
	 * update, and while it is above zero on the hero, attackHero does nothing.
	 */
	public int energy, hp, attack, cooldown, cooldownMax;
	/**
	 * Read only for kind 5: 0 drifts, 1 glides down, 2 pursues on a shifted line, 3 glides up.
	 * bombBlast also reads it to shift the hit line.
	 */
	public int phase;
	public MainCanvas stage;
	/**
	 * Shared by all actors as the per-tick step in pixels and as the margin in hit boxes.
	 */
	private static int speed = 4;
	/**
	 * counter holds the bombs left in a kind 5 volley, frameDelay paces hero shots, spawnTimer
	 * paces spawners, lifeTimer times corpses, and targetGroundLine is where a glide stops.
	 */
	private int counter, frameDelay, spawnTimer, lifeTimer, targetGroundLine;
	/**
	 * Set on the hero by checkStageClear; while it is true, updateHero scrolls instead of reading
	 * keys.
	 */
	private boolean scrolling;

	public Actor (Image[] rsc, String part, int kind, int width, int height)
	{
		// stage is taken from GameMidlet.instance.view, so that view must exist before any actor
		// is built.
		super(rsc, part, kind, width, height);
		cooldownMax = 4;
		stage = GameMidlet.instance.view;
	}

	public final void setPosition( int x, int y)
	{
		super.setPosition(x, y);
		// groundLine is used for all depth and hit tests. It must be recomputed after every
		// position change, as move and nudge also do.
		super.groundLine = super.y + stage.groundOffsets[super.kind];
	}

	public final void move(int dx, int dy)
	{
		// Only vertical steps are bounded: up is refused once y <= 0, and down once y >=
		// mapRows*16. For example, with 10 rows a downward move at y 160 is ignored.
		if (dy < 0 && y <= 0)
			return;
		if (dy > 0 && y >= stage.mapRows * 16)
			return;
		super.move(dx, dy);
		super.groundLine = super.y + stage.groundOffsets[super.kind];
	}

	public final void nudge( int dx, int dy )
	{
		// Same as move but with no vertical bounds, so glides and kind 5 drift can pass the map
		// rows.
		super.move(dx, dy);
		super.groundLine = super.y + stage.groundOffsets[super.kind];
	}

	public final boolean isBombActive()
	{
		// Scans from index 1 for a kind 7 hero bomb. steerToward freezes every chaser while one is
		// present.
		int total = stage.actors.size();
		for (int i = 1; i < total; i++)
		{
			Actor aggressor = (Actor)stage.actors.elementAt(i);
			if (aggressor.kind == 7)
				return true;
		}
		return false;
	}

	public final void update()
	{
		// The cooldown drops before dispatch, so a kind with no case here still loses cooldown.
		if (cooldown > 0) cooldown--;
		switch (kind)
		{
			case 0:
				updateHero();
				break;
			case 1:
			case 2:
			case 3:
				updateEnemy();
				break;
			case 4:
			case 5:
				updateMoving();
				break;
			case 6:
				updateSpawner();
				break;
			case 7:
				updateProjectile();
				break;
			case 8:
				updateGlide();
				break;
			case 9:
				updateDying();
				break;
			case 10:
				cycleFrameState2();
				break;
			case 11:
				cycleFrameState0();
				break;
			case 12:
				cycleFrameState1();
				break;
			case 13:
				updateFlyOut();
				break;
			case 14:
				finishAnimation();
		}
	}

	// plays the animation once, then removes the actor
	public final void finishAnimation()
	{
		frame ++;
		// frame is advanced before the test, so the last index drawn is length-1 and the actor
		// leaves on the next tick.
		if(frame == frameParts [animation].length){
			stage.actors.removeElement(this);
		}
	}

	public final void cycleFrameState1()
	{
		switch (animation)
		{
			case 1:
				// Pre-increment then modulo wraps the loop. For example, with length 4, frame 3
				// becomes 4%4 = 0. Other animations keep their frame unchanged.
				frame = ++frame % frameParts[animation].length;
				break;
		}
	}

	public final void cycleFrameState0()
	{
		switch (animation)
		{
			case 0:
				frame = ++frame % frameParts[animation].length;
				break;
		}
	}

	public final void updateDying()
	{
		switch (animation)
		{
			case 3:
				frame = ++frame % frameParts[animation].length;
				break;
			// Entered when applyDamage moves a kind 9 prop from 3 to 4. It plays once, leaves a
			// drop at the prop's ground line, then removes the prop.
			case 4:
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					spawnDrop(x,groundLine);
					stage.actors.removeElement(this);
				}
		}
	}

	public final void spawnDrop( int x, int y )
	{
		int kind;
		// Results below 4 give kind 11, which checkHits turns into a rain charge; other results
		// give kind 12, which checkHits turns into healing.
		if( stage.randomInt(10) < 4 ){
			kind = 11;
		}else{
			kind = 12;
		}
		// unitStats holds width at kind*2 and height at kind*2+1. For example, kind 11 reads
		// indices 22 and 23.
		Actor a = new Actor( stage.sprites, "/property.bin", kind, stage.unitStats[kind << 1], stage.unitStats[(kind << 1) + 1] );
		a.setPosition(x,y);
		if( kind == 11 ){
			a.animation = 0;
		}else{
			a.animation = 1;
		}
		stage.actors.addElement( a );
	}

	public final void cycleFrameState2()
	{
		switch (animation)
		{
			case 2:
				frame = ++frame % frameParts[animation].length;
				break;
		}
	}

	public final void updateMoving()
	{   
		switch (animation)
		{
			case 0: // idle
				frame = ++frame % frameParts[animation].length;
				// Each idle tick, a randomInt(20) result of 5 starts the chase.
				if (stage.randomInt(20) == 5)
				{
					animation = 1;
					frame = 0;
				}
				break;
			case 1: // move
				updateChase();
				break;
			case 2: // attack A
				updateAttack();
				break;
			case 3: // attack B
				updateAttack();
				break;
			case 4: // get hit
				// When the hit animation ends, an actor with no hp goes to its death animation.
				// Otherwise it backs off 5 pixels away from the way it faces, unless it is at that
				// screen edge, then resumes the chase with cooldownMax ticks of cooldown.
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					if (hp <= 0)
					{
						animation = 5; // dying
						return;
					}
					// backup
					if (mirrored)
					{
						// mirrored means facing left, as steerToward sets it on leftward moves, so
						// the backoff goes right.
						if (x < MainCanvas.screenWidth) move(5, 0);
					}
					else
					{
						if (x > 0) move(-5, 0);
					}
					animation = 1;
					cooldown = cooldownMax;
				}
				break;
			case 5:
				// this is final death
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					// It is removed before checkStageClear, so the scan no longer counts this
					// actor.
					stage.actors.removeElement(this);
					checkStageClear();
				}
			default:
		}
	}

	// attack animations of the large units
	public final void updateAttack()
	{
		switch (kind) //根据敌人类型切换的动画
		{
			// At the end of the animation, attack A (2) fires element 3 and attack B fires element
			// 4, then the actor returns to the chase.
			case 4:// medium unit
				++frame;
				if (frame == frameParts[animation].length)
				{
					if (animation == 2)
					{
						spawnShot(3);
					}
					else
					{
						spawnShot(4);
					}
					animation = 1; // chase
					frame = 0;
				}
				break;
			case 5:// big unit
				switch (animation)
				{
					case 2: // 是否使用自己的特技                  
						// Each completed cycle of the volley drops a kind 13 bomb and steps toward
						// the hero's ground line. counter is set to 3 when the volley starts, so
						// three bombs fall before the chase resumes.
						++frame;
						if (frame == frameParts[animation].length)
						{
							spawnBomb(13);// 放出一个子弹
							frame = 0;
							//追击动量转向  如果高于hero就向下冲，反之向上冲
							int lim = ((Actor)stage.actors.elementAt(0)).groundLine;
							if (lim < this.groundLine) move(0, -speed);
							else move(0, speed);
							// count down the remaining shots
							counter--;
							if (counter == 0) animation = 1;
						}
						break;
					case 3: //近身攻击
						++frame;
						if (frame == frameParts[animation].length)
						{
							spawnShot(5);
							animation = 1; // chase
							frame = 0;
						}
						break;
				}

		}
	}

	public final void updateChase()
	{
		// The target is read from index 0, the hero.
		Actor guy = (Actor)stage.actors.elementAt(0);
		int hx = guy.x;
		int hy = guy.groundLine;
		frame = ++frame % frameParts[animation].length;

		switch (kind)
		{
			case 4:
				if (stage.randomInt(20) == 5)
				{
					animation = 0;
					frame = 0;
				}

				// Attack needs randomInt(3) == 1 and a ground line within 16 pixels of the hero's.
				// For example, hy 100 allows 84 through 116.
				if (stage.randomInt(3) == 1 && groundLine >= hy - 16 && groundLine <= hy + 16)
				{
					if (stage.randomInt(2) == 1)
					{
						animation = 2;
					}
					else
					{
						animation = 3;
					}
					frame = 0;
				}
				// strict is true here, so checkHits results block the follow moves.
				steerToward(x, groundLine, hx, hy, true);
				break;
			case 5:
				switch (phase)
				{
					case 0:
						// slight drift up and down
						int lim = groundLine + stage.spacing;
						int d = stage.randomInt(100);
						if (d < 5)
							mirrored = false;
						else if (d < 10)
							mirrored = true;
						else if (d < 15)
							nudge(0, speed);
						else if (d < 20)
							nudge(0, -speed);
						else
						{
							// Moves down only when at least speed pixels above the hero, so it
							// does not overshoot by a partial step.
							if (lim <= hy && lim + speed <= hy) // if above player
							{
								nudge(0, speed); // move down
							}
							else
							{
								nudge(0, -speed); // move up
							}
						}

						// left / right
						if (mirrored) nudge(-speed, 0);
						else nudge(speed, 0);

						// start a volley of three bombs
						if (stage.randomInt(30) == 1)
						{
							animation = 2;
							frame = 0;
							counter = 3;
							// Turns to face the hero for the volley: mirrored when the hero is to
							// the left.
							mirrored = (hx < x);
						}

						// glide to below
						if (stage.randomInt(50) == 5)
						{
							phase = 1;
							// Phase 1 glides down until groundLine reaches it.
							targetGroundLine = groundLine + stage.enemySpeed;
							return;
						}
						break;
					case 1:
						// glide down
						if (groundLine < targetGroundLine)
						{
							nudge(0, speed);
						}
						else
						{
							phase = 2;
						}
						break;
					case 2:
						// In phase 2 the effective line is shifted by spacing minus enemySpeed.
						// bombBlast applies the same shift when phase is 2.
						lim = groundLine + stage.spacing - stage.enemySpeed;
						// Not strict, so checkHits results do not stop these moves.
						steerToward(x, lim, hx, hy, false);

						// close attack
						if (stage.randomInt(3) == 1 && lim >= hy - 16 && lim <= hy + 16)
						{
							if (stage.randomInt(3) == 1)
							{
								animation = 3;
								frame = 0;
							}
						}

						// glide to up
						if (stage.randomInt(400) == 5)
						{
							phase = 3;
							// Climbs back by spacing, then phase 0 drifting resumes.
							targetGroundLine = groundLine - stage.spacing;
						}
						break;
					case 3:
						// glide up
						if (groundLine > targetGroundLine)
						{
							nudge(0, -speed);
						}
						else
						{
							phase = 0;
						}
						break;
				}
		}
	}

	/**
	 * x and y are the caller's reference point and shadow the fields. Below 40 the roll wanders
	 * one step (down, up, right, left). Otherwise it follows the hero, trying vertical moves
	 * before horizontal ones. For example, with d 55, y 80, hy 120 and speed 4, it moves down.
	 */
	public final void steerToward(int x, int y, int hx, int hy, boolean strict)
	{
		// no movement while a hero bomb is in flight
		if (isBombActive()) return;
		
		// wander randomly, else follow the player
		int d = stage.randomInt(100);
		if (d < 10)
		{
			move(0, speed);
		}
		else if (d < 20)
		{
			move(0, -speed);
		}
		else if (d < 30)
		{
			move(speed, 0);
			mirrored = false;
		}
		else if (d < 40)
		{
			move(-speed, 0);
			mirrored = true;
		}
		else if (y <= hy && y + speed <= hy && (!checkHits(this, 1) || !strict)
				&& !stage.isKeyPressed(2048) && !stage.isKeyRepeated(2048))
		{
			move(0, speed); // move down
		}
		else if (y > hy && (!checkHits(this, 0) || !strict)
				&& !stage.isKeyPressed(1024) && !stage.isKeyRepeated(1024))
		{
			move(0, -speed); // move up
		}
		else if (x < hx && (!checkHits(this, 3) || !strict))
		{
			move(speed, 0); // move right
			mirrored = false;
		}
		else if (x > hx && (!checkHits(this, 2) || !strict))
		{
			move(-speed, 0); // move left
			mirrored = true;
		}
	}


	public final void spawnShot( int element )
	{
		// Shots go into stage.effects, not actors, so checkStageClear and the actor loops never
		// see them.
		Monster m = new Monster(element, this.x, this.groundLine, this.mirrored, stage);
		stage.effects.addElement(m);
	}

	public final void updateHero()
	{
		// check scrolling
		if (scrolling)
		{
			// Scrolling set by checkStageClear moves the view until the hero is back in the left
			// half or the map end is near. Other actors only change x, so their groundLine stays
			// valid.
			if (this.x > MainCanvas.screenWidth >> 1 && stage.scrollX + MainCanvas.screenWidth < stage.mapCols * 16 - speed)
			{
				// scrollX grows by speed while the hero and every other actor shift left by the
				// same amount, so their map positions stay fixed.
				stage.scrollX += speed;
				this.x -= speed;
				int length = stage.actors.size();
				for (int i = 1; i < length; i++)
				{
					Actor a = (Actor)stage.actors.elementAt(i);
					a.x -= speed;
				}
			}
			else
			{
				scrolling = false;
			}
		}
		else
		{
			// Keys are read only when no automatic scroll is running.
			updateControls();
		}

		switch (animation)
		{
			case 0:
			// stand
			case 1:
				// move
				frame = ++frame % frameParts[animation].length;
				break;
			case 2:
				// shoot
				frame = ++frame % frameParts[animation].length;
				// While firing, frameDelay counts 1 to 5. The shot spawns on the fifth tick and
				// the count restarts, giving one shot every 5 ticks.
				if (frameDelay < 5)
				{
					frameDelay++;
					if (frameDelay == 5)
					{
						spawnShot(0);
						frameDelay = 0;
					}
				}
				break;
			case 3:
			case 4:// get hit
				// Animations 3 and 4 recover the same way; attackHero puts the hero into 4.
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					if (hp <= 0)
					{
						animation = 9; // die
						return;
					}
					// backup
					if (mirrored)
					{
						if (x < MainCanvas.screenWidth) move(5, 0);
					}
					else
					{
						if (x > 0) move(-5, 0);
					}
					animation = 0;
					cooldown = cooldownMax;
				}
				break;
			case 5:
				// drop bomb
				++frame;
				// Energy is paid when the animation ends, after dropBomb. updateControls starts
				// this animation only when energy >= bombCost.
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					animation = 0;
					dropBomb();
					energy -= stage.bombCost;
				}
				break;
			case 6:
				// rain
				++frame;
				// updateControls sets frame to -1, so the first increment gives 0 and the rain
				// fires once per use.
				if (frame == 0) // first frame
				{
					spawnRain();
					stage.rainCharges--;
				}
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					animation = 0;
				}
				break;
			case 7:
				// recover
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					animation = 0;
					// Trades 20 energy for 10 hp, capped at unitMaxHp[0]. For example, hp 95 with
					// a cap of 100 ends at 100.
					if (energy >= 20 && hp < stage.unitMaxHp[0])
					{
						energy -= 20;
						hp += 10;
						
						if (hp > stage.unitMaxHp[0])
							hp = stage.unitMaxHp[0];
					}
				}
				break;
			case 8:
				// stomp
				checkStomp();
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					animation = 0;
				}
				break;
			case 9:// die
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					animation = 0;
					// Death hands control to the stage: subState 4, frameTimer reset and sound 3.
					stage.subState = 4;
					stage.frameTimer = 0;
					stage.playSound(3);
				}
		}
	}

	public final void updateControls()
	{
		int rate = speed;
		// only standing, walking or shooting accept input
		if ((animation == 1 || animation == 2 || animation == 0 ) == false) return;
		// moving right
		if (stage.isKeyPressed(8192) || stage.isKeyRepeated(8192))
		{
			if (!checkHits(this, 3))
			{
				// In the left half the hero walks. Past the middle, the map end, scrollMaxX and
				// the screen edge decide whether the view scrolls or the hero walks.
				if( this.x <  MainCanvas.screenWidth / 2){
					move(rate, 0);
				}else{					
					// Past mid-screen the view scrolls, but only while its right edge is below
					// scrollMaxX, the right scroll bound set by checkStageClear. Otherwise the hero
					// itself walks on.
					int mapEndX = stage.mapCols * 16;
					// the right side of the viewable screen is at the right end of the level
					if ( stage.scrollX + MainCanvas.screenWidth >= mapEndX - rate){
						// At the map end the hero walks until within rate of the right screen
						// edge.
						if(this.x < MainCanvas.screenWidth - rate ){
							move(rate, 0);
						}
					}else if( stage.scrollX + MainCanvas.screenWidth < stage.scrollMaxX ){
						// scroll the level and shift the other actors
						stage.scrollX += rate;
						for (int i = 1, length = stage.actors.size(); i < length; i++){
							Actor a = (Actor)stage.actors.elementAt(i);
							// Others move through move, which also recomputes their groundLine.
							a.move(-rate, 0);
						}
						if (stage.scrollX + MainCanvas.screenWidth >= mapEndX){
							// Clamps so the view stays inside the map. For example, 50 columns
							// (800 px) and a 240 px screen give at most 559.
							stage.scrollX = mapEndX - MainCanvas.screenWidth - 1;
						}
					}else if( this.x < MainCanvas.screenWidth -rate ){
						move(rate, 0);
					}
				}
			}
			mirrored = false;
			animation = 1;
			frame %= frameParts[animation].length;
			
			// New waves are checked only while moving right.
			spawnWave();

			// moving left
		}
		else if (stage.isKeyPressed(4096) || stage.isKeyRepeated(4096))
		{
			if (!checkHits(this, 2))
			{
				if( this.x >  MainCanvas.screenWidth / 2){
					move(-rate, 0);
				}else{
					if (stage.scrollX <= 0){
						// At scrollX 0 the hero walks left only while scrollX + x stays above
						// rate.
						if (stage.scrollX + this.x > rate){
							move( -rate, 0);
						}
					}else if( stage.scrollX > stage.scrollMinX ){
						stage.scrollX -= rate;
						for (int i = 1, length = stage.actors.size(); i < length; i++){
							Actor a = (Actor)stage.actors.elementAt(i);
							a.move( rate, 0 );
						}
						if (stage.scrollX < 0){
							stage.scrollX = 0;
						}
					}else if( this.x > rate){
						move(-rate, 0);
					} 
				}
			}
			mirrored = true;
			animation = 1;
			frame %= frameParts[animation].length;
		}
		else if (stage.isKeyPressed(1024) || stage.isKeyRepeated(1024))
		{
			if (!checkHits(this, 0))
			{
				move(0, -rate);
			}
			animation = 1;
			frame %= frameParts[animation].length;
		}
		else if (stage.isKeyPressed(2048) || stage.isKeyRepeated(2048))
		{
			if (!checkHits(this, 1))
			{
				move(0, rate);
			}
			animation = 1;
			frame %= frameParts[animation].length;
		}

		else if (stage.isKeyPressed(16384) || stage.isKeyRepeated(16384))
		{
			animation = 2;
			frame %= frameParts[animation].length;
			return;
		}
		else if (stage.isKeyPressed(2) && energy >= stage.bombCost)
		{
			animation = 5;
			// frame starts at -1 so the first increment shows frame 0. Adding the animation length
			// to cooldown keeps the hero immune from attackHero for the whole throw.
			frame = -1;
			cooldown = cooldownMax + frameParts[animation].length;
		}
		else if (stage.isKeyPressed(8) && stage.rainCharges > 0)
		{
			animation = 6;
			frame = -1;
			cooldown = cooldownMax;
			return;
		}
		else if (stage.isKeyPressed(128) || stage.isKeyRepeated(128))
		{
			animation = 7;
			frame = -1;
			return;
		}
		else if (stage.isKeyPressed(512) || stage.isKeyRepeated(512))
		{
			animation = 8;
			frame = -1;
			return;
		}
		else
		{
			animation = 0;
		}
	}

	public final void dropBomb()
	{
		int x;
		int y;
		boolean mirrored;

		x = this.x;
		y = this.groundLine;
		mirrored = this.mirrored;

		int ofsX = 25;
		int ofsY = 20;
		int spawnX;
		int spawnY;
		Actor bomb = new Actor(stage.sprites, "hero_bomb.bin", 7, stage.unitStats[7 << 1], stage.unitStats[(7 << 1) + 1]);
		// The bomb appears 25 pixels ahead and 20 above the hero's ground line. When facing left,
		// its width is also subtracted so it sits fully ahead. For example, x 100 and width 16
		// give 59.
		if (mirrored)
		{
			spawnX = x - ofsX - stage.unitStats[7 << 1];
			spawnY = y - ofsY;
			bomb.setPosition(spawnX, spawnY);
			bomb.mirrored = true;
		}
		else
		{
			spawnX = x + ofsX;
			spawnY = y - ofsY;
			bomb.setPosition(spawnX, spawnY);
			bomb.mirrored = false;
		}
		// A bomb's damage comes from unitAttack for its kind.
		bomb.attack = stage.unitAttack[7];
		stage.actors.addElement(bomb);
	}

	public final void spawnRain()
	{
		Actor bomb = new Actor(stage.sprites, "/rain.bin", 14, stage.unitStats[14 << 1], stage.unitStats[(14 << 1) + 1]);
		bomb.setPosition(MainCanvas.screenWidth>>1, stage.groundOffsets[14]);
		stage.actors.addElement(bomb);

		// length is read after the rain actor is added. applyDamage has no case for kind 14, so
		// the new actor is unaffected.
		for (int i = 1, length = stage.actors.size(); i < length; i++)
		{
			Actor aggressor = (Actor)stage.actors.elementAt(i);
			if (aggressor.kind == 7) continue;
			// Only actors with x between 0 and screenWidth inclusive are hit.
			if (aggressor.x >= 0 && aggressor.x <= MainCanvas.screenWidth)
			{
				applyDamage(aggressor);
			}
		}
	}

	/**
	 * Damage lands only when the target is in an animation that accepts it, so an actor already in
	 * its hit or death animation takes no further hits. Each kind has its own hit animation; a
	 * kind 9 prop changes animation without losing hp, and kinds with no case are ignored.
	 */
	public final void applyDamage( Actor guy )
	{
		int animation = guy.animation;
		switch (guy.kind)
		{
			case 1:
			case 2:
				if (animation == 0 || animation == 1 || animation == 2)
				{
					guy.animation = 3; // get hit
					guy.hp -= this.attack;
					guy.frame = 0;
				}
				break;
			case 4:
			case 5:
				if (animation == 0 || animation == 1 || animation == 2 || animation == 3)
				{
					guy.animation = 4; // get hit
					guy.hp -= this.attack;
					guy.frame = 0;
				}
				break;
			case 6:
				if (animation == 0)
				{
					guy.animation = 1; // get hit
					guy.hp -= this.attack;
					guy.frame = 0;
					
					System.out.println("hp:"+guy.hp);
					return;
				}
				break;
			case 9:
				if (animation == 3)
				{
					guy.animation = 4;
					guy.frame = 0;
					return;
				}
		}

		return;
	}

	/**
	 * The box spans the sum of both half-widths plus speed on each side of the hero, and 16 pixels
	 * around its ground line. Only kind 1–3 corpses in animation 5 count.
	 */
	public final void checkStomp()
	{
		for (int i = 1, length = stage.actors.size(); i < length; i++)
		{
			Actor stomp = (Actor)stage.actors.elementAt(i);
			if (stomp.kind != 1 && stomp.kind != 2 && stomp.kind != 3) continue;
			if (contains(stomp.x, stomp.groundLine, this.x - (this.width >> 1) - (stomp.width >> 1) - speed, groundLine - 16, this.x + (this.width >> 1) + (stomp.width >> 1) + speed, groundLine + 16))
			{
				if (stomp.animation == 5)
				{
					// Animation 6 drains lifeTimer by 5 a tick instead of 1. For example, 100
					// lasts 20 ticks instead of 100. The stomp also yields energy, capped at
					// maxEnergy.
					stomp.animation = 6;
					stomp.frame = 0;
					energy += stage.stompEnergy;
					if (energy > stage.maxEnergy) energy = stage.maxEnergy;
				}
			}
		}
	}

	public final void spawnWave()
	{
		int length = stage.waypoints.length;
		for (int i = 0; i < length; i++)
		{
			// A waypoint of type 21 fires once the right screen edge reaches its column*16. Adding
			// 100 marks it used, so it never matches 21 again. mapObjects uses the same index as
			// waypoints.
			if (stage.waypoints[i][0] == 21 && stage.scrollX + MainCanvas.screenWidth >= stage.waypoints[i][2] * 16)
			{
				removeOffscreen();
				stage.waypoints[i][0] += 100;

				int total = stage.mapObjects[i].length;
				for (int j = 0; j < total; j++)
				{
					int center = 0, animation = 0;
					int x = 0, y = (stage.mapObjects[i][j][1] + 1) * 16;
					String res = "";
					// The map column becomes a screen x by subtracting scrollX, and the row
					// becomes y = (row+1)*16.
					x = stage.mapObjects[i][j][2] * 16 - stage.scrollX;
					// Map object types map to an actor kind, a resource and a starting animation.
					// Type 26 takes its y from tileOriginY and unitStats[21] instead of its row.
					switch (stage.mapObjects[i][j][0])
					{
						case 2:
							center = 1;
							res = "/guai1.bin";
							break;
						case 3:
							center = 2;
							res = "/guai2.bin";
							break;
						case 4:
							center = 4;
							res = "/boss1.bin";
							break;
						case 6:
							center = 5;
							res = "/boss2.bin";
							break;
						case 9:
							center = 6;
							res = "/factory.bin";
							break;
					case 26:
						center = 10;
						res = "/property.bin";
						animation = 2;
						y = -MainCanvas.tileOriginY + stage.unitStats[21];
						break;
					case 16:
						center = 9;
						res = "/property.bin";
						animation = 3; 
						break;
					}
					spawnSprite(center, x, y, res, animation);
				}
			}
		}
	}

	public final void removeOffscreen()
	{
		// Walks backward so removals do not shift unvisited elements, and stops above 0 so the
		// hero is never checked.
		for (int i = stage.actors.size()- 1; i > 0; i--)
		{
			Actor victim = (Actor)stage.actors.elementAt(i);
			if (victim.kind == 10 || victim.kind == 9 || victim.kind == 12 || victim.kind ==11) 
			{
				// Props and pickups left of the scroll bound scrollMinX, in screen coordinates, are
				// dropped.
				if ( victim.x < stage.scrollMinX - stage.scrollX){
					stage.actors.removeElement(victim);
				}		
			}
		}
	}

	public final void spawnSprite( int center, int centerX, int centerY, String res, int animation)
	{
		// hp and attack come from the per-kind tables unitMaxHp and unitAttack.
		Actor w = new Actor(stage.sprites, res, center, stage.unitStats[center << 1], stage.unitStats[(center << 1) + 1]);
		w.setPosition(centerX, centerY);
		w.hp = stage.unitMaxHp[center];
		w.attack = stage.unitAttack[center];
		w.animation = animation;
		stage.actors.addElement(w);
	}

	/**
	 * Tests guy moved one speed step in direction (0 up, 1 down, 2 left, 3 right) against every
	 * other actor. Both boxes span half a width each side and 12 pixels around the ground line.
	 * The probe's width is this.width, and every caller passes this.
	 */
	public final boolean checkHits( Actor guy, int direction )
	{
		for (int i = 0; i < stage.actors.size(); i++)
		{
			Actor chosen = (Actor)stage.actors.elementAt(i);
			if (guy.equals(chosen)) continue;
			int w = 0;
			int ax = guy.x;
			int ay = guy.groundLine;
			int bx = chosen.x;
			int by = chosen.groundLine;
			w = chosen.width;
			switch (direction)
			{
				case 0:
					ay -= speed;
					break;
				case 1:
					ay += speed;
					break;
				case 2:
					ax -= speed;
					break;
				case 3:
					// Falls into default, which only breaks.
					ax += speed;
				default:
					break;
			}

			if (overlaps(bx - (w >> 1), by - 12, bx + (w >> 1), by + 12,
					ax - (this.width >> 1), ay - 12, ax + (this.width >> 1), ay + 12))
			{
				if ( guy.kind == 0)
				{
					// the hero picks up items
					if (chosen.kind == 11)
					{
						// Touching a pickup consumes it: kind 11 adds a rain charge, and kind 12
						// heals by unitAttack[12], capped at unitMaxHp[0].
						stage.rainCharges++;
						stage.actors.removeElement(chosen);
					}
					else if (chosen.kind == 12)
					{
						hp += stage.unitAttack[chosen.kind];
						if (hp > stage.unitMaxHp[0]) 
							hp = stage.unitMaxHp[0];
						stage.actors.removeElement(chosen);
					}

				}
			}
		}
		return false;
	}

	public final void updateProjectile()
	{
		// The hero bomb flies at speed, tests for hits every tick, and is removed once it is half
		// its width past the screen edge it is heading for.
		int rate = speed;
		if (mirrored)
		{
			move(-rate, 0);
			bombBlast();
			if (this.x < 1 - (stage.unitStats[7 << 1] >> 1))
				stage.actors.removeElement(this);
		}
		else
		{
			move(rate, 0);
			bombBlast();
			if (this.x > MainCanvas.screenWidth + (stage.unitStats[7 << 1] >> 1))
				stage.actors.removeElement(this);
		}
	}

	/**
	 * Used by kind 8 bombs from kind 3 enemies.
	 */
	public final void updateGlide()
	{
		switch (animation)
		{
		// falling
			case 0:
				// Falls until the ground line reaches targetGroundLine, set by spawnBomb. It then
				// hits the hero at most once, at the end of the attack animation.
				if (groundLine < targetGroundLine)
				{
					nudge(0, speed);
				}
				else
				{
					animation = 1;
					frame = 0;
				}
				break;
		// attack 
			case 1:
				++frame;
				if (frame == frameParts[animation].length)
				{
					attackHero();
					stage.actors.removeElement(this);
					// The bomb is removed first, so checkStageClear no longer counts it.
					checkStageClear();
				}
				break;
		}
	}

	/**
	 * Used by kind 13 bombs from kind 5 volleys. They fly sideways in animation 2 and switch to
	 * the explosion once they hit the hero.
	 */
	public final void updateFlyOut()
	{
		switch (animation)
		{
		// explode
			case 1:
				++frame;
				if (frame == frameParts[animation].length)
				{
					stage.actors.removeElement(this);
				}
				break;
		// flying
			case 2:
				if (attackHero())
				{
					animation = 1;
					frame = 0;
				}
				else
				{
					if (mirrored)
					{
						move(-speed, 0);

						// Removed once the right side, half the width past x, leaves the left
						// edge; the other branch mirrors this on the right.
						if (x + (stage.unitStats[kind << 1] >> 1) <= 0)
							stage.actors.removeElement(this);
					}
					else
					{
						move(speed, 0);

						if (x - (stage.unitStats[kind << 1] >> 1) >= MainCanvas.screenWidth)
							stage.actors.removeElement(this);
					}
				}
				break;
		}
	}

	public final void updateSpawner()
	{
		switch (animation)
		{
			case 0:// pulsate
				frame = ++frame % frameParts[animation].length;
				spawnTimer++;
				// Spawns every 200 ticks, and only while there are at most 12 actors, hero and
				// props included.
				if (spawnTimer >= 200 && stage.actors.size() <= 12)
				{
					int center = 0;
					String str;

					if (stage.randomInt(2) == 0) center = 1;
					else center = 2;

					int x = this.x;
					// The child appears 26 pixels below the spawner's ground line, as kind 1 or 2
					// with the matching resource.
					int y = this.groundLine + 26;
					str = "/guai" + center + ".bin";
					spawnSprite(center, x, y, str, 0);

					spawnTimer = 0;
				}
				break;
			case 1: // get hit
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					if (hp <= 0)
					{
						animation = 2; // dying
						return;
					}
					animation = 0;
					cooldown = cooldownMax;
				}
				break;
			case 2:
				// this is final death
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					stage.actors.removeElement(this);
					checkStageClear();
				}
		}
	}

	// hits the hero when it is inside this actor's area and not already hit or dying
	public final boolean attackHero()
	{
		// Skips while the hero's cooldown is above zero or the hero is already hit (3, 4) or dying
		// (9). The box is half this kind's width on each side and 16 pixels around the line.
		Actor hero = (Actor)stage.actors.elementAt(0);
		if (hero.cooldown > 0)
			return false;
		int hx = hero.x;
		int hy = hero.groundLine;
		int y = this.groundLine;
		// In animation 2 the line is shifted by spacing minus enemySpeed, the same offset kind 5
		// uses in phase 2.
		if (animation == 2)
			y += stage.spacing - stage.enemySpeed;
		if (contains(hx, hy, this.x - (stage.unitStats[kind << 1] >> 1), y - 16, this.x + (stage.unitStats[kind << 1] >> 1), y + 16)
				&& hero.animation != 4 && hero.animation != 3 && hero.animation != 9)
		{
			// Animation 4 makes updateHero run the hit recovery, which sets the cooldown when it
			// finishes.
			hero.animation = 4;
			hero.frame = 0;
			hero.hp -= attack;
			return true;
		}
		return false;
	}

	public final void bombBlast()
	{
		for (int i = 1, length = stage.actors.size(); i < length; i++)
		{
			Actor aggressor = (Actor)stage.actors.elementAt(i);
			if (aggressor.kind == 7) continue;
			int x = aggressor.x, y = aggressor.groundLine;
			if (aggressor.kind == 5 && aggressor.phase == 2)
			{
				y += stage.spacing - stage.enemySpeed;
			}
			// The box is twice speed wide on each side of the target. For example, speed 4 gives 8
			// pixels, with 16 pixels vertically.
			int size = speed << 1;
			if (contains(this.x, this.groundLine, x - size, y - 16, x + size, y + 16))
			{
				applyDamage(aggressor);
			}
		}
	}

	public final void updateEnemy()
	{
		// Kinds 1 and 2 step half speed (2 pixels at speed 4), and kind 3 steps full speed.
		int dir = speed >> 1;
		if ( kind == 3)
		{
			dir = speed;
		}
		switch (animation)
		{
			case 0: // idle
				frame = ++frame % frameParts[animation].length;
				if (stage.randomInt(20) == 5)
				{
					animation = 1;
					frame = 0;
					return;
				}
				break;
			case 1:// chase
				frame = ++frame % frameParts[animation].length;

				Actor hero = (Actor)stage.actors.elementAt(0);
				
				int hx = hero.x, hy = hero.groundLine; //hero position

				switch ( kind )
				{
					case 3:
						// always move forward
						move(dir, 0);

						if( stage.randomInt(10) == 5){
						 animation = 2;
						}

						// check out of the screen
						if (this.x > MainCanvas.screenWidth + (stage.unitStats[kind << 1] >> 1))
						{
							stage.actors.removeElement(this);
							checkStageClear();
						}
						break;
					case 1:
						case 2:

						if (stage.randomInt(20) == 5)
						{
							animation = 0;
							frame = 0;
						}

						// open fire when level with the hero
						if (this.groundLine >= hy - 16 && this.groundLine <= hy + 16
								&& ((stage.frameTimer % 30) == 5 || (stage.randomInt(50) == 5)))
						{
							animation = 2;
							frame = 0;
						}
						steerToward(this.x, this.groundLine, hx, hy, true);

					default:
				}
				break;
			case 2:// open fire
				frame++;
				if (frame == frameParts[animation].length)
				{
					animation = 0;
					frame = 0;
					if ( kind == 3)
					{
						// At the end of the fire animation, kind 3 drops a falling kind 8 bomb,
						// while kinds 1 and 2 fire shot elements 1 and 2.
						spawnBomb(8);
					}
					switch ( kind )
					{
						case 1:
							spawnShot(1);
							break;
						case 2:
							spawnShot(2);
					}
				}
				frame %= frameParts[animation].length;
				break;
			case 3:
				// get hit
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					if (hp <= 0)
					{
						animation = 4; // dying
						return;
					}
					// backup
					if (mirrored)
					{
						if (x < MainCanvas.screenWidth) move(5, 0);
					}
					else
					{
						if (x > 0) move(-5, 0);
					}
					animation = 1;
					cooldown = cooldownMax;
				}
				break;
			case 4:
				// this is death
				++frame;
				if (frame == frameParts[animation].length)
				{
					frame = 0;
					animation = 5;
					// The corpse lingers for 100 ticks in animation 5, where checkStomp can switch
					// it to the faster-draining animation 6.
					lifeTimer = 100;
				}
				break;
			case 5:
				frame =  ++frame % frameParts[animation].length;
				lifeTimer--;
				if (lifeTimer <= 0)
				{
					stage.actors.removeElement(this);
					checkStageClear();
					// A drop is left unless randomInt(3) returns 1.
					if (stage.randomInt(3) != 1)
						spawnDrop( this.x, this.groundLine);
				}
				break;
			case 6:
				frame =  ++frame % frameParts[animation].length;
				lifeTimer -= 5;
				if (lifeTimer <= 0)
				{
					stage.actors.removeElement(this);
					checkStageClear();
					if (stage.randomInt(3) != 1)
						spawnDrop( this.x, this.groundLine);
				}
				break;
		}
	}

	public final void spawnBomb(int center)
	{
		Actor bomb = new Actor(stage.sprites, "/monster_bomb.bin", center, stage.unitStats[center << 1], stage.unitStats[(center << 1) + 1]);

		// Placed bombOffsetX to the side and enemySpeed below the owner's ground line, with the
		// fall ending spacing further down.
		int spawnX = this.x+stage.bombOffsetX;
		int spawnY = this.groundLine+stage.enemySpeed;
		bomb.setPosition(spawnX, spawnY);
		bomb.targetGroundLine = spawnY + stage.spacing; // where the fall stops
		bomb.attack = stage.unitAttack[center];
		// Kind 13 starts flying in animation 2, facing like its owner. Other bombs start falling
		// in animation 0.
		if (center == 13)
		{
			bomb.animation = 2;
			if (mirrored)
			{
				bomb.mirrored = true;
			}
			else
			{
				bomb.mirrored = false;
			}
		}
		else
		{
			bomb.animation = 0;
		}
		stage.actors.addElement(bomb);
	}

	public final void checkStageClear()
	{
		boolean trans = true;
		for (int i = 0; i < stage.actors.size(); i++)
		{
			int kind = ((Actor)stage.actors.elementAt(i)).kind;
			// Only the hero, props, pickups, rain and bombs are ignored, so any other actor keeps
			// the stage from clearing.
			if (kind == 0 ||
				kind == 10 ||
				kind == 9 ||
				kind == 12 ||
				kind == 11 ||
				kind == 14 ||
				kind == 13 ||
				kind == 7 //projectile
            ) continue;
			trans = false;
			break;
		}
		// On the last waypoint, a clear switches to the transition state and resets the story and
		// credit counters.
		if (trans && stage.waypointIndex == stage.waypoints.length - 1)
		{
			stage.subState = 3; // transition
			stage.storyIndex = 0;
			stage.textOffset = 0;
			stage.frameTimer = 0;
			stage.creditScroll = 0;

			stage.playSound(2);
		}

		// Otherwise, unless the current waypoint is type 21, the next section opens. A hero right
		// of center triggers an automatic scroll.
		if (trans &&
			stage.waypointIndex != stage.waypoints.length - 1 &&
			stage.waypoints[stage.waypointIndex][0] != 21)
		{
			Actor guy = (Actor)stage.actors.elementAt(0);
			if (guy.x > MainCanvas.screenWidth >> 1) guy.scrolling = true;
			stage.waypointIndex++;
			// Needs waypointIndex of at least 1 before the increment. For example, columns 10 and
			// 30 give scrollMinX 160 and scrollMaxX 480.
			stage.scrollMinX = ((stage.waypoints[stage.waypointIndex - 2][2]  ) * 16);
			stage.scrollMaxX = ((stage.waypoints[stage.waypointIndex][2] ) * 16);
		}
	}
}
