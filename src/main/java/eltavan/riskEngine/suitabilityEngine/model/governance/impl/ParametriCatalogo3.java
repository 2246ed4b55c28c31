package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 3. */
public class ParametriCatalogo3 extends ParametriCatalogo {

	public ParametriCatalogo3(Map<String, String> campi) {
		super(campi);
	}

	public String getEmittente() {
		return get("emittente");
	}
}
