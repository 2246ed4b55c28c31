package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.model.ClusterInfo;
import eltavan.riskEngine.ppe.model.FamigliaStrategieEstesa;

/**
 * Deployment 18 (SupplierPPE18): la 41 usa come codice del portafoglio gli anni interi
 * dell'orizzonte prevalente (PAAPortafogliModello.txt, colonne del cliente 18); la 60 anche evoluta.
 */
public class Richieste41e60Cliente18Test extends Richieste41e60 {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("18");
	}

	@Test
	public void richiesta41RestituisceIlPortafoglioDellOrizzonte() throws Exception {
		assertPortafoglioPM12(richiesta41("", "1", "2"), "1");
	}

	@Test
	public void richiesta41ConRischioFuoriScalaOMancante() throws Exception {
		assertErrore(richiesta41("", "1", ""), 1, "manca il profilo di rischio");
		assertErrore(richiesta41("", "1", "7"), 1,
				"non e' possibile individuare un portafoglio modello valido per il codice (1), modello di servizio(1) e rischio(7)");
	}

	@Test
	public void richiesta60SempliceEdEvoluta() throws Exception {
		assertFamiglie(richiesta60("1", "03069"));

		List<FamigliaStrategieEstesa> famiglie = famiglieEstese("1", "03069");
		assertEquals(3, famiglie.size());
		assertEquals("FAM03", famiglie.get(2).getCodiceFamigliaStrategie());
		assertEquals(20240101L, famiglie.get(2).getDataUltimaModifica());
		ClusterInfo cl1 = famiglie.get(2).getListaProdottiTarget()[0];
		assertEquals("CL1", cl1.getIdCluster());
		assertEquals(100000d, cl1.getMax(), 0d);
		assertTrue(cl1.getTitoliList().contains("LU0000000010"));
	}
}
