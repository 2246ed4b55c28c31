package eltavan.riskEngine;

/**
 * Inizializzatore di un modulo del Risk Engine, avviato da GestoreInizializzazione. Le classi
 * che lo implementano hanno un costruttore pubblico senza argomenti.
 */
public interface InizializzatoreModuloI {

	void init();
}
