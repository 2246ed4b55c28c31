package it.eltavan.utility.validation;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Validatori dei valori che arrivano dalla configurazione prima che il codice li usi.
 */
public final class ValidationsFactory {

	private ValidationsFactory() {
	}

	/**
	 * Validatore per il contesto dato (es. "ENGINES"), che compare nei messaggi di errore.
	 */
	public static Validator validator(String contesto) {
		return new Validator(contesto);
	}

	/**
	 * Valida i percorsi dei file.
	 */
	public static final class Validator {

		private static final Logger LOGGER = Logger.getLogger(Validator.class);

		private final String contesto;

		private Validator(String contesto) {
			this.contesto = contesto;
		}

		/**
		 * File del percorso dato. Rifiuta un percorso vuoto, con caratteri nulli o con un
		 * segmento "..".
		 * 
		 * @throws IllegalArgumentException se il percorso non e' valido
		 */
		public File createValidFile(String nomeParametro, String percorso) {
			if (percorso == null || percorso.trim().isEmpty() || percorso.indexOf('\0') >= 0
					|| percorso.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) {
				String msg = contesto + ": percorso non valido per " + nomeParametro + ": '" + percorso + "'";
				LOGGER.error(msg);
				throw new IllegalArgumentException(msg);
			}
			return new File(percorso);
		}
	}
}
