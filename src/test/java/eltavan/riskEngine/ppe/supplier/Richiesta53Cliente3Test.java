package eltavan.riskEngine.ppe.supplier;

/** Richiesta 53 nel deployment del cliente 3: codici banca;ISIN, sostituti della stessa banca rete. */
public class Richiesta53Cliente3Test extends Richiesta53Variante {

	String cliente() {
		return "3";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "03069;DE0000000003;;;;;;" } };
	}

	String codice(String isin) {
		return "03069;" + isin;
	}

	boolean fondoDaSostituire() {
		return false;
	}
}
