/*
 * Runs the inherited Richiesta51Deployment tests with client 18, plus the rejection of a target
 * code that has no optimal allocation.
 */
package eltavan.riskEngine.ppe.supplier;

import org.junit.Test;

/** Richiesta 51 nel deployment del cliente 18. */
public class Richiesta51Cliente18Test extends Richiesta51Deployment {

	protected String cliente() {
		return "18";
	}

	@Test
	public void targetSenzaAllocazioneOttimale() throws Exception {
		assertPortafoglioModelloAssente();
	}
}
