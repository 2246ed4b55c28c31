package eltavan.riskEngine.ppe.xmlIO;

/**
 * Richiesta54 nel deployment del cliente 21, senza strategia: il vincolo della richiesta sul
 * bisogno 1 (80% di 80000, gia' allocati 50000) ferma IT0000000001, il controllo di esperienza e
 * conoscenza azzera i titoli complessi.
 */
public class Richiesta54Cliente21Test extends Richiesta54Test {

	protected String cliente() {
		return "21";
	}

	protected String vincoli() {
		return "<vincolo><min>0</min><max>0.8</max><unita>PERC</unita><tipo>NEW</tipo>"
				+ "<items><item><attributo>CODICEBISOGNO</attributo><valore>1</valore></item></items></vincolo>";
	}

	protected String[] massimi() {
		return new String[] { "14000.0", "0.0", "0.0" };
	}

	protected String erroreServizio() {
		return "<errnum>10</errnum><errstr><![CDATA[modello di servizio non valido: 7";
	}
}
