package eltavan.riskEngine.suitabilityEngine.model;

/**
 * Quota del patrimonio del cliente in un bucket di holding period (codice "1".."n").
 */
public class HPBucket {

	private String codice;
	private double perc;

	public HPBucket() {
	}

	public HPBucket(String codice, double perc) {
		this.codice = codice;
		this.perc = perc;
	}

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public double getPerc() {
		return perc;
	}

	public void setPerc(double perc) {
		this.perc = perc;
	}
}
