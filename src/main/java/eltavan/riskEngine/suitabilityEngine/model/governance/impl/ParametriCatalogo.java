package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.HashMap;
import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;

/**
 * Una riga del catalogo di suitability: i campi per nome di colonna. Le sottoclassi per cliente
 * leggono le colonne che il loro motore usa; un campo assente vale null (false, 0 per i primitivi).
 */
public class ParametriCatalogo implements ParametriCatalogoSuitabilityI {

	private final Map<String, String> campi;

	public ParametriCatalogo(Map<String, String> campi) {
		this.campi = new HashMap<String, String>(campi);
	}

	/** Il valore della colonna, null se assente o vuoto. */
	protected String get(String colonna) {
		String v = campi.get(colonna);
		return v == null || v.trim().isEmpty() ? null : v.trim();
	}

	/** Vero per "1", "S", "SI", "Y", "true" (senza distinzione di maiuscole). */
	protected boolean getBoolean(String colonna) {
		String v = get(colonna);
		return v != null && ("1".equals(v) || "S".equalsIgnoreCase(v) || "SI".equalsIgnoreCase(v)
				|| "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v));
	}

	protected Double getDouble(String colonna) {
		String v = get(colonna);
		return v == null ? null : Double.valueOf(v);
	}

	protected Integer getInteger(String colonna) {
		String v = get(colonna);
		return v == null ? null : Integer.valueOf(v);
	}

	protected int getInt(String colonna) {
		Integer i = getInteger(colonna);
		return i == null ? 0 : i.intValue();
	}

	public String getComplessita() {
		return get("complessita");
	}
}
