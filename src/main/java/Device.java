import java.util.Vector;

/**
 * The pointer as seen by one frame, and the groups of touch handlers. A group is bound to a lock
 * object; while it is enabled, a handler the pointer is held on is active and is dispatched in the
 * frame's key phase (phase 0).
 */
public final class Device {
	public static final boolean debugBuild = false;
	/** Pressed this frame. */
	public static boolean pressed;
	/** Released this frame. */
	public static boolean released;
	/** Down this frame. */
	public static boolean pointerHeld;
	public static int pointerX;
	public static int pointerY;
	private static boolean down;
	private static boolean pressPending;
	private static boolean releasePending;
	private static int lastX;
	private static int lastY;
	private static final Vector locks = new Vector();
	private static final Vector groups = new Vector();
	private static final Vector enabled = new Vector();

	static synchronized void pointerPressed(int x, int y) {
		down = pressPending = true;
		lastX = x;
		lastY = y;
	}

	static synchronized void pointerDragged(int x, int y) {
		lastX = x;
		lastY = y;
	}

	static synchronized void pointerReleased(int x, int y) {
		down = false;
		releasePending = true;
		lastX = x;
		lastY = y;
	}

	public static synchronized void update() {
		pressed = pressPending;
		// a release in the same frame as its press is kept for the next frame
		released = releasePending && !pressPending;
		// A press counts as held for its frame even if it was released before the frame.
		pointerHeld = down || pressPending;
		// A release is kept only when it was held back above; otherwise it is consumed now.
		releasePending &= pressPending;
		pressPending = false;
		pointerX = lastX;
		pointerY = lastY;
		for(int g = 0; g < groups.size(); ++g) {
			EventHandler[] handlers = (EventHandler[])groups.elementAt(g);
			// A group is live only while its lock is in the enabled list.
			boolean on = enabled.contains(locks.elementAt(g));
			for(int i = 0; i < handlers.length; ++i) {
				EventHandler h = handlers[i];
				// The cell includes its left and top edges but not its right and bottom.
				h.active = on && pointerHeld && pointerX >= h.x && pointerX < h.x + h.width && pointerY >= h.y
						&& pointerY < h.y + h.height;
			}
		}
	}

	/** Dispatches the active handlers. */
	static void dispatch() {
		for(int g = 0; g < groups.size(); ++g) {
			EventHandler[] handlers = (EventHandler[])groups.elementAt(g);
			for(int i = 0; i < handlers.length; ++i) {
				if(handlers[i].active) {
					EventHandler.dispatch(handlers[i], 0);
				}
			}
		}
	}

	public static void bindHandlers(Object lock, EventHandler[] handlers) {
		// Unbinding first means a lock is bound to one group at a time, and rebinding replaces its
		// old handlers.
		acquire(lock);
		locks.addElement(lock);
		groups.addElement(handlers);
	}

	public static void enable(Object lock) {
		if(!enabled.contains(lock)) {
			enabled.addElement(lock);
		}
	}

	public static void disable(Object lock) {
		enabled.removeElement(lock);
		int g = locks.indexOf(lock);
		if(g >= 0) {
			EventHandler[] handlers = (EventHandler[])groups.elementAt(g);
			for(int i = 0; i < handlers.length; ++i) {
				// Cleared now so that dispatch does not fire them before the next update.
				handlers[i].active = false;
			}
		}
	}

	/** Takes the group back from the pointer: it is disabled and its handlers unbound. */
	public static void acquire(Object lock) {
		disable(lock);
		int g = locks.indexOf(lock);
		if(g >= 0) {
			locks.removeElementAt(g);
			groups.removeElementAt(g);
		}
	}
}
