package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 9. */
public class Richiesta51Cliente9Test extends Richiesta51Deployment {

	protected String cliente() {
		return "9";
	}
}
