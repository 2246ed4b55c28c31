/*
 * Runs the RCONCCOMPL_16 complex-securities concentration check, taking threshold keys from the
 * client's MiFID risk profile, and adds a complexity test over catalogue parameters that accepts
 * null.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo16;

/** Concentrazione in complessi del cliente 16 (RCONCCOMPL_16): regola di base, soglie per profilo di rischio. */
public class ControlloRischioConcentrazioneComplessi16 extends ControlloRischioConcentrazioneComplessi {

	public ControlloRischioConcentrazioneComplessi16() {
		super("RCONCCOMPL_16");
	}

	protected String chiaveSoglie(RichiestaSuitability richiesta) {
		return richiesta.getParametriMifid().getRischio();
	}

	/**
	 * A null parameter object counts as not complex; otherwise the complexity string goes through
	 * the client-2 rule, so null or non-numeric classes also give false.
	 */
	public static boolean isTitoloComplesso(ParametriCatalogo16 pc) {
		return pc != null && ControlloRischioConcentrazioneComplessi2.isTitoliComplesso(pc.getComplessita());
	}
}
