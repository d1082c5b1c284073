import javax.microedition.lcdui.Graphics;

// Boss enemy: patrols and, on a timer, picks one of several attacks.
final class BossSprite extends Actor
{
	private int attackCounter;
	private int attackTimeout;
	private int windupTimeout;
	private int homeY;
	private int resumeState;
	private int counter;
	
	protected final void init(int x, int y) 
	{
		width = 46;
		height = 18;
		super.init();

		speed0 = 1024 + FixedMath.wrap(MathUtil.random.nextInt() % 1024);
		velocity = speed0;
		health = maxHealth = 45;
		attackRange = 4;
		blocking = true;
		facingRight = false;

		this.x = x;
		this.y = y;
		vx = vy = 0;

		thing = new EnemyManager(this, 4);
		thing.init();

		solid = true;
		// Roughly 5035 ms between attacks, counted down by 80 per update.
		attackTimeout = 5035;
		windupTimeout = 0;
		setState(9);
	}

	protected final void update(int dt, int levelDt, int targetX, int targetY)
	{
		if(thing != null)
		{
			thing.update(80);
		}

		super.update(80, targetX, targetY);

		int maxVx = FixedMath.scale(2048, levelDt);
		int minVx = -maxVx;

		blocking = true;
		fireReady = false;

		switch (state)
		{
			case 0:
			{
				vx = vy = 0;
				if (health <= 0)
				{
					setState(27);
				}
				else if (animator.isFinished())
				{
					// Turn toward the target when the wind-up animation ends, then resume the
					// saved state.
					if ((facingRight && x - targetX > 0) || (!facingRight && x - targetX < 0))
					{
						reversePending = true;
					}
					setState(resumeState);
				}
				break;
			}

			case 4:
			{
				updateSwingTimeout(80);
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
					// State 5 climbs back to homeY before patrolling again.
					if (y <= homeY)
					{
						setState(9);
					}
					else
					{
						vx = 0;
						vy = -FixedMath.scale(speed, levelDt);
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
					if ((facingRight && x - targetX > 0) || (!facingRight && x - targetX < 0))
					{
						reversePending = true;
					}
					attackTimeout = 5035;
					// The full 5035 reset lets setState(21) recognise a fresh attack and pick one
					// at random.
					setState(21);
				}
				else
				{
					if (collidesWithPlayer(targetX, targetY, 5120, 3072))
					{
						if (reversePending)
						{
							// Already turning and still touching the player: hold still this tick.
							vx = vy = 0;
							break;
						}
						
						if ((facingRight && x - targetX > 0) || (!facingRight && x - targetX < 0))
						{
							reversePending = true;
						}
					}

					if (canSeePlayer())
					{
						boolean d2 = (facing == 1);
						if (facingRight != d2)
						{
							facingRight = d2;
							velocity = facingRight ? speed0 : -speed0;
							animator.setFlags(facingRight ? 0 : 2);
						}
					}
				}
				vx += FixedMath.scale(FixedMath.scale(velocity, levelDt), 1024);
				if (vx > maxVx)
				{
					vx = maxVx;
				}
				else if (vx < minVx)
				{
					vx = minVx;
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
						// Spawns one minion every 503 ms; counter starts at 3, so spawning
						// continues until it drops below zero.
						if (swingTimeout < 0)
						{
							thing.spawn(targetX, targetY);
							if (counter < 0)
							{
								setState(5);
							}
							else
							{
								counter--;
							}
							swingTimeout = 503;
						}
						else
						{
							swingTimeout -= 80;
						}
						break;
					}

					case 2:
					{
						// Drop attack: descend until hasTarget() reports landing, then return
						// upward via state 5.
						if (hasTarget())
						{
							setState(5);
						}
						else 
						{
							vx = 0;
							vy = FixedMath.scale(speed, levelDt);
						}
						break;
					}

					case 3:
					{
						if (swingTimeout < 0)
						{
							if (counter < 0)
							{
								setState(5);
								break;
							}
							counter--;
							swingTimeout = 1007;
							// Flags one shot for this tick; fireReady is cleared at the start of
							// every update.
							fireReady = true;
						}
						else 
						{
							swingTimeout -= 80;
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
				if (y > homeY)
				{
					vx = 0;
					vy = -FixedMath.scale(speed, levelDt);
				}

				if (animator.isFinished())
				{
					if (health <= 0)
					{
						setState(27);
					}
					else
					{
						// Hits within 5035 ms of accumulated wind-up just retreat; after that a
						// forced attack follows.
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
						// Set directly, not via setState, so the animation applied above is kept.
						state = 28;
					}

					vx = vy = 0;
				}
				else 
				{
					vx = 0;
					vy = FixedMath.scale(speed, levelDt);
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

		folded = false;
		this.x += vx;
		this.y += vy;
		animator.measureBounds();

		x0 = SpriteAnimator.bounds[4];
		y0 = SpriteAnimator.bounds[5];

		// y1 sits 10 units below the measured top edge.
		y1 = y0 + 10;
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
			homeY = y;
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
				vx = vy = 0;

				facingRight = canSeePlayer() ? facing != 1 : FixedMath.wrap(MathUtil.random.nextInt()) % 2 == 1;
				velocity = (facingRight)?speed0:-speed0;

				anim = 0;
				animtimation = true;
				break;
			}

			case 21:
			{
				// An attack already running, or a retreat in progress, is not restarted.
				if ((prevState == 21) || (prevState == 5))
				{
					this.state = prevState;
					return;
				}
				else if(reversePending)
				{
					facingRight = !facingRight;
					reversePending = false;
				}

				vx = vy = 0;
				// Returning from the wind-up state 0: play the attack animation matching
				// attackCounter.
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
					int stuff = FixedMath.wrap(MathUtil.random.nextInt()) % 3;

					// The third attack is only available once ProgressData reports completion;
					// otherwise it becomes the drop attack.
					if((stuff == 2) && !ProgressData.isComplete())
					{
						stuff = 1;
					}

					switch (stuff)
					{
						case 0:
						{
							attackCounter = 1;
							anim = 4;
							resumeState = this.state;
							// Spawn and fire attacks first play a wind-up in state 0, which later
							// resumes state 21.
							this.state = 0;
							counter = 3;
							swingTimeout = 503;
							break;
						}

						case 1:
						{
							animtimation = true;
							attackCounter = 2;
							anim = 3;
							counter = 0;
							swingTimeout = 0;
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
							swingTimeout = 503;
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
				// Hit reaction only interrupts patrol or retreat, and never restarts itself.
				if ((prevState == 22) || ((prevState != 9) && (prevState != 5)))
				{
					this.state = prevState;
					return;
				}
				vx = vy = 0;
				anim = 6;
				speed = 2048;
				fx = 5;
				break;

			case 27:
				if (hasTarget())
				{
					anim = 7;
					vx = vy = 0;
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
			effects.applyFrame(fx, false, (facingRight)?0:2);
		}
	}

	protected final void render(Graphics g)
	{
		super.render(g);
		paintOverlay(g);
	}

	protected final void releaseSound()
	{
		super.releaseSound();
	}
}
