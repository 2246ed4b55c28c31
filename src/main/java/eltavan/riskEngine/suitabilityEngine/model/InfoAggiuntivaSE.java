/*
 * Holds one key/value pair; the key is fixed at construction, while setValue replaces the value in
 * place, as ParametriMifid.setParamByKey relies on.
 */
package eltavan.riskEngine.suitabilityEngine.model;

/**
 * Coppia chiave/valore aggiuntiva (parametri MiFID, proprieta' dei saldi).
 */
public class InfoAggiuntivaSE {

	private String key;
	private String value;

	public InfoAggiuntivaSE(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
