package eltavan.riskEngine.ppe.xmlIO;

/** Richiesta54 nel deployment del cliente 13. */
public class Richiesta54Cliente13Test extends Richiesta54Test {

	protected String cliente() {
		return "13";
	}

	protected String[] massimi() {
		return new String[] { "28000.0", "12000.0", "24000.0" };
	}
}
