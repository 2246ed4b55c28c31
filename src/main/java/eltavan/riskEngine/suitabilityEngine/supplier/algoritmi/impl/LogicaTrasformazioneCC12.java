package eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Trasformazione del conto corrente (cliente 12): i movimenti di conto corrente del delta (la
 * liquidita' usata o liberata dalle operazioni) sono riportati sul conto corrente del portafoglio
 * originale e tolti dal delta; il portafoglio finale e' ricalcolato.
 */
public class LogicaTrasformazioneCC12 {

	public void eseguiAlgoritmo(RichiestaSuitability richiesta) {
		if (!richiesta.isApplicaTrasformazionePtf() || richiesta.getPtfOriginale() == null || richiesta.getPtfDelta() == null) {
			return;
		}
		String cc = SEVariablesI.CODICE_CC.getValue();
		PtfIsr orig = new PtfIsr();
		for (Saldo s : richiesta.getPtfOriginale().getSaldi()) {
			orig.add((SaldoSuitability) ((SaldoSuitability) s).clone());
		}
		PtfIsr delta = new PtfIsr();
		List<Saldo> saldiOrig = orig.getSaldi();
		for (Saldo s : richiesta.getPtfDelta().getSaldi()) {
			SaldoSuitability d = (SaldoSuitability) s;
			SaldoSuitability o = cc.equalsIgnoreCase(d.getCodice()) ? GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(d.getCodiceCompleto(), saldiOrig) : null;
			if (o != null) {
				o.setCtv(o.getCtv() + d.getCtv());
				o.setQuantita(o.getQuantita() + d.getQuantita());
			} else {
				delta.add((SaldoSuitability) d.clone());
			}
		}
		PtfIsr ptf = new PtfIsr();
		for (SaldoSuitability s : GestorePortafogliSE.determinaSaldiPerConcentrazione(orig, delta)) {
			ptf.add(s);
		}
		richiesta.setPtfOriginale(orig);
		richiesta.setPtfDelta(delta);
		richiesta.setPtf(ptf);
	}
}
