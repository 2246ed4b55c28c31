package eltavan.riskEngine.ppe.xmlIO;

/**
 * Richiesta54 nel deployment del cliente 12, senza strategia: le simulazioni leggono l'importo
 * investibile come importo libero (i 30000 non ancora investiti); il controllo di esperienza e
 * conoscenza azzera i titoli complessi, per i quali il cliente non ha risposte di conoscenza. Le
 * classi di complessita' del cliente 12 partono da 1 (Complessita.csv, CatalogoTitoli_12.csv): il
 * cliente conosce la classe 1, le obbligazioni.
 */
public class Richiesta54Cliente12Test extends Richiesta54Test {

	protected String cliente() {
		return "12";
	}

	String richiesta(String servizio, boolean righe) {
		return super.richiesta(servizio, righe).replace("</parametriMifid>",
				"<rispostaConoscenza><codice>1</codice><risposta>1</risposta></rispostaConoscenza></parametriMifid>");
	}

	protected String importoInvestibile() {
		return "30000.0";
	}

	protected String[] massimi() {
		return new String[] { "30000.0", "0.0", "0.0" };
	}

	protected String erroreServizio() {
		return "<errnum>10</errnum><errstr><![CDATA[modello di servizio non valido: 7";
	}
}
