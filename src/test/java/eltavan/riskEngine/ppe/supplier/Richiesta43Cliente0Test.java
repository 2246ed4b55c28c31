/*
 * Drives requests 43 and 44 in deployment 0 through the supplier each request returns. The target
 * comes from the PAA model when the request gives none, and an empty new portfolio or a missing
 * target is handled.
 */
package eltavan.riskEngine.ppe.supplier;

import static eltavan.riskEngine.ppe.supplier.ConfrontoPortafogli.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta44;
import eltavan.utility.RiskEngineException;

/**
 * Richieste 43 e 44 con la chiamata Java, nel deployment del cliente 0 (supplier base): il
 * modello viene dal PAA per servizio, rischio e orizzonte.
 */
public class Richiesta43Cliente0Test {

	@BeforeClass
	public static void ambiente() throws Exception {
		registra("0");
	}

	/**
	 * Wraps the request in a Messaggio and runs it in place, so results are read back from the
	 * request itself.
	 */
	private static void elabora(Richiesta42 r) throws Exception {
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		r.getSupplier().processRequest(m);
	}

	@Test
	public void aderenza43() throws Exception {
		Richiesta43 r = richiesta43("1R", false);
		elabora(r);
		// The request target has no weights, yet the model has six asset types, the same as PM12,
		// because it comes from the PAA.
		assertEquals(6, r.getPtfModello().getAssetAllocationItem().size());
		assertTrue(r.getAderenza() > 0 && r.getAderenza() < 1);
		assertEquals(r.getEsitoControlloAderenza(), r.getEsito());

		r = richiesta43("1R", false);
		// An empty portfolio 3 makes the supplier throw code 51.
		r.setPortafoglio3(new PtfIsr());
		try {
			elabora(r);
			fail();
		} catch (RiskEngineException e) {
			assertEquals(51, e.getCodice());
		}
	}

	@Test
	public void aderenzaBatch44() throws Exception {
		Richiesta44 r = richiesta44(true);
		elabora(r);
		assertTrue(r.getAderenza() > 0 && r.getAderenza() < 1);
		// The needs target puts everything on need 1, so the first mapped need weighs 1.0.
		assertEquals(1.0, r.getMappaturaBisogni().get(0).getPeso(), 1e-9);

		r = richiesta44(false);
		elabora(r);
		// Without target weights request 44 does not throw; it leaves aderenza null.
		assertNull(r.getAderenza());
	}
}
