package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;

/**
 * Gestione professionale: la richiesta ne dichiara il tipo nell'info aggiuntiva
 * GESTIONE_PROFESSIONALE (assente o N = nessuna gestione professionale).
 */
public class CheckGestione12 {

	public static final String GESTIONE_PROFESSIONALE = "GESTIONE_PROFESSIONALE";

	/** Tipo di gestione professionale della richiesta, null se non dichiarato. */
	protected static String tipoGestione(RichiestaSuitability richiesta) {
		String v = richiesta.getInfoAggiuntive() == null ? null : richiesta.getInfoAggiuntive().get(GESTIONE_PROFESSIONALE);
		return v == null || v.trim().length() == 0 || "N".equalsIgnoreCase(v.trim()) ? null : v.trim();
	}

	public boolean isGestioneProfessionale(RichiestaSuitability richiesta) {
		return tipoGestione(richiesta) != null;
	}
}
