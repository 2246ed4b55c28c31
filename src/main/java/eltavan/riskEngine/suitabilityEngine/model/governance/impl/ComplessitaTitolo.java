/*
 * Immutable value naming one security complexity class by its code, the only data it carries, set
 * once.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;

/** Una classe di complessita' dei titoli. */
public class ComplessitaTitolo implements ComplessitaTitoloI {

	private final String codice;

	public ComplessitaTitolo(String codice) {
		this.codice = codice;
	}

	public String getCodice() { return codice; }
}
