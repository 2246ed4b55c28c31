package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment 21 (SupplierPPE21): la 41 usa come codice del portafoglio gli anni interi
 * dell'orizzonte prevalente (PAAPortafogliModello.txt, colonne del cliente 18).
 */
public class Richieste41e60Cliente21Test extends Richieste41e60 {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("21");
	}

	/** Orizzonte 1 (1,5 anni), servizio 1 e rischio 2: PM12; orizzonte 9, servizio 9: un modello per ogni rischio. */
	@Test
	public void richiesta41RestituisceIlPortafoglioDellOrizzonte() throws Exception {
		assertPortafoglioPM12(richiesta41("", "1", "2"), "1");
		for (int rischio = 1; rischio <= 4; rischio++) {
			assertPortafoglioUnico(richiesta41("", "9", "" + rischio, "9"), "9");
		}
	}

	@Test
	public void richiesta41ConRischioFuoriScalaOMancante() throws Exception {
		assertErrore(richiesta41("", "1", ""), 1, "manca il profilo di rischio");
		assertErrore(richiesta41("", "1", "7"), 1,
				"non e' possibile individuare un portafoglio modello valido per il codice (1), modello di servizio(1) e rischio(7)");
	}

	@Test
	public void richiesta60RestituisceLeFamiglie() throws Exception {
		assertFamiglie(richiesta60("1", "03069"));
	}
}
