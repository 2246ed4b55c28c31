package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 14. */
public class Richiesta51Cliente14Test extends Richiesta51Deployment {

	protected String cliente() {
		return "14";
	}
}
