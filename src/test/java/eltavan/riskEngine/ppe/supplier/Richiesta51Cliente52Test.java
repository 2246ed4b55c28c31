/*
 * Runs the inherited Richiesta51Deployment tests with client 52, plus the rejection of a target
 * code that has no optimal allocation.
 */
package eltavan.riskEngine.ppe.supplier;

import org.junit.Test;

/** Richiesta 51 nel deployment del cliente 52. */
public class Richiesta51Cliente52Test extends Richiesta51Deployment {

	protected String cliente() {
		return "52";
	}

	@Test
	public void targetSenzaAllocazioneOttimale() throws Exception {
		assertPortafoglioModelloAssente();
	}
}
