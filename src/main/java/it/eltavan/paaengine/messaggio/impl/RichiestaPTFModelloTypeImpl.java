/*
 * Request bean that carries the PTF model parameters as a concrete ParametriPTFModelloTypeImpl.
 * The setter stores whatever it is given, null included, and the getter returns that same
 * reference.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;

/**
 * Bean of RichiestaPTFModelloType.
 */
public class RichiestaPTFModelloTypeImpl implements RichiestaPTFModelloType {

	private ParametriPTFModelloTypeImpl parametriPTFModello;

	public ParametriPTFModelloTypeImpl getParametriPTFModello() {
		return parametriPTFModello;
	}

	public void setParametriPTFModello(ParametriPTFModelloTypeImpl parametriPTFModello) {
		this.parametriPTFModello = parametriPTFModello;
	}
}
