/*
 * Runs the shared Richiesta42Variante checks in deployment 16, where the PM12 model is keyed as
 * PM12121.
 */
package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;

/** Richiesta 42 XML nel deployment del cliente 16. */
public class Richiesta42Cliente16Test extends Richiesta42Variante {

	@BeforeClass
	public static void ambiente() throws Exception {
		ConfrontoPortafogli.registra("16");
	}

	@Override
	String codicePtf() {
		return "PM12121";
	}
}
