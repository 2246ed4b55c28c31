package it.eltavan.paaengine.messaggio;

import java.math.BigDecimal;

/**
 * An instrument with its key, capital (countervalue or weight) and value (quantity).
 */
public interface StrumentoType {

	ProdottiKeyType getChiave();

	void setChiave(ProdottiKeyType chiave);

	double getCapitale();

	void setCapitale(double capitale);

	void setValore(BigDecimal valore);
}
