/*
 * Runs request 42 in deployment 10, as XML through XMLCallSupplier and as a 42v9 record over the
 * socket server. On the XML path a model code without a second portfolio is rejected.
 */
package eltavan.riskEngine.ppe.supplier;

import static eltavan.riskEngine.ppe.supplier.ConfrontoPortafogli.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment del cliente 10: la sua richiesta 42 (solo con due portafogli) e il tracciato 42v9
 * ereditato dal cliente 9.
 */
public class Richiesta42Cliente10Test {

	@BeforeClass
	public static void ambiente() throws Exception {
		// The deployment is chosen through shared configuration, so it is registered once, before
		// any test runs.
		registra("10");
	}

	@Test
	public void confrontoXml() throws Exception {
		String r = xml42("2", null, true);
		assertFalse(r, r.contains("<errore>"));
		assertEquals(0.6, peso(r, 1, "OBGVEUBR"), 1e-9);
		assertEquals(TEV, valore(r, "tev"), 1e-12);
		assertEquals(ADERENZA_VARIANZA_PTF2, valore(r, "aderenza"), 1e-9);

		// Passing PM12 with no portfolio 2 gives error 1 instead of a comparison.
		r = xml42("2", "PM12", false);
		assertTrue(r, r.contains("<errnum>1</errnum>")
				&& r.contains("non e' possibile associare un portafoglio modello in AC (1.4.2)"));
	}

	@Test
	public void tracciato42v9() throws Exception {
		String r = tracciato(V9_DUE_PORTAFOGLI);
		// 0.820971 is ADERENZA_VARIANZA_PTF2 (0.8209706…) rounded to six decimals.
		assertTrue(r, r.startsWith("P007;1;T1;423;0;;OK;") && r.contains(";0.820971;"));
	}
}
