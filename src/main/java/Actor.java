import javax.microedition.lcdui.Graphics;

/**
 * Base of everything that moves in a level. Positions are world units, 1024 to a 32 pixel tile,
 * with posX the middle and posY the feet, which stand a quarter tile into a tile; width and height are the measured size in pixels.
 * State 28 means gone.
 */
abstract class Actor {
	int typeId;
	int kind;
	int state;
	int prevState;
	int posX;
	int posY;
	int moveX;
	int moveY;
	int baseSpeed;
	int velocityX;
	int speed;
	int health;
	int maxHealth;
	int power;
	int countdown;
	int stateTicks;
	int width;
	int height;
	int hudY;
	/** 1 while the hero is to the right, as canSeePlayer last saw him. */
	int facing;
	boolean facingRight;
	boolean turn;
	boolean bumped;
	boolean blocking;
	boolean solid;
	boolean grounded;
	boolean fireReady;
	EnemyManager enemies;
	SpriteAnimator animator;
	SpriteAnimator effectAnimator;
	private int targetX;
	private int targetY;

	protected abstract void init(int x, int y);

	protected abstract void update(int frame, int dt, int tx, int ty);

	protected abstract void setState(int newState);

	/** Loads the sprite block typeId and makes the animators; state and motion start afresh. */
	protected void resetFields() {
		// -1 means no state yet. isActive still counts it as active, since only 28 means gone.
		state = prevState = -1;
		moveX = moveY = countdown = stateTicks = 0;
		power = 1;
		turn = bumped = blocking = solid = fireReady = false;
		GameDataLoader.load();
		GameDataLoader.loadBlockData(typeId, 0);
		animator = new SpriteAnimator(typeId, 0);
		effectAnimator = new SpriteAnimator(typeId, 0);
	}

	boolean isActive() {
		return state != 28;
	}

	void translate(int dx, int dy) {
		posX += dx;
		posY += dy;
	}

	/** The base step of every tick: the animations run on and the target is remembered. */
	void step(int dt, int tx, int ty) {
		targetX = tx;
		targetY = ty;
		animator.advance(dt);
		effectAnimator.advance(dt);
	}

	/** The target is within a tile of the body. */
	boolean hitTest(int tx, int ty) {
		// Half the width (px << 4) and the full height (px << 5) in units, each widened by a tile;
		// a 20 px wide actor gets rx = 320 + 1024 = 1344.
		return hitTest(tx, ty, (width << 4) + 1024, (height << 5) + 1024);
	}

	boolean hitTest(int tx, int ty, int rx, int ry) {
		return FixedMath.abs(tx - posX) <= rx && FixedMath.abs(ty - posY) <= ry;
	}

	void facePlayer(int tx) {
		facingRight = tx > posX;
	}

	/** Enters the state once the current animation has ended. */
	void switchState(int newState) {
		if(animator.isFinished()) {
			setState(newState);
		}
	}

	/** State 4: runs after the target for 25 ticks, then patrols again. */
	void chase(int dt) {
		facePlayer(targetX);
		// baseSpeed is scaled by dt, the tick length as a fixed point fraction of a second.
		moveX = facingRight ? FixedMath.mul(baseSpeed, dt) : -FixedMath.mul(baseSpeed, dt);
		if(++stateTicks > 25) {
			setState(9);
		}
	}

	/** State 26: caught, it stands until its countdown runs out, then dies. */
	void die() {
		moveX = moveY = 0;
		// From the 5035 set on capture, the countdown goes below 0 on the 63rd tick (5035 - 63 *
		// 80 = -5).
		countdown -= 80;
		if(countdown < 0) {
			setState(27);
		}
	}

	/** The hero is within eight tiles; facing tells on which side. */
	boolean canSeePlayer() {
		facing = targetX > posX ? 1 : 0;
		// Eight tiles either side and four tiles up or down.
		return hitTest(targetX, targetY, 8192, 4096);
	}

	/** Standing on a tile, whose surface is a quarter tile below its top. */
	boolean hasTarget() {
		// Feet exactly a quarter tile into a non-empty tile.
		return (posY & 1023) == 256 && ProgressData.tileMap.tileAt(posX, posY) != 0;
	}

	/**
	 * Undoes a move into a wall, setting bumped, and lands on a tile top it reached from above;
	 * returns whether it stands on a tile.
	 */
	boolean stopMoving() {
		ProgressData map = ProgressData.tileMap;
		// The leading edge: half the width in units, tested half a tile above the feet.
		int side = posX + (moveX > 0 ? width << 4 : -(width << 4));
		if(moveX != 0 && ProgressData.isWall(map.tileAt(side, posY - 512))) {
			// This undoes the whole move, so moveX must be the amount added to posX this tick.
			posX -= moveX;
			moveX = 0;
			bumped = true;
		}
		// The head is the full height above the feet.
		if(moveY < 0 && ProgressData.isWall(map.tileAt(posX, posY - (height << 5)))) {
			posY -= moveY;
			moveY = 0;
		}
		// the first tile surface at or below where the move began
		int top = (posY - moveY + 767 >> 10 << 10) + 256;
		// Lands only while falling or still, and only once the feet reach or pass the surface. For
		// a move that began at 1281: (1281 + 767 >> 10 << 10) + 256 = 2304.
		if(moveY >= 0 && map.tileAt(posX, top) != 0 && posY >= top) {
			posY = top;
			moveY = 0;
		}
		return hasTarget();
	}

	int getX() {
		return posX;
	}

	int getY() {
		return posY;
	}

	int getScreenX() {
		return ProgressData.tileMap.toScreenX(posX);
	}

	int getScreenY() {
		return ProgressData.tileMap.toScreenY(posY);
	}

	protected void paint(Graphics g) {
		if(enemies != null) {
			enemies.draw(g);
		}
		animator.paintAt(g, getScreenX(), getScreenY());
		// The effect is painted only while it has a loaded animation that is still running.
		if(effectAnimator.isReady() && !effectAnimator.isFinished()) {
			effectAnimator.paintAt(g, getScreenX(), getScreenY());
		}
	}

	/** The health bar, hudY pixels above the feet. */
	protected void drawOverlay(Graphics g) {
		if(maxHealth > 0 && health > 0) {
			int x = getScreenX() - 12;
			int y = getScreenY() - hudY;
			g.setColor(0);
			g.fillRect(x, y, 24, 4);
			g.setColor(0xFF0000);
			// Filled in proportion; 5 of 10 health gives 12 of 24 pixels.
			g.fillRect(x, y, 24 * health / maxHealth, 4);
		}
	}

	protected void onLeave() {
		GameDataLoader.unloadBlock(typeId, 0);
	}
}
