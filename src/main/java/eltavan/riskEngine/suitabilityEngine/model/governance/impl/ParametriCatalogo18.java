package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 18. */
public class ParametriCatalogo18 extends ParametriCatalogo {

	public ParametriCatalogo18(Map<String, String> campi) {
		super(campi);
	}

	public String getCodiceIsin() {
		return get("codiceIsin");
	}
}
