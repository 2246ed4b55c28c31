/*
 * Holds a check's code and its improvement flag, both fixed at construction.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;

/** Configurazione di un controllo di suitability. */
public class ParametriControllo implements ParametriControlloI {

	private final String codice;
	private final boolean migliorativoAbilitato;

	public ParametriControllo(String codice, boolean migliorativoAbilitato) {
		this.codice = codice;
		this.migliorativoAbilitato = migliorativoAbilitato;
	}

	/**
	 * ParametriSuitability stores checks keyed by this code, so a second check with the same code
	 * replaces the first.
	 */
	public String getCodice() { return codice; }
	public boolean isMigliorativoAbilitato() { return migliorativoAbilitato; }
}
