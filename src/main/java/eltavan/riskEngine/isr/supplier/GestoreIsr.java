package eltavan.riskEngine.isr.supplier;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.EmittenteISR;
import eltavan.riskEngine.isr.model.ParametroFeed;
import eltavan.riskEngine.isr.model.TitoloISR;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;

/**
 * Dati di riferimento del rischio emittente e di liquidita', caricati alla prima chiamata da
 * importPath: EmittentiIsr.txt (IDEMITTENTE;DESCRIZIONE;RATING;PD;LGD;CORRELAZIONE; descrizione e
 * rating sono solo informativi),
 * TitoliIsr.txt (CODICE;IDEMITTENTE;ATTIVORISCHIOCONTROPARTE;INDICATORELIQUIDITA) e
 * ParametriFeedIsr.txt (LGD;SIGMALGD). Un valore vuoto vale NaN, un ATTIVORISCHIOCONTROPARTE vuoto
 * vale 0 (non esposto).
 */
public class GestoreIsr
{
	private static final Logger LOGGER = Logger.getLogger(GestoreIsr.class);
	public static final String FILE_EMITTENTI = "EmittentiIsr.txt";
	public static final String FILE_TITOLI = "TitoliIsr.txt";
	public static final String FILE_PARAMETRI_FEED = "ParametriFeedIsr.txt";
	/** Raggruppamento per codice di rischio (tipo di asset) del titolo. */
	public static final String TIPOLOGIA_RISCHIO = "RISCHIO";
	/** Raggruppamento per emittente del titolo. */
	public static final String TIPOLOGIA_EMITTENTE = "EMITTENTE";

	private static volatile GestoreIsr instance;

	private Map<String, TitoloISR> titoli = new HashMap<String, TitoloISR>();
	private ParametroFeed parametroFeed = new ParametroFeed(Double.NaN, Double.NaN);

	private GestoreIsr() {
		Map<String, EmittenteISR> emittenti = new HashMap<String, EmittenteISR>();
		String[][] righe = GestoreRischio.leggiFile(FILE_EMITTENTI);
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] r = righe[i];
			String id = r[0].trim().toUpperCase();
			emittenti.put(id, new EmittenteISR(id, numero(r[3]), numero(r[4]), numero(r[5])));
		}
		righe = GestoreRischio.leggiFile(FILE_TITOLI);
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] r = righe[i];
			String codice = r[0].trim().toUpperCase();
			titoli.put(codice, new TitoloISR(emittenti.get(r[1].trim().toUpperCase()), r[2].trim().length() == 0 ? 0 : Integer.parseInt(r[2].trim()), numero(r[3])));
		}
		righe = GestoreRischio.leggiFile(FILE_PARAMETRI_FEED);
		if (righe != null && righe.length > 1) {
			parametroFeed = new ParametroFeed(numero(righe[1][0]), numero(righe[1][1]));
		}
		LOGGER.info("Caricati " + emittenti.size() + " emittenti e " + titoli.size() + " titoli ISR");
	}

	private static double numero(String testo) {
		return testo == null || testo.trim().length() == 0 ? Double.NaN : Double.parseDouble(testo.trim());
	}

	public static GestoreIsr getInstance() {
		if (instance == null) {
			synchronized (GestoreIsr.class) {
				if (instance == null) {
					instance = new GestoreIsr();
				}
			}
		}
		return instance;
	}

	/**
	 * Titolo ISR per ISIN (maiuscole e minuscole indifferenti); null se sconosciuto.
	 */
	public TitoloISR getTitoloIsr(String isin) {
		return isin == null ? null : titoli.get(isin.trim().toUpperCase());
	}

	public ParametroFeed getParametroFeed() {
		return parametroFeed;
	}

	/**
	 * Raggruppamento usato per i calcoli interni: per codice di rischio.
	 */
	public String getTipologiaRaggruppamentoDefault() {
		return TIPOLOGIA_RISCHIO;
	}

	/**
	 * La tipologia richiesta se e' una di quelle note (maiuscole e minuscole indifferenti),
	 * altrimenti (anche null) quella di default.
	 */
	public String getTipologiaRaggruppamento(Object tipologia) {
		if (tipologia != null && TIPOLOGIA_EMITTENTE.equalsIgnoreCase(tipologia.toString().trim())) {
			return TIPOLOGIA_EMITTENTE;
		}
		return getTipologiaRaggruppamentoDefault();
	}
}
