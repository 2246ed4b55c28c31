package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;

/**
 * Controllo di rischio liquidita' (LIQMIGL e varianti): rischio di liquidita' aggregato del
 * portafoglio non oltre la soglia di liquidita' del profilo.
 */
public class ControlloRischioLiquidita extends ControlloSuitabilityAbstract {

	public ControlloRischioLiquidita(String codice) {
		super(codice);
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		calcolaMisure(richiesta, ptf);
		return ptf.getMisureIsrAggregazione() == null ? 0d : ptf.getMisureIsrAggregazione().getRischioLiquidita();
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getProfilo(richiesta).getSogliaLiq();
	}
}
