package it.eltavan.paaengine.model.impl;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;

/**
 * Key of a product in the catalogue: internal, adequacy, ISIN, mapping (MAF) and sub-product
 * codes. Equality is over the five codes, an unset code being equal to "".
 */
public class ParametriProdottoKey {

	private String codiceIsin;
	private String codiceInterno;
	private String codiceAdeguatezza;
	private String codiceMaf;
	private String codiceSottoprodotto;

	public ParametriProdottoKey() {
	}

	public ParametriProdottoKey(ProdottiKeyType chiave) {
		this.codiceIsin = chiave.getCodiceIsin();
		this.codiceInterno = chiave.getCodiceInterno();
		this.codiceAdeguatezza = chiave.getCodiceAdeguatezza();
		this.codiceMaf = chiave.getCodiceMaf();
		this.codiceSottoprodotto = chiave.getCodiceSottoprodotto();
	}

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

	private String[] codici() {
		String[] codici = { codiceIsin, codiceInterno, codiceAdeguatezza, codiceMaf, codiceSottoprodotto };
		for (int i = 0; i < codici.length; i++) {
			if (codici[i] == null) {
				codici[i] = "";
			}
		}
		return codici;
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(codici());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ParametriProdottoKey && java.util.Arrays.equals(codici(), ((ParametriProdottoKey) obj).codici());
	}

	@Override
	public String toString() {
		return String.join("|", codici());
	}
}
