package eltavan.riskEngine.suitabilityEngine.StringIO;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.xmlIO.XMLOutputStream;
import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Scrittore della risposta a tracciato ";" delle richieste di suitability: ogni campo termina con
 * ";".
 */
public class StringWriterRichiesta32 extends XMLWriter {

	/**
	 * Per ogni controllo cinque campi: codice; esito; valore; copertura; descrizione. Un controllo
	 * senza risultato complessivo scrive solo il codice e quattro campi vuoti.
	 */
	protected void appendRisultatiControlli(Map<String, RisultatoControlloCompleto> risultati, XMLOutputStream xmlOS) {
		for (Map.Entry<String, RisultatoControlloCompleto> e : risultati.entrySet()) {
			RisultatoControllo r = e.getValue().getRisultatoComplessivo();
			xmlOS.append(e.getKey() + ";");
			if (r == null) {
				xmlOS.append(";;;;");
				continue;
			}
			xmlOS.append(r.getEsito() + ";");
			xmlOS.append(r.getValore() + ";");
			xmlOS.append(r.getCopertura() + ";");
			xmlOS.append((r.getDescrizione() == null ? "" : r.getDescrizione().replace(";", ",")) + ";");
		}
	}
}
