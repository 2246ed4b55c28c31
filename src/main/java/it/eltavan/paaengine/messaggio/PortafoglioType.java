package it.eltavan.paaengine.messaggio;

import java.util.List;

/**
 * A predefined portfolio: its code and instruments (weights in capitale).
 */
public interface PortafoglioType {

	String getCodice();

	void setCodice(String codice);

	List<StrumentoType> getStrumento();
}
