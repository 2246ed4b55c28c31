package eltavan.riskEngine.ppe.supplier;

/** Richiesta 53 nel deployment del cliente 21: i sostituti con il solo codice interno. */
public class Richiesta53Cliente21Test extends Richiesta53Variante {

	String cliente() {
		return "21";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003" }, { "LU0000000010", "LU0000000008" } };
	}
}
