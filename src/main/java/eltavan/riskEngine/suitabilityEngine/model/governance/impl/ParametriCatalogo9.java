package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Riga del catalogo di suitability del cliente 9. */
public class ParametriCatalogo9 extends ParametriCatalogo {

	/** Codice interno -> ISIN delle righe caricate. */
	private static final Map<String, String> ISIN_PER_CODICE_INTERNO = new ConcurrentHashMap<String, String>();

	public ParametriCatalogo9(Map<String, String> campi) {
		super(campi);
		if (get("codice") != null && get("codiceIsin") != null)
			ISIN_PER_CODICE_INTERNO.put(get("codice"), get("codiceIsin"));
	}

	/** L'ISIN del titolo con il codice interno dato, null se non in catalogo. */
	public static String getCodiceIsinInCatalogo(String codiceInterno) {
		return codiceInterno == null ? null : ISIN_PER_CODICE_INTERNO.get(codiceInterno);
	}

	public double getComplRischio() {
		return getDouble("complRischio") == null ? 0d : getDouble("complRischio").doubleValue();
	}

	public String getTipo() {
		return get("tipo");
	}

	public boolean isBlackList() {
		return getBoolean("blackList");
	}

	public boolean isTipoGp() {
		return getBoolean("tipoGp");
	}

	public boolean isWhiteList() {
		return getBoolean("whiteList");
	}
}
