package eltavan.riskEngine.ppe.xmlIO;

/** Richiesta54 nel deployment del cliente 9, con il controllo MiFID comune di CheckRichiesta. */
public class Richiesta54Cliente9Test extends Richiesta54Test {

	protected String cliente() {
		return "9";
	}

	protected String[] massimi() {
		return new String[] { "28000.0", "12000.0", "24000.0" };
	}

	protected String erroreServizio() {
		return "<errnum>10</errnum><errstr><![CDATA[Controllo preliminare fallito :modello di servizio non valido: 7";
	}
}
