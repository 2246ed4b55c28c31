/*
 * Keeps the base issuer-concentration rule and replaces only the generic result data. For each
 * issuer with out-of-threshold groups, it reports how much value those groups hold beyond their
 * thresholds. The list follows the iteration order of the map of out-of-threshold groups it
 * receives.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;

/**
 * Concentrazione del cliente 3 (RCONC_3): regola del controllo di base; i dati generici sono gli
 * emittenti fuori soglia con il controvalore in eccesso.
 */
public class ControlloRischioConcentrazione3 extends ControlloRischioConcentrazione {

	public ControlloRischioConcentrazione3() {
		super("RCONC_3");
	}

	protected Object datiGenerici(Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> fuori, double ii) {
		List<EmittenteFuoriSoglia> lista = new ArrayList<EmittenteFuoriSoglia>();
		for (Map.Entry<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> e : fuori.entrySet()) {
			double eccesso = 0d;
			for (Map.Entry<SogliaConcentrazioneKey, List<SaldoSuitability>> g : e.getValue().entrySet()) {
				double ctv = 0d;
				for (SaldoSuitability s : g.getValue()) {
					ctv += s.getCtv();
				}
				// A group's excess is its summed value minus its threshold times the investable
				// amount, floored at 0. Example: ii 100000, threshold 0.2 and group value 25000
				// give 5000. The excesses of all of an issuer's groups are added together.
				eccesso += Math.max(0d, ctv - getSogliaConcentazione(g.getKey()).doubleValue() * ii);
			}
			lista.add(new EmittenteFuoriSoglia(e.getKey(), eccesso));
		}
		return lista;
	}

	/** Emittente oltre la soglia e controvalore in eccesso. */
	public static class EmittenteFuoriSoglia {

		private final String codEmittente;

		private final double fuoriSoglia;

		public EmittenteFuoriSoglia(String codEmittente, double fuoriSoglia) {
			this.codEmittente = codEmittente;
			this.fuoriSoglia = fuoriSoglia;
		}

		public String getCodEmittente() {
			return codEmittente;
		}

		public double getFuoriSoglia() {
			return fuoriSoglia;
		}
	}
}
