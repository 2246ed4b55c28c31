/*
 * Holds a message header. errorLevel starts at 0 and errorDescription at null until they are set;
 * cliente and ip can only be written, since they have no getters.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.HeaderMessaggioType;

/**
 * Bean of HeaderMessaggioType.
 */
public class HeaderMessaggioTypeImpl implements HeaderMessaggioType {

	private String cliente;
	private String ip;
	private int errorLevel;
	private String errorDescription;

	public void setCliente(String cliente) {
		this.cliente = cliente;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getErrorLevel() {
		return errorLevel;
	}

	public void setErrorLevel(int errorLevel) {
		this.errorLevel = errorLevel;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}
}
