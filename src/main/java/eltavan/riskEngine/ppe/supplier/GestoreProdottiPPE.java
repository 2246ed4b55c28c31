/*
 * Serves product parameters from two sources: a per-thread preferential catalogue set by
 * loadCatalogoPreferenziale and consulted first, with GestoreProdotti as fallback, and a catalogue
 * read from a semicolon-separated file and keyed by its first four columns concatenated. A lazily
 * created singleton holds the state; its constructor reinitialises the static thread-local and map
 * and loads the file, and getInstance registers the instance with StackGestori. cleanUp drops the
 * singleton so the next getInstance builds a new one.
 */
package eltavan.riskEngine.ppe.supplier;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEI;
import it.eltavan.utility.engines.StackGestori;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * <b>
 * Variante del gestore 
 * {@link it.eltavan.paaengine.logic.GestoreProdotti}
 * </b>
 * 
 * <p>
 * Serve per usare il catalogo preferenziale oppure caricare i dati ai valori di 
 * default.
 *
 *
 */
public class GestoreProdottiPPE implements GestoreProdottiPPEI {

	/**
	 * Volatile together with the double check in getInstance, so other threads see the instance
	 * only fully built.
	 */
	private static volatile GestoreProdottiPPE instance;
	/**
	 * Each thread sees only the catalogue it set; since the constructor creates a new ThreadLocal,
	 * catalogues set before cleanUp and a later getInstance are no longer seen.
	 */
	private static ThreadLocal<Map<ParametriProdottoKey, ParametriProdotto>> catalogoPreferenzialeTL;

	private static final Logger LOGGER = Logger
			.getLogger(GestoreProdottiPPE.class);

	/**
	 * Keyed by columns 0 to 3 concatenated without separator, e.g. "X" + "B" + "G" + "M" gives
	 * "XBGM".
	 */
	private static Map<String, ParametriProdotto> catalogoPerBrGbMds;

	private GestoreProdottiPPE() {
		catalogoPreferenzialeTL = new ThreadLocal<Map<ParametriProdottoKey, ParametriProdotto>>();
		catalogoPerBrGbMds = new HashMap<String, ParametriProdotto>();
		loadProdotti();
	}

	public static GestoreProdottiPPE getInstance() {

		if (instance == null) {
			synchronized (GestoreProdottiPPE.class) {
				if (instance == null) {
					instance = new GestoreProdottiPPE();
				}
			}
			// Registration runs only on calls that found no instance.
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	public static void cleanUp() {
		instance = null;
	}

	public ParametriProdotto getParametriProdottoPerPerBrGbMds(
			final String codice, final String bancaRete,
			final String gruppoBancario, final String modelloServizio) {
		// Any null part yields null before lookup; the parts are concatenated in code, bank
		// network, group, service model order, matching getChiave.
		if (codice == null || bancaRete == null || gruppoBancario == null
				|| modelloServizio == null) {
			return null;
		}
		String chiave = codice.concat(bancaRete).concat(gruppoBancario)
				.concat(modelloServizio);

		return catalogoPerBrGbMds.get(chiave);
	}

	private void loadProdotti() {
		File file = new File(PAAEngineVariablesI.importPath.getValue()
				+ PAAEngineVariablesI.parametriProdottiFile2.getValue());

		LOGGER.info("Inizio caricamento PAAParametriProdotti2.txt: "
				+ file.getAbsolutePath());

		long start = System.currentTimeMillis();

		FileReader fr = null;
		try {
			fr = new FileReader(file);
			CSVParser parser = new CSVParser(fr, ';');

			String[][] ppMatrix = parser.getAllValues();
			if (ppMatrix == null) {
				return;
			}
			// Header names become the map keys for every row; fields beyond the header length are
			// dropped.
			String[] header = ppMatrix[0];
			for (int i = 1; i < ppMatrix.length; i++) // salto la prima riga,
			// ossia quella con l'elenco dei campi;
			{
				String[] row = ppMatrix[i];
				ParametriProdotto pp = new ParametriProdotto();

				// Every header column gets an entry, with a null or missing field stored as "".
				// Interning shares equal strings across rows.
				Map prodottoMap = new HashMap(header.length + 1);
				pp.setParametriProdottoMap(prodottoMap);
				for (int j = 0; j < header.length; j++) {
					String element = header[j].intern();
					pp.getParametriProdottoMap().put(element,
							j < row.length && row[j] != null ? row[j].intern() : "");
				}

				// Rows lacking any of the first four fields go under a null key, which HashMap
				// accepts, so each such row replaces the previous one and none is reachable
				// through getParametriProdottoPerPerBrGbMds.
				catalogoPerBrGbMds.put(getChiave(row), pp);

			}
		} catch (FileNotFoundException e) {
			LOGGER.warn("Unable to load: " + file.getAbsolutePath());
		} catch (BadDelimiterException e) {
			LOGGER.error("erro in file: " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			LOGGER.error("erro in file: " + file.getAbsolutePath(), e);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					LOGGER.error("erro in file: " + file.getAbsolutePath(), e);
				}
			}
		}
		LOGGER.info("Fine caricamento PAAParametriProdotti2.txt in: "
				+ new Long(System.currentTimeMillis() - start));

	}

	/**
	 * ritorna la chiave relativa alla riga del file parametriProdotti2 che si
	 * riferisce alla mappa delle righe personalizzate
	 * 
	 * @param row
	 * @return codice + codiceBancaRete + codiceGruppo + modelloServizio
	 */
	private String getChiave(final String[] row) {

		// PARAMETRI OBBLIGATORI
		if (row.length < 4 || row[0] == null || row[1] == null || row[2] == null
				|| row[3] == null) {
			return null;
		} else {
			return row[0].concat(row[1]).concat(row[2]).concat(row[3]);
		}
	}

	/**
	 * Replaces the current thread's catalogue with a new map holding only entries whose key is a
	 * ParametriProdottoKey; a value that is not a ParametriProdotto throws ClassCastException.
	 */
	public void loadCatalogoPreferenziale(final Map catalogoPreferenziale) {
		Map<ParametriProdottoKey, ParametriProdotto> catalogoPPE = new HashMap<ParametriProdottoKey, ParametriProdotto>();
		ParametriProdottoKey key;

		Iterator iter = catalogoPreferenziale.keySet().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof ParametriProdottoKey) {
				key = (ParametriProdottoKey) obj;
				catalogoPPE.put(key, (ParametriProdotto) catalogoPreferenziale
						.get(key));
			}

		}
		LOGGER.debug("catalogoPreferenziale: caricati " + catalogoPPE.size()
				+ " prodotti");
		catalogoPreferenzialeTL.set(catalogoPPE);
	}

	@Override
	public ParametriProdottoKey createParametriProdottoKey(
			final SaldoSuitability saldo) {
		// The key carries only the balance's catalogue code as ISIN, so balances with the same
		// code share parameters.
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());

		return new ParametriProdottoKey(prodottiKeyType);
	}

	@Override
	public ParametriProdotto getParametriProdotto(final ParametriProdottoKey ppk) {
		Map<ParametriProdottoKey, ParametriProdotto> catalogoPreferenziale = catalogoPreferenzialeTL
				.get();
		// A preferential entry wins only when present and non-null; otherwise GestoreProdotti
		// answers, also when this thread never loaded a catalogue.
		if (catalogoPreferenziale != null
				&& catalogoPreferenziale.get(ppk) != null) {
			return catalogoPreferenziale.get(ppk);
		}
		return GestoreProdotti.getInstance().getParametriProdotto(ppk);
	}

	public ParametriProdotto getParametriProdotto(final String codiceCatalogo) {
		ParametriProdotto pp = null;
		// Null or blank codes return null without lookup; otherwise the lookup goes through the
		// singleton and follows the same preferential-then-shared order.
		if ((codiceCatalogo != null) && (codiceCatalogo.trim().length() != 0)) {
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(codiceCatalogo);

			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
				pp = GestoreProdottiPPE.getInstance().getParametriProdotto(
						ppk);
			}
		}
		return pp;
	}

}
