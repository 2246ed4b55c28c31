package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/** Rischio mercato del cliente 21 (RMMIGL_21): stessa regola del controllo di base. */
public class ControlloRischioMercato21 extends ControlloRischioMercato {

	public ControlloRischioMercato21() {
		super("RMMIGL_21");
	}
}
