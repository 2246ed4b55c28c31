/*
 * Exposes the issuer code and type columns of a client 14 catalogue row, each null when missing or
 * blank.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 14. */
public class ParametriCatalogo14 extends ParametriCatalogo {

	public ParametriCatalogo14(Map<String, String> campi) {
		super(campi);
	}

	public String getCodEmittente() {
		return get("codEmittente");
	}

	public String getTipo() {
		return get("tipo");
	}
}
