package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 6. */
public class ParametriCatalogo6 extends ParametriCatalogo {

	public ParametriCatalogo6(Map<String, String> campi) {
		super(campi);
	}

	public String getCodiceEntita() {
		return get("codiceEntita");
	}

	public String getCodiceemittente() {
		return get("codiceemittente");
	}

	public int getLivellorating() {
		return getInt("livellorating");
	}

	public int getRischioCredito() {
		return getInt("rischioCredito");
	}

	public double getSogliaDiversificazione() {
		return getDouble("sogliaDiversificazione") == null ? 0d : getDouble("sogliaDiversificazione").doubleValue();
	}

	public String getTipologiaemittente() {
		return get("tipologiaemittente");
	}
}
