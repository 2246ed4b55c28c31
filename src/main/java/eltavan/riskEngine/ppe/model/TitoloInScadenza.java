/*
 * Describes a maturing security by two codes, its own code, an int maturity date and its original
 * ctv, alongside a reduced ctv, a cumulative reduced ctv and a list of compatible booked security
 * codes. The full constructor starts the reduced value equal to the original, so later reductions
 * through setCtvInEssereDecurtato begin from the full amount, while the original stays readable
 * because no setter here changes both.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;

public class TitoloInScadenza {

	private String primoCodice;
	private String secondoCodice;
	private String codiceTitolo;
	private int dataScadenza;
	private double ctvInEssereOriginale;
	private double ctvInEssereDecurtato;
	/**
	 * Starts empty for every instance; the setter replaces it by reference and the getter returns
	 * the live list.
	 */
	private ArrayList<String> listaTitoliPrenotatiCompatibili = new ArrayList<String>();
	// cumulogiramento prenotazioni
	private double ctvInEssereDecurtatoCumulato = -1.0;

	/**
	 * Leaves the codes null, both ctv values 0 and the cumulative value at -1.0.
	 */
	public TitoloInScadenza() {
	}
	
	public TitoloInScadenza(String primoCodice, String secondoCodice, String codiceTitolo, int dataScadenza, double ctvInEssereOriginale) {
		this.primoCodice = primoCodice;
		this.secondoCodice = secondoCodice;
		this.codiceTitolo = codiceTitolo;
		this.dataScadenza = dataScadenza;
		this.ctvInEssereOriginale = ctvInEssereOriginale;
		// E.g. an original of 1000 gives a reduced value of 1000 until a setter lowers it.
		this.ctvInEssereDecurtato = ctvInEssereOriginale;
	}

	public void setPrimoCodice(String primoCodice) {
		this.primoCodice = primoCodice;
	}
	
	public String getPrimoCodice() {
		return primoCodice;
	}

	public void setSecondoCodice(String secondoCodice) {
		this.secondoCodice = secondoCodice;
	}
	
	public String getSecondoCodice() {
		return secondoCodice;
	}

	public void setDataScadenza(int dataScadenza) {
		this.dataScadenza = dataScadenza;
	}
	
	public int getDataScadenza() {
		return dataScadenza;
	}

	public void setCtvInEssereOriginale(double ctvInEssereOriginale) {
		this.ctvInEssereOriginale = ctvInEssereOriginale;
	}
	
	public double getCtvInEssereOriginale() {
		return ctvInEssereOriginale;
	}

	public void setCtvInEssereDecurtato(double ctvInEssereDecurtato) {
		this.ctvInEssereDecurtato = ctvInEssereDecurtato;
	}
	
	public double getCtvInEssereDecurtato() {
		return ctvInEssereDecurtato;
	}

	public void setListaTitoliPrenotatiCompatibili(ArrayList<String> listaTitoliPrenotatiCompatibili) {
		this.listaTitoliPrenotatiCompatibili = listaTitoliPrenotatiCompatibili;
	}
	
	public ArrayList<String> getListaTitoliPrenotatiCompatibili() {
		return listaTitoliPrenotatiCompatibili;
	}
	
	public void setCtvInEssereDecurtatoCumulato(double ctvInEssereDecurtatoCumulato) {
		this.ctvInEssereDecurtatoCumulato = ctvInEssereDecurtatoCumulato;
	}
	
	public double getCtvInEssereDecurtatoCumulato() {
		return ctvInEssereDecurtatoCumulato;
	}
	
	public String getCodiceTitolo() {
		return codiceTitolo;
	}

	public void setCodiceTitolo(String codiceTitolo) {
		this.codiceTitolo = codiceTitolo;
	}
	
}
