package eltavan.riskEngine.ppe.supplier;

import static eltavan.riskEngine.ppe.supplier.ConfrontoPortafogli.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Richiesta 42 XML nei deployment con un proprio supplier: due portafogli, il portafoglio modello
 * dal codice codicePtf e la richiesta senza codice e senza secondo portafoglio. Ogni sottoclasse
 * registra il suo deployment.
 */
public abstract class Richiesta42Variante {

	/** Codice del modello PM12 (servizio 1, rischio 2) nella chiave del deployment. */
	abstract String codicePtf();

	/** Testo dell'errore per il codice del modello mancante. */
	String erroreSenzaCodice() {
		return "manca il codice del ptf modello";
	}

	/** I clienti 18 e 21 restituiscono come aderenza quella con la matrice identita', senza tev. */
	boolean aderenzaConIdentita() {
		return false;
	}

	@Test
	public void confrontoXml() throws Exception {
		String r = xml42("2", null, true);
		assertFalse(r, r.contains("<errore>"));
		assertEquals(0.6, peso(r, 1, "OBGVEUBR"), 1e-9);
		assertEquals(0.2, peso(r, 2, "AZUS"), 1e-9);
		if (aderenzaConIdentita()) {
			assertEquals(ADERENZA_IDENTITA, valore(r, "aderenza"), 1e-9);
		} else {
			assertEquals(TEV, valore(r, "tev"), 1e-12);
			assertTrue(r, valore(r, "aderenza") > 0 && valore(r, "aderenza") < 1);
		}

		r = xml42("2", codicePtf(), false);
		assertFalse(r, r.contains("<errore>"));
		assertEquals(0.15, peso(r, 2, "OBCPEU"), 1e-9);

		r = xml42("2", null, false);
		assertTrue(r, r.contains("<errnum>1</errnum>") && r.contains(erroreSenzaCodice()));
	}
}
