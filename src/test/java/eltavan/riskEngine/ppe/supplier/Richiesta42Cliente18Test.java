/*
 * Runs Richiesta42Variante in deployment 18, with model code 1 and aderenza expected from the
 * identity matrix, 1 - 0.06/0.38.
 */
package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;

/** Richiesta 42 XML nel deployment del cliente 18. */
public class Richiesta42Cliente18Test extends Richiesta42Variante {

	@BeforeClass
	public static void ambiente() throws Exception {
		ConfrontoPortafogli.registra("18");
	}

	@Override
	String codicePtf() {
		return "1";
	}

	@Override
	boolean aderenzaConIdentita() {
		return true;
	}
}
