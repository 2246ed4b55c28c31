/*
 * Top-level response bean that wraps one RispostaPTFModelloType, which in turn holds the
 * solutions. Getter and setter pass the same reference through without checking it.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.RispostaPTFModelloType;
import it.eltavan.paaengine.messaggio.RispostaType;

/**
 * Bean of RispostaType.
 */
public class RispostaTypeImpl implements RispostaType {

	private RispostaPTFModelloType rispostaPTFModello;

	public RispostaPTFModelloType getRispostaPTFModello() {
		return rispostaPTFModello;
	}

	public void setRispostaPTFModello(RispostaPTFModelloType rispostaPTFModello) {
		this.rispostaPTFModello = rispostaPTFModello;
	}
}
