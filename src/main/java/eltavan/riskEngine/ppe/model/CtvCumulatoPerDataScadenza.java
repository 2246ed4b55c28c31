/*
 * Groups a due date held as an int with a cumulative ctv value and a String-keyed map of
 * TitoloInScadenza entries. It only stores these values and computes nothing itself.
 */
package eltavan.riskEngine.ppe.model;

import java.util.HashMap;
import java.util.Map;

public class CtvCumulatoPerDataScadenza
{

	private int dataScadenza;
	private double ctvCumulato;
	/**
	 * Starts as an empty HashMap with either constructor, so getTitoliInScadenzaMap returns a
	 * live, non-null map until the setter replaces it. The setter keeps the given reference,
	 * including null.
	 */
	private Map<String,TitoloInScadenza> titoliInScadenzaMap = new HashMap<String,TitoloInScadenza>();


	public CtvCumulatoPerDataScadenza()
	{
		super();
	}
	/**
	 * Sets only the date and the cumulative value; the map starts empty.
	 */
	public CtvCumulatoPerDataScadenza(int dataScadenza, double ctvCumulato)
	{
		super();
		this.dataScadenza = dataScadenza;
		this.ctvCumulato = ctvCumulato;
	}

	public void setDataScadenza(int dataScadenza) {
		this.dataScadenza = dataScadenza;
	}
	public int getDataScadenza() {
		return dataScadenza;
	}
	public void setCtvCumulato(double ctvCumulato) {
		this.ctvCumulato = ctvCumulato;
	}
	public double getCtvCumulato() {
		return ctvCumulato;
	}
	public void setTitoliInScadenzaMap(Map<String,TitoloInScadenza> titoliInScadenzaMap) {
		this.titoliInScadenzaMap = titoliInScadenzaMap;
	}
	public Map<String,TitoloInScadenza> getTitoliInScadenzaMap() {
		return titoliInScadenzaMap;
	}
}
