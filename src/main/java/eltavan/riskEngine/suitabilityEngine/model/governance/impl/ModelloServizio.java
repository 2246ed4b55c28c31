/*
 * Immutable pair of a service model code and its maximum annual cost as a percentage;
 * ModelloServizioI declares no methods, so code holding only the interface type cannot read either
 * value without a cast.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.ModelloServizioI;

/** Un modello di servizio con il suo costo massimo annuo (percentuale). */
public class ModelloServizio implements ModelloServizioI {

	private final String codice;
	private final double costoMassimoAnnuo;

	public ModelloServizio(String codice, double costoMassimoAnnuo) {
		this.codice = codice;
		this.costoMassimoAnnuo = costoMassimoAnnuo;
	}

	public String getCodice() { return codice; }
	public double getCostoMassimoAnnuo() { return costoMassimoAnnuo; }
}
