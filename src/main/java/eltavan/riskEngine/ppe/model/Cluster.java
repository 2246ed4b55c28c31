/*
 * Holds a cluster code, a wealth range bounded by minRicchezza and maxRicchezza, and the Strategia
 * objects attached to the cluster. The bounds are plain doubles and stay 0.0 until set.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Collection;

public class Cluster 
{
	private String codice;
	private double minRicchezza;
	private double maxRicchezza;
	/**
	 * Null until setStrategie is called. The setter keeps the caller's collection reference, so
	 * later changes to that collection show through getStrategie.
	 */
	private Collection<Strategia> strategie;


	public void setCodice(String codice) {
		this.codice = codice;
	}
	public String getCodice() {
		return codice;
	}
	public void setMinRicchezza(double minRicchezza) {
		this.minRicchezza = minRicchezza;
	}
	public double getMinRicchezza() {
		return minRicchezza;
	}
	public void setMaxRicchezza(double maxRicchezza) {
		this.maxRicchezza = maxRicchezza;
	}
	public double getMaxRicchezza() {
		return maxRicchezza;
	}
	public void setStrategie(Collection<Strategia> strategie) {
		this.strategie = strategie;
	}
	public Collection<Strategia> getStrategie() {
		return strategie;
	}
}
