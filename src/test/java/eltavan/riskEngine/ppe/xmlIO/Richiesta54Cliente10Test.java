package eltavan.riskEngine.ppe.xmlIO;

/** Richiesta54 nel deployment del cliente 10. */
public class Richiesta54Cliente10Test extends Richiesta54Test {

	protected String cliente() {
		return "10";
	}

	protected String[] massimi() {
		return new String[] { "30000.0", "1000.0", "24000.0" };
	}
}
