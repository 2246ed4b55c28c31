/*
 * Holds a time horizon's code with a percentage and a maximum, both primitive doubles that read 0
 * until set.
 */
package eltavan.riskEngine.ppe.model;

public class OrizzonteTemporale {

	private String codice;
	private double percentuale;
	private double max;
	
	public OrizzonteTemporale(){}
	
	public String getCodice() {
		return this.codice;
	}
	public void setCodice(String orizzonte) {
		this.codice = orizzonte;
	}

	public double getPercentuale() {
		return this.percentuale;
	}
	public void setPercentuale(double percentuale) {
		this.percentuale = percentuale;
	}

	public double getMax() {
		return this.max;
	}
	public void setMax(double max) {
		this.max = max;
	}
}
