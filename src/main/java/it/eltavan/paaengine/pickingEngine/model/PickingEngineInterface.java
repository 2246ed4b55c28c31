package it.eltavan.paaengine.pickingEngine.model;

/**
 * Motore di picking: calcola i pesi dei titoli della sessione e vi imposta la risposta.
 */
public interface PickingEngineInterface {

	/**
	 * Ottimizza la sessione: imposta il peso di ogni titolo e una Risposta con il suo Status.
	 * 
	 * @param sp sessione di picking
	 * @throws TimeoutException se il tempo configurato per l'ottimizzazione e' scaduto
	 */
	void ottimizza(SessionePickingType sp) throws TimeoutException;
}
