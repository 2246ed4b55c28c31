package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment 8 (SupplierPPE8): solo la 60, senza rami d'errore; una banca vuota o sconosciuta non
 * ha famiglie.
 */
public class Richieste41e60Cliente8Test extends Richieste41e60 {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("8");
	}

	@Test
	public void richiesta60RestituisceLeFamiglie() throws Exception {
		assertFamiglie(richiesta60("1", "03069"));
	}

	@Test
	public void richiesta60ConBancaVuotaNonHaFamiglie() throws Exception {
		String risposta = richiesta60("1", "");

		assertSenzaErrore(risposta);
		assertTrue(risposta, risposta.contains("<bancaRete></bancaRete></richiesta60>"));
	}
}
