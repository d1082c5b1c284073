/**
 * Bit masks and bitmaps. A bitmap is a byte array holding its bit count in bytes 0-1, the number of
 * set bits in bytes 2-3 and the bits themselves from byte 4 on, lowest bit first.
 */
public final class Bits {
	public static final int[] masks = new int[32];

	static {
		for(int i = 0; i < 32; ++i) {
			masks[i] = 1 << i;
		}
	}

	/** The lowest n bits set. */
	public static int mask(int n) {
		// Java shifts by n mod 32, so 1 << 32 would be 1; 32 and up need all bits set.
		return n >= 32 ? -1 : (1 << n) - 1;
	}

	/** Bit i set where flags[i] is true. */
	public static int mask(boolean[] flags) {
		int result = 0;
		for(int i = 0; i < flags.length; ++i) {
			if(flags[i]) {
				result |= masks[i];
			}
		}
		return result;
	}

	public static boolean test(byte[] bitmap, int i) {
		// Bit i is in byte 4 + i / 8 at position i % 8; i = 10 is bit 2 of byte 5.
		return (bitmap[4 + (i >> 3)] & 1 << (i & 7)) != 0;
	}

	public static int count(byte[] bitmap) {
		// Unsigned and big-endian.
		return (bitmap[2] & 0xFF) << 8 | bitmap[3] & 0xFF;
	}
}
