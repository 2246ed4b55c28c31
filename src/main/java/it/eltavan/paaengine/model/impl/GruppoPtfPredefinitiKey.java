/*
 * Mutable key of three strings for groups of predefined portfolios. It can index hash maps because
 * equals and hashCode compare area, strategy and sgr by value.
 */
package it.eltavan.paaengine.model.impl;

import it.eltavan.paaengine.messaggio.GruppoPtfPredefinitiKeyType;

import java.util.Objects;

/**
 * Key of a group of core-satellite portfolios: need area, strategy family, sgr.
 */
public class GruppoPtfPredefinitiKey implements GruppoPtfPredefinitiKeyType {

	private String areaBisogno;
	private String strategia;
	private String sgr;

	public void setAreaBisogno(String areaBisogno) {
		this.areaBisogno = areaBisogno;
	}

	public void setStrategia(String strategia) {
		this.strategia = strategia;
	}

	public void setSgr(String sgr) {
		this.sgr = sgr;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts nulls, so unset fields are allowed. Changing a field after the key
		// is put in a map changes its hash, and the entry can no longer be found.
		return Objects.hash(areaBisogno, strategia, sgr);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null, and it lets an instance of a subclass compare equal.
		if (!(obj instanceof GruppoPtfPredefinitiKey)) {
			return false;
		}
		GruppoPtfPredefinitiKey k = (GruppoPtfPredefinitiKey) obj;
		return Objects.equals(areaBisogno, k.areaBisogno) && Objects.equals(strategia, k.strategia)
				&& Objects.equals(sgr, k.sgr);
	}
}
