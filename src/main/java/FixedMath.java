/**
 * 10-bit fixed point arithmetic: 1024 stands for 1.0. Angles are degrees shifted left by 10, so a
 * full turn is 368640.
 */
public final class FixedMath {
	/** Scale of one patrol speed step in the circling pattern, in fixed point per second. */
	public static final int gain = 16;

	public static int mul(int a, int b) {
		// The product is taken as a long so it cannot overflow before the shift; mul(4096, 512) =
		// 2048.
		return (int)((long)a * b >> 10);
	}

	public static int div(int a, int b) {
		// div(500, 1000) = 512, half a unit.
		return (int)(((long)a << 10) / b);
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static int sin(int angle) {
		// The angle is degrees times 1024; the result is truncated toward zero.
		return (int)(Math.sin(Math.toRadians(angle / 1024.0)) * 1024.0);
	}

	public static int cos(int angle) {
		return (int)(Math.cos(Math.toRadians(angle / 1024.0)) * 1024.0);
	}
}
