/*
 * Holds an experience profile's index and its maximum frequency threshold, both fixed at
 * construction.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloEsperienzaI;

/** Profilo di esperienza e conoscenza. */
public class ProfiloEsperienza implements ProfiloEsperienzaI {

	private final int indice;
	private final double sogliaMaxFrequenza;

	public ProfiloEsperienza(int indice, double sogliaMaxFrequenza) {
		this.indice = indice;
		this.sogliaMaxFrequenza = sogliaMaxFrequenza;
	}

	/**
	 * GestoreSuitability.getIndiceEsperienza returns this index and uses -1 when no profile
	 * matches.
	 */
	public int getIndice() { return indice; }
	public double getSogliaMaxFrequenza() { return sogliaMaxFrequenza; }
}
