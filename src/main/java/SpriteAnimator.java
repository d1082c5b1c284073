/*
 * Plays a frame as a timeline of segments, each lasting durations[i] ticks as read from
 * GameDataLoader for the selected group and frame, and draws or measures the tiles of whichever
 * segment is current. setSelection picks the group; applyFrame then loads that frame's durations,
 * sums them into totalLength and rewinds to the first segment. advance moves a signed timer across
 * segment boundaries, wrapping when looping or stopping at the end. drawSegments serves both paint
 * and measureBounds, placing tiles relative to originX/originY with flag-driven mirroring. The
 * static graphics and bounds fields are shared by every instance, so measured bounds must be read
 * before another animator measures.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Frame-sequence based sprite animator.
 * Plays through a series of segments using per-segment display durations
 * and draws or measures the tiles of the current segment.
 */
public final class SpriteAnimator {

    // ---- Animation state ----
    private int group;
    /**
     * Index of the data block within group; isReady checks that this block is loaded.
     */
    private int index;
    /**
     * Frame number of the segment list in use; it is set only by applyFrame.
     */
    int frame;
    /**
     * Bit 2 mirrors x, bit 1 mirrors y and bit 4 swaps axes when tiles are placed.
     */
    private int flags;
    /**
     * Added to every tile position when drawing or measuring.
     */
    int originX, originY;

    /**
     * Tick length of each segment; it stays null until applyFrame, so isReady is false before
     * that.
     */
    private int[] durations;
    private boolean looping;
    /**
     * +1 plays forward and -1 backward; advance multiplies ticks by it.
     */
    private int   direction;
    /**
     * Position on the timeline, from 0 to totalLength.
     */
    private int   timer;
    /**
     * prevPosition and endPosition bound the current segment on the timeline; advance compares the
     * timer against endPosition.
     */
    private int   prevPosition;
    private int   endPosition;
    private int   segmentCount;
    private int   segmentIndex;
    private int   totalLength;

    /**
     * Non-null only while paint runs, so drawSegments in draw mode can reach it.
     */
    private static Graphics graphics;
    /**
     * Holds minX, minY, maxX, maxY, width and height, filled by measureBounds.
     */
    public static int[] bounds = new int[6];

    public SpriteAnimator() {
        this(0, 0);
    }

    public SpriteAnimator(int grpIdx, int frmIdx) {
        setSelection(grpIdx, frmIdx);
    }

    /* ------------------------------------------------------------------ */
    /*  Selection                                                         */
    /* ------------------------------------------------------------------ */

    public final boolean isReady() {
        // All three must hold before drawing: the loader is ready, this block is loaded, and
        // applyFrame has been called.
        return GameDataLoader.isLoaded()
            && GameDataLoader.isBlockLoaded(group, index)
            && durations != null;
    }

    public final void setSelection(int grp, int frm) {
        group = grp;
        index = frm;
    }

    /* ------------------------------------------------------------------ */
    /*  Configuration                                                     */
    /* ------------------------------------------------------------------ */

    public final void setOrigin(int ox, int oy) { originX = ox; originY = oy; }

    public final void setFrame(int frm) {
        applyFrame(frm, looping, flags);
    }

    public final void setFrameLooped(int frm, boolean loop) {
        applyFrame(frm, loop, flags);
    }

    public final void applyFrame(int frm, boolean loop, int flg) {
        frame       = frm;
        // durations must hold at least one entry, because restart reads durations[0].
        durations   = GameDataLoader.durations[group][frame];
        segmentCount = durations.length;
        totalLength  = 0;
        for (int i = 0; i < segmentCount; i++) {
            totalLength += durations[i];
        }
        looping = loop;
        restart(1);
        flags = flg;
    }

    public final void setFlags(int flg) { flags = flg; }

    /* ------------------------------------------------------------------ */
    /*  Update                                                            */
    /* ------------------------------------------------------------------ */

    public final boolean advance(int ticks) {
        // Returns true only on the call that carries a non-looping run to its end; after that
        // isFinished is true and later calls do nothing.
        if (isFinished() || ticks == 0) return false;

        // Example with durations {3,5}: totalLength is 8 and endPosition is 3. advance(4) sets the
        // timer to 4, moves to segment 1 and sets endPosition to 8. advance(6) then takes the
        // timer to 10; when looping it wraps to 2 back in segment 0, otherwise it clamps to 8 and
        // returns true.
        timer += direction * ticks;
        // A loop rather than an if, so a large tick count can cross several segments or whole
        // loops in one call.
        while ((direction > 0 && timer >= endPosition)
            || (direction < 0 && timer <= endPosition)) {

            int boundary = (direction > 0) ? segmentCount - 1 : 0;
            if (segmentIndex == boundary) {
                if (looping) {
                    // The overshoot is kept, so a loop keeps its excess ticks instead of
                    // restarting at 0.
                    timer -= direction * totalLength;
                    resetSegment(direction);
                } else {
                    // The clamp puts the timer exactly on endPosition, which is what isFinished
                    // tests; backward runs end at 0 because segment 0's endPosition reaches 0.
                    timer = (direction > 0) ? totalLength : 0;
                    return true;
                }
            } else {
                segmentIndex += direction;
                prevPosition  = endPosition;
                endPosition  += direction * durations[segmentIndex];
            }
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /*  Rendering                                                         */
    /* ------------------------------------------------------------------ */

    public final void paint(Graphics g) {
        graphics = g;
        drawSegments(0);
        graphics = null;
    }

    public final void paintAt(Graphics g, int x, int y) {
        // The offset is taken off again after painting, so repeated paintAt calls don't accumulate
        // it.
        originX += x;
        originY += y;
        paint(g);
        originX -= x;
        originY -= y;
    }

    public final void measureBounds() {
        // The extremes are seeded so the first tile sets all four; bounds[4] and bounds[5] are
        // then maxX-minX and maxY-minY.
        bounds[0] = bounds[1] = Integer.MAX_VALUE;
        bounds[2] = bounds[3] = Integer.MIN_VALUE;
        drawSegments(2);
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    /* ------------------------------------------------------------------ */
    /*  Playback control                                                  */
    /* ------------------------------------------------------------------ */

    public final void stop() { looping = false; }

    public final void reverse() {
        // The swap and sign flip keep the current segment and timer but run it the other way.
        int tmp = prevPosition;
        prevPosition = endPosition;
        endPosition  = tmp;
        // Once reversed, a looping run wraps through resetSegment with the new direction, so it
        // restarts from the last segment.
        direction = -direction;
    }

    public final boolean isFinished() {
        // Only a non-looping animation can finish; stop() clears looping, so a looped one then
        // finishes at the end of its current pass.
        int boundary = (direction > 0) ? segmentCount - 1 : 0;
        return !looping
            && segmentIndex == boundary
            && timer == endPosition;
    }

    public final int getSegmentIndex() { return segmentIndex; }

    /* ------------------------------------------------------------------ */
    /*  Internal                                                          */
    /* ------------------------------------------------------------------ */

    private static short[][] scratch = new short[1][3];

    /**
     * Iterate over the tiles of the current segment.
     * The mode parameter controls the work done (0=draw, 1=none, 2=measure).
     */
    private void drawSegments(int mode) {
        // The one entry that lists the current segment's tiles.
        short w = GameDataLoader.segmentParts[group][frame][segmentIndex];

        // This loop runs exactly once, for c equal to 0.
        for (int c = 0; c >= 0; c--) {
            // The number of tiles for this entry
            int count = GameDataLoader.types[group][w] - 1;

            // Tiles are visited from last to first, so in draw mode tile 0 is painted last and
            // ends up on top.
            for (int j = count; j >= 0; j--) {
                short sceneOffset = GameDataLoader.keys[group][w][j];
                // The shared one-entry scratch carries the tile reference with zero extra offsets,
                // so the m loop runs once per tile.
                short[] spriteRef = scratch[0];
                int accX = 0;
                int accY = 0;

                spriteRef[0] = sceneOffset;
                spriteRef[1] = 0;
                spriteRef[2] = 0;

                short[][] work = scratch;
                for (int m = 0; m < work.length; m++) {
                    short tileSceneOff = work[m][0];

                    // Tile offset packed as x in the high half, y in the low half
                    int rawVal = GameDataLoader.values[group][w][j];
                    // The arithmetic shift and the short cast both keep the sign: rawVal
                    // 0xFFFE0003 gives x -2 and y 3.
                    int sx = accX + (rawVal >> 16) + work[m][1];
                    int sy = accY + (short)rawVal + work[m][2];

                    // Packed dimensions for this tile
                    int pkdKey = GameDataLoader.packKey(tileSceneOff);
                    // The tile's width sits in the unsigned high 16 bits and its height in the low
                    // 16.
                    int tw = pkdKey >>> 16;
                    int th = pkdKey & 0xFFFF;

                    // Mirroring is about the origin: a tile at x 4 with width 10 spans 4..14 and
                    // moves to -14..-4.
                    if ((flags & 2) != 0) sx = -(sx + tw);
                    if ((flags & 1) != 0) sy = -(sy + th);
                    if ((flags & 4) != 0) {
                        int tmp = sx; sx = sy; sy = tmp;
                        tmp = tw; tw = th; th = tmp;
                    }

                    sx += originX;
                    sy += originY;

                    if (mode == 0) {
                        ImageTile tile = GameDataLoader.getEntry(tileSceneOff, false);
                        int eff = flags;
                        int oflg = GameDataLoader.getFlags(tileSceneOff);
                        // When oflg>>2 is 0 the animator's low three flag bits pass through
                        // unchanged; when it is 1, bits 0 and 1 trade places. The result is then
                        // XORed with the tile's own stored flags.
                        int shift = (oflg >> 2);
                        eff = oflg ^ (((eff >> shift) & 1)
                             | ((eff << shift) & 2)
                             | (flags & 4));

                        tile.draw(graphics, sx, sy,
                            Graphics.TOP | Graphics.LEFT, eff);
                    } else if (mode != 1) {
                        // The box grows to include this tile's rectangle, from sx to sx+tw and
                        // from sy to sy+th.
                        bounds[0] = (sx < bounds[0]) ? sx : bounds[0];
                        bounds[2] = (sx + tw < bounds[2]) ? bounds[2] : (sx + tw);
                        bounds[1] = (sy < bounds[1]) ? sy : bounds[1];
                        bounds[3] = (sy + th < bounds[3]) ? bounds[3] : (sy + th);
                    }
                }
            }
        }
    }

    private void restart(int dir) {
        resetSegment(dir);
        // The timer starts at the segment's start: 0 when going forward, totalLength when going
        // backward.
        timer     = prevPosition;
        direction = dir;
    }

    private void resetSegment(int dir) {
        // Any dir other than 1 is treated as backward, starting from the last segment.
        if (dir == 1) {
            segmentIndex = 0;
            prevPosition = 0;
            endPosition  = durations[0];
        } else {
            segmentIndex = segmentCount - 1;
            prevPosition = totalLength;
            endPosition  = totalLength - durations[segmentCount - 1];
        }
    }
}
