package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/** Rischio mercato del cliente 12 (RMMIGL_12): stessa regola del controllo di base. */
public class ControlloRischioMercato12 extends ControlloRischioMercato {

	public ControlloRischioMercato12() {
		super("RMMIGL_12");
	}
}
