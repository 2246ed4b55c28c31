package eltavan.riskEngine.ppe.xmlIO;

/**
 * Richiesta54 nel deployment del cliente 16, che controlla esperienza e conoscenza
 * sull'ordinante (senza servizio: il reader della 54 legge servizio in ogni contesto): i titoli
 * in portafoglio sono tutti selezionabili; IT0000000001 e IT0000000005
 * non passano il controllo finale di suitability, il fondo LU0000000010 si ferma al vincolo.
 */
public class Richiesta54Cliente16Test extends Richiesta54Test {

	protected String cliente() {
		return "16";
	}

	protected String altriDati() {
		return "<parametriMifidOrdinante><ndg>N001</ndg><codiceBanca>03069</codiceBanca>"
				+ "<rischio>3</rischio><espCon>2</espCon><hpPrevalente>5.0</hpPrevalente>"
				+ "<rispostaConoscenza><codice>1</codice><risposta>1</risposta></rispostaConoscenza>"
				+ "<rispostaConoscenza><codice>2</codice><risposta>1</risposta></rispostaConoscenza></parametriMifidOrdinante>";
	}

	protected String[] massimi() {
		return new String[] { "0.0", "0.0", "24000.0" };
	}
}
