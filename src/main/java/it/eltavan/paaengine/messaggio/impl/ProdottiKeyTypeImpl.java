/*
 * Holds the five codes of a product key, all starting null. Lookups treat null and empty codes
 * alike as absent, and a key built with only the ISIN, as the predefined portfolios build it,
 * leaves the other four null. It defines no equals or hashCode, so two instances with equal codes
 * are distinct map keys.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;

/**
 * Bean of ProdottiKeyType.
 */
public class ProdottiKeyTypeImpl implements ProdottiKeyType {

	private String codiceIsin;
	private String codiceInterno;
	private String codiceAdeguatezza;
	private String codiceMaf;
	private String codiceSottoprodotto;

	public String getCodiceIsin() {
		return codiceIsin;
	}

	public void setCodiceIsin(String codiceIsin) {
		this.codiceIsin = codiceIsin;
	}

	public String getCodiceInterno() {
		return codiceInterno;
	}

	public void setCodiceInterno(String codiceInterno) {
		this.codiceInterno = codiceInterno;
	}

	public String getCodiceAdeguatezza() {
		return codiceAdeguatezza;
	}

	public void setCodiceAdeguatezza(String codiceAdeguatezza) {
		this.codiceAdeguatezza = codiceAdeguatezza;
	}

	public String getCodiceMaf() {
		return codiceMaf;
	}

	public void setCodiceMaf(String codiceMaf) {
		this.codiceMaf = codiceMaf;
	}

	public String getCodiceSottoprodotto() {
		return codiceSottoprodotto;
	}

	public void setCodiceSottoprodotto(String codiceSottoprodotto) {
		this.codiceSottoprodotto = codiceSottoprodotto;
	}
}
