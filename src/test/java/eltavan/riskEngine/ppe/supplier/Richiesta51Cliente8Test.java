package eltavan.riskEngine.ppe.supplier;

/** Richiesta 51 nel deployment del cliente 8. */
public class Richiesta51Cliente8Test extends Richiesta51Deployment {

	protected String cliente() {
		return "8";
	}

	protected String parametriPPE() {
		return "ini/parametriPPE8.xml";
	}

	/** Codici completi (ISIN;codice adeguatezza;...) e VaR target obbligatorio. */
	protected String xml(String famiglia) {
		return super.xml(famiglia).replaceAll("<codice>([A-Z]{2}[0-9]{10})</codice>", "<codice>$1;$1;;;;;;</codice>")
				.replace("</richiesta51>", "<varTarget>0.05</varTarget></richiesta51>");
	}

	protected String erroreVincoli() {
		return "Non e stato possibile trovare soluzioni in quanto le selezioni impostate non consentono di rispettare alcuni vincoli"
				+ " di costruzione del portafoglio. Per proseguire e necessario modificare tali selezioni. (3.2)";
	}

	protected String erroreFamiglia() {
		return "Non e' stato possibile trovare una strategia";
	}
}
