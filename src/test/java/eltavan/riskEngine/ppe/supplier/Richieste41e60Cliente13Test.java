package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;

/** Deployment 13 (SupplierPPE13): gli stessi casi del deployment 9, con gli errori X del GestoreErrori13. */
public class Richieste41e60Cliente13Test extends Richieste41e60Cliente9Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("13");
	}
}
