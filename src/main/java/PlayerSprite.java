// Walking enemy run by a small state machine: it patrols back and forth,
// turns around at obstacles and is knocked back when hit.
final class PlayerSprite extends Actor
{
	protected final void init(int x, int y)
	{
		typeId = 16;
		kind = 15;
		super.resetFields();

		// Base speed is randomised per instance: 1024 plus a wrapped remainder of a random int, so
		// patrol speed differs between enemies.
		baseSpeed = 1024 + FixedMath.abs(MathUtil.random.nextInt() % 1024);
		velocityX = baseSpeed;
		health = 2;

		this.posX = x;
		this.posY = y;

		moveX = 0;
		moveY = 0;
		// Entering state 9 last so the walk animation and velocityX are derived from the position
		// and facing set above.
		setState(9);
	}
	
	protected final void update(int dt, int levelDt, int targetX, int targetY)
	{
		if(!isActive())
		{
			return;
		}

		super.step(80, targetX, targetY);

		// Horizontal speed cap scales with the frame delta; moveX is clamped to plus or minus this
		// value each tick.
		int maxVx = FixedMath.mul(1536, levelDt);
		int minVx = -maxVx;

		switch (state)
		{
			case 4:
			{
				chase(levelDt);
				break;
			}

			case 9:
			{
				if (hitTest(targetX, targetY))
				{
					int h = posX - targetX;
					if (( facingRight && h > 0 ) || ( !facingRight && h < 0))
					{
						// The obstacle is ahead in the facing direction; the turn is applied when
						// state 9 is re-entered below.
						turn = true;
					}
					else if (turn)
					{
						// A turn is already pending and the obstacle is behind, so the enemy
						// stands still this tick instead of accelerating.
						moveX = moveY = 0;
						break;
					}
				}
				
				if(turn)
				{
					// Re-entering state 9 flips facing, recomputes velocityX and clears
					// turn.
					setState(9);
				}

				moveX += FixedMath.mul(FixedMath.mul(velocityX, levelDt), 768);
				if (moveX > maxVx)
				{
					moveX = maxVx;
				}
				else if (moveX < minVx)
				{
					moveX = minVx;
				}
				break;
			}
			
			case 21:
			{
				switchState(9);
				break;
			}

			case 22:
			{
				// Knockback drifts up and back by half the speed cap each tick until the hit
				// animation ends.
				translate(facingRight ? -maxVx / 2 : maxVx / 2, -maxVx / 2);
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
						velocityX = (facingRight)?baseSpeed:-baseSpeed;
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

		bumped = false;
		this.posX += moveX;
		this.posY += moveY;

		// State 28 is final, so suppression is no longer updated once reached.
		if(state != 28)
		{
			grounded = stopMoving();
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
				stateTicks = 0;
				break;
			}

			case 9:
				moveX = moveY = 0;
				if (turn)
				{
					facingRight = !facingRight;
				}
				velocityX = (facingRight)?baseSpeed:-baseSpeed;
				turn = false;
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
					if (turn)
					{
						facingRight = !facingRight;
						velocityX = -velocityX;
					}
					moveX = moveY = 0;
					anim = 1;
				}
				break;
			}

			case 22:
			{
				moveX = moveY = 0;
				countdown = 201;
				anim = 2;
				fx = 5;
				break;
			}

			case 27:
			{
				moveX = moveY = 0;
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
			width = SpriteAnimator.bounds[4];
			height = SpriteAnimator.bounds[5];
		}

		if (fx != -1)
		{
			effectAnimator.applyFrame(fx, false, (facingRight)?0:2);
		}
	}

	protected final void onLeave()
	{
		GameDataLoader.unloadBlock(16, 0);
	}
}
