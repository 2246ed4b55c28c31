package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Richiesta 53 nel deployment del cliente 8: codici completi, un solo titolo da sostituire, VaR target obbligatorio. */
public class Richiesta53Cliente8Test extends Richiesta53Variante {

	String cliente() {
		return "8";
	}

	String[][] attesi() {
		return new String[][] { { codice("IT0000000002"), "DE0000000003;DE0000000003;;;;;;" } };
	}

	String codice(String isin) {
		return isin + ";" + isin + ";;;;;;";
	}

	boolean fondoDaSostituire() {
		return false;
	}

	String altriDati() {
		return "<varTarget>0.05</varTarget>";
	}

	/** Il titolo sostituito non torna tra i suoi sostituti. */
	void verifica(String r, String[][] attesi) {
		super.verifica(r, attesi);
		assertFalse(r, r.contains("<titoloSostitutivo>" + codice("IT0000000002") + "</titoloSostitutivo>"));
	}

	@Test
	public void senzaVarTarget() throws Exception {
		String r = richiesta("1", "");
		assertTrue(r, r.contains("<errnum>1</errnum><errstr><![CDATA[varTarget assente]]>"));
	}
}
