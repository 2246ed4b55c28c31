/*
 * Mutable key of four strings for a single predefined portfolio. It is compared by value over
 * client segment, horizon, risk profile and product type, so it can index hash maps.
 */
package it.eltavan.paaengine.model.impl;

import it.eltavan.paaengine.messaggio.GruppoPtfPredefinitiKeyType1;

import java.util.Objects;

/**
 * Key of one core-satellite portfolio: client segment, horizon, risk profile, product type.
 */
public class GruppoPtfPredefinitiKey1 implements GruppoPtfPredefinitiKeyType1 {

	/**
	 * There are only setters, so these fields are read solely by equals and hashCode.
	 */
	private String segmentoClientela;
	private String orizzonteTemporale;
	private String profiloRischio;
	private String tipoProdotto;

	public void setSegmentoClientela(String segmentoClientela) {
		this.segmentoClientela = segmentoClientela;
	}

	public void setOrizzonteTemporale(String orizzonteTemporale) {
		this.orizzonteTemporale = orizzonteTemporale;
	}

	public void setProfiloRischio(String profiloRischio) {
		this.profiloRischio = profiloRischio;
	}

	public void setTipoProdotto(String tipoProdotto) {
		this.tipoProdotto = tipoProdotto;
	}

	@Override
	public int hashCode() {
		// Null fields are allowed: Objects.hash and Objects.equals treat two nulls as equal, so
		// two keys with nothing set are equal and share one hash.
		return Objects.hash(segmentoClientela, orizzonteTemporale, profiloRischio, tipoProdotto);
	}

	@Override
	public boolean equals(Object obj) {
		// This class does not extend GruppoPtfPredefinitiKey, so the two key types never compare
		// equal, even when their strings match.
		if (!(obj instanceof GruppoPtfPredefinitiKey1)) {
			return false;
		}
		GruppoPtfPredefinitiKey1 k = (GruppoPtfPredefinitiKey1) obj;
		return Objects.equals(segmentoClientela, k.segmentoClientela) && Objects.equals(orizzonteTemporale, k.orizzonteTemporale)
				&& Objects.equals(profiloRischio, k.profiloRischio) && Objects.equals(tipoProdotto, k.tipoProdotto);
	}
}
