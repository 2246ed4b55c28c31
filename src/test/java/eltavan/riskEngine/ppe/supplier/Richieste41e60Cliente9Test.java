package eltavan.riskEngine.ppe.supplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment 9 (SupplierPPE9): la 41 legge il portafoglio per codice, servizio e rischio in
 * PAAPortafogliModello.txt; la 60 controlla banca e servizio con gli errori X del GestoreErrori9.
 */
public class Richieste41e60Cliente9Test extends Richieste41e60 {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("9");
	}

	/** PM12 per codice, servizio 1 e rischio 2; per il servizio 9 un modello per ogni rischio (PM91-PM94). */
	@Test
	public void richiesta41RestituisceIlPortafoglioDelCodice() throws Exception {
		assertPortafoglioPM12(richiesta41("<codicePtfModello>PM12</codicePtfModello>", "1", "2"), "PM12");
		for (int rischio = 1; rischio <= 4; rischio++) {
			assertPortafoglioUnico(richiesta41("<codicePtfModello>PM9" + rischio + "</codicePtfModello>", "9", "" + rischio), "PM9" + rischio);
		}
	}

	@Test
	public void richiesta41ConRischioFuoriScalaOMancante() throws Exception {
		assertErrore(richiesta41("<codicePtfModello>PM12</codicePtfModello>", "1", ""), 1, "manca il profilo di rischio");
		assertErrore(richiesta41("<codicePtfModello>PM12</codicePtfModello>", "1", "7"), 1,
				"non e' possibile individuare un portafoglio modello valido per il codice (PM12), modello di servizio(1) e rischio(7)");
	}

	@Test
	public void richiesta60RestituisceLeFamiglie() throws Exception {
		assertFamiglie(richiesta60("1", "03069"));
	}

	@Test
	public void richiesta60ConServizioNonNumericoBancaVuotaOSconosciuta() throws Exception {
		assertErrore(richiesta60("abc", "03069"), 1, "modello di servizio non adeguato:abc");
		assertErrore(richiesta60("1", ""), 1, "banca rete non valorizzata");
		assertErrore(richiesta60("1", "99999"), 1, "Modelli di servizio non presenti per banca rete:99999");
	}
}
