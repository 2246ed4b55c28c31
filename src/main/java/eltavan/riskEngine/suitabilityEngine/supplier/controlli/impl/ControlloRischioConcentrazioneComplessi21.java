package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;

/** Concentrazione in complessi del cliente 21 (RCONCCOMPL_21): regola di base, soglie per profilo di rischio. */
public class ControlloRischioConcentrazioneComplessi21 extends ControlloRischioConcentrazioneComplessi {

	public ControlloRischioConcentrazioneComplessi21() {
		super("RCONCCOMPL_21");
	}

	protected String chiaveSoglie(RichiestaSuitability richiesta) {
		return richiesta.getParametriMifid().getRischio();
	}
}
