package eltavan.riskEngine.ppe.xmlIO;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Richiesta54 nel deployment del cliente 10. */
public class Richiesta54Cliente10Test extends Richiesta54Test {

	protected String cliente() {
		return "10";
	}

	protected String[] massimi() {
		return new String[] { "30000.0", "1000.0", "24000.0" };
	}

	/** Un titolo del dominio senza mappatura non ferma la simulazione di aderenza: massimo 0. */
	@Test
	public void titoloSenzaMappatura() throws Exception {
		String risposta = rispostaConTitoloSenzaMappatura("1");
		assertTrue(risposta, risposta.contains("<codice>IT0000000015</codice><ctvMassimo>0.0</ctvMassimo>"));
	}
}
