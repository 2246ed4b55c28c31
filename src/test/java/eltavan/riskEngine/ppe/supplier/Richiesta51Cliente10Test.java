package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 10. */
public class Richiesta51Cliente10Test extends Richiesta51Deployment {

	protected String cliente() {
		return "10";
	}
}
