package it.eltavan.utility;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Utilita' sui file.
 */
public final class FileUtil {

	private static final Logger LOGGER = Logger.getLogger(FileUtil.class);

	private FileUtil() {
	}

	/**
	 * Chiude la risorsa, se non nulla, registrando a livello debug l'eventuale errore.
	 */
	public static void closeQuietly(Closeable risorsa) {
		if (risorsa == null) {
			return;
		}
		try {
			risorsa.close();
		} catch (IOException e) {
			LOGGER.debug("Errore nella chiusura", e);
		}
	}
}
