import javax.microedition.lcdui.Graphics;

/**
 * Enemy that walks back and forth, fires type-3 shots from its own EnemyManager and cycles through
 * walk, fire, hide and death states.
 */
final class Player extends Character
{
    private boolean canFire;
    private int facing;
    private int timer;
    private int cycle;
    private int nextState;

    protected final void start(int x, int y)
    {
        spriteGroup = 14;
        kind = 3;
        super.resetPhysics();
        // Random walk speed from 1024 up to 2047, so enemies do not move in step.
        speed = 1024 + FixedMath.abs(MathUtil.random.nextInt() % 1024);
        velocityX = speed;
        energy = 50;
        maxEnergy = 50;
        stamina = 5;
        canFire = true;
        visible = true;
        facingLeft = false;
        posX = x;
        posY = y;
        drift = 0;
        bounceY = 0;
        timer = 5035;
        cycle = 0;
        enemies = new EnemyManager(this, 3);
        enemies.init();
        facing = 1;
        setState(9);
    }

    /**
     * Always steps with a fixed 80 time units; frameTime is not used.
     */
    protected final void tick(int frameTime, int delta, int targetX, int targetY)
    {
        if (enemies != null)
        {
            enemies.update(80);
        }
        super.stepPhysics(80, targetX, targetY);
        // Horizontal drift per tick is clamped to plus or minus 2.0 times delta.
        int maxDrift = FixedMath.mul(2048, delta);
        int minDrift = -maxDrift;
        switch (state)
        {
        case 4: // '\004'
            applyInput(delta);
            break;

        case 0: // '\0'
            drift = 0;
            bounceY = 0;
            // State 0 is a transition: it plays a one-shot animation, then enters nextState, or
            // death state 27 when energy has run out.
            if (animator.isFinished())
            {
                resolveX(targetX);
                if (energy <= 0)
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
            explode();
            break;

        case 27: // '\033'
            if (animator.isFinished())
            {
                setState(28);
            }
            break;

        case 9: // '\t'
            countdown -= 80;
            timer -= 80;
            if (energy <= 0)
            {
                setState(27);
            }
            else
            {
                if (timer < 0)
                {
                    // When the walk timer runs out, the enemy turns to face the player if it is
                    // facing 0 and switches to firing (21).
                    turnPending = facing == 0;
                    timer = 5035;
                    resolveX(targetX);
                    setState(21);
                }
                else
                {
                    // Restarts the walk, which reverses direction, when it touches the player
                    // while the player is behind it.
                    if (collidesAt(targetX, targetY) && ((facing == 0 ? !facingLeft : facingLeft) && posX - targetX > 0
                            || !(facing == 0 ? !facingLeft : facingLeft) && posX - targetX < 0))
                    {
                        setState(9);
                    }
                    if (countdown < 0 || turnPending)
                    {
                        setState(9);
                    }
                }
                drift += FixedMath.mul(FixedMath.mul(velocityX, delta), 1024);
                if (drift > maxDrift)
                {
                    drift = maxDrift;
                }
                else
                if (drift < minDrift)
                {
                    drift = minDrift;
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
            if (energy <= 0)
            {
                setState(27);
            }
            else
            {
                countdown -= 80;
                if (jumpPressed)
                {
                    facingLeft = !facingLeft;
                    turnPending = true;
                }
                // If the player has moved more than 12 units to the left, the enemy goes back to
                // walking.
                if (posX - targetX > 12288)
                {
                    setState(9);
                }
                // fire once per animation loop, at its first segment
                if (cycle == 1)
                {
                    // canFire makes sure only one shot is fired while segment 0 plays, and it is
                    // rearmed only once the animation moves past it.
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
                if (countdown < 0 || jumpPressed)
                {
                    // A one-shot closing animation plays through state 0 before entering hiding
                    // state 25.
                    if (cycle == 1)
                    {
                        nextState = 25;
                        state = 0;
                        animator.applyFrame(7, false, !facingLeft ? 2 : 0);
                    }
                    else
                    {
                        setState(25);
                    }
                }
            }
            break;

        case 22: // '\026'
            if (energy <= 0)
            {
                setState(27);
            }
            else
            if (animator.isFinished())
            {
                resolveX(targetX);
                countdown = 0;
                nextState = 9;
                // Plays the emerge animation through state 0, then returns to walking.
                state = 0;
                animator.applyFrame(3, false, !facingLeft ? 2 : 0);
                if (turnPending)
                {
                    facingLeft = !facingLeft;
                }
            }
            else
            {
                countdown -= 80;
            }
            break;
        }
        // The input flag holds for a single tick only.
        jumpPressed = false;
        posX += drift;
        super.posY += bounceY;
        if (state != 28)
        {
            heading = computeHeading();
        }
        animator.measureBounds();
        width = SpriteAnimator.bounds[4];
        height = SpriteAnimator.bounds[5];
        bottom = height + 10;
    }

    /**
     * Keeps the previous state for the transitions; some cases redirect or undo the change.
     */
    protected final void setState(int newState)
    {
        prevState = state;
        state = newState;
        int anim = -1;
        int bodyAnim = -1;
        boolean loop = false;
        switch (state)
        {
        case 9: // '\t'
            visible = true;
            drift = 0;
            bounceY = 0;
            countdown = 2014;
            if (turnPending)
            {
                facingLeft = !facingLeft;
                turnPending = false;
            }
            velocityX = facingLeft ? speed : -speed;
            // Walking alternates facing each time it is entered; facing 1 flips both direction and
            // velocity.
            if (facing == 1)
            {
                facing = 0;
                anim = 0;
                velocityX = -velocityX;
                facingLeft = !facingLeft;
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
            // Entering firing from any state other than 0 goes through state 0 with the intro
            // animation, and comes back here as nextState.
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
            if (turnPending)
            {
                facingLeft = !facingLeft;
            }
            drift = 0;
            bounceY = 0;
            turnPending = false;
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
            // Emerging is allowed only from hiding (25); otherwise the state change is undone.
            if (prevState != 25)
            {
                state = prevState;
                return;
            }
            drift = 0;
            bounceY = 0;
            countdown = 201;
            anim = 2;
            break;

        case 28: // '\034'
            bodyAnim = 10;
            break;

        case 4: // '\004'
            hurtTimer = 0;
            break;

        case 26: // '\032'
            countdown = 5035;
            anim = 10;
            loop = true;
            break;

        case 27: // '\033'
            anim = 2;
            drift = 0;
            bounceY = 0;
            break;

        case 25: // '\031'
            anim = 5;
            loop = true;
            countdown = 5035;
            visible = false;
            break;
        }
        if (anim != -1)
        {
            animator.applyFrame(anim, loop, !facingLeft ? 2 : 0);
        }
        if (bodyAnim != -1)
        {
            ((Actor) (this)).bodyAnimator.applyFrame(bodyAnim, false, !facingLeft ? 2 : 0);
        }
    }

    protected final void paint(Graphics g)
    {
        super.paint(g);
        drawOverlay(g);
    }

    protected final void onExit()
    {
        super.onExit();
    }
}
