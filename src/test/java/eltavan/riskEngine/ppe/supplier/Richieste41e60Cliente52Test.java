package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment 52: 41 e 60 passano ai gestori di SupplierPPE9 attraverso le factory del cliente 52 (gli
 * errori sono quelli del deployment 9).
 */
public class Richieste41e60Cliente52Test extends Richieste41e60 {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("52");
	}

	@Test
	public void richieste41e60() throws Exception {
		assertPortafoglioPM12(richiesta41("<codicePtfModello>PM12</codicePtfModello>", "1", "2"), "PM12");
		assertFamiglie(richiesta60("1", "03069"));
	}
}
