/*
 * Sends request 31 as XML through XMLCallSupplier under several NUMERO_CLIENTE values and checks
 * the response text. Missing MiFID data or risk 7 must give error 10. A valid request must yield
 * control results whose codes carry the client suffix. Each call sets the client and then
 * registers a new AmbientePPE, so the environment matches the client of that call.
 */
package it.eltavan.ppe.supplierImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 31 (adeguatezza di un portafoglio) attraverso XMLCallSupplier, come la riceve il server
 * XML-RPC, nel deployment base e in quelli dei clienti con un proprio SupplierPPEn: ogni
 * deployment esegue i controlli configurati per il cliente in ini/ControlliSuitability.csv.
 */
public class Richiesta31ClientiTest {

	/**
	 * Three titles worth 100000 in all, so the 30000 positions weigh 30% each; bank 03069 is also
	 * the bank whose configured controls are counted.
	 */
	private static final String RICHIESTA = "<messaggio><testata><versione>1.0</versione><info2>T31</info2>"
			+ "<cliente>TEST</cliente><tipoRichiesta>31</tipoRichiesta></testata><richiesta31><parametriMifid>"
			+ "<ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>1</servizio><rischio>3</rischio><espCon>3</espCon>"
			+ "<hpPrevalente>5</hpPrevalente></parametriMifid>"
			+ "<titolo><codice>IT0000000001</codice><ctv>40000</ctv></titolo>"
			+ "<titolo><codice>LU0000000010</codice><ctv>30000</ctv></titolo>"
			+ "<titolo><codice>IT0000000005</codice><ctv>30000</ctv></titolo></richiesta31></messaggio>";

	private static String richiesta31(String cliente) throws Exception {
		return richiesta31(cliente, RICHIESTA);
	}

	private static String richiesta31(String cliente, String richiesta) throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue(cliente);
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
		return new XMLCallSupplier().processRequest(richiesta);
	}

	@Test
	public void senzaParametriMifidOConRischioSconosciutoErrore10() throws Exception {
		// The greedy .* removes from the first opening to the last closing MiFID tag, here the
		// single block.
		String senzaMifid = RICHIESTA.replaceAll("<parametriMifid>.*</parametriMifid>", "");
		String rischio7 = RICHIESTA.replace("<rischio>3</rischio>", "<rischio>7</rischio>");
		for (String cliente : new String[] { "", "13", "18" }) {
			String r = richiesta31(cliente, senzaMifid);
			assertTrue(cliente + ": " + r, r.contains("<errore><errnum>10</errnum><errstr><![CDATA[Richiesta mancante di parametri Mifid]]>"));
			r = richiesta31(cliente, rischio7);
			assertTrue(cliente + ": " + r, r.contains("<errore><errnum>10</errnum><errstr><![CDATA[Richiesta con rischio non adeguato]]>"));
		}
	}

	@Test
	public void controlliDelClienteConValoreSogliaEdEsito() throws Exception {
		for (String cliente : new String[] { "", "1", "3", "9", "13", "14", "18" }) {
			String r = richiesta31(cliente);
			// The base deployment and client 1 use plain codes such as RCONC; client 13 gives
			// RCONC_13.
			String suffisso = cliente.isEmpty() || "1".equals(cliente) ? "" : "_" + cliente;
			// Alfa Industrie (BBB corporate) e' il 30% del portafoglio, oltre la soglia del 15%
			assertTrue(cliente + ": " + r, r.contains("<controllo><codice><![CDATA[RCONC" + suffisso + "]]></codice><esito>2</esito>"
					+ "<valore>0.3</valore><copertura>0.15</copertura>"));
			assertTrue(cliente + ": " + r, r.contains("<controllo><codice><![CDATA[RMMIGL" + suffisso + "]]></codice><esito>0</esito>"));
			// The count check below compares the 03069 configuration with the pieces split on
			// <controllo> minus one, since a split gives one piece more than there are
			// occurrences.
			assertTrue(cliente + ": " + r, r.contains("<adeguatezza><esito>2</esito>"));
			// un risultato per ogni controllo configurato
			assertEquals(cliente + ": " + r, GestoreSuitability.getInstance().getParametriControlliOrdinati("03069").size(),
					r.split("<controllo>").length - 1);
		}
	}
}
