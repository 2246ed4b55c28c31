/*
 * Exposes the client 12 catalogue columns: issuer code, ISIN and four flags; string getters return
 * null for a missing or blank column.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 12. */
public class ParametriCatalogo12 extends ParametriCatalogo {

	public ParametriCatalogo12(Map<String, String> campi) {
		super(campi);
	}

	public String getCodEmittente() {
		return get("codEmittente");
	}

	public String getCodiceIsin() {
		return get("codiceIsin");
	}

	/**
	 * True only for values ParametriCatalogo.getBoolean accepts; an absent column reads as false.
	 */
	public boolean isFIDT() {
		return getBoolean("fidt");
	}

	public boolean isFamigliaGP() {
		return getBoolean("famigliaGP");
	}

	public boolean isMlr() {
		return getBoolean("mlr");
	}

	public boolean isNotMifid() {
		return getBoolean("notMifid");
	}
}
