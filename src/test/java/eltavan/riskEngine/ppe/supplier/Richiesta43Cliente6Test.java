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
 * Richiesta 43 con la chiamata Java nel deployment del cliente 6 (supplier base): aderenza e
 * bisogni (1R) contro il target della richiesta, il ramo 2R e il target vuoto.
 */
public class Richiesta43Cliente6Test {

	@BeforeClass
	public static void ambiente() throws Exception {
		registra("6");
	}

	private static Richiesta43 elabora(String flag, boolean conTarget) throws Exception {
		Richiesta43 r = richiesta43(flag, conTarget);
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		r.getSupplier().processRequest(m);
		return r;
	}

	@Test
	public void aderenzaEBisogni() throws Exception {
		Richiesta43 r = elabora("1R", true);
		assertTrue(r.getAderenza() > 0 && r.getAderenza() < 1);
		assertNotNull(r.getMappaturaBisogni());
		assertEquals(Math.max(r.getEsitoControlloAderenza(), r.getEsitoControlloBisogni()), r.getEsito());

		assertEquals(0, elabora("2R", true).getEsito());

		try {
			elabora("1R", false);
			fail();
		} catch (RiskEngineException e) {
			assertEquals(1, e.getCodice());
			assertEquals("Controllo preliminare fallito: non e' possibile associare un portafoglio modello in AC", e.getDescrizione());
		}
	}
}
