package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;

/**
 * Gestione professionale del cliente 16: vera quando il tipo dichiarato dalla richiesta e' la
 * modalita' data (SKIPALL, SKIPESPCON, SKIPESPCONCONC).
 */
public class CheckGestione16 extends CheckGestione12 {

	private final String modalita;

	public CheckGestione16(String modalita) {
		this.modalita = modalita;
	}

	public boolean isGestioneProfessionale(RichiestaSuitability richiesta) {
		return modalita.equalsIgnoreCase(String.valueOf(tipoGestione(richiesta)));
	}
}
