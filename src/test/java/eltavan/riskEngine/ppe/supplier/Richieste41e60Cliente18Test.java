/*
 * Inherits every deployment 21 test from Richieste41e60Cliente21Test but runs them with client
 * number 18. In JUnit 4 a static setup method with the same name shadows the parent's, so only
 * this one runs. The family test is extended with a check of the evolved 60.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.model.ClusterInfo;
import eltavan.riskEngine.ppe.model.FamigliaStrategieEstesa;

/**
 * Deployment 18 (SupplierPPE18): gli stessi casi del deployment 21, e la 60 evoluta.
 */
public class Richieste41e60Cliente18Test extends Richieste41e60Cliente21Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		registra("18");
	}

	/** La 60 semplice del deployment 21, poi l'evoluta. */
	@Override
	@Test
	public void richiesta60RestituisceLeFamiglie() throws Exception {
		super.richiesta60RestituisceLeFamiglie();
		// The third family, FAM03, is expected to have CL1 with a max of 100000, and CL1 contains
		// LU0000000010.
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
