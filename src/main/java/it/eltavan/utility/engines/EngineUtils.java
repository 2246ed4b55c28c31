package it.eltavan.utility.engines;

/**
 * Confronti tra double con tolleranza.
 */
public final class EngineUtils {

	/** Tolleranza dei confronti senza tolleranza esplicita. */
	public static final double TOLLERANZA = 1e-8;

	private EngineUtils() {
	}

	/** True se |a - b| <= TOLLERANZA. */
	public static boolean areEqual(double a, double b) {
		return areEqual(a, b, TOLLERANZA);
	}

	/** True se |a - b| <= tolleranza. */
	public static boolean areEqual(double a, double b, double tolleranza) {
		return Math.abs(a - b) <= tolleranza;
	}

	/** True se a > b + TOLLERANZA. */
	public static boolean isGreater(double a, double b) {
		return isGreater(a, b, TOLLERANZA);
	}

	/** True se a > b + tolleranza. */
	public static boolean isGreater(double a, double b, double tolleranza) {
		return a > b + tolleranza;
	}

	/** True se a < b - TOLLERANZA. */
	public static boolean isLess(double a, double b) {
		return a < b - TOLLERANZA;
	}

	/** True se a <= b + tolleranza. */
	public static boolean isLessOrEqual(double a, double b, double tolleranza) {
		return a <= b + tolleranza;
	}

	/** True se a >= b - tolleranza. */
	public static boolean isGreaterOrEqual(double a, double b, double tolleranza) {
		return a >= b - tolleranza;
	}
}
