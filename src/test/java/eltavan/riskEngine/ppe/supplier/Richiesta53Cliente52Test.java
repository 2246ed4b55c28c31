/*
 * Runs the shared Richiesta53Variante checks for deployment 52, keeping the base defaults for
 * request codes and the fund to replace.
 */
package eltavan.riskEngine.ppe.supplier;

/** Richiesta 53 nel deployment del cliente 52. */
public class Richiesta53Cliente52Test extends Richiesta53Variante {

	String cliente() {
		return "52";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", "LU0000000014;LU0000000014;;;;;;" } };
	}
}
