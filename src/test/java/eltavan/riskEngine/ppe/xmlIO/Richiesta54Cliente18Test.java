/*
 * Repeats the inherited Richiesta54 cases under deployment 18, where two of the three securities
 * stop at 1000.
 */
package eltavan.riskEngine.ppe.xmlIO;

/** Richiesta54 nel deployment del cliente 18. */
public class Richiesta54Cliente18Test extends Richiesta54Test {

	protected String cliente() {
		return "18";
	}

	protected String[] massimi() {
		return new String[] { "1000.0", "1000.0", "24000.0" };
	}
}
