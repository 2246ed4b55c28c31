package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 2. */
public class Richiesta51Cliente2Test extends Richiesta51Deployment {

	protected String cliente() {
		return "2";
	}
}
