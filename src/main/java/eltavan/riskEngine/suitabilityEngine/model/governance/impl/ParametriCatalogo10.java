package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 10. */
public class ParametriCatalogo10 extends ParametriCatalogo {

	public ParametriCatalogo10(Map<String, String> campi) {
		super(campi);
	}
}
