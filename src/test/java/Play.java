import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Starts the game in the headless emulator from a JAD, stops its loop and then runs its frames
 * one by one, as GameApp's loop does, with keys pressed as the canvas passes them on.
 */
final class Play {
	static final int SELECT = -6;
	static final int BACK = -7;
	static Image screen;

	static void start(String jad) {
		Host.boot("--propertiesjad", jad, "Ninjas99");
		long end = System.currentTimeMillis() + 20000;
		// This waits at most 20 seconds for the canvas to exist and the game to reach state 4.
		while((GameApp.canvas == null || Game.state < 4) && System.currentTimeMillis() < end) {
			MathUtil.sleep(20);
		}
		// Pausing under the midlet's lock stops GameApp's own loop, so frames only run here; the
		// sleep lets that loop settle.
		synchronized(GameApp.midlet) {
			GameApp.pauseGame(true);
		}
		MathUtil.sleep(300);
		Localization.textLocked = false;
		screen = Image.createImage(GameApp.bufferWidth, GameApp.bufferHeight);
	}

	static void frame() {
		// Each frame runs under the same lock as the game loop, in the loop's order.
		synchronized(GameApp.midlet) {
			Device.update();
			KeyConfig.update();
			Game.update(80);
			Game.paint(screen.getGraphics());
			GameCanvas.navReady = true;
		}
		MathUtil.sleep(2);
	}

	static void frames(int count) {
		for(int i = 0; i < count; ++i) {
			frame();
		}
	}

	/** Presses a key for one frame; digits are their characters. */
	static void press(int keyCode) {
		// The key is held down for exactly one frame, so the game sees one press.
		KeyConfig.keyPressed(keyCode, action(keyCode));
		frame();
		KeyConfig.keyReleased(keyCode, action(keyCode));
	}

	static void hold(int keyCode, int count) {
		KeyConfig.keyPressed(keyCode, action(keyCode));
		frames(count);
		KeyConfig.keyReleased(keyCode, action(keyCode));
	}

	/**
	 * Soft keys and any other code carry action 0.
	 */
	static int action(int keyCode) {
		switch(keyCode) {
			case '2':
				return Canvas.UP;
			case '4':
				return Canvas.LEFT;
			case '5':
				return Canvas.FIRE;
			case '6':
				return Canvas.RIGHT;
			case '8':
				return Canvas.DOWN;
			default:
				return 0;
		}
	}

	/** Runs frames until Game is in the state; false if it does not get there. */
	static boolean until(int state, int maxFrames) {
		for(int i = 0; i < maxFrames && Game.state != state; ++i) {
			frame();
		}
		return Game.state == state;
	}

	/** A private field of an object, or of a class where target is the class. */
	static Object field(Object target, String name) {
		try {
			Class type = target instanceof Class ? (Class)target : target.getClass();
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts a level as Game does once it is chosen. */
	static void level(int index) {
		ProgressData.selectLevel(index);
		Game.setState(100);
	}

	/** The text TextView shows as a message. */
	static String shown() {
		return (String)((Object[])field(TextView.class, "items"))[0];
	}

	/** From the start: the first language, no sound, the intro skipped, on to the main menu. */
	static void toMainMenu() {
		press(SELECT);
		until(30, 50);
		choose(0);
		until(9, 50);
		press('5');
		until(18, 500);
	}

	/** Moves the menu selection to the item at this index of the menu's items and presses select. */
	static void choose(int index) {
		// After at most 40 down presses, select is pressed on whatever item is selected, even if
		// the index was never reached.
		for(int i = 0; i < 40 && TextView.itemIndices[TextView.selectedIndex] != index; ++i) {
			press('8');
		}
		press(SELECT);
	}
}
