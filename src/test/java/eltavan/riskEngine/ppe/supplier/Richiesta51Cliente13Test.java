package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 13. */
public class Richiesta51Cliente13Test extends Richiesta51Deployment {

	protected String cliente() {
		return "13";
	}

	protected String ptfModelloFile() {
		return "PAAPortafogliModello.txt";
	}
}
