package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.List;
import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;

/** Concentrazione del cliente 14 (RCONC_14): regola del controllo di base. */
public class ControlloRischioConcentrazione14 extends ControlloRischioConcentrazione {

	public ControlloRischioConcentrazione14() {
		super("RCONC_14");
	}

	protected ControlloRischioConcentrazione14(String codice) {
		super(codice);
	}

	/** Le soglie non dipendono dal profilo: come la versione senza profilo. */
	public Map<SogliaConcentrazioneKey, List<SaldoSuitability>> estraiMappaConcentrazione(String profilo, List<SaldoSuitability> saldi,
			double limite, double ii) {
		return estraiMappaConcentrazione(saldi, limite, ii);
	}
}
