package eltavan.riskEngine.ppe.model;

/**
 * Classe che rappresenta un <code>titolo</code> con <code>peso</code> minore di
 * zero dopo l'esecuzione del <code>PPE</code> sulla <code>richiesta</code>.
 * 
 * @see StrategieProposte
 */

public class InfoTitoloInVincolo {

	/**
	 * Rappresenta il <code>codice</code> completo del <code>titolo</code> come
	 * conservato sulla base del <code>PPE</code>. Recupera l'informazione dal
	 * <code>portafoglio3</code> contenuto nella <code>richiesta</code>
	 * sottoposta e dai parametri correlati alla riga di <code>titolo</code>
	 * valida.
	 */
	private String codiceTitolo;
	/**
	 * Rappresenta il <code>peso</code> assunto dal titolo nel
	 * <code>portafoglio3</code> della <code>strategia</code> al termine della
	 * fase di <code>ottimizzazione</code>.
	 */
	private double pesoPostOttimizzazione;
	/**
	 * Rappresenta il <code>peso</code> assunto dal titolo nel
	 * <code>portafoglio3</code> della <code>strategia</code> al termine della
	 * fase di <code>elaborazione</code>.
	 */
	private double pesoPostElaborazione;

	/**
	 * Costruttore della classe.
	 * 
	 * @param codiceTitolo
	 *            rappresenta il <code>codice</code> del <code>titolo</code>
	 * @param pesoPostOttimizzazione
	 *            rappresenta il <code>peso</code> del <code>titolo</code>
	 *            <b>post</b> fase di <code>ottimizzazione</code>
	 * @param pesoPostElaborazione
	 *            rappresenta il <code>peso</code> del <code>titolo</code>
	 *            <b>post</b> fase di <code>elaborazione</code>
	 */
	public InfoTitoloInVincolo(String codiceTitolo, double pesoPostOttimizzazione, double pesoPostElaborazione) {

		// All three values are stored as given. There is no no-argument constructor, so every
		// instance starts with a code and both phase weights set. Nothing here enforces that
		// either weight is below zero.
		this.codiceTitolo = codiceTitolo;
		this.pesoPostOttimizzazione = pesoPostOttimizzazione;
		this.pesoPostElaborazione = pesoPostElaborazione;
	}

	// setters e getters
	public void setCodiceTitolo(String codiceTitolo) {
		this.codiceTitolo = codiceTitolo;
	}

	public String getCodiceTitolo() {
		return codiceTitolo;
	}

	/**
	 * The two weights are independent. Changing the post-optimisation weight leaves the
	 * post-processing weight as it was.
	 */
	public void setPesoPostOttimizzazione(double pesoPostOttimizzazione) {
		this.pesoPostOttimizzazione = pesoPostOttimizzazione;
	}

	public double getPesoPostOttimizzazione() {
		return pesoPostOttimizzazione;
	}

	public void setPesoPostElaborazione(double pesoPostElaborazione) {
		this.pesoPostElaborazione = pesoPostElaborazione;
	}

	public double getPesoPostElaborazione() {
		return pesoPostElaborazione;
	}

}
