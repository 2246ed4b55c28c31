package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/** Concentrazione del cliente 18 (RCONC_18): regola del controllo di base. */
public class ControlloRischioConcentrazione18 extends ControlloRischioConcentrazione {

	public ControlloRischioConcentrazione18() {
		super("RCONC_18");
	}
}
