package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.List;
import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;

/** Concentrazione del cliente 16 (RCONCMIGL_16): regola del controllo di base. */
public class ControlloRischioConcentrazione16 extends ControlloRischioConcentrazione {

	public ControlloRischioConcentrazione16() {
		super("RCONCMIGL_16");
	}

	/** Gruppi di concentrazione delle posizioni, senza limite di importo. */
	public Map<SogliaConcentrazioneKey, List<SaldoSuitability>> estraiMappaConcentrazione(List<SaldoSuitability> saldi) {
		return estraiMappaConcentrazione(saldi, -1d, 0d);
	}
}
