/*
 * Holds the outcome of one suitability check, overall or for a single security: its code, outcome
 * 0, 1 or 2, value and coverage figures and a description, all fixed at construction.
 */
package eltavan.riskEngine.suitabilityEngine.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Esito di un controllo di adeguatezza (complessivo o per titolo): 0 OK, 1 adeguato con avvertenze,
 * 2 KO.
 */
public class RisultatoControllo {

	private String codice;
	private int esito;
	private double valore;
	private double copertura;
	private String descrizione;
	/**
	 * Only the reference is fixed; the getter returns the live map, so per-security extra data is
	 * added by writing into it.
	 */
	private Map<String, Object> extraInfoTitolo = new HashMap<String, Object>();

	public RisultatoControllo(String codice, int esito, double valore, double copertura, String descrizione) {
		this.codice = codice;
		this.esito = esito;
		this.valore = valore;
		this.copertura = copertura;
		this.descrizione = descrizione;
	}

	public String getCodice() {
		return codice;
	}

	public int getEsito() {
		return esito;
	}

	public double getValore() {
		return valore;
	}

	public double getCopertura() {
		return copertura;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public Map<String, Object> getExtraInfoTitolo() {
		return extraInfoTitolo;
	}
}
