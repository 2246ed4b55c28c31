package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 52. */
public class Richiesta51Cliente52Test extends Richiesta51Deployment {

	protected String cliente() {
		return "52";
	}
}
