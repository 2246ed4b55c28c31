package it.eltavan.paaengine.messaggio;

/**
 * Key of a product: the codes that identify it in the catalogue or in the mapping.
 */
public interface ProdottiKeyType {

	String getCodiceIsin();

	void setCodiceIsin(String codiceIsin);

	String getCodiceInterno();

	void setCodiceInterno(String codiceInterno);

	String getCodiceAdeguatezza();

	void setCodiceAdeguatezza(String codiceAdeguatezza);

	String getCodiceMaf();

	void setCodiceMaf(String codiceMaf);

	String getCodiceSottoprodotto();

	void setCodiceSottoprodotto(String codiceSottoprodotto);
}
