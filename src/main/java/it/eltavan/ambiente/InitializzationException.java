package it.eltavan.ambiente;

/**
 * Errore nell'inizializzazione di un ambiente applicativo (impostazioni, log o init).
 */
public class InitializzationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializzationException(String message, Throwable cause) {
		super(message, cause);
	}
}
