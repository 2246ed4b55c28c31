package eltavan.riskEngine.ppe.xmlIO;

/** Richiesta54 nel deployment del cliente 52. */
public class Richiesta54Cliente52Test extends Richiesta54Test {

	protected String cliente() {
		return "52";
	}

	protected String[] massimi() {
		return new String[] { "30000.0", "1000.0", "24000.0" };
	}
}
