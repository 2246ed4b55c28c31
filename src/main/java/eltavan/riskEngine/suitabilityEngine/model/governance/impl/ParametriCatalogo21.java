package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 21: quella del cliente 12 con le famiglie fondi e PZ. */
public class ParametriCatalogo21 extends ParametriCatalogo12 {

	public ParametriCatalogo21(Map<String, String> campi) {
		super(campi);
	}

	public boolean isFamigliaFondi() {
		return getBoolean("famigliaFondi");
	}

	public boolean isFamigliaPZ() {
		return getBoolean("famigliaPZ");
	}
}
