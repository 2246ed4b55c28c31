package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 51 in un deployment di cliente (SupplierPPEn, AlgoritmoPickingN, SessionePickingN),
 * attraverso XMLCallSupplier. Il portafoglio in essere (45000) resta in mantengo e l'importo
 * investibile (50000) ne e' il totale; le sottoclassi scelgono il deployment.
 */
public abstract class Richiesta51Deployment {

	private static boolean registrato;

	/** NUMERO_CLIENTE del deployment. */
	protected abstract String cliente();

	/** File dei parametri PPE del deployment. */
	protected String parametriPPE() {
		return "ini/parametriPPE.xml";
	}

	/** Esito della proposta riuscita. */
	protected String esitoPositivo() {
		return "OK";
	}

	/**
	 * La richiesta XML nella forma del deployment, con il target dato dal solo codice: il
	 * portafoglio modello (PM13) viene da ini/PAAPortafogliModello.txt.
	 */
	protected String xml(String famiglia) {
		return Richiesta51Test.xml(famiglia, "50000", "1,3,3,0,0").replace(Richiesta51Test.PM13, "");
	}

	/** Errore dei vincoli non coerenti. */
	protected String erroreVincoli() {
		return "Vincoli non coerenti step 1 - QP (3.2.1)";
	}

	/** Errore di una famiglia di strategie sconosciuta. */
	protected String erroreFamiglia() {
		return "strategia richiesta non disponibile per le caratteristiche del cliente - (1.5)";
	}

	private String richiesta(String famiglia) throws Exception {
		return new XMLCallSupplier().processRequest(xml(famiglia));
	}

	@Before
	public void registraAmbiente() throws Exception {
		if (!registrato) {
			PAAEngineVariablesI.NUMERO_CLIENTE.setValue(cliente());
			PPEVariablesI.parametriPPE.setValue(parametriPPE());
			GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
			registrato = true;
		}
	}

	/**
	 * FAM03 (STR05): fondi LT02 almeno al 30%, nessun titolo oltre il 50% dell'importo; la stessa
	 * proposta che con i pesi di PM13 dati in richiesta.
	 */
	@Test
	public void propostaNeiVincoliDellaStrategia() throws Exception {
		String risposta = richiesta("FAM03");
		assertTrue(risposta, risposta.contains("<esito>" + esitoPositivo() + "</esito>") && !risposta.contains("<errore>"));
		assertEquals(risposta, 50000, Richiesta51Test.sommaPicking(risposta, "") + Richiesta51Test.cash(risposta), 2);
		assertTrue(risposta, Richiesta51Test.sommaPicking(risposta, "LU") >= 0.3 * 50000 - 1);
		Matcher m = Pattern.compile("<ctv>([0-9.E-]+)</ctv>").matcher(risposta.substring(risposta.indexOf("<portafoglioPicking>")));
		while (m.find()) {
			assertTrue(risposta, Double.parseDouble(m.group(1)) <= 0.5 * 50000 + 1);
		}
		String conPesi = new XMLCallSupplier().processRequest(xml("FAM03").replace("0,0</codice></portafoglioTarget>",
				"0,0</codice>" + Richiesta51Test.PM13 + "</portafoglioTarget>"));
		assertEquals(conPesi, picking(conPesi), picking(risposta));
	}

	private static String picking(String risposta) {
		return risposta.substring(risposta.indexOf("<portafoglioPicking>"), risposta.indexOf("</portafoglioPicking>"));
	}

	/** FAM01 (STR01): fondi LT02 al piu' al 30%, ma 25000 sono fondi in mantengo. */
	@Test
	public void koPerVincoloDellaStrategia() throws Exception {
		String risposta = richiesta("FAM01");
		assertTrue(risposta, risposta.contains("<errnum>1</errnum><errstr><![CDATA[" + erroreVincoli() + "]]>"));
		assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
	}

	/** Risposta alla richiesta FAM03 con un vincolo della richiesta su un item (attributo, valore). */
	protected String conVincolo(String limiti, String attributo, String valore) throws Exception {
		return new XMLCallSupplier().processRequest(xml("FAM03").replace("</portafoglioInEssere>", "</portafoglioInEssere><vincoli><vincolo>"
				+ limiti + "<items><item><attributo>" + attributo + "</attributo><valore>" + valore + "</valore></item></items></vincolo></vincoli>"));
	}

	/**
	 * Un target senza pesi il cui codice PAA non ha allocazione ottimale: la richiesta e' respinta
	 * con l'errore del portafoglio modello assente.
	 */
	protected void assertPortafoglioModelloAssente() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(xml("FAM03").replaceAll("<portafoglioTarget>.*</portafoglioTarget>",
				"<portafoglioTarget><codice>9,9,9,9,9</codice></portafoglioTarget>"));
		assertTrue(risposta, risposta.contains("<errnum>1</errnum>") && risposta.contains("portafoglio modello"));
	}

	/** Un vincolo della richiesta a 0 e 0 senza tipo non e' un'esclusione: la proposta si fa. */
	@Test
	public void vincoloAZeroSenzaTipo() throws Exception {
		String risposta = conVincolo("<min>0</min><max>0</max><unita>PERC</unita>", "ISIN", "IT0000000002");
		assertTrue(risposta, risposta.contains("<esito>" + esitoPositivo() + "</esito>") && !risposta.contains("<errore>"));
	}

	/** Un vincolo della richiesta su due attributi insieme (congiunzione) si carica: la richiesta ha risposta. */
	@Test
	public void vincoloSuDueAttributi() throws Exception {
		String risposta = conVincolo("<min>0.0</min><max>0.9</max><tipo>NEW</tipo><unita>PERC</unita>", "TipoTitolo;DIVISA", "OBB;EUR");
		assertTrue(risposta, risposta.contains("<esito>"));
	}

	/** Portafoglio fuori soglia di rischio mercato ma in soglia di rischio credito: la richiesta ha risposta. */
	@Test
	public void fuoriSogliaSoloRischioMercato() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(xml("FAM03").replace("<rischio>3</rischio>", "<rischio>1</rischio>")
				.replace("PM13", "PM11").replaceAll("<portafoglioInEssere>.*</portafoglioInEssere>", "<portafoglioInEssere>"
						+ "<titolo><codice>LU0000000013</codice><ctv>20000.0</ctv><qta>200.0</qta></titolo>"
						+ "<titolo><codice>LU0000000012</codice><ctv>15000.0</ctv><qta>150.0</qta></titolo></portafoglioInEssere>"));
		assertTrue(risposta, risposta.contains("<esito>"));
	}

	@Test
	public void famigliaSconosciuta() throws Exception {
		String risposta = richiesta("NOPE");
		assertTrue(risposta, risposta.contains("<errnum>1</errnum><errstr><![CDATA[" + erroreFamiglia() + "]]>"));
	}
}
