/*
 * Reads the catalogue row columns used for client 1, each getter mapping to one column by name
 * through the inherited helpers.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;

/** Riga del catalogo di suitability del cliente 1. */
public class ParametriCatalogo1 extends ParametriCatalogo {

	public ParametriCatalogo1(Map<String, String> campi) {
		super(campi);
	}

	public String getBucket() {
		return get("bucket");
	}

	public String getCodice() {
		return get("codice");
	}

	public String getCodiceInternoStrumento() {
		return get("codiceInternoStrumento");
	}

	public String getComplessoConc() {
		return get("complessoConc");
	}

	public String getEmittente() {
		return get("emittente");
	}

	/**
	 * A missing or blank illiquido column gives 0; non-integer text makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public int getIlliquido() {
		return getInt("illiquido");
	}

	public String getLoadNoLoad() {
		return get("loadNoLoad");
	}

	public String getTipologiaProdottoSostituibile() {
		return get("tipologiaProdottoSostituibile");
	}

	/**
	 * Flags are true only for 1, S, SI, Y or true in any case; blank or other text gives false.
	 */
	public boolean isPolizza() {
		return getBoolean("polizza");
	}

	public boolean isTipoGP() {
		return getBoolean("tipoGP");
	}
}
