package it.eltavan.paaengine.model.impl;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;

/**
 * Key of a product in the catalogue: internal, adequacy, ISIN, mapping (MAF) and sub-product
 * codes. Equality is over the five codes, an unset code being equal to "".
 */
public class ParametriProdottoKey extends ProdottiKeyTypeImpl {

	public ParametriProdottoKey() {
	}

	public ParametriProdottoKey(ProdottiKeyType chiave) {
		setCodiceIsin(chiave.getCodiceIsin());
		setCodiceInterno(chiave.getCodiceInterno());
		setCodiceAdeguatezza(chiave.getCodiceAdeguatezza());
		setCodiceMaf(chiave.getCodiceMaf());
		setCodiceSottoprodotto(chiave.getCodiceSottoprodotto());
	}

	private String[] codici() {
		String[] codici = { getCodiceIsin(), getCodiceInterno(), getCodiceAdeguatezza(), getCodiceMaf(), getCodiceSottoprodotto() };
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
