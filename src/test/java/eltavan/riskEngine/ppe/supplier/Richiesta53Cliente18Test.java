package eltavan.riskEngine.ppe.supplier;

/** Richiesta 53 nel deployment del cliente 18 (candidati dal catalogo per banca, servizio). */
public class Richiesta53Cliente18Test extends Richiesta53Variante {

	String cliente() {
		return "18";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", "LU0000000014;LU0000000014;;;;;;" } };
	}
}
