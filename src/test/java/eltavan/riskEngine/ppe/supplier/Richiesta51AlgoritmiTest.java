package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.ppe.supplierImpl.SupplierFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta51;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 51 nella distribuzione base con le classi di rinnovo PO che l'algoritmoPPE di una
 * strategia nomina: FAM04 (STR07) RINNOVO, FAM05 (STR08) AlgoritmoPickingRinnovoPOQuadratico,
 * FAM06 (STR09) AlgoritmoPickingEsperia.
 */
public class Richiesta51AlgoritmiTest {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/**
	 * Al 1/9/2027 il BTP 2027 in portafoglio (20000) scade entro 90 giorni: resta fino alla scadenza
	 * e il BTP 2035, emesso il 20/9, lo rinnova per lo stesso controvalore dentro l'importo investibile.
	 */
	private static void assertRinnovo(String famiglia) throws Exception {
		String risposta = new XMLCallSupplier().processRequest(
				Richiesta51Test.xml(famiglia, "50000").replace("<data>20251231</data>", "<data>20270901</data>"));
		assertTrue(risposta, risposta.contains("<esito>OTTIMO</esito>"));
		assertTrue(risposta, risposta.contains("IT0000000001]]></codice><ctv>20000.0</ctv>"));
		assertTrue(risposta, risposta.contains("IT0000000002]]></codice><ctv>20000.0</ctv>"));
		assertEquals(risposta, 50000, Richiesta51Test.sommaPicking(risposta, "") - 20000 + Richiesta51Test.cash(risposta), 2);
	}

	@Test
	public void rinnovoPO() throws Exception {
		assertRinnovo("FAM04");
	}

	@Test
	public void rinnovoPOQuadratico() throws Exception {
		assertRinnovo("FAM05");
	}

	/**
	 * Nel rinnovo il fondo LU0000000011 venduto per intero (delta -10000) va nel portafoglio delta
	 * della compensazione: originale piu' delta da' il portafoglio di picking.
	 */
	@Test
	public void rinnovoConTitoloVendutoNelDelta() throws Exception {
		Messaggio m = new XMLReaderRichiesta51().leggi(Richiesta51Test.xml("FAM04", "50000").replace("<data>20251231</data>", "<data>20270901</data>")
				.replace("<qta>100.0</qta>", "<qta>100.0</qta><ctvDelta>-10000.0</ctvDelta><qtaDelta>-100.0</qtaDelta>"));
		SupplierFactory.getSupplierImpl().processRequest(m);
		Richiesta51 r = (Richiesta51) m.getRichiesta();
		assertEquals(ctv(r.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO()),
				ctv(r.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO()) + ctv(r.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO()), 1e-6);
	}

	private static double ctv(PtfIsr ptf) {
		double ctv = 0;
		for (Object s : ptf.getSaldi()) {
			ctv += ((SaldoSuitability) s).getCtv();
		}
		return ctv;
	}

	/** Al 31/12/2025 nessun titolo in portafoglio scade entro 90 giorni: non c'e' nulla da rinnovare. */
	@Test
	public void rinnovoSenzaTitoliInScadenza() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(Richiesta51Test.xml("FAM04", "50000"));
		assertTrue(risposta, risposta.contains("<errnum>2</errnum><errstr><![CDATA[Impossibile produrre una soluzione (2.3)]]>"));
		assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
	}

	private static String vincolo(String isin) {
		return "<vincolo><min>0</min><max>0.1</max><unita>PERC</unita><tipo>NEW</tipo><items><item><attributo>ISIN</attributo><valore>"
				+ isin + "</valore></item></items></vincolo>";
	}

	/**
	 * FAM06 (catalogo per ISIN): indici del target e titoli dei vincoli di richiesta cercati per codice
	 * interno; i 45000 in essere restano, i 5000 nuovi vanno ai fondi dei vincoli.
	 */
	@Test
	public void esperiaNelDeploymentBase() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(Richiesta51Test.xml("FAM06", "50000", "1,3,3,0,0")
				.replace("</importoInvestibile>", "</importoInvestibile><algoritmoPicking>QP</algoritmoPicking><limiteAderenza>0</limiteAderenza>")
				.replace("<rischio>3</rischio>", "<rischio>3</rischio><situazioneFinanziaria>2</situazioneFinanziaria>")
				.replace("</portafoglioInEssere>", "</portafoglioInEssere><vincoli>" + vincolo("LU0000000012") + vincolo("LU0000000013") + "</vincoli>"));
		assertTrue(risposta, risposta.contains("<esito>OTTIMO</esito>"));
		assertEquals(risposta, 50000, Richiesta51Test.sommaPicking(risposta, ""), 2);
		assertEquals(risposta, 5000, Richiesta51Test.sommaPicking(risposta, "LU000000001[23]"), 2);
	}
}
