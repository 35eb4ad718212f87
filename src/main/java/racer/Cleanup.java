package racer;

/**
 * Frees the memory of objects the game has just let go of.
 */
public final class Cleanup {
	private Cleanup() {
	}

	/** Collects garbage; the caller drops its references first. */
	public static void run() {
		// System.gc only asks; the VM may return before anything is freed.
		System.gc();
	}
}
