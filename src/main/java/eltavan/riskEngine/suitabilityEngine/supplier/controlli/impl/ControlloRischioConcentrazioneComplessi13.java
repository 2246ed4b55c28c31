package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/** Concentrazione in complessi del cliente 13 (RCONCCOMPL_13): regola di base, soglie per codice esperienza. */
public class ControlloRischioConcentrazioneComplessi13 extends ControlloRischioConcentrazioneComplessi {

	public ControlloRischioConcentrazioneComplessi13() {
		super("RCONCCOMPL_13");
	}
}
