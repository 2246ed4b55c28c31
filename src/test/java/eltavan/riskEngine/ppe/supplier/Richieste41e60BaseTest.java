/*
 * Runs requests 41 and 60 under the base deployment, registered with an empty client number,
 * through the XML entry point, plus the evolved 60 and a direct SupplierPPE call. Errors on the
 * XML path come back in the response with code 10, while the direct call throws
 * RiskEngineException with code 0.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.model.ClusterInfo;
import eltavan.riskEngine.ppe.model.FamigliaStrategieEstesa;
import eltavan.utility.RiskEngineException;

/**
 * Deployment base: 41 dal GestoreChiamate (PAAAssetAllocationOttimale), 60 semplice ed evoluta.
 * La 60 semplice valida e' in XMLCallSupplierTest.
 */
public class Richieste41e60BaseTest extends Richieste41e60 {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("");
	}

	@Test
	public void richiesta41RestituisceIlPortafoglioModelloDelServizioRischioEOrizzonte() throws Exception {
		// An empty ptfModello sends no model code; service 1 with risk 2 is expected to resolve to
		// PM12.
		String risposta = richiesta41("", "1", "2");

		assertPortafoglioPM12(risposta, "PM12");
		assertTrue(risposta, risposta.contains("<richiesta41><parametriMifid>"));
		assertTrue(risposta, risposta.contains("</parametriMifid><portafoglioTarget><codice>PM12</codice>"));
	}

	@Test
	public void richiesta41ConRischioFuoriScalaEServizioNonNumerico() throws Exception {
		// Risk 7 is outside the accepted scale and abc is not a number; each yields error 10 with
		// its own text.
		assertErrore(richiesta41("", "1", "7"), 10, "Richiesta con rischio non adeguato");
		assertErrore(richiesta41("", "abc", "3"), 10, "Richiesta con modello di servizio non adeguato");
	}

	@Test
	public void richiesta60ConServizioNonNumericoBancaVuotaOSconosciuta() throws Exception {
		assertErrore(richiesta60("abc", "03069"), 10, "Richiesta con modello di servizio non adeguato");
		assertErrore(richiesta60("1", ""), 10, "Richiesta mancante di modello di servizio e/o codice BancaRete");
		assertErrore(richiesta60("1", "99999"), 10, "Modelli di servizio non presenti in strategia");
	}

	@Test
	public void richiesta60EvolutaRestituisceFamiglieConClusterETitoli() throws Exception {
		List<FamigliaStrategieEstesa> famiglie = famiglieEstese("1", "03069");

		// Families come in a fixed order, so index 1 is FAM02; its second cluster has a min of
		// 100000 and a max of 99999999.
		assertEquals(3, famiglie.size());
		FamigliaStrategieEstesa bilanciata = famiglie.get(1);
		assertEquals("FAM02", bilanciata.getCodiceFamigliaStrategie());
		assertEquals(20240101L, bilanciata.getDataUltimaModifica());
		ClusterInfo[] cluster = bilanciata.getListaProdottiTarget();
		assertEquals(2, cluster.length);
		assertEquals("CL2", cluster[1].getIdCluster());
		assertEquals(100000d, cluster[1].getMin(), 0d);
		assertEquals(99999999d, cluster[1].getMax(), 0d);
		assertTrue(cluster[1].getTitoliList().contains("LU0000000014"));
	}

	@Test
	public void famiglieEsteseConBancaSconosciuta() throws Exception {
		try {
			// Calls the supplier directly rather than through a message, so the unknown bank
			// surfaces as an exception instead of an error block.
			new SupplierPPE().getFamigliaStrategieEstese("1", "99999");
			fail();
		} catch (RiskEngineException e) {
			assertEquals(0, e.getCodice());
			assertEquals("Bancarete 99999 non trovata nei parametriPPE (2)", e.getDescrizione());
		}
	}
}
