import org.microemu.app.Headless;

/** Boots MicroEmulator's headless device in this JVM, sharing the test's classes with the MIDlet. */
final class Host {
	private static boolean started;

	static synchronized void boot(String... midlet) {
		// Boots once per JVM, and later calls ignore their arguments.
		if(!started) {
			String[] args = new String[midlet.length + 1];
			args[0] = "--usesystemclassloader";
			System.arraycopy(midlet, 0, args, 1, midlet.length);
			Headless.main(args);
			started = true;
		}
	}
}
