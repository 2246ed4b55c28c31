/*
 * Exposes a catalogue row's ISIN code, knowledge field and multi-GP flag, each read by field name
 * through the inherited accessors.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 16. */
public class ParametriCatalogo16 extends ParametriCatalogo {

	public ParametriCatalogo16(Map<String, String> campi) {
		super(campi);
	}

	public String getCodiceIsin() {
		return get("codiceIsin");
	}

	public String getConoscenza() {
		return get("conoscenza");
	}

	public boolean isTipoGpMulti() {
		return getBoolean("tipoGpMulti");
	}
}
