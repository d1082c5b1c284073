/*
 * Drives a patrolling, shooting Actor through a state machine. init sets its stats, creates a type
 * 3 EnemyManager for its shots, and starts patrol state 9. update advances the shots and the base
 * Actor step with a fixed 80 time units, runs the current state's logic, applies moveX and moveY,
 * and refreshes width and height from the animator bounds, which the shot manager reads when
 * placing shots. setState switches state, starts the matching animation and sets the countdowns
 * that update decrements.
 */
import javax.microedition.lcdui.Graphics;

final class Player extends Actor
{
    /**
     * Gates firing so that only one shot leaves per animation loop.
     */
    private boolean canFire;
    private int facing;
    /**
     * Patrol time left before the switch to shooting state 21; it is reset to 5035.
     */
    private int timer;
    /**
     * setState(21) alternates this between 0 and 1 to choose the shooting animations, and shots
     * fire only while it is 1.
     */
    private int cycle;
    /**
     * State entered once the one-shot transition state 0 finishes.
     */
    private int nextState;

    protected final void init(int x, int y)
    {
        typeId = 14;
        kind = 3;
        super.resetFields();
        // baseSpeed ranges from 1024 to 2047, since nextInt() % 1024 lies between -1023 and 1023
        // before abs.
        baseSpeed = 1024 + FixedMath.abs(MathUtil.random.nextInt() % 1024);
        velocityX = baseSpeed;
        health = 50;
        maxHealth = 50;
        power = 5;
        canFire = true;
        blocking = true;
        facingRight = false;
        posX = x;
        posY = y;
        moveX = 0;
        moveY = 0;
        timer = 5035;
        cycle = 0;
        enemies = new EnemyManager(this, 3);
        enemies.init();
        // With facing 1 and facingRight false, setState(9) flips facing to 0 and plays animation
        // 0, ending with facingRight true and velocityX equal to +baseSpeed.
        facing = 1;
        setState(9);
    }

    protected final void update(int frameTime, int delta, int targetX, int targetY)
    {
        // Elapsed time is fixed at 80 per call for the shots, the base step and every countdown;
        // frameTime is not used.
        if (enemies != null)
        {
            enemies.update(80);
        }
        super.step(80, targetX, targetY);
        // Horizontal moveX per tick is clamped to plus or minus 2.0 times delta.
        int maxDrift = FixedMath.mul(2048, delta);
        int minDrift = -maxDrift;
        switch (state)
        {
        case 4: // '\004'
            chase(delta);
            break;

        case 0: // '\0'
            moveX = 0;
            moveY = 0;
            // State 0 is a transition: it plays a one-shot animation, then enters nextState, or
            // death state 27 when health has run out.
            if (animator.isFinished())
            {
                facePlayer(targetX);
                if (health <= 0)
                {
                    setState(27);
                }
                else
                {
                    setState(nextState);
                }
            }
            break;

        case 26: // '\032'
            die();
            break;

        case 27: // '\033'
            if (animator.isFinished())
            {
                setState(28);
            }
            break;

        case 9: // '\t'
            // From 5035, timer goes negative after 63 calls, and the patrol countdown of 2014
            // after 26 calls. Each restart of patrol flips the facing field.
            countdown -= 80;
            timer -= 80;
            if (health <= 0)
            {
                setState(27);
            }
            else
            {
                if (timer < 0)
                {
                    turn = facing == 0;
                    timer = 5035;
                    facePlayer(targetX);
                    setState(21);
                }
                else
                {
                    // Restarts patrol when hitTest holds and the target is on the side opposite
                    // the effective heading, where facing 0 inverts facingRight.
                    if (hitTest(targetX, targetY) && ((facing == 0 ? !facingRight : facingRight) && posX - targetX > 0
                            || !(facing == 0 ? !facingRight : facingRight) && posX - targetX < 0))
                    {
                        setState(9);
                    }
                    if (countdown < 0 || turn)
                    {
                        setState(9);
                    }
                }
                moveX += FixedMath.mul(FixedMath.mul(velocityX, delta), 1024);
                if (moveX > maxDrift)
                {
                    moveX = maxDrift;
                }
                else
                if (moveX < minDrift)
                {
                    moveX = minDrift;
                }
            }
            break;

        case 25: // '\031'
            countdown -= 80;
            if (countdown < 0)
            {
                setState(9);
            }
            break;

        case 21: // '\025'
            if (health <= 0)
            {
                setState(27);
            }
            else
            {
                countdown -= 80;
                if (bumped)
                {
                    facingRight = !facingRight;
                    turn = true;
                }
                // Returns to patrol when the target's X is smaller by more than 12 tiles (12288
                // over 1024).
                if (posX - targetX > 12288)
                {
                    setState(9);
                }
                // fire once per animation loop, at its first segment
                if (cycle == 1)
                {
                    if (animator.getSegmentIndex() == 0)
                    {
                        if (canFire)
                        {
                            enemies.spawn(targetX, targetY);
                        }
                        canFire = false;
                    }
                    else
                    {
                        canFire = true;
                    }
                }
                // The countdown starts at 3021 and runs out after 38 calls. With cycle 1, a
                // one-shot animation 7 plays in state 0 before state 25; otherwise state 25 starts
                // at once.
                if (countdown < 0 || bumped)
                {
                    if (cycle == 1)
                    {
                        nextState = 25;
                        state = 0;
                        animator.applyFrame(7, false, !facingRight ? 2 : 0);
                    }
                    else
                    {
                        setState(25);
                    }
                }
            }
            break;

        case 22: // '\026'
            if (health <= 0)
            {
                setState(27);
            }
            else
            if (animator.isFinished())
            {
                // Once the animation ends, animation 3 plays through state 0 and patrol follows.
                // Facing is flipped first if turn is set.
                facePlayer(targetX);
                countdown = 0;
                nextState = 9;
                state = 0;
                animator.applyFrame(3, false, !facingRight ? 2 : 0);
                if (turn)
                {
                    facingRight = !facingRight;
                }
            }
            else
            {
                countdown -= 80;
            }
            break;
        }
        // Cleared after the states have read it, so a bump affects only the tick it was recorded
        // in.
        bumped = false;
        posX += moveX;
        super.posY += moveY;
        // The ground check is skipped in state 28.
        if (state != 28)
        {
            grounded = stopMoving();
        }
        animator.measureBounds();
        // bounds is static storage shared by all animators, so it must be read right after
        // measureBounds.
        width = SpriteAnimator.bounds[4];
        height = SpriteAnimator.bounds[5];
        hudY = height + 10;
    }

    protected final void setState(int newState)
    {
        // prevState lets states 21 and 22 see which state they were entered from.
        prevState = state;
        state = newState;
        int anim = -1;
        int bodyAnim = -1;
        boolean loop = false;
        switch (state)
        {
        case 9: // '\t'
            blocking = true;
            moveX = 0;
            moveY = 0;
            countdown = 2014;
            // A pending turn is applied first, and entering from facing 1 then flips direction
            // again. With turn set and facing 1, the call therefore ends with the original
            // facingRight.
            if (turn)
            {
                facingRight = !facingRight;
                turn = false;
            }
            velocityX = facingRight ? baseSpeed : -baseSpeed;
            if (facing == 1)
            {
                facing = 0;
                anim = 0;
                velocityX = -velocityX;
                facingRight = !facingRight;
            }
            else
            {
                facing = 1;
                anim = 1;
            }
            loop = true;
            break;

        case 21: // '\025'
            loop = true;
            nextState = state;
            // Entering from any state but 0 first plays an intro in state 0 with nextState 21, and
            // the real state 21 follows when the intro finishes. From patrol with cycle 0 this is
            // animation 6, then looped animation 8 with cycle set to 1, which enables firing. With
            // cycle already 1 the pair is 10 then 9, cycle returns to 0, and that round does not
            // fire.
            if (prevState != 0)
            {
                if (timer != 5035)
                {
                    cycle = 1;
                }
                loop = false;
                state = 0;
            }
            countdown = 3021;
            if (turn)
            {
                facingRight = !facingRight;
            }
            moveX = 0;
            moveY = 0;
            turn = false;
            if (cycle == 0)
            {
                if (state == 0)
                {
                    anim = 6;
                } else{
                    anim = 8;
                    cycle = 1;
                }
            } else  if (state == 0){
                anim = 10;
            } else {
                anim = 9;
                cycle = 0;
            }
            break;

        case 22: // '\026'
            // Only accepted from state 25. From any other state the call restores the previous
            // state and leaves the animation untouched.
            if (prevState != 25)
            {
                state = prevState;
                return;
            }
            moveX = 0;
            moveY = 0;
            countdown = 201;
            anim = 2;
            break;

        case 28: // '\034'
            bodyAnim = 10;
            break;

        case 4: // '\004'
            stateTicks = 0;
            break;

        case 26: // '\032'
            countdown = 5035;
            anim = 10;
            loop = true;
            break;

        case 27: // '\033'
            anim = 2;
            moveX = 0;
            moveY = 0;
            break;

        case 25: // '\031'
            anim = 5;
            loop = true;
            countdown = 5035;
            blocking = false;
            break;
        }
        if (anim != -1)
        {
            animator.applyFrame(anim, loop, !facingRight ? 2 : 0);
        }
        if (bodyAnim != -1)
        {
            // State 28 plays its animation on effectAnimator instead of the main animator.
            effectAnimator.applyFrame(bodyAnim, false, !facingRight ? 2 : 0);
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
