/*
 * Wraps one catalogue row, a map from column header to raw value, and converts columns on demand.
 * getValore trims values and turns an absent column into "", getDouble accepts comma decimals, and
 * getInteger truncates. getId builds the product key from the fields that GestoreConfigurazioni
 * names. The service-specific allocability check falls back to the generic column when the service
 * column is missing. Equality and hash delegate to the map, so rows with identical contents are
 * equal.
 */
package it.eltavan.paaengine.model.impl;

import it.eltavan.paaengine.logic.GestoreConfigurazioni;

import java.util.Map;

/**
 * One row of a product catalogue: column header -> value ("" for an empty field). The typed
 * getters read fixed columns; a missing column reads as "" (text), NaN (costs and tolerance), 0
 * (lots, priority, network) or null (MiFID levels).
 */
public class ParametriProdotto {

	/**
	 * May be null until it is set; values are read through toString, so values that are not
	 * Strings also work.
	 */
	private Map parametriProdottoMap;

	public ParametriProdotto() {
	}

	public Map<String, String> getParametriProdottoMap() {
		return parametriProdottoMap;
	}

	public void setParametriProdottoMap(Map parametriProdottoMap) {
		this.parametriProdottoMap = parametriProdottoMap;
	}

	/**
	 * @return the value of the column, "" when absent
	 */
	public String getValore(String attributo) {
		// A null map reads like an empty row, so every getter works before setParametriProdottoMap
		// is called.
		Object valore = parametriProdottoMap == null ? null : parametriProdottoMap.get(attributo);
		// Because of the trim, a blank cell such as "  " also reads as "".
		return valore == null ? "" : valore.toString().trim();
	}

	private double getDouble(String attributo, double seAssente) {
		String valore = getValore(attributo);
		try {
			// "1,5" becomes "1.5" and parses to 1.5. "1.000,5" becomes "1.000.5", fails to parse
			// and returns the default.
			return valore.length() == 0 ? seAssente : Double.parseDouble(valore.replace(',', '.'));
		} catch (NumberFormatException e) {
			// Unparsable text returns the same default as an empty cell, so callers cannot tell
			// the two apart.
			return seAssente;
		}
	}

	private Integer getInteger(String attributo) {
		double valore = getDouble(attributo, Double.NaN);
		// The cast truncates toward zero: "2,9" yields 2 and "-1.5" yields -1. Only a NaN result
		// maps to null.
		return Double.isNaN(valore) ? null : Integer.valueOf((int) valore);
	}

	/**
	 * Key of the product: the key fields named by the product-key configuration
	 * (CODICE_INTERNO, CODICE_ADEGUATEZZA, CODICE_ISIN, CODICE_MAF, CODICE_SOTTOPRODOTTO), each
	 * read from the catalogue column of the same name; the fields it does not name are "", as in a
	 * key built without them.
	 */
	public ParametriProdottoKey getId() {
		ParametriProdottoKey id = new ParametriProdottoKey();
		// Only the values of this map are consulted, matched against the five field names ignoring
		// case. Unknown names are ignored, and a duplicate name just sets the same field again.
		Map<String, String> campi = GestoreConfigurazioni.getInstance().getParametriProdottoKeys();
		if (campi == null || parametriProdottoMap == null) {
			// With no configuration or no row, the fields stay unset rather than "".
			// ParametriProdottoKey treats the two alike in equality.
			return id;
		}
		// Prefilled with "" so that a key missing the fields the configuration omits equals a key
		// built without them.
		id.setCodiceInterno("");
		id.setCodiceAdeguatezza("");
		id.setCodiceIsin("");
		id.setCodiceMaf("");
		id.setCodiceSottoprodotto("");
		for (String campo : campi.values()) {
			if ("CODICE_INTERNO".equalsIgnoreCase(campo)) {
				// The column read is always the upper-case name, whatever case the configuration
				// used.
				id.setCodiceInterno(getValore("CODICE_INTERNO"));
			} else if ("CODICE_ADEGUATEZZA".equalsIgnoreCase(campo)) {
				id.setCodiceAdeguatezza(getValore("CODICE_ADEGUATEZZA"));
			} else if ("CODICE_ISIN".equalsIgnoreCase(campo)) {
				id.setCodiceIsin(getValore("CODICE_ISIN"));
			} else if ("CODICE_MAF".equalsIgnoreCase(campo)) {
				id.setCodiceMaf(getValore("CODICE_MAF"));
			} else if ("CODICE_SOTTOPRODOTTO".equalsIgnoreCase(campo)) {
				id.setCodiceSottoprodotto(getValore("CODICE_SOTTOPRODOTTO"));
			}
		}
		return id;
	}

	/** @return true when the column equals the value, ignoring case */
	public boolean isSelectable(String attributo, String valore) {
		// A null valore never matches, while "" matches an absent or blank column.
		return valore != null && valore.equalsIgnoreCase(getValore(attributo));
	}

	/** @return true when the illiquidity column equals the value, ignoring case */
	public boolean isIlliquido(String attributo, String valore) {
		return isSelectable(attributo, valore);
	}

	public String getChiavePerMappatura() {
		return getValore("CODICE_MAPPATURA");
	}

	public String getCodiceTitolo() {
		return getValore("CODICETITOLO");
	}

	public String getDescrizione() {
		return getValore("DESCRIZIONE");
	}

	public String getDivisa() {
		return getValore("DIVISA");
	}

	public String getStatus() {
		return getValore("STATUS");
	}

	public String getTipo() {
		return getValore("TipoTitolo");
	}

	public String getTipoProdotto() {
		return getValore("TipoProdotto");
	}

	public String getCodiceRischio1() {
		return getValore("CODICE_RISCHIO");
	}

	public String getCodiceBisogno() {
		return getValore("NEED_CODE");
	}

	public String getCaralogueType() {
		return getValore("CATALOGUE_TYPE");
	}

	public String getIsBlackList() {
		return getValore("ISBLACKLIST");
	}

	public String getIsWhiteList() {
		return getValore("ISWHITELIST");
	}

	public String getIlliquido() {
		return getValore("ILLIQUIDO");
	}

	public String getClasseDiLiquidita() {
		return getValore("CLASSE_LIQUIDITA");
	}

	public String getDataScadenza() {
		return getValore("DATA_SCADENZA");
	}

	public String getDataInizio() {
		return getValore("DATA_INIZIO");
	}

	public String getDataFine() {
		return getValore("DATA_FINE");
	}

	public String getModVers() {
		return getValore("MODVERS");
	}

	public String getModalitaLottoMinimo() {
		return getValore("ModalitaLottoMinimo");
	}

	public String getLoadNoLoadGroup() {
		return getValore("LoadNoLoadGroup");
	}

	public String getTipologiaPerPicking() {
		return getValore("TIPOLOGIA_PICKING");
	}

	public double getPrioritaCommerciale() {
		return getDouble("PRIORITA", 0d);
	}

	public double getLottoMinimoIniziale() {
		return getDouble("LottoMinimo", 0d);
	}

	public double getLottoMinimoIniziale2() {
		return getDouble("LottoMinimo2", 0d);
	}

	public double getLottoMinimoInizialeCommerciale() {
		return getDouble("LottoMinimoCommerciale", 0d);
	}

	public double getLottoMinimoSuccessivo() {
		return getDouble("LottoSuccessivo", 0d);
	}

	public double getVersamentiAggiuntivi() {
		return getDouble("VersamentiAggiuntivi", 0d);
	}

	public double getVersamentiAggiuntiviCommerciali() {
		return getDouble("VersamentiAggiuntiviCommerciali", 0d);
	}

	public double getLottoMinCapContr() {
		return getDouble("LottoMinCapContr", 0d);
	}

	public double getLottoMinComm() {
		return getDouble("LottoMinComm", 0d);
	}

	public double getLottoSuccCapContr() {
		return getDouble("LottoSuccCapContr", 0d);
	}

	/**
	 * The NaN default separates a missing cost from a real zero; callers must test with
	 * Double.isNaN, because NaN compares false with everything.
	 */
	public double getCosto() {
		return getDouble("COSTO", Double.NaN);
	}

	public double getCostoBPI() {
		return getDouble("COSTO_BPI", Double.NaN);
	}

	public double getCostoAnnuo() {
		return getDouble("COSTO_ANNUO", Double.NaN);
	}

	public double getTolleranzaRischioMin() {
		return getDouble("TOLL_RISCHIO_MIN", Double.NaN);
	}

	public int getRete() {
		// The double is truncated, so "3,7" gives 3 and a missing column gives 0.
		return (int) getDouble("RETE", 0d);
	}

	public Integer getMifidRischio() {
		return getInteger("MIFID_RISCHIO");
	}

	public Integer getMifidLiquidita() {
		return getInteger("MIFID_LIQUIDITA");
	}

	public Integer getMifidTH() {
		return getInteger("MIFID_TH");
	}

	/** Traditional managed product (TipoTitolo GP). */
	public boolean isGestioneTradizionale() {
		// The value is trimmed and compared ignoring case, so " gp " counts; "GPF" does not.
		return "GP".equalsIgnoreCase(getTipo());
	}

	/** Fund-based managed product (TipoTitolo GPF). */
	public boolean isGestioneGPF() {
		return "GPF".equalsIgnoreCase(getTipo());
	}

	public boolean isAllocabileInAutomatico() {
		return isSelectable("ALLOCABILE_AUTOMATICO", "1");
	}

	/**
	 * Allocable for the MiFID service: column ALLOCABILE_AUTOMATICO_&lt;servizio&gt;, or
	 * ALLOCABILE_AUTOMATICO when the catalogue has no column for that service.
	 */
	public boolean isAllocabileInAutomatico(Integer servizio) {
		// Servizio 2 gives ALLOCABILE_AUTOMATICO_2; a null servizio gives
		// ALLOCABILE_AUTOMATICO_null through string concatenation.
		String colonna = "ALLOCABILE_AUTOMATICO_" + servizio;
		// The test is containsKey, not the value, so a column that is present but empty counts as
		// not allocable instead of falling back.
		if (parametriProdottoMap == null || !parametriProdottoMap.containsKey(colonna)) {
			return isAllocabileInAutomatico();
		}
		// Matches exactly "1" after trimming; "1.0" or "true" read as not allocable.
		return isSelectable(colonna, "1");
	}

	@Override
	public int hashCode() {
		// Matches equals because both use only the map. A row changed while used as a hash key can
		// no longer be found.
		return parametriProdottoMap == null ? 0 : parametriProdottoMap.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// ParametriProdotto.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Map altra = ((ParametriProdotto) obj).parametriProdottoMap;
		return parametriProdottoMap == null ? altra == null : parametriProdottoMap.equals(altra);
	}
}
