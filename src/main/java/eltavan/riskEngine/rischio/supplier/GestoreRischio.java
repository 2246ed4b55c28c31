package eltavan.riskEngine.rischio.supplier;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.Ostermiller.util.CSVParser;

import eltavan.riskEngine.rischio.DatiTitolo;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.ParametriCalcolo;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

/**
 * Dati di riferimento del rischio di mercato, caricati alla prima chiamata da importPath:
 * RendimentiMensili.txt (DATA e una colonna di rendimenti mensili per codice di rischio) e
 * TitoliRischio.txt (CODICE;CODICERISCHIO;TIPOVAL;PV;VALOREPV;NONCOPERTO). Ogni codice di rischio
 * e' anche un titolo (indice) valorizzato a controvalore.
 */
public class GestoreRischio
{
	private static final Logger LOGGER = Logger.getLogger(GestoreRischio.class);
	public static final String FILE_RENDIMENTI = "RendimentiMensili.txt";
	public static final String FILE_TITOLI = "TitoliRischio.txt";

	private static volatile GestoreRischio instance;

	private Map<String, Titolo> titoli = new HashMap<String, Titolo>();

	private GestoreRischio() {
		Map<String, double[]> serie = new HashMap<String, double[]>();
		String[][] rendimenti = leggiFile(FILE_RENDIMENTI);
		if (rendimenti != null && rendimenti.length > 0) {
			for (int c = 1; c < rendimenti[0].length; c++) {
				double[] r = new double[rendimenti.length - 1];
				for (int i = 1; i < rendimenti.length; i++) {
					r[i - 1] = Double.parseDouble(rendimenti[i][c]);
				}
				String codice = rendimenti[0][c].trim().toUpperCase();
				serie.put(codice, r);
				titoli.put(codice, new Titolo(codice, new DatiTitolo(1, "C", false), 1, r));
			}
		}
		String[][] righe = leggiFile(FILE_TITOLI);
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] row = righe[i];
			String codice = row[0].trim().toUpperCase();
			DatiTitolo dati = new DatiTitolo(Double.parseDouble(row[3]), row[2].trim(), "1".equals(row[5].trim()));
			String codiceRischio = row[1].trim().toUpperCase();
			titoli.put(codice, new Titolo(codiceRischio, dati, Double.parseDouble(row[4]), serie.get(codiceRischio)));
		}
		LOGGER.info("Caricati " + titoli.size() + " titoli di rischio");
	}

	public static GestoreRischio getInstance() {
		if (instance == null) {
			synchronized (GestoreRischio.class) {
				if (instance == null) {
					instance = new GestoreRischio();
				}
			}
		}
		return instance;
	}

	/**
	 * Titolo per ISIN o codice di rischio (maiuscole e minuscole indifferenti); null se
	 * sconosciuto.
	 */
	public Titolo getTitolo(String codiceRischio) {
		return codiceRischio == null ? null : titoli.get(codiceRischio.trim().toUpperCase());
	}

	/**
	 * Nuovi parametri con i valori di default (alfa 99, hp 20 giorni, 60 scenari).
	 */
	public IParametriCalcolo getParametriCalcoloDefault() {
		return new ParametriCalcolo();
	}

	/**
	 * Righe (intestazione compresa) di un file ';' sotto importPath; null se il file manca o non
	 * si legge.
	 */
	public static String[][] leggiFile(String nome) {
		File file = new File(PAAEngineVariablesI.importPath.getValue() + nome);
		try {
			FileReader fr = new FileReader(file);
			try {
				return new CSVParser(fr, ';').getAllValues();
			} finally {
				fr.close();
			}
		} catch (IOException e) {
			LOGGER.error("Impossibile leggere " + file.getAbsolutePath(), e);
			return null;
		}
	}
}
