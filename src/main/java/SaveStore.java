import javax.microedition.rms.RecordStore;

/**
 * Saved data in one RMS record store. Record n of the game is RMS record n + 1; each holds a
 * version byte followed by its data, and an erased record is kept empty so the ids stay in place.
 */
public final class SaveStore {
	private static final String STORE_NAME = "Ninjas99";

	public static boolean hasRecord(int record) {
		byte[] data = read(record);
		return data != null && data.length > 0;
	}

	/** The data of the record, or an empty array when it was written with another version. */
	public static byte[] readRecord(int record, int version) {
		byte[] data = read(record);
		// The stored byte is signed, so only versions 0 to 127 can match here and be read back.
		if(data == null || data.length == 0 || data[0] != version) {
			return new byte[0];
		}
		byte[] result = new byte[data.length - 1];
		System.arraycopy(data, 1, result, 0, result.length);
		return result;
	}

	public static void writeRecord(int record, int version, byte[] data) {
		byte[] stored = new byte[data.length + 1];
		stored[0] = (byte)version;
		System.arraycopy(data, 0, stored, 1, data.length);
		write(record, stored);
	}

	public static void deleteRecord(int record) {
		write(record, new byte[0]);
	}

	private static byte[] read(int record) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			// RMS ids start at 1 and this class never deletes records, so every id below
			// getNextRecordID() exists.
			if(record + 1 < store.getNextRecordID()) {
				return store.getRecord(record + 1);
			}
		} catch (Exception e) {
			;
		} finally {
			// Runs on every path, including the early return, so the store is never left open.
			close(store);
		}
		return null;
	}

	private static void write(int record, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(STORE_NAME, true);
			// records are added until the id exists, so record n always sits at id n + 1
			while(store.getNextRecordID() <= record + 1) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(record + 1, data, 0, data.length);
		} catch (Exception e) {
			;
		} finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		try {
			if(store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			;
		}
	}
}
