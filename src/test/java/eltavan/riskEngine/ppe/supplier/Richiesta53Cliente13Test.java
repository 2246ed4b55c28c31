/*
 * Runs the shared Richiesta53Variante checks for deployment 13. cliente supplies the deployment
 * number registered by the base class, and attesi gives the first substitute expected for each
 * security. Further tests call the base richiesta helper with a service code and extra XML. One
 * test sends a request built by hand with an empty codiceBanca.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eltavan.riskEngine.supplier.XMLCallSupplier;

/** Richiesta 53 nel deployment del cliente 13; il modello di servizio 7 non ha prodotti nel catalogo per banca e servizio. */
public class Richiesta53Cliente13Test extends Richiesta53Variante {

	/**
	 * The base class writes this value into NUMERO_CLIENTE before registering the environment.
	 */
	String cliente() {
		return "13";
	}

	/**
	 * Each pair is the code as it appears in the reply and the full code of the first substitute.
	 */
	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", "LU0000000014;LU0000000014;;;;;;" } };
	}

	/**
	 * With service 7, both securities get an empty list of substitutes, yet the outcome is still
	 * OK.
	 */
	@Test
	public void nessunSostitutoPerUnModelloDiServizioSenzaProdotti() throws Exception {
		String r = richiesta("7", "");
		assertTrue(r, r.contains("<titoloPickingSostitutivi><codice>IT0000000002</codice><titoliSostitutivi></titoliSostitutivi>")
				&& r.contains("<titoloPickingSostitutivi><codice>LU0000000010</codice><titoliSostitutivi></titoliSostitutivi>")
				&& r.contains("<esito>OK</esito>"));
	}

	/** LottoMinimo 21000 dopo LottoMinimo2 1000: nessun titolo ha quel lotto, quindi nessun sostituto dalla cache dell'altro vincolo. */
	@Test
	public void nessunSostitutoDallaCacheDiUnVincoloSuUnAltroAttributo() throws Exception {
		// The two requests run in order on the same deployment. Only the second reply is checked;
		// it must have no substitutes for lot 21000 even though the first request used lot 1000 on
		// another attribute.
		String vincolo = "<vincolo><item><attributo>%s</attributo><valore>%s</valore></item><min>0</min><max>1</max></vincolo>";
		richiesta("1", String.format(vincolo, "LottoMinimo2", "1000"));
		String r = richiesta("1", String.format(vincolo, "LottoMinimo", "21000"));
		assertTrue(r, r.contains("<codice>IT0000000002</codice><titoliSostitutivi></titoliSostitutivi>") && r.contains("<esito>OK</esito>"));
	}

	/** Senza codice banca la richiesta e' rifiutata con l'errore X09. */
	@Test
	public void koSenzaCodiceBanca() throws Exception {
		// bancaRete is 03069 but codiceBanca is empty; the reply must carry the message and must
		// not report OK.
		String r = new XMLCallSupplier().processRequest("<messaggio><testata><versione>1.0</versione><info2>T53</info2>"
				+ "<cliente>TEST</cliente><tipoRichiesta>53</tipoRichiesta></testata><richiesta53><parametriPicking>"
				+ "<bancaRete>03069</bancaRete><data>20251231</data><importoInvestibile>0</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca></codiceBanca><servizio>1</servizio><rischio>3</rischio>"
				+ "<espCon>2</espCon><hpPrevalente>5.0</hpPrevalente></parametriMifid><portafoglioInEssereSostitutivi>"
				+ "<titoloInEssereSostitutivi><codice>IT0000000002</codice><ctv>20000.0</ctv><ctvDelta>5000</ctvDelta>"
				+ "<sostitutivo>1</sostitutivo></titoloInEssereSostitutivi></portafoglioInEssereSostitutivi></richiesta53></messaggio>");
		assertTrue(r, r.contains("banca rete non valorizzata") && !r.contains("<esito>OK</esito>"));
	}
}
