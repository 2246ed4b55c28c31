package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Richiesta 51 nel deployment del cliente 10. */
public class Richiesta51Cliente10Test extends Richiesta51Deployment {

	protected String cliente() {
		return "10";
	}

	/**
	 * Vincolo NEW in EURO sui 20000 in essere di IT0000000001 (tra 10000 e 30000 su 50000): il
	 * titolo ne rispetta la quota (0.4 tra 0.2 e 0.6), quindi non e' l'errore X01.
	 */
	@Test
	public void vincoloInEuroRispettatoDalTitoloInEssere() throws Exception {
		String risposta = conVincolo("<min>10000</min><max>30000</max><unita>EURO</unita><tipo>NEW</tipo>", "ISIN", "IT0000000001");
		assertTrue(risposta, risposta.contains("<esito>" + esitoPositivo() + "</esito>") && !risposta.contains("<errore>"));
	}

	@Test
	public void targetSenzaAllocazioneOttimale() throws Exception {
		assertPortafoglioModelloAssente();
	}
}
