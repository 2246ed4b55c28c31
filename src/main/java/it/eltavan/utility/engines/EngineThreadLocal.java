package it.eltavan.utility.engines;

/**
 * EngineContext del thread corrente. Un server che riusa i thread lo azzera con set(null) a fine
 * richiesta.
 */
public final class EngineThreadLocal {

	private static final ThreadLocal<EngineContext> CONTESTO = new ThreadLocal<EngineContext>();

	private EngineThreadLocal() {
	}

	/** Contesto del thread corrente, null se non impostato. */
	public static EngineContext get() {
		return CONTESTO.get();
	}

	public static void set(EngineContext contesto) {
		if (contesto == null) {
			CONTESTO.remove();
		} else {
			CONTESTO.set(contesto);
		}
	}
}
