package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.ArrayList;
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

	/** Dati generici: le posizioni dei gruppi fuori soglia, in un'unica lista (posizioni critiche 13/14). */
	protected Object datiGenerici(Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> fuori, double ii) {
		List<SaldoSuitability> lista = new ArrayList<SaldoSuitability>();
		for (Map<SogliaConcentrazioneKey, List<SaldoSuitability>> gruppi : fuori.values()) {
			for (List<SaldoSuitability> saldi : gruppi.values()) {
				lista.addAll(saldi);
			}
		}
		return lista;
	}
}
