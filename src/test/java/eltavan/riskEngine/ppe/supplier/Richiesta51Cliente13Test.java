package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 13. */
public class Richiesta51Cliente13Test extends Richiesta51Deployment {

	protected String cliente() {
		return "13";
	}

	/**
	 * Il target con i pesi in richiesta: il deployment 13 cerca il portafoglio modello per codice
	 * nella mappa del GestoreAssetAllocationPPE, caricata per il solo cliente 6.
	 */
	protected String xml(String famiglia) {
		return Richiesta51Test.xml(famiglia, "50000", "1,3,3,0,0");
	}
}
