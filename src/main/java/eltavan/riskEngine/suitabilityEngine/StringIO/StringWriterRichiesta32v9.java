package eltavan.riskEngine.suitabilityEngine.StringIO;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Scrittore della risposta a tracciato ";" versione 9.
 */
public class StringWriterRichiesta32v9 extends XMLWriter {

	/** Numero con il punto decimale, senza separatore delle migliaia, al piu' 6 decimali. */
	protected String safeFormat(double valore) {
		if (Double.isNaN(valore) || Double.isInfinite(valore))
			return "0";
		return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(valore);
	}

	/** Come safeFormat(double); null vale 0. */
	protected String safeFormat(Double valore) {
		return valore == null ? "0" : safeFormat(valore.doubleValue());
	}
}
