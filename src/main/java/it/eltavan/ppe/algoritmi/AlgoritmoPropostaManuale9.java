/*
 * Manual proposal variant with three overridden hooks of the abstract algorithm. Before the main
 * processing it validates the optional GP multi investable amount. It computes each security's TMD
 * with CalcolatoreTMD9 on a temporary balance made from its maximum countervalue, and supplies its
 * own list of simulation codes.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.ppe.gestori.GestoreErrori9;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD9;
import eltavan.utility.RiskEngineException;

/**
 * Algoritmo per l'esecuzione di una proposta manuale.
 */
public class AlgoritmoPropostaManuale9 extends AlgoritmoPropostaManualeAbstract {

	/**
	 * When the importoInvestibileGPMulti parameter is absent nothing is checked; when present it
	 * must parse as a double.
	 */
	@Override
	protected void logicheAggiuntivePre(Richiesta54 richiesta54) throws RiskEngineException {
		// ii multi (se viene valorizzato tale param...)
		String iiGPMulti = richiesta54.getParametriMifid().getParamByKey("importoInvestibileGPMulti");
		if (iiGPMulti == null) {
			return;
		}

		double iiGP = 0;
		try {
			iiGP = Double.parseDouble(iiGPMulti);
		} catch (NumberFormatException e) {
			LOGGER.error(e);
			// A value that does not parse is logged and generates the 54gpmulti error.
			GestoreErrori9.getInstance().generaEccezione("54gpmulti");
		}

	}

	/**
	 * Builds a temporary balance from the security code and its maximum countervalue, with zero
	 * for the other amounts, and returns CalcolatoreTMD9's TMD for the requested service.
	 */
	@Override
	protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titolo) {
		String codiceCompleto = titolo.getCodice();
		SaldoSuitability saldoIsrTmp = new SaldoSuitability(codiceCompleto, titolo.getCtvMassimo(), 0.0, 0, null, null);
		return new CalcolatoreTMD9().calcolaTMD(saldoIsrTmp, richiesta54.getParametriMifid().getServizio());
	}

	@Override
	protected List<String> getListaSimulazioni() {
		List<String> simulazioni = new ArrayList<>();
		simulazioni.add("SIM_ESP_CON_9");
		simulazioni.add("SIM_COMPL_PR_9");
		simulazioni.add("SIM_RISCHIO_MKT_9");
		simulazioni.add("SIM_RISCHIO_MKT_GP_MULTI_9");
		simulazioni.add("SIM_RISCHIO_CRT_9");
		simulazioni.add("SIM_RISCHIO_CONCENTRAZIONE_9");
		simulazioni.add("SIM_RISCHIO_CONCENTRAZIONE_PO_9");
		simulazioni.add("SIM_TMD_9");
		// Eight base codes always come first; adherence and MAF are appended only when the flag is
		// on, giving ten.
		if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
			simulazioni.add("SIM_ADERENZA_9");
			simulazioni.add("SIM_MAF_9");
		}

		return simulazioni;
	}
}
