package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;

/** Concentrazione del cliente 13 (RCONC_13): come il cliente 14, con la soglia per la migliorativa. */
public class ControlloRischioConcentrazione13 extends ControlloRischioConcentrazione14 {

	public ControlloRischioConcentrazione13() {
		super("RCONC_13");
	}

	/** Soglia usata fuori soglia (migliorativa): la stessa soglia della chiave. */
	public Double getSogliaConcentazioneMigl(SogliaConcentrazioneKey key) {
		return getSogliaConcentazione(key);
	}
}
