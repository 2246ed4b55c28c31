package eltavan.riskEngine.ppe.supplier;

/** Richiesta 53 nel deployment del cliente 14: il sostituto ha la stessa asset class, e nessun altro fondo e' AZEU. */
public class Richiesta53Cliente14Test extends Richiesta53Variante {

	String cliente() {
		return "14";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", null } };
	}
}
