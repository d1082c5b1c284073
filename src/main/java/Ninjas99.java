import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its run() is the loading job GameApp.startMainThread starts while the game shows
 * its loading screen.
 */
public final class Ninjas99 extends MIDlet implements Runnable {
	protected void startApp() {
		// Setup happens on the first start only; later starts just resume.
		if(GameApp.midlet == null) {
			GameApp.midlet = this;
			GameApp.readConfig();
			GameApp.createCanvas();
			GameApp.display.setCurrent(GameApp.canvas);
		}
		GameApp.resumeGame();
	}

	protected void pauseApp() {
		GameApp.pauseGame(true);
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void run() {
		Game.preload();
		// Frees its slot once loading is done.
		GameApp.threads[0] = null;
	}
}
