package eltavan.riskEngine.dataObject;

/**
 * Messaggio scambiato con il Risk Engine: testata, richiesta ed eventuale errore. L'errore e'
 * null quando l'elaborazione e' andata a buon fine.
 */
public class Messaggio {

	private Testata testata;

	private RequestObject richiesta;

	private Errore errore;

	public Testata getTestata() {
		return testata;
	}

	public void setTestata(Testata testata) {
		this.testata = testata;
	}

	public RequestObject getRichiesta() {
		return richiesta;
	}

	public void setRichiesta(RequestObject richiesta) {
		this.richiesta = richiesta;
	}

	public Errore getErrore() {
		return errore;
	}

	public void setErrore(Errore errore) {
		this.errore = errore;
	}

	/**
	 * Imposta un nuovo errore con il codice e la descrizione dati.
	 */
	public void setErrore(int codice, String descrizione) {
		Errore e = new Errore();
		e.setErrnum(codice);
		e.setErrstr(descrizione);
		this.errore = e;
	}
}
