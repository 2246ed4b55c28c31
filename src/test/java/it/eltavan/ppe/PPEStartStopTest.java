package it.eltavan.ppe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

import eltavan.riskEngine.ppe.supplier.GestorePPE;

/**
 * La coppia di avvio e arresto del service wrapper: PPEStart registra l'ambiente e carica i
 * parametri PPE di entrambe le banche; PPEStop chiude la JVM con 0.
 */
public class PPEStartStopTest {

	@Test
	public void avvioEArresto() throws Exception {
		PPEStart.main(new String[0]);
		assertNotNull(GestorePPE.getInstance().getParametriPPE("03069"));
		assertNotNull(GestorePPE.getInstance().getParametriPPE("05034"));

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process stop = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), PPEStop.class.getName())
				.inheritIO().start();
		assertEquals(0, stop.waitFor());
	}
}
