package it.eltavan.utility;

import org.apache.log4j.Logger;

/**
 * Utilita' sul codice: creazione per nome di classe e marcatura di parametri non usati.
 */
public final class CodeUtility {

	private static final Logger LOGGER = Logger.getLogger(CodeUtility.class);

	private CodeUtility() {
	}

	/**
	 * Non fa nulla: segna i parametri come usati.
	 */
	public static void fakeParamsUsage(Object... params) {
		// nessuna operazione
	}

	/**
	 * Classe con il nome dato, o null se non e' trovata.
	 */
	public static Class<?> getClassByName(String nomeClasse) {
		try {
			return Class.forName(nomeClasse);
		} catch (ClassNotFoundException | LinkageError e) {
			LOGGER.debug("Classe non trovata: " + nomeClasse, e);
			return null;
		}
	}

	/**
	 * Nuova istanza della classe con il nome dato (costruttore senza argomenti), o null se la
	 * classe non e' trovata o non e' istanziabile.
	 */
	public static Object createNewInstance(String nomeClasse) {
		Class<?> classe = nomeClasse == null ? null : getClassByName(nomeClasse);
		if (classe == null) {
			return null;
		}
		try {
			return classe.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.debug("Impossibile istanziare " + nomeClasse, e);
			return null;
		}
	}
}
