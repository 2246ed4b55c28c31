package eltavan.riskEngine.suitabilityEngine.supplier;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.Ostermiller.util.CSVParser;

/**
 * Messaggi di errore della suitability per codice, letti dal file degli errori
 * (codice;messaggio, con intestazione).
 */
public class GestoreErrori {

	private static final Logger LOGGER = Logger.getLogger(GestoreErrori.class);

	/** Separatore dei campi nelle descrizioni dei controlli. */
	public static final String DEFAULT_SEPARATOR = "#";

	private static volatile GestoreErrori instance;

	private final Map<String, String> messaggi = new HashMap<String, String>();

	private GestoreErrori() {
	}

	public static GestoreErrori getInstance() {
		if (instance == null) {
			synchronized (GestoreErrori.class) {
				if (instance == null) {
					instance = new GestoreErrori();
				}
			}
		}
		return instance;
	}

	/** Carica i messaggi dal file; le righe gia' presenti con lo stesso codice sono sostituite. */
	public void carica(String file) throws IOException {
		Reader fr = new FileReader(file);
		try {
			String[][] righe = new CSVParser(fr, ';').getAllValues();
			for (int i = 1; righe != null && i < righe.length; i++) {
				if (righe[i].length >= 2) {
					messaggi.put(righe[i][0].trim(), righe[i][1].trim());
				}
			}
		} finally {
			fr.close();
		}
		LOGGER.info("messaggi di errore caricati: " + messaggi.size());
	}

	/** Il messaggio del codice; per un codice sconosciuto un messaggio generico col codice. */
	public String getErrore(String codice) {
		String msg = messaggi.get(codice);
		return msg != null ? msg : "errore generico (" + codice + ")";
	}
}
