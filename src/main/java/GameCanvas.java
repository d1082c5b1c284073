import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: runs the game loop, paints the frame and passes input on. */
public final class GameCanvas extends Canvas implements Runnable {
	/** Set by each painted frame; a menu moves its selection at most once per painted frame. */
	public static boolean navReady;

	public GameCanvas() {
		setFullScreenMode(true);
	}

	public void run() {
		GameApp.runGameLoop();
	}

	protected void paint(Graphics g) {
		GameApp.paintFrame(g);
		// Set only after the frame has been painted.
		navReady = true;
	}

	protected void keyPressed(int keyCode) {
		KeyConfig.keyPressed(keyCode, gameAction(keyCode));
	}

	protected void keyReleased(int keyCode) {
		KeyConfig.keyReleased(keyCode, gameAction(keyCode));
	}

	private int gameAction(int keyCode) {
		// getGameAction throws for a code that is not a key. Such a key gets no game action, 0.
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected void pointerPressed(int x, int y) {
		Device.pointerPressed(x, y);
	}

	protected void pointerDragged(int x, int y) {
		Device.pointerDragged(x, y);
	}

	protected void pointerReleased(int x, int y) {
		Device.pointerReleased(x, y);
	}

	protected void showNotify() {
		// While GameApp.ignoreNotify is set, showing and hiding the canvas neither resumes nor
		// pauses.
		if(!GameApp.ignoreNotify) {
			GameApp.resumeGame();
		}
	}

	protected void hideNotify() {
		if(!GameApp.ignoreNotify) {
			GameApp.pauseGame(true);
		}
	}

	protected void sizeChanged(int width, int height) {
		GameApp.resizeBuffers(width, height);
	}
}
