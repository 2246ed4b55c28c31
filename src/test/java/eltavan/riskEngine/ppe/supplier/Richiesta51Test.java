/*
 * Runs request type 51 end to end in two ways. One path builds XML with string helpers and sends
 * it through XMLCallSupplier. The other builds a semicolon record, loads it with
 * StringReaderRichiesta51Tracciato, processes it with the supplier from SupplierFactory, and reads
 * the P007 reply back from the request's XML writer. Replies are read with regexes: sommaPicking
 * and cash add up the proposed amounts, so a test can check that allocations plus unallocated cash
 * equal the invested amount within 2. Failures are checked as error numbers and messages inside
 * the reply. The one exception is a non-numeric date, which the record reader rejects by throwing.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.ppe.supplierImpl.SupplierFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.StringIO.StringReaderRichiesta51Tracciato;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.supplier.XMLCallSupplier;
import eltavan.utility.RiskEngineException;

/**
 * Richiesta 51 (proposta di picking automatica) nella distribuzione base: XML attraverso
 * XMLCallSupplier e tracciato di tipo 51 come lo elabora il server socket.
 */
public class Richiesta51Test {

	/**
	 * AmbientePPE is registered once, before any test, because every test calls suppliers that run
	 * inside it.
	 */
	@BeforeClass
	public static void registraAmbiente() throws Exception {
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/** Pesi del portafoglio modello PM13, per i deployment che ricevono il target in richiesta. */
	static final String PM13 = aa("MNEU", 0.05) + aa("OBGVEUML", 0.2) + aa("OBCPEU", 0.15) + aa("OBGLHGYDH", 0.1)
			+ aa("AZEU", 0.25) + aa("AZUS", 0.2) + aa("AZEM", 0.05);

	/**
	 * Uses Java's default double-to-string, so 0.05 becomes "0.05". The seven PM13 weights add up
	 * to 0.05+0.2+0.15+0.1+0.25+0.2+0.05 = 1.0.
	 */
	private static String aa(String codice, double peso) {
		return "<assetAllocationItem><codice>" + codice + "</codice><peso>" + peso + "</peso></assetAllocationItem>";
	}

	/**
	 * Informazioni aggiuntive lette dal deployment 1: soglie e operazioni gia' eseguite nei periodi
	 * di frequenza, controlli di concentrazione esclusi.
	 */
	static final String INFO = info("SOGLIA_FREQ_MM_LOAD", 10) + info("SOGLIA_FREQ_MM_NOLOAD", 10)
			+ info("SOGLIA_FREQ_YYYY_LOAD", 10) + info("SOGLIA_FREQ_YYYY_NOLOAD", 10) + info("NUM_FREQ_MM_LOAD", 0)
			+ info("NUM_FREQ_MM_NOLOAD", 0) + info("NUM_FREQ_YYYY_LOAD", 0) + info("NUM_FREQ_YYYY_NOLOAD", 0)
			+ info("NUM_OP_LOAD", 0) + info("NUM_OP_NOLOAD", 0) + escluso("ABILITA") + escluso("ABILITA_C") + escluso("ABILITA_C_C");

	/**
	 * Puts the value N under the given key; INFO uses it for the three ABILITA keys.
	 */
	private static String escluso(String chiave) {
		return "<infoAggiuntiva><key>" + chiave + "</key><value>N</value></infoAggiuntiva>";
	}

	/**
	 * Puts an integer value under the given key, written as decimal text.
	 */
	private static String info(String chiave, int valore) {
		return "<infoAggiuntiva><key>" + chiave + "</key><value>" + valore + "</value></infoAggiuntiva>";
	}

	/**
	 * The plain code PM13 has no comma, so the three-argument form appends no weights to the
	 * target.
	 */
	static String xml(String famiglia, String importo) {
		return xml(famiglia, importo, "PM13");
	}

	/**
	 * Cliente con profilo 3, esperienza 4, orizzonte lungo e un portafoglio di 45000 in tre titoli;
	 * un target con la virgola (codice PAA "area,orizzonte,rischio,sgr,piano") porta con se' i pesi
	 * di PM13.
	 */
	static String xml(String famiglia, String importo, String target) {
		// The bank code 03069 appears in both bancaRete and codiceBanca, so a test's replace on
		// "03069" changes both fields at once. The comma check on target decides whether the PM13
		// items go inside portafoglioTarget.
		return "<messaggio><testata><versione>1.0</versione><info2>T51</info2><cliente>TEST</cliente>"
				+ "<tipoRichiesta>51</tipoRichiesta></testata><richiesta51><idChiamata>C1</idChiamata>"
				+ "<parametriPicking><codiceStrategia>" + famiglia + "</codiceStrategia><bancaRete>03069</bancaRete>"
				+ "<data>20251231</data><importoInvestibile>" + importo + "</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>1</servizio>"
				+ "<rischio>3</rischio><espCon>4</espCon><hpPrevalente>10.0</hpPrevalente>"
				+ "<hpBucket><codice>3</codice><perc>1</perc></hpBucket>"
				+ "<param><key>numOperazioniFrequenza</key><value>4</value></param>"
				+ "<param><key>codicePtf</key><value>PM13</value></param></parametriMifid>" + INFO
				+ "<portafoglioTarget><codice>" + target + "</codice>" + (target.contains(",") ? PM13 : "") + "</portafoglioTarget><portafoglioInEssere>"
				+ "<titolo><codice>IT0000000001</codice><ctv>20000.0</ctv><qta>20000.0</qta></titolo>"
				+ "<titolo><codice>LU0000000010</codice><ctv>15000.0</ctv><qta>150.0</qta></titolo>"
				+ "<titolo><codice>LU0000000011</codice><ctv>10000.0</ctv><qta>100.0</qta></titolo>"
				+ "</portafoglioInEssere></richiesta51></messaggio>";
	}

	/**
	 * Only the date field is a parameter; other fields (family FAM02, bank 03069, amount 50000)
	 * are changed by tests with replace on the text around them, for example ";FAM02;".
	 */
	static String tracciato(String data) {
		return "P006;1;I1;T1;PPE;51;" + data + ";FAM02;03069;50000;"
				+ "N001;03069;1;3;4;1;10.0;1;100000;SF1;200000;10;5;2;1;0;20250101;3:1.0;"
				+ "IT0000000001;20000;0;20000;0;0;20200115;LU0000000010;15000;0;150;0;0;20200115;"
				+ "LU0000000011;10000;0;100;0;0;20200115;0;0;3;N";
	}

	/** Somma dei ctv del portafoglio di picking, dei titoli con il prefisso dato. */
	static double sommaPicking(String risposta, String prefisso) {
		// Only the text between the picking tags is searched. If either tag is missing, indexOf
		// returns -1 and substring throws. The prefix goes into the regex unescaped; an empty
		// prefix matches every code.
		Matcher m = Pattern.compile("<codice><!\\[CDATA\\[" + prefisso + "[A-Z0-9;.]*\\]\\]></codice><ctv>([0-9.E-]+)</ctv>").matcher(
				risposta.substring(risposta.indexOf("<portafoglioPicking>"), risposta.indexOf("</portafoglioPicking>")));
		double somma = 0;
		int n = 0;
		// n counts the matches. The assertion below fails the test if fewer than two securities
		// match the prefix.
		for (; m.find(); n++) {
			somma += Double.parseDouble(m.group(1));
		}
		assertTrue(risposta, n >= 2);
		return somma;
	}

	/**
	 * A reply without a cashNonAllocato tag counts as 0 cash, so the sum check still works.
	 */
	static double cash(String risposta) {
		Matcher m = Pattern.compile("<cashNonAllocato>([0-9.E-]+)</cashNonAllocato>").matcher(risposta);
		return m.find() ? Double.parseDouble(m.group(1)) : 0;
	}

	/**
	 * FAM03 oltre 100000 (cluster CL2, STR06): fondi della lista LT02 almeno al 30%; la banca 05034
	 * ha la stessa risposta della 03069.
	 */
	@Test
	public void propostaXmlOttimaNeiVincoliDellaStrategia() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(xml("FAM03", "150000"));
		assertTrue(risposta, risposta.contains("<esito>OTTIMO</esito>"));
		assertTrue(risposta, risposta.contains("<adeguatezza><esito>0</esito>"));
		assertEquals(risposta, 150000, sommaPicking(risposta, "") + cash(risposta), 2);
		// The LU funds must reach 30% of the amount: 0.3 × 150000 − 1 = 44999, with 1 of rounding
		// slack.
		assertTrue(risposta, sommaPicking(risposta, "LU") >= 0.3 * 150000 - 1);
		// Bank 05034 replaces 03069 in both bank fields. Once its reply is mapped back to 03069,
		// it must match the first reply character for character.
		String banca05034 = new XMLCallSupplier().processRequest(xml("FAM03", "150000").replace("03069", "05034"));
		assertEquals(risposta, banca05034.replace("05034", "03069"));
	}

	/** Nel modello di servizio 9 le strategie FAM03 nominano AlgoritmoPickingQuadratico. */
	@Test
	public void algoritmoQuadraticoDellaStrategia() throws Exception {
		// Only the service code changes, from 1 to 9; the amount check is the same as for service
		// 1.
		String risposta = new XMLCallSupplier().processRequest(xml("FAM03", "150000").replace("<servizio>1</servizio>", "<servizio>9</servizio>"));
		assertTrue(risposta, risposta.contains("<esito>OTTIMO</esito>"));
		assertEquals(risposta, 150000, sommaPicking(risposta, "") + cash(risposta), 2);
	}

	/** FAM01 (STR01): fondi LT02 al piu' al 30%, ma 25000 sono fondi in mantengo. */
	@Test
	public void strategiaObbligazionariaKoPerVincolo() throws Exception {
		// With FAM01 and 50000 the expected reply is error 3, code 3.2, outcome KO and no picking
		// portfolio.
		String risposta = new XMLCallSupplier().processRequest(xml("FAM01", "50000"));
		assertTrue(risposta, risposta.contains("<errnum>3</errnum><errstr><![CDATA[Impossibile produrre una soluzione (3.2)]]>"));
		assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
		assertTrue(risposta, !risposta.contains("<portafoglioPicking>"));
	}

	@Test
	public void tracciatoRestituisceLaPropostaNelRecordP007() throws Exception {
		// processRequest fills in the loaded Messaggio in place, so the reply is written from the
		// same object afterwards.
		Messaggio m = new StringReaderRichiesta51Tracciato().loadString(tracciato("20251231"));
		SupplierFactory.getSupplierImpl().processRequest(m);
		String risposta = m.getRichiesta().getXMLWriter().getXmlAsString(m);
		// The two empty fields after 51 are where the error number and text go, as the error tests
		// below show.
		assertTrue(risposta, risposta.startsWith("P007;1;T1;PPE;51;;;OTTIMO;"));
		// Matches a semicolon, two capital letters and ten digits (the code shape of the three
		// holdings), then captures the next numeric field as that security's amount.
		Matcher t = Pattern.compile(";[A-Z]{2}[0-9]{10};([0-9.]+)").matcher(risposta);
		// After splitting on ";", index 8 is the field right after OTTIMO (P007=0 … OTTIMO=7). The
		// sum starts with it and adds each security amount; the total must come to 50000 within 2.
		double somma = Double.parseDouble(risposta.split(";")[8]);
		while (t.find()) {
			somma += Double.parseDouble(t.group(1));
		}
		assertEquals(risposta, 50000, somma, 2);
	}

	/** Controlli pre-picking: famiglia sconosciuta, posizione negativa, profilo MiFID non valido. */
	@Test
	public void erroriPrePicking() throws Exception {
		// Three separate requests: unknown family NOPE gives error 1 code 1.5, a negative position
		// gives error 1 code 1.4, and risk profile 9 gives error 10.
		String risposta = new XMLCallSupplier().processRequest(xml("NOPE", "50000"));
		assertTrue(risposta, risposta.contains("<errnum>1</errnum><errstr><![CDATA[Controllo preliminare fallito: strategia effettiva non disponibile (1.5)]]>"));
		// Only the first holding has ctv 20000.0, so the delta of −30000 goes there: 20000 − 30000
		// = −10000.
		risposta = new XMLCallSupplier().processRequest(xml("FAM02", "50000").replace("<ctv>20000.0</ctv>", "<ctv>20000.0</ctv><ctvDelta>-30000</ctvDelta>"));
		assertTrue(risposta, risposta.contains("<errnum>1</errnum><errstr><![CDATA[Impossibile produrre una soluzione (1.4)]]>"));
		risposta = new XMLCallSupplier().processRequest(xml("FAM02", "50000").replace("<rischio>3</rischio>", "<rischio>9</rischio>"));
		assertTrue(risposta, risposta.contains("<errnum>10</errnum>"));
	}

	/**
	 * Famiglia sconosciuta: l'errore va nel record di risposta; data non numerica: il lettore del
	 * tracciato rifiuta il record.
	 */
	@Test
	public void erroriNelTracciato() throws Exception {
		// The unknown family NOPE reaches the supplier, which writes error 1 into the P007 record
		// with outcome KO.
		Messaggio m = new StringReaderRichiesta51Tracciato().loadString(tracciato("20251231").replace(";FAM02;", ";NOPE;"));
		SupplierFactory.getSupplierImpl().processRequest(m);
		String risposta = m.getRichiesta().getXMLWriter().getXmlAsString(m);
		assertTrue(risposta, risposta.startsWith("P007;1;T1;PPE;51;1;Controllo preliminare fallito: strategia effettiva non disponibile (1.5);KO;"));
		// Returning from the catch is the pass path. If loadString does not throw, control reaches
		// the AssertionError below.
		try {
			new StringReaderRichiesta51Tracciato().loadString(tracciato("2025XII31"));
		} catch (RiskEngineException e) {
			assertEquals(1, e.getCodice());
			assertTrue(e.getDescrizione(), e.getDescrizione().startsWith("Il campo data deve essere in formato numerico"));
			return;
		}
		throw new AssertionError("nessun errore");
	}

	/** Banca rete senza parametri PPE: l'errore 0 va nel record di risposta. */
	@Test
	public void bancaReteSconosciutaNelTracciato() throws Exception {
		// The search text ";FAM02;03069;" matches only the bancaRete field, since the later
		// codiceBanca field follows N001. The reply then carries error 0 and KO.
		Messaggio m = new StringReaderRichiesta51Tracciato().loadString(tracciato("20251231").replace(";FAM02;03069;", ";FAM02;99999;"));
		SupplierFactory.getSupplierImpl().processRequest(m);
		String risposta = m.getRichiesta().getXMLWriter().getXmlAsString(m);
		assertTrue(risposta, risposta.startsWith("P007;1;T1;PPE;51;0;Bancarete 99999 non trovata nei parametriPPE;KO;"));
	}
}
