package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 16, che controlla esperienza e conoscenza sull'ordinante. */
public class Richiesta51Cliente16Test extends Richiesta51Deployment {

	protected String cliente() {
		return "16";
	}

	protected String ptfModelloFile() {
		return "PAAPortafogliModello.txt";
	}

	protected String xml(String famiglia) {
		return super.xml(famiglia).replace("</richiesta51>", "<parametriMifidOrdinante><ndg>N001</ndg><codiceBanca>03069</codiceBanca>"
				+ "<rischio>3</rischio><espCon>4</espCon><hpPrevalente>10.0</hpPrevalente>"
				+ "<rispostaConoscenza><codice>1</codice><risposta>1</risposta></rispostaConoscenza>"
				+ "<rispostaConoscenza><codice>2</codice><risposta>1</risposta></rispostaConoscenza></parametriMifidOrdinante></richiesta51>");
	}
}
