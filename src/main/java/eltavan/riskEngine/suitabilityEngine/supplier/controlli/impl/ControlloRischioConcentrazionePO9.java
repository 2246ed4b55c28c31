package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;

/** Concentrazione del cliente 9 sulle proposte di operazione (RCONC_PO_9): regola del controllo di base. */
public class ControlloRischioConcentrazionePO9 extends ControlloRischioConcentrazione {

	public ControlloRischioConcentrazionePO9() {
		super("RCONC_PO_9");
	}

	public Double getSogliaConcentrazione(SogliaConcentrazioneKey key) {
		return getSogliaConcentazione(key);
	}
}
