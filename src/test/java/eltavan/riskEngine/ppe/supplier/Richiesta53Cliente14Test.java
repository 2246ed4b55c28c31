package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Richiesta 53 nel deployment del cliente 14: il sostituto ha la stessa asset class, e nessun altro fondo e' AZEU. La
 * mappatura e' quella di ini/ senza XS0000000007, titolo del catalogo che resta candidato.
 */
public class Richiesta53Cliente14Test extends Richiesta53Variante {

	@BeforeClass
	public static void mappaturaSenzaUnTitolo() {
		PAAEngineVariablesI.mappaturaFile.setValue("../src/test/resources/ppe/PAAMappaturaSenzaXS0000000007.txt");
	}

	String cliente() {
		return "14";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", null } };
	}

	/** Un candidato senza mappatura e' scartato: la richiesta ha risposta e non lo propone. */
	@Test
	public void candidatoSenzaMappaturaScartato() throws Exception {
		String r = richiesta("1", "");
		assertTrue(r, r.contains("<esito>OK</esito>") && !r.contains("XS0000000007"));
	}
}
