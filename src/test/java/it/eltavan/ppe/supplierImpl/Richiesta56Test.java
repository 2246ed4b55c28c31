package it.eltavan.ppe.supplierImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta56;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta54;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.utility.RiskEngineException;

/**
 * Richiesta56 (massimo PAC) del cliente 21, chiamata in Java: la richiesta 54 letta dal suo
 * reader diventa una Richiesta56 e va al supplier del deployment.
 */
public class Richiesta56Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("21");
		// la mappatura di ini/ senza XS0000000007, titolo che nessun altro caso usa
		PAAEngineVariablesI.mappaturaFile.setValue("../src/test/resources/ppe/PAAMappaturaSenzaXS0000000007.txt");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/**
	 * Portafoglio di 100000 vicino al modello PM13, piu' deltaFondo sul fondo LU0000000010; il
	 * vincolo sul bisogno 1 (99%) lascia 485 su 101500 investibili. I titoli con ctvDelta NaN sono
	 * quelli da calcolare.
	 */
	private static Richiesta56 richiesta(String importo, String deltaFondo, String selezionabili) throws RiskEngineException {
		String xml = "<messaggio><richiesta54><parametriPicking><bancaRete>03069</bancaRete><data>20251231</data>"
				+ "<importoInvestibile>" + importo + "</importoInvestibile></parametriPicking><parametriMifid><ndg>N001</ndg>"
				+ "<codiceBanca>03069</codiceBanca><servizio>1</servizio><rischio>3</rischio><espCon>2</espCon>"
				+ "<hpPrevalente>5.0</hpPrevalente></parametriMifid><migliorativaAderenza>1</migliorativaAderenza>"
				+ "<portafoglioTarget><codice>PM13</codice>" + ac("MNEU", 0.05) + ac("OBGVEUML", 0.2) + ac("OBCPEU", 0.15)
				+ ac("OBGLHGYDH", 0.1) + ac("AZEU", 0.25) + ac("AZUS", 0.2) + ac("AZEM", 0.05) + "</portafoglioTarget>"
				+ "<portafoglioSelezionato>" + titolo("IT0000000002", 20000, "") + titolo("LU0000000010", 25000, deltaFondo)
				+ titolo("LU0000000011", 20000, "") + titolo("IT0000000005", 15000, "") + titolo("LU0000000009", 10000, "")
				+ titolo("LU0000000008", 5000, "") + titolo("LU0000000013", 5000, "") + selezionabili
				+ "</portafoglioSelezionato><vincoli><vincolo><min>0</min><max>0.99</max><unita>PERC</unita><tipo>NEW</tipo>"
				+ "<items><item><attributo>CODICEBISOGNO</attributo><valore>1</valore></item></items></vincolo>"
				+ "</vincoli></richiesta54></messaggio>";
		return new Richiesta56((Richiesta54) new XMLReaderRichiesta54().leggi(xml).getRichiesta());
	}

	private static String ac(String assetClass, double peso) {
		return "<assetAllocationItem><codice>" + assetClass + "</codice><peso>" + peso + "</peso></assetAllocationItem>";
	}

	private static String titolo(String codice, double ctv, String resto) {
		return "<titolo><codice>" + codice + "</codice><ctv>" + ctv + "</ctv><qta>" + ctv + "</qta>" + resto + "</titolo>";
	}

	/** Piano di accumulo nuovo da 120 rate mensili, primo versamento di 12 rate. */
	private static String pac(String codice, int maxVersamentoAnnuo) {
		return titolo(codice, 0, "<ctvDelta>NaN</ctvDelta><flagPAC>1</flagPAC>"
				+ "<property><key>multiploPvp</key><value>12</value></property>"
				+ "<property><key>durataPiano</key><value>120</value></property>"
				+ "<property><key>maxVersamentoAnnuo</key><value>" + maxVersamentoAnnuo + "</value></property>");
	}

	private static Richiesta56 esegui(Richiesta56 r) throws RiskEngineException {
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		SupplierFactory.getSupplierImpl().processRequest(m);
		return r;
	}

	/**
	 * Rata massima per piano: 100 per maxVersamentoAnnuo; il vincolo sul bisogno 1 ferma i titoli
	 * a 40 (485 in 12 rate di primo versamento), il controllo di conoscenza azzera il fondo
	 * LU0000000012 (complessita' 1 senza risposta). Le proprieta' PAC sono ricalcolate sulla rata.
	 */
	@Test
	public void restituisceLaRataMassimaPerPiano() throws Exception {
		Map<String, TitoloMassimoAllocabile> massimi = esegui(richiesta("101500.0", "", pac("IT0000000001", 1200)
				+ pac("DE0000000003", 1200) + pac("LU0000000012", 1200))).getResultMap();

		assertEquals(40.0, massimi.get("IT0000000001").getCtvMassimo(), 1e-9);
		assertEquals(40.0, massimi.get("DE0000000003").getCtvMassimo(), 1e-9);
		assertEquals(0.0, massimi.get("LU0000000012").getCtvMassimo(), 1e-9);
		assertEquals("4800.0", proprieta(massimi.get("DE0000000003"), "controvalorePac"));
		assertEquals("480.0", proprieta(massimi.get("DE0000000003"), "primoVersamentoPiano"));
	}

	/**
	 * Cliente al dettaglio, due piani da 600 di rata massima (7200 l'anno), 60000 aggiunti al fondo
	 * azionario Europa: la simulazione di aderenza trova la rata massima e un minimo per
	 * l'aderenza; il minimo e' confrontato con la rata, non con il controvalore del piano.
	 */
	@Test
	public void rataMassimaSopraIlMinimoPerAderenza() throws Exception {
		Map<String, TitoloMassimoAllocabile> massimi = esegui(richiesta("200000.0", "<ctvDelta>60000.0</ctvDelta>",
				pac("IT0000000001", 7200) + pac("DE0000000003", 7200))).getResultMap();

		assertEquals(600.0, massimi.get("IT0000000001").getCtvMassimo(), 1e-9);
		assertEquals(600.0, massimi.get("DE0000000003").getCtvMassimo(), 1e-9);
		assertEquals(487.0, massimi.get("DE0000000003").getCtvMinPerAderenza(), 1e-9);
	}

	/** Un piano su un titolo senza mappatura (XS0000000007) non ferma la simulazione di aderenza: rata massima 0. */
	@Test
	public void pianoSuTitoloSenzaMappatura() throws Exception {
		Map<String, TitoloMassimoAllocabile> massimi = esegui(richiesta("200000.0", "<ctvDelta>60000.0</ctvDelta>",
				pac("IT0000000001", 7200) + pac("XS0000000007", 7200))).getResultMap();

		assertEquals(600.0, massimi.get("IT0000000001").getCtvMassimo(), 1e-9);
		assertEquals(0.0, massimi.get("XS0000000007").getCtvMassimo(), 1e-9);
	}

	private static String proprieta(TitoloMassimoAllocabile t, String chiave) {
		for (InfoAggiuntivaSE i : t.getProperties()) {
			if (chiave.equals(i.getKey())) {
				return i.getValue();
			}
		}
		return null;
	}

	@Test
	public void titoloSenzaDatiPac() throws Exception {
		try {
			esegui(richiesta("101500.0", "", pac("IT0000000001", 1200) + titolo("LU0000000012", 0, "<ctvDelta>NaN</ctvDelta>")));
			fail();
		} catch (RiskEngineException e) {
			assertEquals("Informazioni saldo pac mancanti per titolo LU0000000012", e.getDescrizione());
		}
	}
}
