/*
 * Holds a portfolio: its code and the list of its instruments.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.PortafoglioType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean of PortafoglioType.
 */
public class PortafoglioTypeImpl implements PortafoglioType {

	private String codice;
	/**
	 * Created empty along with the bean and returned live by getStrumento, which is how loaders
	 * add instruments; there is no setter.
	 */
	private List<StrumentoType> strumento = new ArrayList<StrumentoType>();

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public List<StrumentoType> getStrumento() {
		return strumento;
	}
}
