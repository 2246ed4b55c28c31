package it.eltavan.paaengine.messaggio;

/**
 * Header of a PAA message: caller data and the error outcome.
 */
public interface HeaderMessaggioType {

	String getCliente();

	void setCliente(String cliente);

	String getIp();

	void setIp(String ip);

	int getErrorLevel();

	void setErrorLevel(int errorLevel);

	String getErrorDescription();

	void setErrorDescription(String errorDescription);
}
