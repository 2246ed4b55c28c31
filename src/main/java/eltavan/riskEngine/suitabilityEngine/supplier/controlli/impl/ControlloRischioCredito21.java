package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;

/**
 * Rischio credito del cliente 21 (RCMIGL_21): come il cliente 12, ma confronta la perdita
 * attesa (el1y_perc) con la soglia.
 */
public class ControlloRischioCredito21 extends ControlloRischioCredito12 {

	public ControlloRischioCredito21() {
		super("RCMIGL_21");
	}

	protected boolean isFIDT(ParametriCatalogoSuitabilityI pc) {
		return pc instanceof ParametriCatalogo21 && ((ParametriCatalogo21) pc).isFIDT();
	}

	protected double misuraIsr(PtfIsr ptf) {
		return ptf.getMisureIsrAggregazione().getEl1y_perc();
	}
}
