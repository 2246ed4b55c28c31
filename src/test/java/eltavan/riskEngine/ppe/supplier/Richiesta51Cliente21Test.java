package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 21. */
public class Richiesta51Cliente21Test extends Richiesta51Deployment {

	protected String cliente() {
		return "21";
	}
}
