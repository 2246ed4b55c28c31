package it.eltavan.ambiente;

import it.eltavan.ambiente.variables.PromVariable;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Registra gli ambienti applicativi: legge il file delle impostazioni dell'ambiente, imposta le
 * sue costanti PromVariable, configura il log e inizializza l'ambiente.
 */
public final class GestoreAmbiente {

	private static final Logger LOGGER = Logger.getLogger(GestoreAmbiente.class);

	private GestoreAmbiente() {
	}

	/**
	 * Configura log4j da getDirProperties() + getFileNamePropertiesLog(), legge
	 * getDirProperties() + getFileNameProperties() (righe NOME=valore; vuote e quelle che iniziano
	 * con # sono ignorate) e imposta ogni costante PromVariable di
	 * getDefaultPromVariables() e delle sue super interfacce il cui nome di campo e' uguale a una
	 * chiave; una costante nascosta da una omonima della sottointerfaccia viene impostata anch'essa.
	 * Infine chiama init().
	 * 
	 * @throws InitializzationException per qualunque errore di lettura, conversione o init
	 */
	public static synchronized void addAmbienteApplicativo(AmbienteApplicativoI ambiente)
			throws InitializzationException {
		String fileIni = ambiente.getDirProperties() + ambiente.getFileNameProperties();
		try {
			configuraLog(ambiente.getDirProperties() + ambiente.getFileNamePropertiesLog());
			Map<String, String> impostazioni = leggiImpostazioni(fileIni);
			LOGGER.info("Impostazioni lette da " + fileIni);
			impostaVariabili(ambiente.getDefaultPromVariables(), impostazioni);
			ambiente.init();
			LOGGER.info("Ambiente " + ambiente.getClass().getName() + " inizializzato");
		} catch (Exception e) {
			throw new InitializzationException("Inizializzazione dell'ambiente "
					+ ambiente.getClass().getName() + " da " + fileIni + " fallita: " + e, e);
		}
	}

	private static Map<String, String> leggiImpostazioni(String fileIni) throws IOException {
		Map<String, String> impostazioni = new LinkedHashMap<String, String>();
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(fileIni), StandardCharsets.UTF_8)) {
			String riga;
			while ((riga = reader.readLine()) != null) {
				riga = riga.trim();
				if (riga.isEmpty() || riga.startsWith("#")) {
					continue;
				}
				int uguale = riga.indexOf('=');
				if (uguale <= 0) {
					LOGGER.warn("Riga ignorata in " + fileIni + ", non e' NOME=valore: " + riga);
					continue;
				}
				impostazioni.put(riga.substring(0, uguale).trim(), riga.substring(uguale + 1).trim());
			}
		}
		return impostazioni;
	}

	private static void configuraLog(String fileLog) throws IOException {
		Properties proprieta = new Properties();
		try (InputStream in = new FileInputStream(fileLog)) {
			proprieta.load(in);
		}
		PropertyConfigurator.configure(proprieta);
	}

	private static void impostaVariabili(Class<? extends PromVariablesI> variabili,
			Map<String, String> impostazioni) throws IllegalAccessException {
		Map<String, String> nonUsate = new LinkedHashMap<String, String>(impostazioni);
		// getFields comprende i campi di tutte le super interfacce, anche quelli nascosti
		for (Field campo : variabili.getFields()) {
			String valore = impostazioni.get(campo.getName());
			if (valore == null || campo.getType() != PromVariable.class
					|| !Modifier.isStatic(campo.getModifiers())) {
				continue;
			}
			try {
				((PromVariable) campo.get(null)).setValue(valore);
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(campo.getName() + "=" + valore + ": " + e.getMessage(), e);
			}
			nonUsate.remove(campo.getName());
			LOGGER.info(campo.getDeclaringClass().getSimpleName() + "." + campo.getName() + " = " + valore);
		}
		for (String chiave : nonUsate.keySet()) {
			LOGGER.warn("Impostazione " + chiave + " non corrisponde ad alcuna variabile di "
					+ variabili.getName());
		}
	}
}
