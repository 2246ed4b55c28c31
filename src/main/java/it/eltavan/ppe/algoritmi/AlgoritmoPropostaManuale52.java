/*
 * Manual proposal variant that changes only two hooks of the abstract algorithm. It computes each
 * security's TMD with CalcolatoreTMD52 on a temporary balance built from its maximum countervalue,
 * and lists its simulation codes for this variant.
 */
package it.eltavan.ppe.algoritmi;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD52;

/**
 * Algoritmo per l'esecuzione di una proposta manuale.
 */
public class AlgoritmoPropostaManuale52 extends AlgoritmoPropostaManualeAbstract {

	@Override
	protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titolo) {
		String codiceCompleto = titolo.getCodice();
		SaldoSuitability saldoIsrTmp = new SaldoSuitability(codiceCompleto, titolo.getCtvMassimo(), 0.0, 0, null, null);
		return new CalcolatoreTMD52().calcolaTMD(saldoIsrTmp, richiesta54.getParametriMifid().getServizio());
	}

	@Override
	protected List<String> getListaSimulazioni() {
		List<String> simulazioni = new ArrayList<>();
		simulazioni.add("SIM_ESP_CON_52");
		simulazioni.add("SIM_RISCHIO_MKT_52");
		simulazioni.add("SIM_RISCHIO_CRT_52");
		simulazioni.add("SIM_TMD_52");
		// Both adherence simulations are added only when the flag is on, giving four or six codes
		// in total.
		if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
			simulazioni.add("SIM_ADERENZA_52");
			simulazioni.add("SIM_MAF_52");
		}
		return simulazioni;
	}
}
