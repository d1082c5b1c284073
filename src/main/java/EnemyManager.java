/*
 * Runs a fixed pool of five projectiles or hazards owned by one Actor, with the behaviour chosen
 * by the type number passed to the constructor. init must run first. It allocates the per-slot
 * arrays, loads the image block for the type, and sets the capacity and the auto-spawn budget.
 * spawn fills a free slot from the owner's position and a target, update moves, bounces, expires
 * and re-spawns slots, draw paints the live ones, and hits tests them against an Actor. Positions
 * use a 10-bit fraction, so 1024 is one map tile.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyManager
{
    private SpriteAnimator[] sprites;
    /**
     * Animation index handed to setFrameLooped, one entry for each type from 0 to 9.
     */
    private static final int[] animIndex = {
        0, 0, 0, 0, 0, 0, 0, 1, 2, 0
    };
    /**
     * Image block and offset for each type. init loads this pair and release unloads the same
     * pair, so the two tables must stay in step.
     */
    private static final int[] imageIds = {
        19, 20, 44, 51, 51, 51, 52, 38, 38, 38
    };
    private static final int[] imageOffsets = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    private int type;
    private int posX[];
    private int posY[];
    private int velX[];
    private int velY[];
    /**
     * Only reported through getCapacity; spawning always searches all five slots.
     */
    private int capacity;
    private boolean active[];
    private int age[];
    /**
     * Set after a shot's first wall bounce, so the next wall hit removes it.
     */
    private boolean turning[];
    private int screenX[];
    private int screenY[];
    /**
     * Auto-spawn budget: update keeps spawning while spawnedCount is below spawnLimit, and
     * idleTicks counts time since the last successful spawn.
     */
    private int spawnLimit;
    private int spawnedCount;
    private int idleTicks;
    /**
     * True only for type 8; draw then repeats the sprite as a vertical column.
     */
    private boolean tiled;
    private Actor world;
    private int lastType;

    /**
     * Arrays stay null until init() runs, so update, draw, spawn and hits must not be called
     * before it.
     */
    public EnemyManager(Actor actor, int i)
    {
        lastType = -1;
        world = actor;
        type = i;
    }

    public final void init()
    {
        sprites = new SpriteAnimator[5];
        posX = new int[5];
        posY = new int[5];
        velX = new int[5];
        velY = new int[5];
        active = new boolean[5];
        age = new int[5];
        screenX = new int[5];
        screenY = new int[5];
        turning = new boolean[5];
        GameDataLoader.load();
        GameDataLoader.loadBlockData(imageIds[type], imageOffsets[type]);
        // Each slot gets its own animator, so every slot's frames advance on their own.
        for (int slot = 0; slot < 5; slot++)
        {
            sprites[slot] = new SpriteAnimator(imageIds[type], imageOffsets[type]);
            sprites[slot].setFrameLooped(animIndex[type], true);
            posX[slot] = 0;
            posY[slot] = 0;
            velX[slot] = 0;
            velY[slot] = 0;
            age[slot] = 0;
            active[slot] = false;
            turning[slot] = false;
        }

        idleTicks = 0;
        // Types 7 to 9 start with spawnedCount equal to spawnLimit, so update spawns nothing until
        // reset sets the count back to zero. The other types have a limit of zero and spawn only
        // through direct spawn calls.
        switch (type)
        {
        case 0: // '\0'
            capacity = 1;
            spawnedCount = 0;
            spawnLimit = 0;
            tiled = false;
            return;

        case 1: // '\001'
            capacity = 3;
            spawnedCount = 0;
            spawnLimit = 0;
            tiled = false;
            return;

        case 2: // '\002'
            capacity = 3;
            spawnedCount = 0;
            spawnLimit = 0;
            tiled = false;
            return;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            capacity = 5;
            spawnedCount = 0;
            spawnLimit = 0;
            tiled = false;
            return;

        case 6: // '\006'
            capacity = 2;
            spawnedCount = 0;
            spawnLimit = 0;
            tiled = false;
            return;

        case 7: // '\007'
            capacity = 15;
            spawnedCount = 10;
            spawnLimit = 10;
            tiled = false;
            return;

        case 8: // '\b'
            capacity = 15;
            spawnedCount = 3;
            spawnLimit = 3;
            tiled = true;
            return;

        case 9: // '\t'
            capacity = 15;
            spawnedCount = 10;
            spawnLimit = 10;
            tiled = false;
            break;
        }
    }

    protected final void reset()
    {
        // Restarts the auto-spawn budget and fires one spawn at once. With -1, -1 as the target,
        // types 0 to 2 shoot in the owner's facing direction.
        spawnedCount = 0;
        idleTicks = 0;
        spawn(-1, -1);
    }

    /**
     * Fills the first inactive slot and returns, so each call fills at most one slot. When all
     * five slots are active nothing changes: spawnedCount stays the same and idleTicks keeps
     * growing, so update retries on its next call.
     */
    protected final void spawn(int targetX, int targetY)
    {
        for (int slot = 0; slot < 5; slot++)
        {
            if (active[slot])
            {
                continue;
            }
            switch (type)
            {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                // -1 means there is no target, so the shot follows the owner's facing. Otherwise
                // the shot heads toward the target's side of the owner.
                if (targetX == -1)
                {
                    velX[slot] = world.facingRight ? 8192 : -8192;
                }
                else
                {
                    velX[slot] = targetX > world.posX ? 8192 : -8192;
                }
                velY[slot] = 0;
                posX[slot] = world.posX;
                // The shot starts at the owner's X and half the body height above posY.
                // world.height is converted through FixedMath.div before it is halved.
                int bodyHeight = FixedMath.div(world.height << 10, 32768);
                posY[slot] = world.posY - (bodyHeight >> 1);
                break;

            case 3: // '\003'
                velX[slot] = world.facingRight ? 7168 : -7168;
                // The muzzle sits one tile below the top of the body. The vertical speed is a
                // quarter of the horizontal one (1792 against 7168), and it is positive when
                // targetY is greater than the muzzle's Y.
                int muzzleHeight = FixedMath.div(world.height << 10, 32768) - 1024;
                velY[slot] = targetY > world.posY - muzzleHeight ? 1792 : -1792;
                int bodyWidth = FixedMath.div(world.width << 10, 32768);
                // When the owner faces right the offset is negative, so subtracting it starts the
                // shot half a body width ahead of the owner in its facing direction.
                int muzzleOffset = world.facingRight ? -(bodyWidth >> 1) : bodyWidth >> 1;
                posX[slot] = world.posX - muzzleOffset;
                posY[slot] = world.posY - muzzleHeight;
                break;

            case 4: // '\004'
            case 5: // '\005'
                int shooterHeight = FixedMath.div(world.height << 10, 32768);
                // Type 4 aims from half a tile below the top of the body, and type 5 from a third
                // of the body height.
                int aimHeight = type != 4 ? shooterHeight / 3 : shooterHeight - 512;
                int dx = FixedMath.abs(targetX - world.posX);
                int dy = FixedMath.abs(targetY - (world.posY - aimHeight));
                // Example: dx 3072 and dy 1024 give a sum of 4096, so X takes three quarters of
                // the 8192 speed and Y one quarter. If the target sits exactly on the aim point,
                // the sum is zero, the division is skipped, and both components stay zero.
                int sum;
                // split the speed between the axes in proportion to the distance to the target
                if ((sum = dx + dy) != 0)
                {
                    dx = FixedMath.div(dx, sum);
                    dy = FixedMath.div(dy, sum);
                }
                velX[slot] = targetX > world.posX ? FixedMath.mul(dx, 8192) : -FixedMath.mul(dx, 8192);
                velY[slot] = targetY > world.posY - aimHeight ? FixedMath.mul(dy, 8192)
                        : -FixedMath.mul(dy, 8192);
                posX[slot] = world.posX;
                posY[slot] = world.posY - aimHeight;
                break;

            case 6: // '\006'
                velX[slot] = 0;
                velY[slot] = 0;
                // nextInt() % 7 lies between -6 and 6, so the hazard starts up to six tiles to
                // either side of targetX.
                posX[slot] = targetX - (MathUtil.random.nextInt() % 7 << 10);
                posY[slot] = targetY;
                // move down one tile at a time until the spawn rests on a ground tile
                while (true)
                {
                    boolean landed = false;
                    // Each pass checks two points, half a tile below posY and posY itself. Tile
                    // codes 3 and 4 snap posY to a quarter tile into that row. Example: posY 5000
                    // probes 5512, which is row 5, and lands at 5376.
                    int probeY = posY[slot] + 512;
                    do
                    {
                        if (probeY < posY[slot] || landed)
                        {
                            break;
                        }
                        switch (ProgressData.tileMap.tileAt(posX[slot], probeY))
                        {
                        case 3: // '\003'
                            posY[slot] = (probeY >> 10) * 1024 + 256;
                            landed = true;
                            break;

                        case 4: // '\004'
                            posY[slot] = (probeY >> 10) * 1024 + 256;
                            landed = true;
                            break;

                        default:
                            probeY -= 512;
                            break;
                        }
                    } while (true);
                    // When no landing tile is found, the search moves down one tile and stops once
                    // posY reaches the map height.
                    if (landed || posY[slot] >= ProgressData.tileMap.getHeight())
                    {
                        break;
                    }
                    posY[slot] += 1024;
                }
                break;

            case 7: // '\007'
                // A random sign on each axis gives one of four diagonals, at 9216 per axis.
                velX[slot] = MathUtil.random.nextInt() > 0 ? 9216 : -9216;
                velY[slot] = MathUtil.random.nextInt() > 0 ? 9216 : -9216;
                posX[slot] = world.posX;
                posY[slot] = world.posY;
                break;

            case 8: // '\b'
                // The column can be negative because nextInt() % n keeps the sign. The start
                // therefore lies up to bufferWidth / 32 - 1 half tiles to either side of the
                // owner.
                int column = MathUtil.random.nextInt() % (GameApp.bufferWidth / 32);
                int offsetX = column << 9;
                velX[slot] = 0;
                velY[slot] = 0;
                posX[slot] = world.posX - offsetX;
                posY[slot] = world.posY;
                break;

            case 9: // '\t'
                velX[slot] = MathUtil.random.nextInt() > 0 ? 9216 : -9216;
                velY[slot] = MathUtil.random.nextInt() > 0 ? 9216 : -9216;
                posX[slot] = world.posX;
                posY[slot] = world.posY;
                break;
            }
            active[slot] = true;
            // Screen coordinates are cached at spawn, so draw and the culling test have values
            // before the next update.
            screenX[slot] = ProgressData.tileMap.toScreenX(posX[slot]);
            screenY[slot] = ProgressData.tileMap.toScreenY(posY[slot]);
            spawnedCount++;
            idleTicks = 0;
            return;
        }

    }

    protected final void update(int elapsed)
    {
        // With elapsed 80, idleTicks passes 100 on the second call. Auto-spawns therefore come at
        // most every second update until spawnedCount reaches spawnLimit.
        if (spawnedCount < spawnLimit)
        {
            idleTicks += elapsed;
            if (idleTicks > 100)
            {
                spawn(-1, -1);
            }
        }
        for (int slot = 0; slot < 5; slot++)
        {
            if (active[slot])
            {
                age[slot] += elapsed;
                screenX[slot] = ProgressData.tileMap.toScreenX(posX[slot]);
                screenY[slot] = ProgressData.tileMap.toScreenY(posY[slot]);
                // A slot lives while its age is under 5000. Except for types 3 to 5, it must also
                // stay within 5 of the buffer edges. Otherwise the else branch clears it.
                if (age[slot] < 5000 && (type == 4 || type == 3 || type == 5 || screenX[slot] >= -5
                        && screenX[slot] <= GameApp.bufferWidth + 5 && screenY[slot] >= -5
                        && screenY[slot] <= GameApp.bufferHeight + 5))
                {
                    // Both operands carry the same 10-bit shift (0xfa000 is 1000 << 10), so the
                    // movement step scales with elapsed over 1000.
                    int step = FixedMath.div(elapsed << 10, 0xfa000);
                    posX[slot] += FixedMath.mul(velX[slot], step);
                    posY[slot] += FixedMath.mul(velY[slot], step);
                    // Only types 0 and 1 react to walls, and tile codes 1 and 2 count as walls.
                    if (type == 0 || type == 1)
                    {
                        boolean hitWall = false;
                        switch (ProgressData.tileMap.tileAt(posX[slot], posY[slot]))
                        {
                        case 1: // '\001'
                        case 2: // '\002'
                            hitWall = true;
                            break;
                        }
                        // the first hit bounces the shot, the second one removes it
                        if (hitWall)
                        {
                            if (turning[slot])
                            {
                                active[slot] = false;
                                turning[slot] = false;
                            }
                            else
                            {
                                turning[slot] = true;
                                // A horizontal shot reverses X and gains a Y speed of equal size
                                // and random sign: velX 8192 becomes -8192 and velY becomes ±8192.
                                // A vertical shot does the mirror of this, and a diagonal shot
                                // reverses both axes.
                                if (velY[slot] == 0)
                                {
                                    velX[slot] = -velX[slot];
                                    velY[slot] = velX[slot] * (MathUtil.random.nextInt() > 0 ? -1 : 1);
                                }
                                else
                                if (velX[slot] == 0)
                                {
                                    velX[slot] = velY[slot] * (MathUtil.random.nextInt() > 0 ? -1 : 1);
                                    velY[slot] = -velY[slot];
                                }
                                else
                                {
                                    velX[slot] = -velX[slot];
                                    velY[slot] = -velY[slot];
                                }
                            }
                        }
                    }
                    // Animation advances only for slots that survived this tick.
                    sprites[slot].advance(elapsed);
                }
                else
                {
                    // Clearing age and position here lets spawn reuse the slot from a clean state.
                    active[slot] = false;
                    turning[slot] = false;
                    age[slot] = 0;
                    posX[slot] = 0;
                    posY[slot] = 0;
                }
            }
        }

    }

    protected final void draw(Graphics g)
    {
        for (int slot = 0; slot < 5; slot++)
        {
            if (!active[slot])
            {
                continue;
            }
            if (tiled)
            {
                // repeat the sprite as a column from the bottom of the screen upwards
                sprites[slot].measureBounds();
                // The step is bounds[5] as filled by measureBounds, which Player also reads as the
                // sprite height. The column ignores screenY.
                for (int y = GameApp.bufferHeight; y > 0; y -= SpriteAnimator.bounds[5])
                {
                    sprites[slot].paintAt(g, screenX[slot], y);
                }

            }
            else
            {
                sprites[slot].paintAt(g, screenX[slot], screenY[slot]);
            }
        }

    }

    /**
     * Types 7 to 9 count any active slot as a hit while the actor's screen position is inside the
     * buffer, with a horizontal margin of the actor's width. Slot positions are not compared for
     * these types.
     */
    protected final boolean hits(Actor actor)
    {
        int slot = 0;
        if (type == 8 || type == 9 || type == 7)
        {
            int actorX = actor.getScreenX();
            int actorY = actor.getScreenY();
            int margin = actor.width;
            if (actorX < -margin || actorX > GameApp.bufferWidth + margin || actorY < 0 || actorY > GameApp.bufferHeight)
            {
                return false;
            }
            for (; slot < 5; slot++)
            {
                if (active[slot])
                {
                    return true;
                }
            }

            return false;
        }
        // find the first active shot that overlaps the actor's body
        int dy;
        // A slot overlaps when its Y is not greater than actor.getY(), and when, after the world
        // difference is scaled by 32/1024, it lies within half the actor's width horizontally and
        // less than the actor's height above.
        for (; slot < 5 && (!active[slot] || (dy = posY[slot] - actor.getY()) > 0
                || FixedMath.abs(posX[slot] - actor.getX() << 5) >> 10 >= actor.width >> 1
                || -(dy << 5 >> 10) >= actor.height); slot++)
        {
            ;
        }
        if (slot >= 5)
        {
            return false;
        }
        // A hit does not clear the slot; it ages the slot so that update removes it. With elapsed
        // 80, age 4950 ends on the next update, while type 6's age of 4000 survives 12 more
        // updates and ends on the 13th.
        if (type != 6)
        {
            age[slot] = 4950;
        }
        else
        {
            age[slot] = 4000;
        }
        return true;
    }

    protected final int getCapacity()
    {
        return capacity;
    }

    protected final int getType()
    {
        return type;
    }

    /**
     * Unloads the block that init loaded and drops the slot arrays, so init must run again before
     * any other call.
     */
    public final void release()
    {
        GameDataLoader.unloadBlock(imageIds[type], imageOffsets[type]);
        if (lastType != -1)
        {
            GameDataLoader.unloadBlock(imageIds[lastType], imageOffsets[lastType]);
        }
        for (int slot = 0; slot < 5; slot++)
        {
            sprites[slot] = null;
        }

        sprites = null;
        posX = null;
        posY = null;
        velX = null;
        velY = null;
        active = null;
        age = null;
        screenX = null;
        screenY = null;
        System.gc();
    }
}
