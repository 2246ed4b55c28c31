/*
 * Builds the product catalogue once, on the first getInstance call. It loads the base file and
 * then, when NUMERO_CLIENTE is set and importPath holds a file with the client suffix, that file
 * too, so its rows replace base rows with an equal key. Each row becomes a map from column name to
 * value inside a ParametriProdotto. The product is indexed by id and by CODICE_INTERNO. After both
 * loads, products whose STATUS is allocable go into a reduced map. getParametriProdotto looks a
 * product up by its full key and, for keys without an ISIN, falls back to the internal code.
 */
package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The product catalogue, loaded from importPath + parametriProdottiFile (';' with header; every
 * column goes into the product's map). Each product is keyed by its ParametriProdotto.getId();
 * a later row with an equal key wins.
 */
public class GestoreProdotti {

	private static final Logger LOGGER = Logger.getLogger(GestoreProdotti.class);

	/** Format of catalogue dates that are not yyyymmdd numbers. */
	public static DateFormat defaultDateFormat = new SimpleDateFormat("dd/MM/yyyy");

	private static volatile GestoreProdotti instance;

	/**
	 * A later row with an equal id replaces the value but keeps the position where the id first
	 * appeared.
	 */
	private final Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new LinkedHashMap<ParametriProdottoKey, ParametriProdotto>();
	/**
	 * Filled only after both files are loaded, so the status given by a client-file override is
	 * the one that counts.
	 */
	private final Map<ParametriProdottoKey, ParametriProdotto> prodottiMapRidotto = new LinkedHashMap<ParametriProdottoKey, ParametriProdotto>();
	/**
	 * The last row loaded with a given internal code wins.
	 */
	private final Map<String, ParametriProdotto> prodottiPerCodiceInterno = new HashMap<String, ParametriProdotto>();

	private GestoreProdotti() {
		String file = PAAEngineVariablesI.parametriProdottiFile.getValue();
		// The base file must load first so that client rows can override it.
		carica(Util.leggiFile(file));
		// prodotti del solo deployment N (NUMERO_CLIENTE): file con suffisso _N, con le stesse colonne
		String cliente = PAAEngineVariablesI.NUMERO_CLIENTE.getValue().trim();
		// Inserts "_" plus the client number before the last extension: "prodotti.csv" with client
		// "3" gives "prodotti_3.csv", and a name with no extension just gets "_3" appended.
		String fileCliente = file.replaceFirst("(\\.[^.]*)?$", "_" + cliente + "$1");
		if (cliente.length() > 0 && new File(PAAEngineVariablesI.importPath.getValue() + fileCliente).exists()) {
			carica(Util.leggiFile(fileCliente));
		}
		for (Map.Entry<ParametriProdottoKey, ParametriProdotto> e : prodottiMap.entrySet()) {
			String status = e.getValue().getStatus();
			// The comparison ignores case, and a null status matches neither setting.
			if (PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(status)
					|| PAAEngineVariablesI.VALORE_ALLOCABILE_MANUALE.getValue().equalsIgnoreCase(status)) {
				prodottiMapRidotto.put(e.getKey(), e.getValue());
			}
		}
		LOGGER.info("Catalogo prodotti: " + prodottiMap.size() + " prodotti, " + prodottiMapRidotto.size() + " allocabili");
	}

	private void carica(String[][] righe) {
		// An empty or missing file adds nothing.
		if (righe == null || righe.length == 0) {
			return;
		}
		String[] header = righe[0];
		for (int i = 1; i < righe.length; i++) {
			String[] row = righe[i];
			Map<String, String> prodottoMap = new HashMap<String, String>(header.length + 1);
			for (int j = 0; j < header.length; j++) {
				// Names and values are trimmed and interned so repeated strings share one
				// instance. A row shorter than the header, or a null cell, gives "" for the
				// missing columns, and cells beyond the header are dropped.
				prodottoMap.put(header[j].trim().intern(), j < row.length && row[j] != null ? row[j].trim().intern() : "");
			}
			ParametriProdotto pp = new ParametriProdotto();
			pp.setParametriProdottoMap(prodottoMap);
			prodottiMap.put(pp.getId(), pp);
			prodottiPerCodiceInterno.put(pp.getValore("CODICE_INTERNO"), pp);
		}
	}

	public static GestoreProdotti getInstance() {
		if (instance == null) {
			synchronized (GestoreProdotti.class) {
				if (instance == null) {
					instance = new GestoreProdotti();
				}
			}
		}
		return instance;
	}

	/** @return the product of the key, null if unknown */
	public ParametriProdotto getParametriProdotto(ParametriProdottoKey ppk) {
		ParametriProdotto pp = prodottiMap.get(ppk);
		// The internal-code fallback runs only when the exact lookup misses, the ISIN is empty and
		// the internal code is not.
		if (pp != null || !vuoto(ppk.getCodiceIsin()) || vuoto(ppk.getCodiceInterno())) {
			return pp;
		}
		pp = prodottiPerCodiceInterno.get(ppk.getCodiceInterno());
		// The match holds only if each non-empty code of the key equals the product's; empty codes
		// act as wildcards. A key with interno "A1" and maf "M" matches a product whose CODICE_MAF
		// is "M", and gets null if it is "X".
		return pp != null && (vuoto(ppk.getCodiceAdeguatezza()) || ppk.getCodiceAdeguatezza().equals(pp.getValore("CODICE_ADEGUATEZZA")))
				&& (vuoto(ppk.getCodiceMaf()) || ppk.getCodiceMaf().equals(pp.getValore("CODICE_MAF")))
				&& (vuoto(ppk.getCodiceSottoprodotto()) || ppk.getCodiceSottoprodotto().equals(pp.getValore("CODICE_SOTTOPRODOTTO"))) ? pp : null;
	}

	private static boolean vuoto(String codice) {
		// A blank string of spaces counts as present.
		return codice == null || codice.length() == 0;
	}

	public Map<ParametriProdottoKey, ParametriProdotto> getProdottiMap() {
		// Live map; changes made by callers affect every later lookup.
		return prodottiMap;
	}

	/** @return the products whose STATUS is allocable (automatically or manually) */
	public Map<ParametriProdottoKey, ParametriProdotto> getProdottiMapRidotto() {
		return prodottiMapRidotto;
	}
}
