package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;

/**
 * Controllo di rischio credito (RCMIGL e varianti): perdita inattesa a un anno in percentuale
 * (ul1y_perc) del portafoglio non oltre la soglia RC del profilo (in percento).
 */
public class ControlloRischioCredito extends ControlloSuitabilityAbstract {

	public ControlloRischioCredito(String codice) {
		super(codice);
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		PtfIsr ptfRC = determinaPtfRC(ptf);
		calcolaMisure(richiesta, ptfRC);
		return ptfRC.getMisureIsrAggregazione() == null ? 0d : misuraIsr(ptfRC);
	}

	/** La misura ISR aggregata confrontata con la soglia. */
	protected double misuraIsr(PtfIsr ptf) {
		return ptf.getMisureIsrAggregazione().getUl1y_perc();
	}

	/** Il portafoglio su cui si misura il rischio credito: di base il portafoglio stesso. */
	public PtfIsr determinaPtfRC(PtfIsr ptf) {
		return ptf;
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getSogliaRC(richiesta) / 100d;
	}

	/** Soglia RC del profilo, in percento. */
	public double getSogliaRC(RichiestaSuitability richiesta) {
		return getProfilo(richiesta).getSogliaRC();
	}
}
