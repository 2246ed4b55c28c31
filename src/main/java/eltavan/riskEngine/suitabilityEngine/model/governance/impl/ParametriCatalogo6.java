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

	/** Quota massima del titolo sul patrimonio; senza valore in catalogo nessun limite (1). */
	public double getSogliaDiversificazione() {
		return getDouble("sogliaDiversificazione") == null ? 1d : getDouble("sogliaDiversificazione").doubleValue();
	}

	public String getTipologiaemittente() {
		return get("tipologiaemittente");
	}
}
