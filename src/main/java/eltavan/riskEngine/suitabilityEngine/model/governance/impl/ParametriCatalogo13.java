/*
 * Exposes the client 13 catalogue columns; getClasseGp returns 0 when the column is missing or
 * blank and throws NumberFormatException on non-integer text.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 13. */
public class ParametriCatalogo13 extends ParametriCatalogo {

	public ParametriCatalogo13(Map<String, String> campi) {
		super(campi);
	}

	public int getClasseGp() {
		return getInt("classeGp");
	}

	public String getCodEmittente() {
		return get("codEmittente");
	}

	public String getTipo() {
		return get("tipo");
	}

	public boolean isGreyList() {
		return getBoolean("greyList");
	}
}
