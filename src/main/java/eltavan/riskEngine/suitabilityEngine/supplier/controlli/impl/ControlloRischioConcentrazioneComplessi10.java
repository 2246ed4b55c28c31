package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/** Concentrazione in complessi del cliente 10 (RCONCCOMPL_10): regola di base, soglie per codice esperienza. */
public class ControlloRischioConcentrazioneComplessi10 extends ControlloRischioConcentrazioneComplessi {

	public ControlloRischioConcentrazioneComplessi10() {
		super("RCONCCOMPL_10");
	}
}
