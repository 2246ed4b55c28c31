/*
 * Runs request 42 in demo deployment 52, as XML with a model code and as a 42v9 record over the
 * socket.
 */
package eltavan.riskEngine.ppe.supplier;

import static eltavan.riskEngine.ppe.supplier.ConfrontoPortafogli.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment demo 52: richiesta 42 XML e tracciato 42v9, ereditati dal cliente 9.
 */
public class Richiesta42Cliente52Test {

	@BeforeClass
	public static void ambiente() throws Exception {
		registra("52");
	}

	@Test
	public void confrontoXml() throws Exception {
		String r = xml42("2", "PM12", false);
		assertFalse(r, r.contains("<errore>"));
		// With PM12 and no second portfolio, allocation 2 is the model, whose OBGVEUML weight is
		// 0.25.
		assertEquals(0.25, peso(r, 2, "OBGVEUML"), 1e-9);
		assertTrue(r, valore(r, "tev") > 0 && valore(r, "aderenza") > 0);
	}

	@Test
	public void tracciato42v9() throws Exception {
		assertTrue(tracciato(V9_DUE_PORTAFOGLI).startsWith("P007;1;T1;423;0;;OK;"));
	}
}
