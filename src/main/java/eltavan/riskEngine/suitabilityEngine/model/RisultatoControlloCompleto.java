package eltavan.riskEngine.suitabilityEngine.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Risultato completo di un controllo di suitability: l'esito complessivo, gli esiti per titolo
 * (per secondo codice) e i dati specifici del controllo.
 */
public class RisultatoControlloCompleto {

	private String codice;
	private RisultatoControllo risultatoComplessivo;
	private Map<String, RisultatoControllo> risultatiPerTitolo = new LinkedHashMap<String, RisultatoControllo>();
	private int erroreOutput;
	private Object genericData;

	public RisultatoControlloCompleto() {
	}

	public RisultatoControlloCompleto(String codice) {
		this.codice = codice;
	}

	/** Il codice del controllo; se non impostato, quello del risultato complessivo. */
	public String getCodice() {
		if (codice == null && risultatoComplessivo != null)
			return risultatoComplessivo.getCodice();
		return codice;
	}

	public RisultatoControllo getRisultatoComplessivo() {
		return risultatoComplessivo;
	}

	public void setRisultatoComplessivo(RisultatoControllo risultatoComplessivo) {
		this.risultatoComplessivo = risultatoComplessivo;
	}

	/** Esito per il titolo, null se il controllo non lo ha valutato. */
	public RisultatoControllo getRisultatoControllo(String codiceTitolo) {
		return risultatiPerTitolo.get(codiceTitolo);
	}

	public void addRisultatoControllo(String codiceTitolo, RisultatoControllo risultato) {
		risultatiPerTitolo.put(codiceTitolo, risultato);
	}

	/** Gli esiti per titolo diversi da OK (esito 2). */
	public Map<String, RisultatoControllo> getControlliPerTitoloNonAdeguati() {
		Map<String, RisultatoControllo> ret = new LinkedHashMap<String, RisultatoControllo>();
		for (Map.Entry<String, RisultatoControllo> e : risultatiPerTitolo.entrySet()) {
			if (e.getValue().getEsito() == 2)
				ret.put(e.getKey(), e.getValue());
		}
		return ret;
	}

	public int getErroreOutput() {
		return erroreOutput;
	}

	public void setErroreOutput(int erroreOutput) {
		this.erroreOutput = erroreOutput;
	}

	public Object getGenericData() {
		return genericData;
	}

	public void setGenericData(Object genericData) {
		this.genericData = genericData;
	}
}
