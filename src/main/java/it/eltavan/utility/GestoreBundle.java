package it.eltavan.utility;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Testi dei messaggi letti dal resource bundle "messaggi" del classpath (chiave = codice del
 * messaggio). Se il bundle non c'e' il gestore non e' inizializzato e getMessage lancia
 * IllegalStateException: chi lo usa ricade sui propri testi.
 */
public class GestoreBundle {

	private static final Logger LOGGER = Logger.getLogger(GestoreBundle.class);

	private static final String NOME_BUNDLE = "messaggi";

	private static volatile GestoreBundle instance;

	private final ResourceBundle bundle;

	private GestoreBundle() {
		ResourceBundle b = null;
		try {
			b = ResourceBundle.getBundle(NOME_BUNDLE);
		} catch (MissingResourceException e) {
			LOGGER.info("Resource bundle '" + NOME_BUNDLE + "' assente: si usano i messaggi standard");
		}
		bundle = b;
	}

	public static GestoreBundle getInstance() {
		if (instance == null) {
			synchronized (GestoreBundle.class) {
				if (instance == null) {
					instance = new GestoreBundle();
				}
			}
		}
		return instance;
	}

	/**
	 * Testo del messaggio con il codice dato, o null se il bundle non lo contiene.
	 * 
	 * @throws IllegalStateException se il bundle non e' stato caricato
	 */
	public String getMessage(String codice) {
		if (bundle == null) {
			throw new IllegalStateException("GestoreBundle non inizializzato");
		}
		return bundle.containsKey(codice) ? bundle.getString(codice) : null;
	}
}
