/**
 * Patrol enemy. Depending on its {@code variant} it walks back and forth
 * horizontally, moves up and down (variant 1) or circles (variant 2).
 */
final class PatrolActor extends Actor
{
    // Movement pattern: 1 = vertical, 2 = circular, otherwise horizontal
    private int variant;

    // Vertical direction for variant 1 (2 = up, 3 = down)
    private int phase;

    // Patrol period factor, also scales the circle radius
    private int speed;

    // Angle accumulator for the circular pattern
    private int cycle;

    // ── Constructor ──────────────────────────────────────────────────
    protected PatrolActor(int variant, int speed)
    {
        this.variant = variant;
        // Variant 1 starts in phase 3, which the vertical branch of update turns into downward
        // motion; other variants leave phase at 0, which only that branch would read.
        this.phase = (this.variant == 1) ? 3 : 0;
        this.speed = speed;
        this.cycle = 0;
    }

    // ── Initialization ───────────────────────────────────────────────
    protected final void init(int x, int y)
    {
        this.typeId = 17;

        kind = 4;
    
        super.resetFields();
        
        // nextInt() % 1024 keeps the sign of nextInt(), so it lies in -1023..1023; FixedMath.abs
        // folds it onto an offset added to 1024, and velocityX starts at that value, pointing
        // right.
        this.baseSpeed = 1024 + FixedMath.abs(MathUtil.random.nextInt() % 1024);
        this.velocityX = this.baseSpeed;
        
        this.health = 1;
        this.power = 2;
        
        this.posX = x;
        this.posY = y;
        
        this.moveX = 0;
        this.moveY = 0;

        // setState(19) also sets velocityX from facing, clears movement, loops animation 0 and
        // loads the countdown.
        setState(19);
        
    }

    // ── Main update ──────────────────────────────────────────────────
    protected final void update(int dt, int levelDt, int targetX, int targetY)
    {
        if(!isActive())
            return;
            
        // Each update is treated as a fixed 80-tick step, the same amount taken off the countdown
        // below, whatever dt is.
        super.step(80, targetX, targetY);
        
        // v caps movement per update: 1024 scaled by levelDt.
        final int v = FixedMath.mul(1024, levelDt);
        
        switch(this.state)
        {
        case 19:
            this.countdown -= 80;
            
            if(super.hitTest(targetX, targetY))
            {
               // When a turn is already pending and the target overlaps, the actor stops, and this
               // break leaves the outer switch, so no variant movement runs on this update.
               if(super.turn)
               {
                   this.moveX = 0; 
                   this.moveY = 0;
                   break;
               }
               else
               {
                   // dif > 0 means the target is to the left. A turn is requested when the target
                   // is behind the facing direction, e.g. facing right with posX 500 and targetX
                   // 300.
                   int dif = this.posX - targetX;
                   if((super.facingRight && dif > 0) || (!super.facingRight && dif < 0))
                       super.turn = true;
               }
            }
            
            switch(this.variant)
            {
            case 1:
                // A pending turn restarts state 19, which flips facing, clears turn and reloads
                // the countdown before the phase is applied.
                if(super.turn)
                    setState(19);
                if(this.countdown < 0)
                {
                    if(this.phase == 2)
                        this.phase = 3;
                    
                    else if(this.phase == 3)
                        this.phase = 2;
                        
                    // Matches setState: speed 0 gives 2014 and speed 3 gives 3021, so speed 3
                    // flips direction after 38 updates (3021 - 37*80 = 61, then -19).
                    this.countdown = this.speed == 0 ? 2014 : this.speed * 1007;
                }
                
                if(this.phase == 2)
                {
                    this.moveX = 0;
                    this.moveY = -v;
                }
                else if(this.phase == 3)
                {
                    this.moveX = 0;
                    this.moveY = v;
                }
                break;
            case 2:
                // The size of the circle grows linearly with speed through FixedMath.gain.
                final int scaledSpeed = FixedMath.div(8 * FixedMath.gain * this.speed << 10, 1024000);
                
                this.moveX = FixedMath.mul(scaledSpeed, FixedMath.cos(this.cycle));
                this.moveY = FixedMath.mul(scaledSpeed, FixedMath.sin(this.cycle));
                // The angle advances by a constant each update and wraps at 368640 (360 << 10),
                // which keeps the value given to cos and sin bounded; moveX and moveY rotate, so
                // the position traces a closed loop.
                this.cycle += FixedMath.div(4560 << 10, 1024000);
                this.cycle %= 368640;
                
                if(super.turn)
                {
                    setState(19);
                }
                
                break;
            default:
                // setState runs before the countdown check, so a turn flagged just below takes
                // effect only on a later update.
                if(super.turn)
                    setState(19);
                    
                if(super.countdown < 0)
                {
                    super.turn = true;
                }
                // Accelerates toward velocityX's sign each update and is then clamped to -v..v.
                this.moveX += FixedMath.mul(FixedMath.mul(super.velocityX, levelDt), 512);
                
                if(this.moveX > v)
                    this.moveX = v;
                else if(this.moveX < -v)
                    this.moveX = -v;
                    
                break;
            }
            
            break;
        case 21:
            // State 21 lasts a single update and then returns to patrol.
            super.switchState(19);
            break;
        case 27:
            // A plain assignment, so no new animation starts and the death animation stays on its
            // end.
            if(super.animator.isFinished())
                this.state = 28;
            break;
        default:
            break;
        }
        super.bumped = false;
        this.posX += this.moveX;
        this.posY += this.moveY;
        
        // The circling variant and state 28 skip stopMoving.
        if(state != 28 && variant != 2)
        {
            super.stopMoving();
        }
    }

    // ── State transitions ────────────────────────────────────────────
    protected final void setState(int state)
    {
        // prevState keeps the state being left.
        this.prevState = this.state;
        this.state = state;
            
        int pos = -1;
        int anim = -1;
        boolean b = false;
        
        switch(this.state)
        {
        case 19:
            // A pending turn is used up here: facing flips and turn resets, and the velocity below
            // follows the new facing.
            if(super.turn)
            {
                super.facingRight = !super.facingRight;
                super.turn = false;
            }
            super.velocityX = super.facingRight ? this.baseSpeed : -this.baseSpeed;
            this.moveX = this.moveY = 0;
            anim = 0;
            b = true;
            
            if(this.speed == 0)
                this.countdown = 2014;
            else
                this.countdown = this.speed * 1007;
                
            break;
        case 21:
            // This flips facing and negates velocityX but leaves turn set.
            if(super.turn)
            {
                super.facingRight = !super.facingRight;
                super.velocityX = -super.velocityX;
            }
            this.moveX = this.moveY = 0;
            anim = 2;
            break;
        case 22:
            // fall through
        case 27:
            // States 22 and 27 both end as 27, playing non-looped animation 1 with effect frame 5.
            this.state = 27;
            anim = 1;
            this.moveX = this.moveY = 0;
            pos = 5;
            break;
        default:
            break;
        }
        
        if(anim != -1)
        {
            // Facing right draws with flags 0 and facing left with flag 2, which SpriteAnimator
            // uses to mirror tiles horizontally.
            super.animator.applyFrame(anim, b, super.facingRight ? 0 : 2);
            // Size is remeasured from the new frame.
            super.animator.measureBounds();
            // The size comes from bounds[4] and bounds[5], which measureBounds has just filled for
            // the new frame.
            super.width = SpriteAnimator.bounds[4];
            super.height = SpriteAnimator.bounds[5];
        }
        if(pos != -1)
        {
            super.effectAnimator.applyFrame(pos, false, super.facingRight ? 0 : 2);
        }
    }

    // ── Cleanup when the actor leaves ────────────────────────────────
    protected final void onLeave()
    {
        // Releases data block 17, the same number init stores in typeId.
        GameDataLoader.unloadBlock(17, 0);
    }
}
