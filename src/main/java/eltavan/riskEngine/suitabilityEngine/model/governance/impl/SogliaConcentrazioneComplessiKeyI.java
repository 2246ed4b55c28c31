package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

/** Chiave di una soglia di concentrazione in titoli complessi. */
public interface SogliaConcentrazioneComplessiKeyI {

	/**
	 * Vero se la soglia vale per il profilo di rischio, il controvalore totale, il modello di
	 * servizio (null = qualunque) e la complessita'.
	 */
	boolean match(String rischio, double ctvTotale, String servizio, String complessita);
}
