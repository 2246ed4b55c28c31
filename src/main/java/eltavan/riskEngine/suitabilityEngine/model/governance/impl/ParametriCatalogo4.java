/*
 * Reads the ISIN code and the internal code from a catalogue row's field map through the inherited
 * get accessor.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 4. */
public class ParametriCatalogo4 extends ParametriCatalogo {

	public ParametriCatalogo4(Map<String, String> campi) {
		super(campi);
	}

	public String getCodiceIsin() {
		return get("codiceIsin");
	}

	public String getCodice() {
		return get("codice");
	}
}
