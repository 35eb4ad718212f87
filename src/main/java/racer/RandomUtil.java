package racer;

import java.util.Random;

/**
 * Random numbers for the traffic.
 */
public final class RandomUtil {
	private static final Random random = new Random();

	private RandomUtil() {
	}

	/** A random number from min to max, both included; max must not be below min. */
	public static int nextInt(int min, int max) {
		// nextInt needs a positive bound, so max equal to min returns min.
		return min + random.nextInt(max - min + 1);
	}
}
