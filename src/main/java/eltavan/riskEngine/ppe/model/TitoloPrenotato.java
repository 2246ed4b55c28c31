/*
 * Holds one booked security: two codes, the security code, an issue date kept as an int and two
 * countervalues. The five-argument constructor starts the available countervalue equal to the
 * original one, so the available amount can later be lowered through its setter while the original
 * stays as recorded. The no-argument constructor leaves the strings null and both countervalues at
 * 0.0 until the setters fill them.
 */
package eltavan.riskEngine.ppe.model;

public class TitoloPrenotato {

	private String primoCodice;
	private String secondoCodice;
	private String codiceTitolo;
	private int dataEmissione;
	private double ctvInEssereOriginale;
	/**
	 * Working amount that callers may reduce below ctvInEssereOriginale; it has no link to the
	 * original after construction, so changing one setter never updates the other.
	 */
	private double ctvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza;

	public TitoloPrenotato() {
	}

	public TitoloPrenotato(String primoCodice, String secondoCodice,
			String codiceTitolo, int dataEmissione, double ctvInEssereOriginale) {
		super();
		this.primoCodice = primoCodice;
		this.secondoCodice = secondoCodice;
		this.codiceTitolo = codiceTitolo;
		this.dataEmissione = dataEmissione;
		this.ctvInEssereOriginale = ctvInEssereOriginale;
		// Seeding the available amount from the original means a new instance built with 1500.0
		// reports 1500.0 for both getters until something lowers the available one.
		this.setCtvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza(ctvInEssereOriginale);
	}

	public void setPrimoCodice(String primoCodice) {
		this.primoCodice = primoCodice;
	}

	public String getPrimoCodice() {
		return primoCodice;
	}

	public void setSecondoCodice(String secondoCodice) {
		this.secondoCodice = secondoCodice;
	}

	public String getSecondoCodice() {
		return secondoCodice;
	}

	public void setDataEmissione(int dataEmissione) {
		this.dataEmissione = dataEmissione;
	}

	public int getDataEmissione() {
		return dataEmissione;
	}

	public void setCtvInEssereOriginale(double ctvInEssereOriginale) {
		this.ctvInEssereOriginale = ctvInEssereOriginale;
	}

	public double getCtvInEssereOriginale() {
		return ctvInEssereOriginale;
	}

	public void setCtvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza(
			double ctvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza) {
		this.ctvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza = ctvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza;
	}

	public double getCtvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza() {
		return ctvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza;
	}

	public String getCodiceTitolo() {
		return codiceTitolo;
	}

	public void setCodiceTitolo(String codiceTitolo) {
		this.codiceTitolo = codiceTitolo;
	}
}
