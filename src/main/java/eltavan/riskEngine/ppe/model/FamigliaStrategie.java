/*
 * Mutable data holder for a strategy family's codes, limits and product links, plus a list of
 * BancaRete entries. Every method other than addListaBancheReti just reads or writes one field,
 * with no validation.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

public class FamigliaStrategie {

	private String codiceFamigliaStrategie;
	private String descrizioneFamigliaStrategie;
	private int priorita;
	/**
	 * Starts as an empty ArrayList, so addListaBancheReti works on a new instance without a prior
	 * setListaBancheReti call.
	 */
	private List<BancaRete> listaBancheReti = new ArrayList<>();
	private String segmento;
	private String codiceCompagnia;
	/**
	 * Like priorita, this int defaults to 0 until it is set.
	 */
	private int etaMassima;
	private String strategiaDedicataProdotto;
	private String codiceProdotto;
	private String ramoPolizza;
	/**
	 * This long and the String dataFS are set independently, and nothing in this class keeps the
	 * two consistent.
	 */
	private long dataUltimaModificaFS;
	private String dataFS;

	public void setCodiceFamigliaStrategie(String codiceFamigliaStrategie) {
		this.codiceFamigliaStrategie = codiceFamigliaStrategie;
	}
	public String getCodiceFamigliaStrategie() {
		return codiceFamigliaStrategie;
	}
	public void setDescrizioneFamigliaStrategie(String descrizioneFamigliaStrategie) {
		this.descrizioneFamigliaStrategie = descrizioneFamigliaStrategie;
	}
	public String getDescrizioneFamigliaStrategie() {
		return descrizioneFamigliaStrategie;
	}
	public void setPriorita(int priorita) {
		this.priorita = priorita;
	}
	public int getPriorita() {
		return priorita;
	}
	/**
	 * Stores the caller's list by reference, so later addListaBancheReti calls change that same
	 * list; after a null is passed, addListaBancheReti throws NullPointerException.
	 */
	public void setListaBancheReti(List<BancaRete> listaBancheReti) {
		this.listaBancheReti = listaBancheReti;
	}
	public List<BancaRete> getListaBancheReti() {
		return listaBancheReti;
	}
	/**
	 * Wraps the code in a new BancaRete that has only its code set, then appends it. Duplicates
	 * are not checked, so adding the same code twice gives two entries.
	 */
	public void addListaBancheReti(String codiceBancaRete) {
		BancaRete bancaRete = new BancaRete();
		bancaRete.setCodice(codiceBancaRete);
		listaBancheReti.add(bancaRete);
	}
	public void setCodiceCompagnia(String codiceCompagnia) {
		this.codiceCompagnia = codiceCompagnia;
	}
	public String getCodiceCompagnia() {
		return codiceCompagnia;
	}
	public void setEtaMassima(int etaMassima) {
		this.etaMassima = etaMassima;
	}
	public int getEtaMassima() {
		return etaMassima;
	}
	public void setStrategiaDedicataProdotto(String strategiaDedicataProdotto) {
		this.strategiaDedicataProdotto = strategiaDedicataProdotto;
	}
	public String getStrategiaDedicataProdotto() {
		return strategiaDedicataProdotto;
	}
	public void setCodiceProdotto(String codiceProdotto) {
		this.codiceProdotto = codiceProdotto;
	}
	public String getCodiceProdotto() {
		return codiceProdotto;
	}
	public void setRamoPolizza(String ramoPolizza) {
		this.ramoPolizza = ramoPolizza;
	}
	public String getRamoPolizza() {
		return ramoPolizza;
	}
	public void setSegmento(String segmento) {
		this.segmento = segmento;
	}
	public String getSegmento() {
		return segmento;
	}
	
	public long getDataUltimaModificaFS() {
		return dataUltimaModificaFS;
	}
	public void setDataUltimaModificaFS(long dataUltimaModificaFS) {
		this.dataUltimaModificaFS = dataUltimaModificaFS;
	}
	
	public String getDataFS() {
		return dataFS;
	}
	public void setDataFS(String dataFS) {
		this.dataFS = dataFS;
	}

	
}
