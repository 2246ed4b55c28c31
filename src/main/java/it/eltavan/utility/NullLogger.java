package it.eltavan.utility;

import org.apache.log4j.Logger;

/**
 * Logger per le eccezioni volutamente ignorate: vi si scrive a livello debug, sotto la categoria
 * di questa classe quando il nome e' vuoto, cosi' che la configurazione del log possa
 * silenziarle.
 */
public final class NullLogger {

	private NullLogger() {
	}

	public static Logger getLogger(String nome) {
		return Logger.getLogger(StringUtil.isStringNotEmpty(nome) ? nome : NullLogger.class.getName());
	}
}
