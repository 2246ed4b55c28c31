/*
 * Wraps a catalogue row and exposes its numeric field el1y_se.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 2. */
public class ParametriCatalogo2 extends ParametriCatalogo {

	public ParametriCatalogo2(Map<String, String> campi) {
		super(campi);
	}

	public double getEl1y_se() {
		// A missing value reads as 0.
		return getDouble("el1y_se") == null ? 0d : getDouble("el1y_se").doubleValue();
	}
}
