/*
 * Top-level request bean that wraps one RichiestaPTFModelloType. The setter stores the given
 * reference, null included, and the getter returns exactly that reference.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;
import it.eltavan.paaengine.messaggio.RichiestaType;

/**
 * Bean of RichiestaType.
 */
public class RichiestaTypeImpl implements RichiestaType {

	private RichiestaPTFModelloType richiestaPTFModello;

	public RichiestaPTFModelloType getRichiestaPTFModello() {
		return richiestaPTFModello;
	}

	public void setRichiestaPTFModello(RichiestaPTFModelloType richiestaPTFModello) {
		this.richiestaPTFModello = richiestaPTFModello;
	}
}
