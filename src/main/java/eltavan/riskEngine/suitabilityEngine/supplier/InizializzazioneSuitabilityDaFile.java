/*
 * Reads semicolon-separated tables, each with a header as its first row, from the folder returned
 * by getPath. It builds one ParametriSuitability for each bank code named in the per-bank tables,
 * plus the default code, and fills each one from the rows that apply to it. Alongside, it collects
 * general key/value parameters, concentration and frequency thresholds, minimum experience by
 * complexity, and the security catalogue. Rows or files specific to the deployment take precedence
 * over common ones. Error messages are loaded into GestoreErrori before everything is handed to
 * GestoreSuitability in a single call.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import eltavan.riskEngine.InizializzatoreModuloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.Bucket;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ComplessitaTitolo;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ModelloServizio;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriControllo;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ProfiloEsperienza;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ProfiloTolleranza;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKey;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaFrequenzaKey;

/**
 * Carica da file (';' con intestazione, nella cartella ini/) i parametri di
 * governance della suitability, il catalogo titoli e i messaggi di errore. Nelle tabelle per
 * banca la banca "*" vale per tutte; ogni banca citata ha i suoi parametri, "*" da' quelli di
 * default.
 */
public class InizializzazioneSuitabilityDaFile implements InizializzatoreModuloI {

	private static final Logger LOGGER = Logger.getLogger(InizializzazioneSuitabilityDaFile.class);

	/**
	 * Public so that subclasses can prefix it with their own base path, as
	 * InizializzazioneSuitabilityDaFileConPath does with the configuration path.
	 */
	public static final String CARTELLA = "ini/";

	/**
	 * Bank code that banche() matches against every bank. carica always adds it to the bank set,
	 * so default parameters exist even when no row names it.
	 */
	private static final String TUTTE = GestoreSuitability.BANCA_DEFAULT;

	/** Cartella dei file. */
	protected String getPath() {
		return CARTELLA;
	}

	/** Voce di catalogo del cliente del caricatore. */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		// Hook called once per merged catalogue row. Subclasses override it to build their own
		// ParametriCatalogoSuitabilityI implementation.
		return new ParametriCatalogo(campi);
	}

	public void init() {
		try {
			// Any failure in carica ends up here, whether it is I/O, a NumberFormatException from
			// a malformed number, or a missing required parameter.
			carica();
		} catch (Exception e) {
			LOGGER.error("errore nel caricamento dei parametri di suitability da " + getPath(), e);
			// The bean's status is set to 2 before rethrowing, so the failure is recorded even
			// though the exception propagates as an IllegalStateException with the original as its
			// cause.
			GestoreSuitability.getInstance().getMbean().setStatus(2);
			throw new IllegalStateException("parametri di suitability non caricati: " + e.getMessage(), e);
		}
	}

	/** Righe del file come mappe colonna -&gt; valore. */
	protected List<Map<String, String>> leggi(String nome) throws IOException {
		List<Map<String, String>> righe = new ArrayList<Map<String, String>>();
		Reader fr = new FileReader(getPath() + nome);
		try {
			// The parser splits on ';' and returns every row as a string array. The null check
			// below covers a file with no values.
			String[][] valori = new CSVParser(fr, ';').getAllValues();
			// Starts at 1 because row 0 holds the column names used as keys.
			for (int i = 1; valori != null && i < valori.length; i++) {
				Map<String, String> riga = new LinkedHashMap<String, String>();
				// Only positions present in both the header and the row are copied. A short row
				// lacks its trailing keys, and extra cells are dropped.
				for (int j = 0; j < valori[0].length && j < valori[i].length; j++) {
					// Keys and values are trimmed. For example, header "banca;codice" and row "
					// 001 ; A " give {banca=001, codice=A}. A repeated header name keeps the later
					// column's value.
					riga.put(valori[0][j].trim(), valori[i][j].trim());
				}
				righe.add(riga);
			}
		} finally {
			// Closed in finally, so the file is released even when parsing throws.
			fr.close();
		}
		return righe;
	}

	private static String cliente(Map<String, String> riga) {
		String c = riga.get("cliente");
		// A missing cliente column counts as the empty client, which marks a row as common.
		return c == null ? "" : c;
	}

	/** Colonna cliente: le righe del deployment (NUMERO_CLIENTE), se ce ne sono, sostituiscono quelle senza cliente. */
	private static List<Map<String, String>> righeDelCliente(List<Map<String, String>> righe) {
		String cliente = PAAEngineVariablesI.NUMERO_CLIENTE.getValue();
		boolean propri = false;
		for (Map<String, String> riga : righe) {
			// propri becomes true if at least one row belongs to this deployment's client number.
			propri |= cliente.equals(cliente(riga));
		}
		List<Map<String, String>> scelte = new ArrayList<Map<String, String>>();
		for (Map<String, String> riga : righe) {
			// Rows for other clients are always dropped. Common rows survive only when the
			// deployment has none of its own. With rows for "", "12" and "7", deployment 12 keeps
			// only the "12" row, while deployment 5 keeps only the "" row.
			if (cliente(riga).equals(propri ? cliente : "")) {
				scelte.add(riga);
			}
		}
		return scelte;
	}

	private static double numero(Map<String, String> riga, String colonna) {
		String v = riga.get(colonna);
		// A missing or empty cell reads as 0. Any other text must parse as a double, or the whole
		// load fails.
		return v == null || v.length() == 0 ? 0d : Double.parseDouble(v);
	}

	/** Banche a cui si applica la riga. */
	private static Iterable<ParametriSuitability> banche(Map<String, ParametriSuitability> parametri, Map<String, String> riga) {
		String banca = riga.get("banca");
		List<ParametriSuitability> l = new ArrayList<ParametriSuitability>();
		for (ParametriSuitability p : parametri.values()) {
			// A row with the default code goes to every bank, the default included. Otherwise it
			// goes only to the bank with the same code, which always exists because carica added
			// each row's bank beforehand.
			if (TUTTE.equals(banca) || p.getCodiceBanca().equals(banca)) {
				l.add(p);
			}
		}
		return l;
	}

	protected void carica() throws IOException {
		List<Map<String, String>> profili = leggi("ProfiliTolleranza.csv");
		List<Map<String, String>> orizzonti = leggi("OrizzontiTemporali.csv");
		List<Map<String, String>> modelli = leggi("ModelliServizio.csv");
		// Only complexity and controls are filtered by client; the other per-bank tables use every
		// row.
		List<Map<String, String>> complessita = righeDelCliente(leggi("Complessita.csv"));
		List<Map<String, String>> esperienze = leggi("ProfiliEsperienza.csv");
		List<Map<String, String>> controlli = righeDelCliente(leggi("ControlliSuitability.csv"));
		// A TreeSet, so banks are deduplicated and the parameters map below is filled in sorted
		// code order.
		Set<String> codiciBanca = new TreeSet<String>();
		codiciBanca.add(TUTTE);
		for (List<Map<String, String>> tabella : new List[] { profili, orizzonti, modelli, complessita, esperienze, controlli }) {
			for (Map<String, String> riga : tabella) {
				codiciBanca.add(riga.get("banca"));
			}
		}
		// una riga con il cliente (NUMERO_CLIENTE) del deployment prevale su quella senza cliente
		String numeroCliente = PAAEngineVariablesI.NUMERO_CLIENTE.getValue();
		Map<String, String> generali = new HashMap<String, String>();
		for (Map<String, String> riga : leggi("ParametriSuitability.csv")) {
			// Because && binds tighter than ||, a client row always overwrites, while a common row
			// fills a key only if it is still unset. The result therefore doesn't depend on file
			// order: common 0.3 plus client-12 0.25 yields 0.25 for deployment 12 either way.
			if (cliente(riga).equals(numeroCliente) || cliente(riga).isEmpty() && !generali.containsKey(riga.get("chiave"))) {
				generali.put(riga.get("chiave"), riga.get("valore"));
			}
		}
		Map<String, ParametriSuitability> parametri = new LinkedHashMap<String, ParametriSuitability>();
		for (String banca : codiciBanca) {
			ParametriSuitability p = new ParametriSuitability(banca);
			// limiteConcentrazione is required. If it is absent, parseDouble receives null and
			// throws, failing the load. Every bank gets the same value.
			p.setLimiteConcentrazione(Double.parseDouble(generali.get("limiteConcentrazione")));
			parametri.put(banca, p);
		}
		for (Map<String, String> riga : orizzonti) {
			for (ParametriSuitability p : banche(parametri, riga)) {
				p.getOrizzontiTemporali().add(new Bucket(riga.get("codice"), numero(riga, "minimo"), numero(riga, "massimo")));
			}
		}
		for (Map<String, String> riga : profili) {
			for (ParametriSuitability p : banche(parametri, riga)) {
				// indice is read as a double and truncated to int, so 2.9 becomes 2.
				ProfiloTolleranza pt = new ProfiloTolleranza((int) numero(riga, "indice"));
				pt.setSogliaVar(numero(riga, "sogliaVar"));
				pt.setSogliaVarCopertura(numero(riga, "sogliaVarCopertura"));
				pt.setSogliaRC(numero(riga, "sogliaRC"));
				pt.setSogliaRCSingoloTitolo(numero(riga, "sogliaRCSingoloTitolo"));
				pt.setSogliaRCCopertura(numero(riga, "sogliaRCCopertura"));
				pt.setSogliaLiq(numero(riga, "sogliaLiq"));
				pt.setSogliaLiqCopertura(numero(riga, "sogliaLiqCopertura"));
				// soglie per orizzonte: colonne sogliaVar_<bucket>, sogliaLiq_<bucket>
				for (Map.Entry<String, String> c : riga.entrySet()) {
					// Both prefixes are 10 characters long, so substring(10) leaves the horizon
					// code. For example, column "sogliaVar_BT" stores its value under "BT".
					if (c.getKey().startsWith("sogliaVar_")) {
						pt.getSoglieVarPerHP().put(c.getKey().substring(10), numero(riga, c.getKey()));
					} else if (c.getKey().startsWith("sogliaLiq_")) {
						pt.getSoglieLiqPerHP().put(c.getKey().substring(10), numero(riga, c.getKey()));
					}
				}
				// A new ProfiloTolleranza is built for each bank, so banks never share an
				// instance.
				p.addProfiloTolleranza(riga.get("rischio"), pt);
			}
		}
		List<String> codiciModelli = new ArrayList<String>();
		for (Map<String, String> riga : modelli) {
			// Collected for every row, whatever its bank.
			codiciModelli.add(riga.get("codice"));
			for (ParametriSuitability p : banche(parametri, riga)) {
				p.addModelloServizio(new ModelloServizio(riga.get("codice"), numero(riga, "costoMassimoAnnuo")));
			}
		}
		// Overwrites any modelliServizio key read from the general file with the sorted,
		// deduplicated codes. Rows A, C, A give "A,C".
		generali.put("modelliServizio", String.join(",", new TreeSet<String>(codiciModelli)));
		Map<String, Double> esperienzaMinima = new HashMap<String, Double>();
		for (Map<String, String> riga : complessita) {
			// Kept per complexity code, not per bank. A later row with the same code replaces the
			// earlier value.
			esperienzaMinima.put(riga.get("codice"), numero(riga, "esperienzaMinima"));
			for (ParametriSuitability p : banche(parametri, riga)) {
				p.getComplessita().add(new ComplessitaTitolo(riga.get("codice")));
			}
		}
		for (Map<String, String> riga : esperienze) {
			for (ParametriSuitability p : banche(parametri, riga)) {
				p.addProfiloEsperienza(riga.get("espCon"), new ProfiloEsperienza((int) numero(riga, "indice"), numero(riga, "sogliaMaxFrequenza")));
			}
		}
		for (Map<String, String> riga : controlli) {
			for (ParametriSuitability p : banche(parametri, riga)) {
				// The flag is true only for "S" in either case; any other value, or a missing one,
				// gives false.
				p.addParametroControllo(new ParametriControllo(riga.get("codice"), "S".equalsIgnoreCase(riga.get("migliorativoAbilitato"))));
			}
		}
		Map<SogliaConcentrazioneKey, Double> soglieConc = new LinkedHashMap<SogliaConcentrazioneKey, Double>();
		for (Map<String, String> riga : leggi("SoglieConcentrazione.csv")) {
			// These thresholds are global, not per bank. The LinkedHashMap keeps file order, and
			// the rating bounds are truncated to int.
			soglieConc.put(new SogliaConcentrazioneKey(riga.get("tipologiaEmittente"), (int) numero(riga, "ratingMin"), (int) numero(riga, "ratingMax"),
					riga.get("livelloComplessita")), numero(riga, "soglia"));
		}
		Map<SogliaConcentrazioneComplessiKeyI, Double> soglieCompl = new LinkedHashMap<SogliaConcentrazioneComplessiKeyI, Double>();
		for (Map<String, String> riga : leggi("SoglieConcentrazioneComplessi.csv")) {
			String servizio = riga.get("servizio");
			// An empty servizio cell becomes null in the key rather than an empty string.
			soglieCompl.put(new SogliaConcentrazioneComplessiKey(riga.get("rischio"), servizio == null || servizio.length() == 0 ? null : servizio,
					riga.get("complessita"), numero(riga, "patrimonioMin"), numero(riga, "patrimonioMax")), numero(riga, "soglia"));
		}
		Map<SogliaFrequenzaKey, Integer> soglieFreq = new LinkedHashMap<SogliaFrequenzaKey, Integer>();
		for (Map<String, String> riga : leggi("SoglieFrequenza.csv")) {
			soglieFreq.put(new SogliaFrequenzaKey(riga.get("rischio"), numero(riga, "importoMin"), numero(riga, "importoMax")), (int) numero(riga, "soglia"));
		}
		Map<String, Map<String, String>> righeCatalogo = new HashMap<String, Map<String, String>>();
		Map<String, ParametriCatalogoSuitabilityI> catalogo = new HashMap<String, ParametriCatalogoSuitabilityI>();
		for (Map<String, String> riga : leggi("CatalogoTitoli.csv")) {
			// The raw rows are kept by code; a later duplicate code replaces the earlier row.
			righeCatalogo.put(riga.get("codice"), riga);
		}
		// CatalogoTitoli_<NUMERO_CLIENTE>.csv: campi propri del deployment, per codice, al posto di quelli comuni
		if (new File(getPath() + "CatalogoTitoli_" + numeroCliente + ".csv").exists()) {
			for (Map<String, String> riga : leggi("CatalogoTitoli_" + numeroCliente + ".csv")) {
				Map<String, String> comune = righeCatalogo.get(riga.get("codice"));
				if (comune != null) {
					// putAll replaces matching columns and adds new ones. Override rows whose code
					// is not in the common catalogue are ignored.
					comune.putAll(riga);
				}
			}
		}
		for (Map.Entry<String, Map<String, String>> riga : righeCatalogo.entrySet()) {
			// Entries are built only after the merge, so each one sees the deployment's fields.
			catalogo.put(riga.getKey(), creaVoceCatalogo(riga.getValue()));
		}
		GestoreErrori.getInstance().carica(getPath() + "ErroriSuitability.csv");
		// The raw catalogue rows are passed along with the built entries.
		GestoreSuitability.getInstance().carica(parametri, righeCatalogo, catalogo, esperienzaMinima, soglieConc, soglieCompl, soglieFreq, generali);
	}
}
