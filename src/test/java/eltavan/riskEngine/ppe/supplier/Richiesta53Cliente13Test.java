package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Richiesta 53 nel deployment del cliente 13; il modello di servizio 7 non ha prodotti nel catalogo per banca e servizio. */
public class Richiesta53Cliente13Test extends Richiesta53Variante {

	String cliente() {
		return "13";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", "LU0000000014;LU0000000014;;;;;;" } };
	}

	@Test
	public void nessunSostitutoPerUnModelloDiServizioSenzaProdotti() throws Exception {
		String r = richiesta("7", "");
		assertTrue(r, r.contains("<titoloPickingSostitutivi><codice>IT0000000002</codice><titoliSostitutivi></titoliSostitutivi>")
				&& r.contains("<titoloPickingSostitutivi><codice>LU0000000010</codice><titoliSostitutivi></titoliSostitutivi>")
				&& r.contains("<esito>OK</esito>"));
	}
}
