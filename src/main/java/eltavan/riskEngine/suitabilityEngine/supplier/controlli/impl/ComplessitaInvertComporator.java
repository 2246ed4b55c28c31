/*
 * Sorts complexity classes in ascending order of their code, read as an integer.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.Comparator;

import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;

/** Ordina le classi di complessita' per codice numerico crescente. */
public class ComplessitaInvertComporator implements Comparator<ComplessitaTitoloI> {

	public int compare(ComplessitaTitoloI c1, ComplessitaTitoloI c2) {
		// Codes are trimmed before parsing; a null or non-numeric code throws an exception instead
		// of being ordered.
		return Integer.compare(Integer.parseInt(c1.getCodice().trim()), Integer.parseInt(c2.getCodice().trim()));
	}
}
