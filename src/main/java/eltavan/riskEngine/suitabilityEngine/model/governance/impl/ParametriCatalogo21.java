package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 21. */
public class ParametriCatalogo21 extends ParametriCatalogo {

	public ParametriCatalogo21(Map<String, String> campi) {
		super(campi);
	}

	public boolean isFIDT() {
		return getBoolean("fidt");
	}

	public boolean isFamigliaFondi() {
		return getBoolean("famigliaFondi");
	}

	public boolean isFamigliaGP() {
		return getBoolean("famigliaGP");
	}

	public boolean isFamigliaPZ() {
		return getBoolean("famigliaPZ");
	}

	public boolean isMlr() {
		return getBoolean("mlr");
	}

	public boolean isNotMifid() {
		return getBoolean("notMifid");
	}
}
