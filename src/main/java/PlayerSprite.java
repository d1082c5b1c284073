// Walking enemy run by a small state machine: it patrols back and forth,
// turns around at obstacles and is knocked back when hit.
final class PlayerSprite extends Actor
{
	protected final void init(int x, int y)
	{
		width = 16;
		height = 15;
		super.init();

		// Base speed is randomised per instance: 1024 plus a wrapped remainder of a random int, so
		// patrol speed differs between enemies.
		speed0 = 1024 + FixedMath.wrap(MathUtil.random.nextInt() % 1024);
		velocity = speed0;
		health = 2;

		this.x = x;
		this.y = y;

		vx = 0;
		vy = 0;
		// Entering state 9 last so the walk animation and velocity are derived from the position
		// and facing set above.
		setState(9);
	}
	
	protected final void update(int dt, int levelDt, int targetX, int targetY)
	{
		if(!isActive())
		{
			return;
		}

		super.update(80, targetX, targetY);

		// Horizontal speed cap scales with the frame delta; vx is clamped to plus or minus this
		// value each tick.
		int maxVx = FixedMath.scale(1536, levelDt);
		int minVx = -maxVx;

		switch (state)
		{
			case 4:
			{
				updateSwingTimeout(levelDt);
				break;
			}

			case 9:
			{
				if (collidesWithSolid(targetX, targetY))
				{
					int h = x - targetX;
					if (( facingRight && h > 0 ) || ( !facingRight && h < 0))
					{
						// The obstacle is ahead in the facing direction; the turn is applied when
						// state 9 is re-entered below.
						reversePending = true;
					}
					else if (reversePending)
					{
						// A turn is already pending and the obstacle is behind, so the enemy
						// stands still this tick instead of accelerating.
						vx = vy = 0;
						break;
					}
				}
				
				if(reversePending)
				{
					// Re-entering state 9 flips facing, recomputes velocity and clears
					// reversePending.
					setState(9);
				}

				vx += FixedMath.scale(FixedMath.scale(velocity, levelDt), 768);
				if (vx > maxVx)
				{
					vx = maxVx;
				}
				else if (vx < minVx)
				{
					vx = minVx;
				}
				break;
			}
			
			case 21:
			{
				changeState(9);
				break;
			}

			case 22:
			{
				// Knockback drifts up and back by half the speed cap each tick until the hit
				// animation ends.
				translate(-maxVx / 2, -maxVx / 2);
				if(animator.isFinished())
				{
					if(health <= 0)
					{
						setState(27);
					}
					else
					{
						// Velocity sign must follow facing again, since a hit may have left it
						// stale.
						velocity = (facingRight)?speed0:-speed0;
						setState(9);
					}
				}
				break;
			}
			
			case 27:
			{
				if(animator.isFinished())
				{
					setState(28);
				}
				break;
			}
		}

		folded = false;
		this.x += vx;
		this.y += vy;

		// State 28 is final, so suppression is no longer updated once reached.
		if(state != 28)
		{
			grounded = updateSuppression();
		}
	}

	protected final void setState(int state) 
	{
		prevState = this.state;
		this.state = state;
		int anim = -1;
		int fx = -1;
		boolean loop = false;

		switch (this.state)
		{
			case 4:
			{
				speed = 0;
				break;
			}

			case 9:
				vx = vy = 0;
				if (reversePending)
				{
					facingRight = !facingRight;
				}
				velocity = (facingRight)?speed0:-speed0;
				reversePending = false;
				anim = 0;
				loop = true;
				break;

			case 21:
			{
				if (prevState == 4)
				{
					// State 4 is not interrupted by 21; the previous state is restored unchanged.
					this.state = prevState;
					break;
				}
				else
				{
					if (reversePending)
					{
						facingRight = !facingRight;
						velocity = -velocity;
					}
					vx = vy = 0;
					anim = 1;
				}
				break;
			}

			case 22:
			{
				vx = vy = 0;
				swingTimeout = 201;
				anim = 2;
				fx = 5;
				break;
			}

			case 27:
			{
				vx = vy = 0;
				anim = 3;
				// Assignment is redundant with the one above but keeps state pinned to 27.
				this.state = 27;
				break;
			}
			
			case 28:
				fx = 6;
				break;
		}

		if (anim != -1)
		{
			animator.applyFrame(anim, loop, (facingRight)?0:2);
			animator.measureBounds();
			// Cached bounds are read from a shared static array, so they must be taken right after
			// measureBounds.
			x0 = SpriteAnimator.bounds[4];
			y0 = SpriteAnimator.bounds[5];
		}

		if (fx != -1)
		{
			effects.applyFrame(fx, false, (facingRight)?0:2);
		}
	}

	protected final void releaseSound()
	{
		GameDataLoader.unloadBlock(16, 0);
	}
}
