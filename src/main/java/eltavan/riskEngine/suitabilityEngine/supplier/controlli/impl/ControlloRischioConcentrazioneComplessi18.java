package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/** Concentrazione in complessi del cliente 18 (RCONCCOMPL_18): regola di base, soglie per codice esperienza. */
public class ControlloRischioConcentrazioneComplessi18 extends ControlloRischioConcentrazioneComplessi {

	public ControlloRischioConcentrazioneComplessi18() {
		super("RCONCCOMPL_18");
	}
}
