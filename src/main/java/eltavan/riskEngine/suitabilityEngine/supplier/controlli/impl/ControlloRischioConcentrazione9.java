package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/** Concentrazione del cliente 9 (RCONC_9): regola del controllo di base. */
public class ControlloRischioConcentrazione9 extends ControlloRischioConcentrazione {

	public ControlloRischioConcentrazione9() {
		super("RCONC_9");
	}
}
