public final class Bytes {
	/** Writes the short big-endian at offset. */
	public static void putShort(byte[] data, int offset, short value) {
		// High byte first.
		data[offset] = (byte)(value >> 8);
		data[offset + 1] = (byte)value;
	}

	/** A resource built from its base bytes followed by its patch bytes. */
	public static byte[] merge(byte[] base, byte[] patch) {
		// The patch is appended after the base and never overlaps it.
		byte[] result = new byte[base.length + patch.length];
		System.arraycopy(base, 0, result, 0, base.length);
		System.arraycopy(patch, 0, result, base.length, patch.length);
		return result;
	}
}
