package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 51 nella distribuzione base con le classi di rinnovo PO che l'algoritmoPPE di una
 * strategia nomina: FAM04 (STR07) RINNOVO, FAM05 (STR08) AlgoritmoPickingRinnovoPOQuadratico.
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

	/** Al 31/12/2025 nessun titolo in portafoglio scade entro 90 giorni: non c'e' nulla da rinnovare. */
	@Test
	public void rinnovoSenzaTitoliInScadenza() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(Richiesta51Test.xml("FAM04", "50000"));
		assertTrue(risposta, risposta.contains("<errnum>2</errnum><errstr><![CDATA[Impossibile produrre una soluzione (2.3)]]>"));
		assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
	}
}
