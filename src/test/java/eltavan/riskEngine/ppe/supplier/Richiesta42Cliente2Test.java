/*
 * Runs Richiesta42Variante in deployment 2 with model code PM12; a request without a model code
 * fails with the text errore generico (1).
 */
package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;

/** Richiesta 42 XML nel deployment del cliente 2. */
public class Richiesta42Cliente2Test extends Richiesta42Variante {

	@BeforeClass
	public static void ambiente() throws Exception {
		ConfrontoPortafogli.registra("2");
	}

	@Override
	String codicePtf() {
		return "PM12";
	}

	@Override
	String erroreSenzaCodice() {
		return "errore generico (1)";
	}
}
