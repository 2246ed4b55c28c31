package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 1. */
public class Richiesta51Cliente1Test extends Richiesta51Deployment {

	protected String cliente() {
		return "1";
	}
}
