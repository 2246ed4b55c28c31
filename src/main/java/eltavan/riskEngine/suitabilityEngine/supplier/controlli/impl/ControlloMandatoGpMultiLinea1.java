package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

/**
 * Limite di rischio mercato del mandato GP multilinea del cliente 1: la soglia VaR del profilo
 * per l'orizzonte prevalente (i chiamanti la dividono per 100).
 */
public class ControlloMandatoGpMultiLinea1 extends ControlloRischioMercato {

	public ControlloMandatoGpMultiLinea1() {
		super("RMMIGL_1");
	}
}
