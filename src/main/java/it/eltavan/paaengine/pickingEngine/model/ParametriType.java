package it.eltavan.paaengine.pickingEngine.model;

/**
 * Parametri di rischio e di aderenza di una sessione di picking letti dal motore.
 */
public interface ParametriType {

	/** @return aderenza minima richiesta alla soluzione (0 = nessun controllo) */
	double getAderenza();

	/** @return limite di rischio mercato (CVaR, frazione) */
	double getRischioMercato();

	/** @return algoritmo di picking richiesto (sessioni Esperia) */
	String getAlgoritmoPicking();
}
