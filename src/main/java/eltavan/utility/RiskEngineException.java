package eltavan.utility;

import org.apache.log4j.Logger;

/**
 * Errore di elaborazione di una richiesta: un codice (riportato al chiamante con
 * Messaggio.setErrore) e una descrizione, che e' anche il messaggio dell'eccezione. Se e' dato un
 * logger, la descrizione vi viene scritta a livello debug.
 */
public class RiskEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int codice;

	private final String descrizione;

	/**
	 * Eccezione con codice -1, come quelle lanciate dove l'esecuzione non deve proseguire.
	 */
	public RiskEngineException(String descrizione) {
		this(null, -1, descrizione);
	}

	public RiskEngineException(Logger logger, int codice, String descrizione) {
		this(logger, codice, descrizione, false);
	}

	/**
	 * @param conStackTrace se true il logger riceve anche lo stack trace
	 */
	public RiskEngineException(Logger logger, int codice, String descrizione, boolean conStackTrace) {
		super(descrizione);
		this.codice = codice;
		this.descrizione = descrizione;
		if (logger != null) {
			logger.debug("Errore " + codice + ": " + descrizione, conStackTrace ? this : null);
		}
	}

	public int getCodice() {
		return codice;
	}

	public String getDescrizione() {
		return descrizione;
	}
}
