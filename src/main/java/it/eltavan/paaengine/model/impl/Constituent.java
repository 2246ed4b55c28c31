package it.eltavan.paaengine.model.impl;

/**
 * A title contributing to an asset-type item, with its mapping weight in that asset type.
 */
public class Constituent {

	private final String codice;
	private final double peso;

	public Constituent(String codice, double peso) {
		this.codice = codice;
		this.peso = peso;
	}

	public String getCodice() {
		return codice;
	}

	public double getPeso() {
		return peso;
	}
}
