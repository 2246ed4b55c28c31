package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Rischio credito del cliente 9 (RCMIGL_9): le posizioni con lo stesso codice aggregante sono
 * fuse in una prima di calcolare le misure ISR.
 */
public class ControlloRischioCredito9 extends ControlloRischioCredito {

	public ControlloRischioCredito9() {
		super("RCMIGL_9");
	}

	public PtfIsr determinaPtfRC(PtfIsr ptf) {
		return getPtfAggregato(ptf.getSaldi());
	}

	public static boolean utilizzaCodiceAggregante(String codAggr) {
		return codAggr != null && codAggr.trim().length() > 0;
	}

	/** Portafoglio con le posizioni fuse per codice aggregante (le altre restano come sono). */
	public static PtfIsr getPtfAggregato(List<Saldo> saldi) {
		PtfIsr ptf = new PtfIsr();
		Map<String, SaldoSuitability> perCodice = new HashMap<String, SaldoSuitability>();
		for (Saldo s : saldi) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			String codAggr = saldo.getCodiceAggregante();
			SaldoSuitability gia = utilizzaCodiceAggregante(codAggr) ? perCodice.get(codAggr) : null;
			if (gia != null) {
				gia.setCtv(gia.getCtv() + saldo.getCtv());
				gia.setQuantita(gia.getQuantita() + saldo.getQuantita());
			} else {
				SaldoSuitability copia = (SaldoSuitability) saldo.clone();
				if (utilizzaCodiceAggregante(codAggr)) {
					perCodice.put(codAggr, copia);
				}
				ptf.add(copia);
			}
		}
		return ptf;
	}
}
