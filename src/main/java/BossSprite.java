/*
 * Runs a boss actor as a per-tick state machine: update() moves and animates by the current state,
 * and setState() performs each state's entry work and picks the animation. In patrol state 9 it
 * walks and faces the target until attackTimeout runs out. It then enters state 21, where
 * setState() picks one of three attacks at random: spawning helpers through the EnemyManager,
 * dropping down, or timed firing via fireReady. After an attack it rises back to homeY in state 5
 * and resumes patrol. Health at or below zero leads to states 27 and 28.
 */
import javax.microedition.lcdui.Graphics;

// Boss enemy: patrols and, on a timer, picks one of several attacks.
final class BossSprite extends Actor
{
	/**
	 * Selects the branch update() runs in state 21: 0 plays an animation, 1 spawns helpers, 2
	 * drops, 3 fires.
	 */
	private int attackCounter;
	private int attackTimeout;
	/**
	 * Grows by 80 per tick in state 22 across separate entries and is reset only once it reaches
	 * 5035, so repeated windups eventually force an attack.
	 */
	private int windupTimeout;
	private int homeY;
	/**
	 * State re-entered once the state 0 windup animation finishes; attacks 0 and 2 set it to 21.
	 */
	private int resumeState;
	/**
	 * Repeats left in the spawn or fire attack; the attack ends when it is already negative at the
	 * next expiry.
	 */
	private int counter;
	
	protected final void init(int x, int y) 
	{
		typeId = 46;
		kind = 18;
		super.resetFields();

		baseSpeed = 1024 + FixedMath.abs(MathUtil.random.nextInt() % 1024);
		velocityX = baseSpeed;
		health = maxHealth = 45;
		power = 4;
		blocking = true;
		facingRight = false;

		this.posX = x;
		this.posY = y;
		moveX = moveY = 0;

		enemies = new EnemyManager(this, 4);
		enemies.init();

		solid = true;
		// At 80 per tick, 5035 lasts 63 updates (5035 - 63*80 = -5) before the first attack.
		attackTimeout = 5035;
		windupTimeout = 0;
		// setState(9) runs after posY is set, so its first call records the spawn height as homeY.
		setState(9);
	}

	protected final void update(int dt, int levelDt, int targetX, int targetY)
	{
		if(enemies != null)
		{
			enemies.update(80);
		}

		super.step(80, targetX, targetY);

		int maxVx = FixedMath.mul(2048, levelDt);
		int minVx = -maxVx;

		blocking = true;
		fireReady = false;

		switch (state)
		{
			case 0:
			{
				moveX = moveY = 0;
				if (health <= 0)
				{
					setState(27);
				}
				else if (animator.isFinished())
				{
					// Marks a pending turn when the target is behind; setState(21) applies the
					// flip.
					if ((facingRight && posX - targetX > 0) || (!facingRight && posX - targetX < 0))
					{
						turn = true;
					}
					setState(resumeState);
				}
				break;
			}

			case 4:
			{
				chase(80);
				break;
			}

			case 5:
			{
				blocking = false;
				if (health <= 0)
				{
					setState(27);
				}
				else
				{
					// Rising ends at the remembered spawn height and returns to patrol.
					if (posY <= homeY)
					{
						setState(9);
					}
					else
					{
						moveX = 0;
						moveY = -FixedMath.mul(speed, levelDt);
					}
				}
				break;
			}

			case 9:
				blocking = false;
				attackTimeout -= 80;
				if (health <= 0)
				{
					setState(27);
					break;
				}
				else if (attackTimeout < 0)
				{
					if ((facingRight && posX - targetX > 0) || (!facingRight && posX - targetX < 0))
					{
						turn = true;
					}
					attackTimeout = 5035;
					setState(21);
				}
				else
				{
					if (hitTest(targetX, targetY, 5120, 3072))
					{
						// With a turn pending while the target is close, the boss stands still
						// instead of walking.
						if (turn)
						{
							moveX = moveY = 0;
							break;
						}
						
						if ((facingRight && posX - targetX > 0) || (!facingRight && posX - targetX < 0))
						{
							turn = true;
						}
					}

					if (canSeePlayer())
					{
						boolean towardHero = (facing == 1);
						if (facingRight != towardHero)
						{
							facingRight = towardHero;
							velocityX = facingRight ? baseSpeed : -baseSpeed;
							animator.setFlags(facingRight ? 0 : 2);
						}
					}
				}
				// Acceleration adds up in moveX each tick and is clamped to plus or minus 2048
				// scaled by levelDt.
				moveX += FixedMath.mul(FixedMath.mul(velocityX, levelDt), 1024);
				if (moveX > maxVx)
				{
					moveX = maxVx;
				}
				else if (moveX < minVx)
				{
					moveX = minVx;
				}
				break;

			case 21:
			{
				switch (attackCounter)
				{
					case 0:
					{
						if (animator.isFinished())
						{
							setState(5);
						}

						break;
					}

					case 1:
					{
						// countdown 503 needs seven ticks of -80 to go negative (503 → -57), so
						// one spawn happens every eighth tick. With counter 3 the boss spawns at
						// counters 3, 2, 1, 0 and -1, so five spawns, then it rises.
						if (countdown < 0)
						{
							enemies.spawn(targetX, targetY);
							if (counter < 0)
							{
								setState(5);
							}
							else
							{
								counter--;
							}
							countdown = 503;
						}
						else
						{
							countdown -= 80;
						}
						break;
					}

					case 2:
					{
						// Descends at the speed set by setState (4096) until hasTarget() holds,
						// then rises.
						if (hasTarget())
						{
							setState(5);
						}
						else 
						{
							moveX = 0;
							moveY = FixedMath.mul(speed, levelDt);
						}
						break;
					}

					case 3:
					{
						if (countdown < 0)
						{
							// With counter 4, fireReady is raised at counters 4 to 0, so five
							// shots spaced 1007 apart. fireReady lasts one tick because update
							// clears it each call.
							if (counter < 0)
							{
								setState(5);
								break;
							}
							counter--;
							countdown = 1007;
							fireReady = true;
						}
						else 
						{
							countdown -= 80;
						}
						break;
					}
				}
				break;
			}

			case 22:
			{
				windupTimeout += 80;
				blocking = false;
				if (posY > homeY)
				{
					moveX = 0;
					moveY = -FixedMath.mul(speed, levelDt);
				}

				if (animator.isFinished())
				{
					if (health <= 0)
					{
						setState(27);
					}
					else
					{
						// Fewer than 63 ticks spent in state 22 so far only rises; reaching 5035
						// starts an attack with attackTimeout re-armed.
						if (windupTimeout < 5035)
						{
							setState(5);
						}
						else
						{
							windupTimeout = 0;
							attackTimeout = 5035;
							setState(21);
						}
					}
				}
				break;
			}

			case 26:
			{
				die();
				break;
			}
			
			case 27:
			{
				if (hasTarget())
				{
					if(animator.frame != 7 && speed != 0)
					{
						animator.applyFrame(7, false, (facingRight)?0:2);
						speed = 0;	
					}

					if (animator.isFinished())
					{
						// Assigned directly, so no setState entry work runs when entering 28.
						state = 28;
					}

					moveX = moveY = 0;
				}
				else 
				{
					moveX = 0;
					moveY = FixedMath.mul(speed, levelDt);
				}
				break;
			}

			case 28:
			{
				if(animator.frame != 8)
				{
					animator.setFrameLooped(8, false);
				}
				break;
			}
		}

		bumped = false;
		this.posX += moveX;
		this.posY += moveY;
		animator.measureBounds();

		width = SpriteAnimator.bounds[4];
		height = SpriteAnimator.bounds[5];

		// hudY sits 10 units below the measured top edge.
		hudY = height + 10;
	}

	protected final void setState(int state)
	{
		prevState = this.state;
		this.state = state;
		int anim = -1;
		int fx = -1;
		boolean animtimation = false;

		// remember the starting height the first time a state is set
		if(homeY == 0)
		{
			homeY = posY;
		}

		switch (this.state)
		{
			case 5:
			{
				anim = 0;
				animtimation = true;
				speed = 2048;
				break;
			}

			case 9:
			{
				fireReady = false;
				this.state = 9;
				moveX = moveY = 0;

				facingRight = canSeePlayer() ? facing == 1 : FixedMath.abs(MathUtil.random.nextInt()) % 2 == 1;
				velocityX = (facingRight)?baseSpeed:-baseSpeed;

				anim = 0;
				animtimation = true;
				break;
			}

			case 21:
			{
				// Repeated or mid-rise requests for 21 are ignored by restoring the previous
				// state.
				if ((prevState == 21) || (prevState == 5))
				{
					this.state = prevState;
					return;
				}
				else if(turn)
				{
					facingRight = !facingRight;
					turn = false;
				}

				moveX = moveY = 0;
				// Coming back from the windup state 0, only the attack animation is chosen;
				// attackCounter was already set.
				if(prevState == 0)
				{
					switch (attackCounter)
					{
						case 1:
						{
							anim = 5;
							animtimation = true;
							break;
						}

						case 3:
						{
							anim = 2;
							animtimation = true;
							break;
						}
					}
				}
				else if (attackTimeout == 5035)
				{
					int attack = FixedMath.abs(MathUtil.random.nextInt()) % 3;

					// Attack 2 is only available once ProgressData.isComplete() is true; otherwise
					// it becomes the drop attack.
					if((attack == 2) && !ProgressData.isComplete())
					{
						attack = 1;
					}

					switch (attack)
					{
						case 0:
						{
							attackCounter = 1;
							anim = 4;
							resumeState = this.state;
							// Switches to state 0 so the windup animation plays before update
							// re-enters 21 through resumeState.
							this.state = 0;
							counter = 3;
							countdown = 503;
							break;
						}

						case 1:
						{
							animtimation = true;
							attackCounter = 2;
							anim = 3;
							counter = 0;
							countdown = 0;
							speed = 4096;
							break;
						}

						case 2:
						{
							attackCounter = 3;
							anim = 1;
							resumeState = this.state;
							this.state = 0;
							counter = 4;
							countdown = 503;
							break;
						}
					}
				}
				else
				{
					attackCounter = 0;
					anim = 5;
				}
				break;
			}

			case 22:
				// Windup is only accepted from patrol (9) or rising (5); any other request keeps
				// the previous state.
				if ((prevState == 22) || ((prevState != 9) && (prevState != 5)))
				{
					this.state = prevState;
					return;
				}
				moveX = moveY = 0;
				anim = 6;
				speed = 2048;
				fx = 5;
				break;

			case 27:
				if (hasTarget())
				{
					anim = 7;
					moveX = moveY = 0;
				}
				else 
				{
					animtimation = true;
					anim = 3;
					speed = 4096;
				}
				break;
		}

		if (anim != -1)
		{
			animator.applyFrame(anim, animtimation, (facingRight)?0:2);
		}

		if (fx != -1)
		{
			effectAnimator.applyFrame(fx, false, (facingRight)?0:2);
		}
	}

	protected final void paint(Graphics g)
	{
		super.paint(g);
		drawOverlay(g);
	}

	protected final void onLeave()
	{
		super.onLeave();
	}
}
