package it.eltavan.paaengine.messaggio;

/**
 * Header of a PAA message: caller data and the error outcome.
 */
public interface HeaderMessaggioType {

	void setCliente(String cliente);

	void setIp(String ip);

	int getErrorLevel();

	void setErrorLevel(int errorLevel);

	String getErrorDescription();

	void setErrorDescription(String errorDescription);
}
