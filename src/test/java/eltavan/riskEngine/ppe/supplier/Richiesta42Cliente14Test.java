/*
 * Runs the shared Richiesta42Variante checks in deployment 14, where the PM12 model is keyed as
 * PM12.
 */
package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;

/** Richiesta 42 XML nel deployment del cliente 14. */
public class Richiesta42Cliente14Test extends Richiesta42Variante {

	@BeforeClass
	public static void ambiente() throws Exception {
		ConfrontoPortafogli.registra("14");
	}

	@Override
	String codicePtf() {
		return "PM12";
	}
}
