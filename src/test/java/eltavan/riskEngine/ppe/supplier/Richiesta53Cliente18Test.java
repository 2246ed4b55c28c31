package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Richiesta 53 nel deployment del cliente 18 (candidati dal catalogo per banca, servizio). */
public class Richiesta53Cliente18Test extends Richiesta53Variante {

	String cliente() {
		return "18";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", "LU0000000014;LU0000000014;;;;;;" } };
	}

	/** Un vincolo di esclusione (min e max 0) sul primo sostituto lo toglie dai sostituti. */
	@Test
	public void sostitutoEsclusoDaVincoloInRichiesta() throws Exception {
		String r = richiesta("1", "<vincolo><item><attributo>ISIN</attributo><valore>DE0000000003;DE0000000003;;;;;;</valore></item>"
				+ "<min>0</min><max>0</max></vincolo>");
		assertTrue(r, r.contains("<esito>OK</esito>") && r.contains("<titoloSostitutivo>IT0000000001;IT0000000001;;;;;;</titoloSostitutivo>")
				&& !r.contains("<titoloSostitutivo>DE0000000003"));
	}
}
