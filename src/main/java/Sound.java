import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects through MMAPI players, one per loaded resource id. Nothing plays while
 * enabled is false, and any failure of the platform's player is ignored.
 */
public final class Sound {
	public static boolean enabled;
	private static final Hashtable players = new Hashtable();
	private static Player current;

	public static void load(int id) {
		Integer key = new Integer(id);
		// A failed create stores nothing, so a later load retries it.
		if(players.get(key) == null) {
			try {
				Player player = Manager.createPlayer(Localization.openStream(id), "audio/midi");
				player.realize();
				players.put(key, player);
			} catch (Throwable e) {
				;
			}
		}
	}

	public static void play(int id, boolean loop) {
		if(!enabled) {
			return;
		}
		// Stopping first means only one player sounds at a time.
		stop();
		load(id);
		Player player = (Player)players.get(new Integer(id));
		if(player != null) {
			try {
				// -1 repeats until stopped; 1 plays once.
				player.setLoopCount(loop ? -1 : 1);
				player.start();
				current = player;
			} catch (Throwable e) {
				;
			}
		}
	}

	public static void stop() {
		if(current != null) {
			try {
				current.stop();
			} catch (Throwable e) {
				;
			}
			current = null;
		}
	}

	public static void unload(int id) {
		Player player = (Player)players.remove(new Integer(id));
		if(player != null) {
			// Cleared first so stop() never touches a closed player.
			if(player == current) {
				current = null;
			}
			try {
				player.close();
			} catch (Throwable e) {
				;
			}
		}
	}
}
