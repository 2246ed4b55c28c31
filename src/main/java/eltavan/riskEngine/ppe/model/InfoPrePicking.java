package eltavan.riskEngine.ppe.model;

/**
 * Classe che rappresenta delle informazioni deputate alla determinazione
 * dell'<code>importoInvestibile</code> per i calcoli `critici`. Le
 * informazioni potrebbero essere necessarie per
 * discriminare i <code>titoli</code> da <code>vendere</code> dai
 * <code>mantieni</code> e/o determinare l'eventuale restrizione sui
 * <code>titoli</code>
 * <code>acquistabili</code>.
 * 
 * @see StrumentoNonSuitable
 */

public class InfoPrePicking {

	/**
	 * Rappresenta la <code>strategia</code>.
	 */
	private Strategia strategiaEffettiva;
	/**
	 * Importo complessivo da tener fermo in portafoglio <code>mantengo</code>.
	 * (sostitutiva del fermo rep)
	 * 
	 */
	private double ctvMantengoComplessivo;

	/**
	 * Both values are stored as given.
	 */
	public InfoPrePicking(Strategia strategiaEffettiva, double ctvMantengoComplessivo) {
		this.strategiaEffettiva = strategiaEffettiva;
		this.ctvMantengoComplessivo = ctvMantengoComplessivo;
	}

	/**
	 * strategiaEffettiva stays null and ctvMantengoComplessivo stays 0 until the setters are
	 * called.
	 */
	public InfoPrePicking() {

	}

	// setters e getters
	public void setStrategiaEffettiva(Strategia strategiaEffettiva) {
		this.strategiaEffettiva = strategiaEffettiva;
	}

	public Strategia getStrategiaEffettiva() {
		return strategiaEffettiva;
	}

	public void setCtvMantengoComplessivo(double ctvMantengoComplessivo) {
		this.ctvMantengoComplessivo = ctvMantengoComplessivo;
	}

	public double getCtvMantengoComplessivo() {
		return ctvMantengoComplessivo;
	}
}
