import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keys as bits: FIRE 0x10, RIGHT 0x20, LEFT 0x40, DOWN 0x80, UP 0x100, digit n 0x400 << n, star
 * 0x100000, pound 0x200000, the right soft key BACK 0x800000 and the left soft key SELECT 0x1000000.
 * Presses are collected between frames; update() makes them the frame's keyState, and heldKeys the
 * keys down during the frame. Also draws the soft key labels.
 */
public final class KeyConfig {
	private static final int POUND = 0x200000;
	static final int BACK = 0x800000;
	static final int SELECT = 0x1000000;
	public static int leftKeyCode = -6;
	public static int rightKeyCode = -7;
	public static int backKeyCode = -11;
	public static boolean releaseAllKeys;
	public static boolean debugMode;
	public static char[] selectLabel;
	public static char[] backLabel;
	public static char[] clearLabel;
	/** Keys pressed this frame. */
	public static int keyState;
	/** Keys down this frame. */
	public static int heldKeys;
	private static int pressed;
	private static int held;
	private static int softKeys;

	public static void setSoftkeyReverse(boolean reverse) {
		if(reverse) {
			// The swap happens only once, when called with true; calling it with false changes
			// nothing.
			int code = leftKeyCode;
			leftKeyCode = rightKeyCode;
			rightKeyCode = code;
		}
	}

	/** Bit 1 shows the select label, 2 the back label, 4 the change label in place of select. */
	public static void setSoftKeys(int mask) {
		softKeys = mask;
	}

	static synchronized void keyPressed(int keyCode, int gameAction) {
		int bits = toBits(keyCode, gameAction);
		pressed |= bits;
		held |= bits;
	}

	static synchronized void keyReleased(int keyCode, int gameAction) {
		// With releaseAllKeys set, any release lets go of every held key.
		held &= releaseAllKeys ? 0 : ~toBits(keyCode, gameAction);
	}

	private static int toBits(int keyCode, int gameAction) {
		if(keyCode == leftKeyCode) {
			// The soft keys give only their own bit, with no game action.
			return SELECT;
		}
		if(keyCode == rightKeyCode || keyCode == backKeyCode) {
			return BACK;
		}
		int bits = 0;
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// KEY_NUM5 gives 0x400 << 5 = 0x8000.
			bits = 0x400 << keyCode - Canvas.KEY_NUM0;
		} else if(keyCode == Canvas.KEY_STAR) {
			bits = 0x100000;
		} else if(keyCode == Canvas.KEY_POUND) {
			bits = POUND;
		}
		// Digit and game action bits combine, so a 5 key whose action is FIRE gives 0x8010.
		switch(gameAction) {
			case Canvas.FIRE:
				return bits | 0x10;
			case Canvas.RIGHT:
				return bits | 0x20;
			case Canvas.LEFT:
				return bits | 0x40;
			case Canvas.DOWN:
				return bits | 0x80;
			case Canvas.UP:
				return bits | 0x100;
			default:
				return bits;
		}
	}

	/** Starts a frame: the keys pressed since the last frame, then the touch cells held. */
	public static synchronized void update() {
		keyState = pressed;
		// Pressed keys count as down too, so a key pressed and released between frames is still
		// seen as down for one frame.
		heldKeys = held | pressed;
		pressed = 0;
		// Handlers run after keyState is set, so the keys they apply stay in this frame.
		Device.dispatch();
		if(isDown(POUND)) {
			// pound turns on debug mode, in which the font test can be shown
			debugMode = true;
			// Shown on every frame in which pound is pressed, not only the first.
			TextView.showBuildInfo();
		}
	}

	/** Pressed this frame. */
	public static boolean isDown(int mask) {
		return (keyState & mask) != 0;
	}

	/** Down this frame. */
	public static boolean wasPressed(int mask) {
		return (heldKeys & mask) != 0;
	}

	/** Presses the keys for the current frame. */
	public static void apply(int mask) {
		// Only for this frame; the next update replaces both.
		keyState |= mask;
		heldKeys |= mask;
	}

	public static synchronized void reset(int mask) {
		keyState &= ~mask;
		heldKeys &= ~mask;
		pressed &= ~mask;
		// Pending presses are cleared too, so the key is not seen again next frame.
		held &= ~mask;
	}

	public static void draw(Graphics g) {
		javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
				javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_SMALL);
		g.setClip(0, 0, GameApp.bufferWidth, GameApp.bufferHeight);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// The change label (4) takes precedence over the select label (1).
		char[] left = (softKeys & 4) != 0 ? clearLabel : (softKeys & 1) != 0 ? selectLabel : null;
		char[] right = (softKeys & 2) != 0 ? backLabel : null;
		if(left != null) {
			g.drawChars(left, 0, left.length, 2, GameApp.bufferHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(right != null) {
			g.drawChars(right, 0, right.length, GameApp.bufferWidth - 2, GameApp.bufferHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
