package it.eltavan.paaengine.pickingEngine.model;

/**
 * Voce del portafoglio modello: asset type e suo peso.
 */
public interface PortafoglioItemType {

	/** @return codice dell'asset type */
	String getCodice();

	/** @return peso dell'asset type nel portafoglio modello */
	double getPeso();
}
