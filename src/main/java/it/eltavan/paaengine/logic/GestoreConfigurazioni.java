package it.eltavan.paaengine.logic;

import it.eltavan.ambiente.variables.PromVariable;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import com.Ostermiller.util.CSVParser;

/**
 * Configuration of the PAA library: the PAA settings of the ini file and the product-parameters
 * configuration. The latter is a ';' file with header TIPO;CHIAVE;CAMPO, where TIPO is
 * PRODOTTO (key fields that identify a product), MAPPATURA (key fields that carry the mapping
 * code) or FINALITA (numbered catalogue columns of the need codes); TIPO.N rows replace the TIPO
 * rows in the deployment of client N (NUMERO_CLIENTE). The default configuration
 * (PAA_INI_DIR + nomeParametriProdottoConfig) is loaded when the singleton is created.
 */
public class GestoreConfigurazioni {

	private static final Logger LOGGER = Logger.getLogger(GestoreConfigurazioni.class);

	private static volatile GestoreConfigurazioni instance;

	private TreeMap<String, String> parametriProdottoKeys;
	private TreeMap<String, String> parametriProdottoKeysMappatura;
	private TreeMap<Integer, String> parametriProdottoFinalita;

	private GestoreConfigurazioni() {
		loadConfigurazioni(PAAEngineVariablesI.PAA_INI_DIR.getValue() + PAAEngineVariablesI.nomeParametriProdottoConfig.getValue());
	}

	public static GestoreConfigurazioni getInstance() {
		if (instance == null) {
			synchronized (GestoreConfigurazioni.class) {
				if (instance == null) {
					instance = new GestoreConfigurazioni();
				}
			}
		}
		return instance;
	}

	/**
	 * Sets the PAA settings (PAAEngineVariablesI) found in the ini file; settings the file does
	 * not name keep their value.
	 *
	 * @param dirIni directory of the ini files
	 * @param iniFile the ini file, NAME=value per line
	 */
	public void configureLibrary(String dirIni, String iniFile) {
		Properties ini = new Properties();
		try (InputStream in = new FileInputStream(iniFile)) {
			ini.load(in);
		} catch (IOException e) {
			LOGGER.warn("Unable to load: " + iniFile + " (" + e.getMessage() + ")");
			return;
		}
		for (Field field : PAAEngineVariablesI.class.getDeclaredFields()) {
			String valore = ini.getProperty(field.getName());
			if (valore != null && PromVariable.class.equals(field.getType())) {
				try {
					((PromVariable) field.get(null)).setValue(valore.trim());
					LOGGER.info(field.getName() + " = '" + valore.trim() + "'");
				} catch (IllegalAccessException e) {
					LOGGER.error("Impossibile impostare " + field.getName(), e);
				}
			}
		}
		LOGGER.info("Libreria PAA configurata da " + iniFile + " (dirIni " + dirIni + ")");
	}

	/**
	 * Loads the product-parameters configuration; a missing file leaves the maps null.
	 *
	 * @param file path of the configuration file
	 */
	public void loadConfigurazioni(String file) {
		TreeMap<String, String> chiavi = new TreeMap<String, String>();
		TreeMap<String, String> chiaviMappatura = new TreeMap<String, String>();
		TreeMap<Integer, String> finalita = new TreeMap<Integer, String>();
		try (FileReader fr = new FileReader(file)) {
			String[][] righe = new CSVParser(fr, ';').getAllValues();
			// TIPO.N righe del solo deployment N (NUMERO_CLIENTE): sostituiscono le righe TIPO
			String suffisso = "." + PAAEngineVariablesI.NUMERO_CLIENTE.getValue().trim();
			Set<String> tipiDelCliente = new HashSet<String>();
			for (int i = 1; righe != null && i < righe.length; i++) {
				if (righe[i][0].trim().endsWith(suffisso) && suffisso.length() > 1) {
					tipiDelCliente.add(righe[i][0].trim().toUpperCase());
				}
			}
			for (int i = 1; righe != null && i < righe.length; i++) {
				String[] row = righe[i];
				String tipo = row[0].trim();
				if (row.length < 3 || (tipo.indexOf('.') < 0 ? tipiDelCliente.contains((tipo + suffisso).toUpperCase())
						: !tipiDelCliente.contains(tipo.toUpperCase()))) {
					continue;
				}
				tipo = tipo.indexOf('.') < 0 ? tipo : tipo.substring(0, tipo.indexOf('.'));
				if ("PRODOTTO".equalsIgnoreCase(tipo)) {
					chiavi.put(row[1].trim(), row[2].trim());
				} else if ("MAPPATURA".equalsIgnoreCase(tipo)) {
					chiaviMappatura.put(row[1].trim(), row[2].trim());
				} else if ("FINALITA".equalsIgnoreCase(tipo)) {
					finalita.put(Integer.valueOf(row[1].trim()), row[2].trim());
				}
			}
		} catch (FileNotFoundException e) {
			LOGGER.warn("Unable to load: " + file);
			return;
		} catch (IOException | NumberFormatException e) {
			LOGGER.error("erro in file: " + file, e);
			return;
		}
		parametriProdottoKeys = chiavi;
		parametriProdottoKeysMappatura = chiaviMappatura;
		parametriProdottoFinalita = finalita;
		LOGGER.info("Configurazione prodotti caricata da " + file + ": chiavi " + chiavi + ", mappatura " + chiaviMappatura);
	}

	/** @return configuration key -> product key field (a TreeMap), null if not loaded */
	public Map<String, String> getParametriProdottoKeys() {
		return parametriProdottoKeys;
	}

	/** @return configuration key -> key field carrying the mapping code (a TreeMap) */
	public Map<String, String> getParametriProdottoKeysMappatura() {
		return parametriProdottoKeysMappatura;
	}

	/** @return index -> catalogue column of the need code */
	public SortedMap<Integer, String> getParametriProdottoFinalita() {
		return parametriProdottoFinalita;
	}
}
