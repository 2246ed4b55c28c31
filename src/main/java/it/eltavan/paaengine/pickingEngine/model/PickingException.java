package it.eltavan.paaengine.pickingEngine.model;

/**
 * Errore di inizializzazione del motore di picking (configurazione non valida).
 */
public class PickingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PickingException(String messaggio) {
		super(messaggio);
	}
}
