package eltavan.riskEngine;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Inizializzazione del Risk Engine: legge l'ini del Risk Engine (ini/ + riskEngineIni) e avvia,
 * nell'ordine indicato, gli inizializzatori dei moduli del deployment. La chiave "moduli.N" elenca
 * le classi (separate da virgola) del cliente N = NUMERO_CLIENTE; senza quella chiave vale "moduli",
 * il deployment base.
 */
public class GestoreInizializzazione {

	private static final Logger LOGGER = Logger.getLogger(GestoreInizializzazione.class);

	/**
	 * Directory base della configurazione, anteposta senza separatore ai percorsi relativi
	 * ("ini/..."): vuota, cioe' la directory di lavoro.
	 */
	public static final String CONF_PATH = "";

	private static final String CHIAVE_MODULI = "moduli";

	private GestoreInizializzazione() {
	}

	public static void init() throws Exception {
		String fileIni = CONF_PATH + "ini/" + PAAEngineVariablesI.riskEngineIni.getValue();
		LOGGER.info("lettura dell'ini del Risk Engine: " + fileIni);
		Properties ini = new Properties();
		try (Reader reader = new FileReader(fileIni)) {
			ini.load(reader);
		}
		String moduli = ini.getProperty(CHIAVE_MODULI + "." + PAAEngineVariablesI.NUMERO_CLIENTE.getValue().trim(),
				ini.getProperty(CHIAVE_MODULI, ""));
		for (String classe : moduli.split(",")) {
			if (!classe.trim().isEmpty()) {
				LOGGER.info("inizializzazione del modulo " + classe.trim());
				((InizializzatoreModuloI) Class.forName(classe.trim()).getDeclaredConstructor().newInstance()).init();
			}
		}
	}
}
