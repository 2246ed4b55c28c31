package it.eltavan.paaengine.pickingEngine.model;

/**
 * Il tempo configurato per l'ottimizzazione e' scaduto prima della soluzione.
 */
public class TimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String messaggio) {
		super(messaggio);
	}
}
