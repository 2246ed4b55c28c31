/*
 * Runs the shared Richiesta51Deployment tests with client 16 and adds an ordering-party MiFID
 * block to every request. Its own test checks each proposed position against a minimum lot that
 * depends on the security code.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import eltavan.riskEngine.supplier.XMLCallSupplier;

/** Richiesta 51 nel deployment del cliente 16, che controlla esperienza e conoscenza sull'ordinante. */
public class Richiesta51Cliente16Test extends Richiesta51Deployment {

	protected String cliente() {
		return "16";
	}

	protected String xml(String famiglia) {
		// Puts parametriMifidOrdinante just before the closing richiesta51 tag, so every inherited
		// test sends it as well.
		return super.xml(famiglia).replace("</richiesta51>", "<parametriMifidOrdinante><ndg>N001</ndg><codiceBanca>03069</codiceBanca>"
				+ "<rischio>3</rischio><espCon>4</espCon><hpPrevalente>10.0</hpPrevalente>"
				+ "<rispostaConoscenza><codice>1</codice><risposta>1</risposta></rispostaConoscenza>"
				+ "<rispostaConoscenza><codice>2</codice><risposta>1</risposta></rispostaConoscenza></parametriMifidOrdinante></richiesta51>");
	}

	/**
	 * FAM03, 80000 su due titoli in portafoglio: nessuna posizione proposta sotto il lotto minimo
	 * (LottoMinimo2 di PAAParametriProdotti.txt: 2000 per US0000000006, 1000 per gli altri titoli
	 * non LU).
	 */
	@Test
	public void nessunaPosizioneSottoIlLottoMinimo() throws Exception {
		// Raises the investable amount to 80000 and removes the LU0000000010 holding by exact
		// string match; if that string changes, the holding silently stays in the request.
		String risposta = new XMLCallSupplier().processRequest(xml("FAM03").replace(">50000<", ">80000<")
				.replace("<titolo><codice>LU0000000010</codice><ctv>15000.0</ctv><qta>150.0</qta></titolo>", ""));
		assertTrue(risposta, risposta.contains("<esito>OK</esito>"));
		// Searches only between the portafoglioPicking tags and captures the 12-character code and
		// the ctv of each position.
		Matcher m = Pattern.compile("<codice><!\\[CDATA\\[([A-Z0-9]{12})[^<]*</codice><ctv>([0-9.E-]+)</ctv>").matcher(
				risposta.substring(risposta.indexOf("<portafoglioPicking>"), risposta.indexOf("</portafoglioPicking>")));
		while (m.find()) {
			// LU funds only need a ctv of at least 1; US0000000006 needs 2000 and every other code
			// needs 1000. For example, a non-LU position at 999.5 fails the test.
			double lotto = m.group(1).startsWith("LU") ? 1 : m.group(1).equals("US0000000006") ? 2000 : 1000;
			assertTrue(risposta, Double.parseDouble(m.group(2)) >= lotto);
		}
	}

	@Test
	public void targetSenzaAllocazioneOttimale() throws Exception {
		assertPortafoglioModelloAssente();
	}
}
