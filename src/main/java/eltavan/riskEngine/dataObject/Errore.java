package eltavan.riskEngine.dataObject;

/**
 * Errore di elaborazione di una richiesta: codice e descrizione, riportati nella risposta.
 */
public class Errore {

	private int errnum;

	private String errstr;

	public int getErrnum() {
		return errnum;
	}

	public void setErrnum(int errnum) {
		this.errnum = errnum;
	}

	public String getErrstr() {
		return errstr;
	}

	public void setErrstr(String errstr) {
		this.errstr = errstr;
	}
}
