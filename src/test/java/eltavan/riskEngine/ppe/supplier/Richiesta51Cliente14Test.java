package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

/** Richiesta 51 nel deployment del cliente 14. */
public class Richiesta51Cliente14Test extends Richiesta51Deployment {

	protected String cliente() {
		return "14";
	}

	/**
	 * Con CALCOLO_MANTENGO_RELAXED, un vincolo NEW sul titolo in essere IT0000000001 senza unita'
	 * vale in percentuale (tra 0.3 e 0.5 dei 50000): la proposta esce come senza il mantengo
	 * relaxed.
	 */
	@Test
	public void vincoloSenzaUnitaConMantengoRelaxed() throws Exception {
		String relaxed = PPEVariablesI.CALCOLO_MANTENGO_RELAXED.getValue();
		PPEVariablesI.CALCOLO_MANTENGO_RELAXED.setValue("true");
		try {
			String risposta = conVincolo("<min>0.3</min><max>0.5</max><tipo>NEW</tipo>", "ISIN", "IT0000000001");
			assertTrue(risposta, risposta.contains("<esito>" + esitoPositivo() + "</esito>") && !risposta.contains("<errore>"));
		} finally {
			PPEVariablesI.CALCOLO_MANTENGO_RELAXED.setValue(relaxed);
		}
	}

	@Test
	public void targetSenzaAllocazioneOttimale() throws Exception {
		assertPortafoglioModelloAssente();
	}
}
