/*
 * Builds five touch cells with matching sprites, all registered with Device under one shared lock.
 * setup loads block 49 and must run first, because updateSprites and paintSprites read the arrays
 * it fills. resume acquires the lock and unloads the block. updateSprites swaps each sprite to its
 * alternate frame while its cell is active and back again when it is not, with index i tying the
 * frame, alternate frame and mask tables together.
 */
import javax.microedition.lcdui.Graphics;

final class PuzzleBoard {
    private static final Object lock = new Object();
    private static final int[] spriteFrames = { 1, 3, 2, 4, 5 };
    private static final int[] altSpriteFrames = { 6, 8, 7, 9, 10 };
    private static final int[] spriteMasks = { 64, 32, 256, 128, 16 };
    private static final EventHandler[] cells = new EventHandler[5];
    private static final SpriteAnimator[] sprites = new SpriteAnimator[5];

    public static final void setup() {
        GameDataLoader.loadBlockData(49, 0);
        SpriteAnimator sprite;
        (sprite = new SpriteAnimator(49, 0)).setFrame(0);
        sprite.measureBounds();
        sprite.setOrigin(SpriteAnimator.bounds[2], GameApp.bufferHeight - SpriteAnimator.bounds[3]);

        for (int i = 0; i < 5; ++i) {
            sprites[i] = new SpriteAnimator(49, 0);
            sprites[i].setOrigin(sprite.originX, sprite.originY);
            sprites[i].setFrame(spriteFrames[i]);
            sprites[i].measureBounds();
            // each cell's touch area matches the measured bounds of its sprite
            EventHandler handler = new EventHandler();
            handler.x = SpriteAnimator.bounds[0];
            handler.y = SpriteAnimator.bounds[1];
            handler.width = SpriteAnimator.bounds[4];
            handler.height = SpriteAnimator.bounds[5];
            cells[i] = handler;
            handler.type = 0;
            // Each cell reports its own mask, so cell 0 gives 64.
            handler.value = spriteMasks[i];
        }

        Device.bindHandlers(PuzzleBoard.lock, PuzzleBoard.cells);
        Device.enable(PuzzleBoard.lock);
    }

    public static final void resume() {
        Device.acquire(lock);
        GameDataLoader.unloadBlock(49, 0);
    }

    public static final void setActive(boolean active) {
        if (active) {
            Device.enable(lock);
        } else {
            Device.disable(lock);
        }

    }

    public static final void updateSprites() {
        for (int i = 0; i < 5; ++i) {
            // The frame checks mean a sprite changes only when its state flips, not on every call.
            if (cells[i].active) {
                if (sprites[i].frame == spriteFrames[i]) {
                    sprites[i].setFrame(altSpriteFrames[i]);
                }
            } else if (sprites[i].frame == altSpriteFrames[i]) {
                sprites[i].setFrame(spriteFrames[i]);
            }
        }

    }

    public static final void paintSprites(Graphics graphics) {
        for (int i = 0; i < 5; ++i) {
            sprites[i].paint(graphics);
        }

    }
}
