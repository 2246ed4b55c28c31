package eltavan.riskEngine.ppe.xmlIO;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eltavan.riskEngine.supplier.XMLCallSupplier;

/** Richiesta54 nel deployment del cliente 13. */
public class Richiesta54Cliente13Test extends Richiesta54Test {

	protected String cliente() {
		return "13";
	}

	protected String[] massimi() {
		return new String[] { "28000.0", "12000.0", "24000.0" };
	}

	/** Banca rete senza parametri PPE: l'errore X11 del cliente va nella risposta. */
	@Test
	public void bancaReteSconosciuta() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(richiesta("1", true).replace("<bancaRete>03069<", "<bancaRete>99999<"));
		assertTrue(risposta, risposta.contains("<errstr><![CDATA[banca rete non valida:99999]]></errstr>"));
	}
}
