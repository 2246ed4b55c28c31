/*
 * Tests deployment 9 in three ways: request 42 as XML through Richiesta42Variante, the 42v9 record
 * sent to the socket server, and request 43 through the supplier the request itself returns.
 */
package eltavan.riskEngine.ppe.supplier;

import static eltavan.riskEngine.ppe.supplier.ConfrontoPortafogli.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.utility.RiskEngineException;

/**
 * Deployment del cliente 9: richiesta 42 XML (Richiesta42Variante), tracciato 42v9 (indice di
 * allineamento) e la richiesta 43 del supplier base con il ramo del cliente 9.
 */
public class Richiesta42Cliente9Test extends Richiesta42Variante {

	@BeforeClass
	public static void ambiente() throws Exception {
		registra("9");
	}

	@Override
	String codicePtf() {
		return "PM12";
	}

	@Test
	public void tracciato42v9() throws Exception {
		String r = tracciato(V9_DUE_PORTAFOGLI);
		assertTrue(r, r.startsWith("P007;1;T1;423;0;;OK;"));
		// The two trailing fields list each allocation as code=weight joined by |. Their
		// difference, 0.1, 0.1 and -0.2, gives d'd = 0.01 + 0.01 + 0.04 = 0.06.
		assertTrue(r, r.endsWith(";OBGVEUBR=0.6|AZEU=0.3|MNEU=0.1;OBGVEUBR=0.5|AZEU=0.3|AZUS=0.2"));

		// The record with 0 holdings in portfolio 2 and no model code comes back KO with error 1
		// and zero results.
		assertEquals("P007;1;T1;423;1;manca il codice del ptf modello;KO;0;0;;", tracciato(V9_SENZA_MODELLO));
	}

	@Test
	public void aderenzaEBisogni43() throws Exception {
		// With flag 1P and a weighted target, aderenza falls strictly between 0 and 1, and the
		// mapping holds three asset types.
		Richiesta43 r = richiesta43("1P", true);
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		r.getSupplier().processRequest(m);
		assertNotNull(r.getAderenza());
		assertTrue(r.getAderenza() > 0 && r.getAderenza() < 1);
		assertEquals(3, r.getMappaturaAA().size());
	}

	/** 1R senza target dei bisogni in richiesta (il cliente 9 non lo calcola): errore 1. */
	@Test
	public void bisogni43SenzaTarget() throws Exception {
		Richiesta43 r = richiesta43("1R", true);
		// Dropping the needs target with flag 1R makes the supplier throw code 1 instead of
		// computing needs.
		r.setPtfTargetBisogni(null);
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		try {
			r.getSupplier().processRequest(m);
			fail();
		} catch (RiskEngineException e) {
			assertEquals(1, e.getCodice());
		}
	}
}
