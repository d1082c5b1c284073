/*
 * Drives an enemy with 12 health through numbered states: pacing in 9, attacking in 21, resting
 * with blocking cleared in 25, and dying through 27 into 28. State 0 holds the actor while a
 * non-looped animation plays, then calls setState(nextState). An attack only begins by passing
 * through state 0. The owned EnemyManager is updated every call and, in state 21, spawns once at
 * animation segment 1. Each update also remeasures the current frame to refresh width, height and
 * hudY.
 */
import javax.microedition.lcdui.Graphics;

final class TurretActor extends Actor
{
    // Toggles the patrol direction between the two sides
    private int mode;

    // ── Attack countdown ─────────────────────────────────────────────
    private int timer;

    // State to enter once the current animation has finished
    private int nextState;

    // Whether the current attack may still spawn a projectile
    private boolean pendingSpawn;

    // ── Initialization ───────────────────────────────────────────────
    protected final void init(int x, int y)
    {
        this.typeId = 47;

        kind = 5;
    
        super.resetFields();
        
        // nextInt() % 1024 keeps the sign of nextInt(), so it lies in -1023..1023; the folded
        // magnitude is added to 1024.
        this.baseSpeed = 1024 + FixedMath.abs(MathUtil.random.nextInt() % 1024);
        this.velocityX = this.baseSpeed;
        
        this.health = 12;
        this.maxHealth = 12;
        this.power = 5;
        
        this.pendingSpawn = true;
        super.blocking = true;
        super.facingRight = false;
        this.posX = x;
        this.posY = y;
        
        this.moveX = 0;
        this.moveY = 0;
        
        // Starting in mode 1 makes the first setState(9) switch to mode 0 and reverse facing and
        // velocity.
        this.mode = 1;
        // Counted down by 80 per update in state 9, so 5035 triggers an attack after 63 updates
        // (5035 - 62*80 = 75, then -5).
        this.timer = 5035;

        this.enemies = new EnemyManager(this, 5);
        this.enemies.init();
        
        setState(9);
    }

    // ── Main update: per-frame state machine ─────────────────────────
    protected final void update(int dt, int levelDt, int playerX, int playerY)
    {
        // The manager is updated before the actor's own logic; onLeave nulls it, and this check
        // then skips it.
        if(this.enemies != null)
            this.enemies.update(80);
            
        super.step(80, playerX, playerY);
        
        final int v = FixedMath.mul(2048, levelDt);
        boolean b;
        
        switch(this.state)
        {
        case 0:
            this.moveX = this.moveY = 0;
            
            // The held animation must finish before the stored nextState is entered, or the death
            // state if health has run out.
            if(this.animator.isFinished())
            {
                facePlayer(playerX);
                
                if(this.health <= 0)
                    setState(27);
                else
                    setState(nextState);
            }
            break;
        case 4:
            chase(levelDt);
            break;
        case 9:
            this.countdown -= 80;
            this.timer -= 80;
            
            if(this.health <= 0)
            {
                setState(27);
            }
            else
            {
                if(this.timer < 0)
                {
                    // In mode 0, setState(9) already reversed facing, so a turn here makes
                    // setState(21) flip it back.
                    super.turn = this.mode == 0;
                    this.timer = 5035;
                    facePlayer(playerX);
                    setState(21);
                }
                else
                {
                    if(super.hitTest(playerX, playerY))
                    {
                        // b restores the facing from before mode 0's reversal. Pacing restarts
                        // when the overlapping player is behind that facing, e.g. b true, posX 400
                        // and playerX 100.
                        b = this.mode == 0 ? !super.facingRight : super.facingRight;
                        
                        if((b && this.posX - playerX > 0) || (!b && this.posX - playerX < 0))
                            setState(9);
                    }
                    if(this.countdown < 0 || super.turn)
                    {
                        // Each re-entry to 9 toggles mode, so pacing alternates direction each
                        // time its 2014 countdown runs out.
                        setState(9);
                    }
                }
                
                // Accelerates toward velocityX's sign and is then clamped to -v..v, where v is
                // 2048 scaled by levelDt.
                this.moveX += FixedMath.mul(FixedMath.mul(super.velocityX, levelDt), 1024);
                
                if(this.moveX > v)
                    this.moveX = v;
                    
                else if(this.moveX < -v)
                    this.moveX = -v;
            }
            break;
        case 21:
            this.countdown -= 80;
            
            if(this.health <= 0)
            {
                setState(27);
            }
            else
            {
                if(super.bumped)
                {
                    super.facingRight = !super.facingRight;
                    super.turn = true;
                }
                
                // Only a player more than 12288 to the left cancels the attack back to pacing.
                if(this.posX - playerX > 12288)
                    setState(9);
                    
                // The spawn is tied to segment 1 of the attack animation; pendingSpawn limits it
                // to one spawn per attack.
                if(this.animator.getSegmentIndex() == 1)
                {
                    if(this.pendingSpawn && this.enemies != null)
                        this.enemies.spawn(playerX, playerY);
                        
                    this.pendingSpawn = false;
                }
                
                if(this.countdown < 0 || super.bumped)
                {   
                    this.nextState = 25;
                    // State 0 is set directly, without setState, so blocking and prevState stay as
                    // they are, and the attack animation then plays once before entering 25.
                    this.state = 0;
                    this.animator.applyFrame(3, false, super.facingRight ? 0 : 2);
                }
            }
            
            break;
        case 22:
            if(this.health <= 0)
            {
                setState(27);
            }
            else if(this.animator.isFinished())
            {
                facePlayer(playerX);
                // Resets the countdown and queues pacing after the held frame 0 animation
                // finishes.
                this.countdown = 0;
                this.nextState = 9;
                this.state = 0;
                this.animator.applyFrame(0, false, super.facingRight ? 0 : 2);
                
                if(super.turn)
                {
                    super.facingRight = !super.facingRight;
                }
            }
            else
            {
                this.countdown -= 80;
            }
            break;
        case 25:
            this.countdown -= 80;
            
            // Counts down the 5035 loaded by setState(25), then resumes pacing.
            if(this.countdown < 0)
                setState(9);
            
            break;
        case 26:
            super.die();
            break;
        case 27:
            if(super.animator.isFinished())
                setState(28);
            break;
        default:
            break;
        }
        super.bumped = false;
        super.posX += super.moveX;
        super.posY += super.moveY;
        
        // stopMoving's result is kept as grounded on every update except in state 28.
        if(this.state != 28)
        {   
            grounded = stopMoving();
        }
        
        // Frames differ in size, so the box is remeasured on every update; hudY sits 10 above the
        // measured height.
        super.animator.measureBounds();
        width = SpriteAnimator.bounds[4];
        height = SpriteAnimator.bounds[5];
        hudY = height + 10;
    }

    // ── State transitions ────────────────────────────────────────────
    protected final void setState(int state)
    {
        // prevState keeps the state being left; cases 21 and 22 branch on it.
        this.prevState = this.state;
        this.state = state;
            
        int pos = -1;
        int anim = -1;
        boolean b = false;
        
        // Only state 25 clears blocking again below.
        super.blocking = true;
        
        switch(this.state)
        {
        case 4:
            // Resets the tick count that state 4's chase runs on.
            super.stateTicks = 0;
            break;
        case 9:
            this.moveX = this.moveY = 0;
            this.countdown = 2014;
            if(super.turn)
            {
                super.facingRight = !super.facingRight;
                super.turn = false;
            }
            super.velocityX = super.facingRight ? this.baseSpeed : -this.baseSpeed;
            if(this.mode == 1)
            {
                this.mode = 0;
                anim = 0;
                super.velocityX = -super.velocityX;
                super.facingRight = !super.facingRight;
            }
            else
            {
                this.mode = 1;
                anim = 0;
            }
            b = true;
            break;
        case 21:
            b = true;
            // nextState becomes 21. Arriving from any state other than 0 parks the actor in 0 with
            // non-looped animation 3, and when that finishes setState(21) runs again with
            // prevState 0 and loops it.
            this.nextState = this.state;
            this.pendingSpawn = true;
            if(this.prevState != 0)
            {
                b = false;
                this.state = 0;
            }
            this.countdown = 3021;
            if(super.turn)
            {
                super.facingRight = !super.facingRight;
            }
            this.moveX = this.moveY = 0;
            super.turn = false;
            anim = 3;
            break;
        case 22:
            // Outside state 25 the state is restored to the one being left, so the actor keeps
            // going and only plays animation 4, unless it was already in 22.
            if(this.prevState != 25)
            {
                this.state = this.prevState;
                if(this.prevState != 22)
                {
                    anim = 4;
                }
                break;
            }
            this.moveX = this.moveY = 0;
            // Entered from the resting state, 22 plays animation 2 with effect 5 until the
            // animation ends; update then queues pacing.
            this.countdown = 201;
            anim = 2;
            pos = 5;
            break;
        case 25:
            anim = 1;
            b = true;
            pos = 4;
            this.countdown = 5035;
            // State 25 is the only state left non-blocking, because every setState call first sets
            // blocking back to true.
            super.blocking = false;
            break;
        case 26:
            this.countdown = 5035;
            anim = 2;
            b = true;
            break;
        case 27:
            anim = 5;
            this.moveX = this.moveY = 0;
            break;
        case 28:
            // The final state loops animation 6 with effect frame 10.
            pos = 10;
            anim = 6;
            b = true;
            break;
        default:
        }
        if(anim != -1)
        {
            this.animator.applyFrame(anim, b, super.facingRight ? 0 : 2);
        }
        if(pos != -1)
        {
            super.effectAnimator.applyFrame(pos, false, super.facingRight ? 0 : 2);
        }
    }

    // ── Rendering ────────────────────────────────────────────────────
    protected final void paint(Graphics graphics)
    {
        super.paint(graphics);
        // The overlay is drawn after the base actor, so it appears on top.
        drawOverlay(graphics);
    }

    // ── Cleanup when the actor leaves ────────────────────────────────
    protected final void onLeave()
    {
        // Releases data block 47, the same number init stores in typeId, and drops the manager so
        // update no longer drives it.
        GameDataLoader.unloadBlock(47, 0);
        this.enemies = null;
    }
}
