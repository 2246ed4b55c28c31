/*
 * Narrows the per-issuer concentration check of ControlloConcentrazione1 to positions whose
 * complessoConc flag is "S" in any case. It compares the largest issuer share with the EMITTENTE_C
 * threshold, which is chosen from the final portfolio value and the client's risk.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;

/**
 * Concentrazione per emittente del cliente 1 sui soli titoli complessi per concentrazione
 * (CONC_1C, complessoConc = S), con la soglia EMITTENTE_C.
 */
public class ControlloConcentrazione1_C extends ControlloConcentrazione1 {

	public ControlloConcentrazione1_C() {
		super("CONC_1C");
	}

	/**
	 * This overrides the filter used by the inherited misura, so a null flag or any value other
	 * than "S" leaves the position out of the per-issuer sums.
	 */
	public boolean isValido(String tipoComplessoConc) {
		return "S".equalsIgnoreCase(tipoComplessoConc);
	}

	public static double getSoglia(double ii, String rischio, boolean complessi) {
		return ControlloRischioConcentrazioneComplessi.soglia(rischio, ii, complessi ? "EMITTENTE_C" : "EMITTENTE");
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getSoglia(GestorePortafogliSE.getCtvPtf(richiesta.getPtf()), richiesta.getParametriMifid().getRischio(), true);
	}
}
