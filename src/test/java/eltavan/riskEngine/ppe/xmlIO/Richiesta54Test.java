package eltavan.riskEngine.ppe.xmlIO;

import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta54 (proposta manuale assistita) attraverso XMLCallSupplier con gli ini/ della
 * distribuzione, nel deployment base; le sottoclassi ripetono i casi nei deployment dei clienti.
 * Portafoglio di 50000 (30000 in fondi) su un importo investibile di 80000: restano liberi 30000;
 * la strategia STR01 (famiglia FAM01) tiene i fondi entro il 30%.
 */
public class Richiesta54Test {

	/** Deployment (NUMERO_CLIENTE) del caso; vuoto per la base. */
	protected String cliente() {
		return "";
	}

	/** Massimo atteso per IT0000000001, IT0000000005 e LU0000000010. */
	protected String[] massimi() {
		// IT0000000001 fermato dalla simulazione di aderenza, IT0000000005 dal controllo finale
		// di suitability (un lotto), LU0000000010 dal vincolo dei fondi, gia' pieno
		return new String[] { "21273.0", "1000.0", "0.0" };
	}

	/** Errore per un servizio fuori dai parametri, dove il deployment ha un suo ramo (null altrove). */
	protected String erroreServizio() {
		return cliente().isEmpty() ? "<errnum>1</errnum><errstr><![CDATA[Controllo preliminare fallito: strategia effettiva"
				+ " non disponibile (1.5)" : null;
	}

	/** Altri elementi della richiesta, dopo i parametri MiFID. */
	protected String altriDati() {
		return "";
	}

	/** Importo investibile della richiesta. */
	protected String importoInvestibile() {
		return "80000.0";
	}

	/** Vincoli della richiesta. */
	protected String vincoli() {
		return "";
	}

	@Before
	public void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue(cliente());
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/**
	 * Nei deployment "std" (InfoTitoloSelezionabileFactory.std) i titoli selezionabili sono quelli
	 * del portafoglio con ctvDelta NaN, se ci sono (righe), e il portafoglio target ha le sue asset
	 * class; altrimenti sono quelli di listaTitoliSelezionabili.
	 */
	String richiesta(String servizio, boolean righe) {
		boolean std = !cliente().isEmpty();
		return "<messaggio><testata><versione>1.0</versione><info2>T54</info2><cliente>TEST</cliente>"
				+ "<tipoRichiesta>54</tipoRichiesta></testata><richiesta54><idChiamata>C54</idChiamata>"
				+ "<parametriPicking><codiceStrategia>FAM01</codiceStrategia><bancaRete>03069</bancaRete>"
				+ "<data>20251231</data><classeRicchezza>CL1</classeRicchezza>"
				+ "<importoInvestibile>" + importoInvestibile() + "</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>" + servizio + "</servizio>"
				+ "<rischio>3</rischio><espCon>2</espCon><hpPrevalente>5.0</hpPrevalente>"
				+ "<hpBucket><codice>2</codice><perc>1</perc></hpBucket></parametriMifid>" + altriDati()
				+ "<listaTitoliSelezionabili>" + voce("item", "<attributo>ISIN</attributo><valore>IT0000000001</valore>")
				+ voce("item", "<attributo>ISIN</attributo><valore>IT0000000005</valore>")
				+ voce("item", "<attributo>ISIN</attributo><valore>LU0000000010</valore>") + "</listaTitoliSelezionabili>"
				+ "<migliorativaAderenza>1</migliorativaAderenza><portafoglioTarget><codice>PM13</codice>"
				+ (std ? ac("MNEU", 0.05) + ac("OBGVEUML", 0.2) + ac("OBCPEU", 0.15) + ac("OBGLHGYDH", 0.1) + ac("AZEU", 0.25)
						+ ac("AZUS", 0.2) + ac("AZEM", 0.05) : "")
				+ "</portafoglioTarget><portafoglioSelezionato>" + titolo("IT0000000002", "20000.0", "20000.0")
				+ titolo("LU0000000011", "10000.0", "100.0") + titolo("LU0000000008", "20000.0", "200.0")
				+ (std && righe ? titolo("IT0000000001", "0.0", "0.0") + titolo("IT0000000005", "0.0", "0.0")
						+ titolo("LU0000000010", "0.0", "0.0") : "")
				+ "</portafoglioSelezionato><vincoli>" + vincoli() + "</vincoli></richiesta54></messaggio>";
	}

	private static String voce(String tag, String contenuto) {
		return "<" + tag + ">" + contenuto + "</" + tag + ">";
	}

	private static String ac(String assetClass, double peso) {
		return voce("assetAllocationItem", "<codice>" + assetClass + "</codice><peso>" + peso + "</peso>");
	}

	/** Titolo del portafoglio; con ctv 0 e' selezionabile (ctvDelta NaN). */
	private static String titolo(String codice, String ctv, String qta) {
		return voce("titolo", "<codice>" + codice + "</codice><ctv>" + ctv + "</ctv><qta>" + qta + "</qta>"
				+ (ctv.equals("0.0") ? "<ctvDelta>NaN</ctvDelta>" : ""));
	}

	@Test
	public void massimoPerTitoloEServizioFuoriDaiParametri() throws Exception {
		String risposta = "";
		// nei deployment std anche senza righe selezionabili: i titoli vengono dalla lista (il 16
		// prende ogni titolo del portafoglio)
		boolean lista = !cliente().isEmpty() && !"16".equals(cliente());
		for (boolean righe : lista ? new boolean[] { true, false } : new boolean[] { true }) {
			risposta = new XMLCallSupplier().processRequest(richiesta("1", righe));
			assertTrue(risposta, risposta.contains("<esito>OK</esito>"));
			String[] codici = { "IT0000000001", "IT0000000005", "LU0000000010" };
			for (int i = 0; i < codici.length; i++) {
				assertTrue(risposta, risposta.contains("<codice>" + codici[i] + "</codice><ctvMassimo>" + massimi()[i] + "</ctvMassimo>"));
			}
		}
		if (erroreServizio() != null) {
			risposta = new XMLCallSupplier().processRequest(richiesta("7", true));
			assertTrue(risposta, risposta.contains("<errore>" + erroreServizio()));
		}
	}

	/** I parametri MiFID della risposta sono quelli della richiesta: i test per titolo non vi lasciano versamenti e prelievi. */
	@Test
	public void parametriMifidInRispostaComeInRichiesta() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(richiesta("1", true));
		assertTrue(risposta, risposta.contains("<esito>OK</esito>"));
		assertTrue(risposta, !risposta.contains("versamenti") && !risposta.contains("prelievi"));
	}

	/**
	 * Un fondo selezionabile senza dati ISR (MNEU, assente da TitoliIsr.txt): le simulazioni di
	 * rischio credito lo trattano come non esposto invece di fermare la richiesta.
	 */
	@Test
	public void titoloSenzaDatiIsr() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(richiesta("1", false).replace("LU0000000010", "MNEU"));
		assertTrue(risposta, risposta.contains("<esito>OK</esito>"));
	}

	/**
	 * Risposta alla richiesta con in lista anche IT0000000015, a catalogo ma senza mappatura, con
	 * una soglia di aderenza di 0.8: le simulazioni di aderenza calcolano i termini per il titolo.
	 */
	String rispostaConTitoloSenzaMappatura(String servizio) throws Exception {
		PPEVariablesI.MIN_ADERENZA.setValue("0.8");
		try {
			return new XMLCallSupplier().processRequest(richiesta(servizio, false).replace("</listaTitoliSelezionabili>",
					voce("item", "<attributo>ISIN</attributo><valore>IT0000000015</valore>") + "</listaTitoliSelezionabili>"));
		} finally {
			PPEVariablesI.MIN_ADERENZA.setValue("0");
		}
	}

	/** Senza lista di titoli selezionabili, nella base: i titoli del dominio preferenziale della strategia (LT01). */
	@Test
	public void senzaListaTitoliSelezionabili() throws Exception {
		Assume.assumeTrue(cliente().isEmpty());
		String risposta = new XMLCallSupplier().processRequest(richiesta("1", false).replaceAll("<listaTitoliSelezionabili>.*</listaTitoliSelezionabili>", ""));
		assertTrue(risposta, risposta.contains("<esito>OK</esito>"));
		assertTrue(risposta, risposta.contains("<codice>DE0000000003</codice><ctvMassimo>"));
	}
}
