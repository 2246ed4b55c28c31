/*
 * Instrument bean that pairs a product key with a capital amount, held as a double, and a value,
 * held as a BigDecimal.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import java.math.BigDecimal;

/**
 * Bean of StrumentoType.
 */
public class StrumentoTypeImpl implements StrumentoType {

	private ProdottiKeyType chiave;
	/**
	 * A primitive double cannot be null, so this defaults to 0.0 when it is never set.
	 */
	private double capitale;
	private BigDecimal valore;

	public ProdottiKeyType getChiave() {
		return chiave;
	}

	public void setChiave(ProdottiKeyType chiave) {
		this.chiave = chiave;
	}

	public double getCapitale() {
		return capitale;
	}

	public void setCapitale(double capitale) {
		this.capitale = capitale;
	}

	public void setValore(BigDecimal valore) {
		this.valore = valore;
	}
}
