import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The best score of each level, kept in save record 1. First used once the language is chosen,
 * when the level names can be read.
 */
public final class Scores {
	public static final String[] names = new String[16];
	public static final int[] values = new int[16];

	static {
		for(int level = 0; level < 16; ++level) {
			// Static initialisation runs on first use, so the language must already be set.
			names[level] = Localization.getString(ProgressData.levelNames[level]);
		}
		try {
			// A missing record or one of another version gives an empty array, so the first
			// readInt throws EOFException and every best restarts at 0.
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(SaveStore.readRecord(1, 1)));
			for(int level = 0; level < 16; ++level) {
				values[level] = input.readInt();
			}
		} catch (IOException e) {
			reset();
		}
	}

	public static void reset() {
		for(int level = 0; level < 16; ++level) {
			values[level] = 0;
		}
	}

	/** Keeps the score if it beats the level's best. */
	public static void submit(int level, int score) {
		if(score > values[level]) {
			values[level] = score;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(bytes);
				for(int i = 0; i < 16; ++i) {
					output.writeInt(values[i]);
				}
				// All 16 ints (64 bytes) are rewritten on each new best, under the same record and
				// version the reader expects.
				SaveStore.writeRecord(1, 1, bytes.toByteArray());
			} catch (IOException e) {
				;
			}
		}
	}
}
