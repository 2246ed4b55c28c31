/*
 * Immutable holder for one time horizon bucket: a code and its bounds in years, which BucketI
 * documents as a range open at minimo and closed at massimo.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;

/** Bucket di orizzonte temporale (minimo, massimo] in anni. */
public class Bucket implements BucketI {

	private final String codice;
	private final double minimo;
	private final double massimo;

	public Bucket(String codice, double minimo, double massimo) {
		this.codice = codice;
		this.minimo = minimo;
		this.massimo = massimo;
	}

	public String getCodice() { return codice; }
	public double getMinimo() { return minimo; }
	public double getMassimo() { return massimo; }
}
