package eltavan.riskEngine.ppe.xmlIO;

/** Richiesta54 nel deployment del cliente 2. */
public class Richiesta54Cliente2Test extends Richiesta54Test {

	protected String cliente() {
		return "2";
	}

	protected String[] massimi() {
		return new String[] { "30000.0", "1000.0", "24000.0" };
	}
}
