package eltavan.riskEngine.ppe.supplier;

/** Richiesta 53 nel deployment del cliente 1: codici con il CODICE_INTERNO_PPE; il Bund ha rischio di credito fuori dalla fascia del BTP. */
public class Richiesta53Cliente1Test extends Richiesta53Variante {

	String cliente() {
		return "1";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002.IT0000000002", null }, { "LU0000000010.LU0000000010", "LU0000000011.LU0000000011" } };
	}
}
