/*
 * Mutable bean holding a band code, an algorithm name and seven double thresholds and limits.
 * Apart from plain getters and setters, it only adds toString.
 */
package eltavan.riskEngine.ppe.model;

public class FasciaAderenza {
	
	private String codiceFasciaAderenza;
	/**
	 * All double fields default to 0.0 until set, and nothing here checks their ranges or their
	 * order relative to one another, such as sogliaGialla against sogliaRossa.
	 */
	private double maxAderenzaPtfOld;
	private double maxPatrimonio;
	/**
	 * Held as a free-form String; this class does not check it against any list of algorithms.
	 */
	private String algoritmoAderenza;
	private double sogliaAderenza;
	private double sogliaMigliorativa;
	private double sogliaGialla;
	private double sogliaRossa;
	private double decremento;
	
	public String getCodiceFasciaAderenza() {
		return codiceFasciaAderenza;
	}
	public void setCodiceFasciaAderenza(String codiceFasciaAderenza) {
		this.codiceFasciaAderenza = codiceFasciaAderenza;
	}
	public double getMaxAderenzaPtfOld() {
		return maxAderenzaPtfOld;
	}
	public void setMaxAderenzaPtfOld(double maxAderenzaPtfOld) {
		this.maxAderenzaPtfOld = maxAderenzaPtfOld;
	}
	
	public String getAlgoritmoAderenza() {
		return algoritmoAderenza;
	}
	public void setAlgoritmoAderenza(String algoritmoAderenza) {
		this.algoritmoAderenza = algoritmoAderenza;
	}
	public double getSogliaAderenza() {
		return sogliaAderenza;
	}
	public void setSogliaAderenza(double sogliaAderenza) {
		this.sogliaAderenza = sogliaAderenza;
	}
	public double getSogliaMigliorativa() {
		return sogliaMigliorativa;
	}
	public void setSogliaMigliorativa(double sogliaMigliorativa) {
		this.sogliaMigliorativa = sogliaMigliorativa;
	}
	public double getSogliaGialla() {
		return sogliaGialla;
	}
	public void setSogliaGialla(double sogliaGialla) {
		this.sogliaGialla = sogliaGialla;
	}
	public double getSogliaRossa() {
		return sogliaRossa;
	}
	public void setSogliaRossa(double sogliaRossa) {
		this.sogliaRossa = sogliaRossa;
	}
	public double getDecremento() {
		return decremento;
	}
	public void setDecremento(double decremento) {
		this.decremento = decremento;
	}
	public double getMaxPatrimonio() {
		return maxPatrimonio;
	}
	public void setMaxPatrimonio(double maxPatrimonio) {
		this.maxPatrimonio = maxPatrimonio;
	}
	
	
	
	@Override
	public String toString() {
		// Prints name=value pairs in field declaration order, with no class name or braces. A null
		// String prints as null, and doubles use Double.toString, so 10000000.0 appears as 1.0E7.
		return "codiceFasciaAderenza=" + codiceFasciaAderenza + ", maxAderenzaPtfOld=" + maxAderenzaPtfOld
				+ ", maxPatrimonio=" + maxPatrimonio + ", algoritmoAderenza=" + algoritmoAderenza + ", sogliaAderenza="
				+ sogliaAderenza + ", sogliaMigliorativa=" + sogliaMigliorativa + ", sogliaGialla=" + sogliaGialla
				+ ", sogliaRossa=" + sogliaRossa + ", decremento=" + decremento;
	}


	
}
