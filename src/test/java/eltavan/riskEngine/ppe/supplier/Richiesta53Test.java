package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Richiesta 53 (titoli sostitutivi) nella distribuzione base: il BTP 2035 (OBGVEUML) ha come primo
 * sostituto il Bund 2030, della stessa asset class (aderenza 1).
 */
public class Richiesta53Test extends Richiesta53Variante {

	String cliente() {
		return "";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003" }, { "LU0000000010", "LU0000000014" } };
	}

	@Test
	public void modelloDiServizioSconosciutoAllaSuitability() throws Exception {
		String r = richiesta("7", "");
		assertTrue(r, r.contains("<errore><errnum>10</errnum><errstr><![CDATA[Modello di servizio non presente nei parametri di suitability]]>"));
	}

	/**
	 * La prima richiesta di una banca rete con un modello di servizio senza prodotti (2) non toglie i
	 * sostituti a una richiesta successiva della stessa banca con il modello 1.
	 */
	@Test
	public void sostitutiviDopoRichiestaConAltroModelloDiServizio() throws Exception {
		richiesta("2", "", "05034");
		verifica(richiesta("1", "", "05034"), attesi());
	}
}
