/*
 * Runs Richiesta42Variante in deployment 21, with model code 1 and identity-matrix aderenza. It
 * also drives request 43 through the deployment's supplier, once with the model weights as target
 * and once with an empty target.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.eltavan.ppe.supplierImpl.SupplierFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.utility.RiskEngineException;

/** Richieste 42 (XML) e 43 (chiamata Java al supplier del deployment) del cliente 21. */
public class Richiesta42Cliente21Test extends Richiesta42Variante {

	@BeforeClass
	public static void ambiente() throws Exception {
		ConfrontoPortafogli.registra("21");
	}

	@Override
	String codicePtf() {
		return "1";
	}

	@Override
	boolean aderenzaConIdentita() {
		return true;
	}

	/**
	 * Goes through SupplierFactory.getSupplierImpl() rather than the request's own supplier, and
	 * returns the same request object with the results filled in.
	 */
	private static Richiesta43 elabora(boolean conTarget) throws Exception {
		Richiesta43 r = ConfrontoPortafogli.richiesta43(Richiesta43.ESITO_ADERENZA_E_BISOGNI, conTarget);
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		SupplierFactory.getSupplierImpl().processRequest(m);
		return r;
	}

	@Test
	public void aderenzaEBisogni43() throws Exception {
		Richiesta43 r = elabora(true);
		assertTrue(r.getAderenza() > 0 && r.getAderenza() < 1);
		// The overall esito is the larger of the aderenza and needs outcomes.
		assertEquals(Math.max(r.getEsitoControlloAderenza(), r.getEsitoControlloBisogni()), r.getEsito());
		try {
			// With an empty target the supplier throws rather than returning a result.
			elabora(false);
			fail();
		} catch (RiskEngineException e) {
			assertEquals("ptf target non valorizzato.", e.getDescrizione());
		}
	}
}
