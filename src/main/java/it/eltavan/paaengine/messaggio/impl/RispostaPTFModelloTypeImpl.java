/*
 * Response bean for the PTF model that carries one SoluzioniType. The getter returns the reference
 * last passed to the setter, or null if none was set.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.RispostaPTFModelloType;
import it.eltavan.paaengine.messaggio.SoluzioniType;

/**
 * Bean of RispostaPTFModelloType.
 */
public class RispostaPTFModelloTypeImpl implements RispostaPTFModelloType {

	private SoluzioniType soluzioni;

	public SoluzioniType getSoluzioni() {
		return soluzioni;
	}

	public void setSoluzioni(SoluzioniType soluzioni) {
		this.soluzioni = soluzioni;
	}
}
