/*
 * Describes one service model: its code, the code and contents of its titles list, and collections
 * of strategy families, clusters and adherence bands, each starting as an empty ArrayList.
 * getCluster finds a cluster by code among whichever cluster collection is currently held.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.Collection;

public class ModelloServizio {

	private String codice;
	private String codiceListaTitoli;
	private ListaTitoli listaTitoli;
	private Collection<FamigliaStrategie> famiglieStrategie = new ArrayList<FamigliaStrategie>();
	private Collection<Cluster> clusters = new ArrayList<Cluster>();
	private Collection<FasciaAderenza> fasceAderenza = new ArrayList<FasciaAderenza>();

	public void setCodice(String codice) {
		this.codice = codice;
	}
	public String getCodice() {
		return codice;
	}

	public void setCodiceListaTitoli(String codiceListaTitoli) {
		this.codiceListaTitoli = codiceListaTitoli;
	}
	public String getCodiceListaTitoli() {
		return codiceListaTitoli;
	}

	public void setListaTitoli(ListaTitoli listaTitoli) {
		this.listaTitoli = listaTitoli;
	}
	public ListaTitoli getListaTitoli() {
		return listaTitoli;
	}

	/**
	 * The passed collection replaces the default one, so getCluster then searches whatever the
	 * caller supplied.
	 */
	public void setClusters(Collection<Cluster> clusters) {
		this.clusters = clusters;
	}
	public Collection<Cluster> getClusters() {
		return clusters;
	}

	public void setFamiglieStrategie(Collection<FamigliaStrategie> famiglieStrategie) {
		this.famiglieStrategie = famiglieStrategie;
	}

	/**
	 * Appends to whichever collection is current, including one installed through
	 * setFamiglieStrategie.
	 */
	public void addFamigliaStrategie(FamigliaStrategie famigliaStrategie) {
		this.famiglieStrategie.add(famigliaStrategie);
	}

	public Collection<FamigliaStrategie> getFamiglieStrategie() {
		return famiglieStrategie;
	}

	/**
	 * Scans the clusters in order and returns the first whose code equals the argument; a null
	 * argument or no match gives null.
	 */
	public Cluster getCluster(String codiceCluster) {
		if (codiceCluster == null)
			return null;
		for (Cluster c : this.clusters) {
			if (c.getCodice().equals(codiceCluster))
				return c;
		}
		return null;
	}
	
	public Collection<FasciaAderenza> getFasceAderenza() {
		return fasceAderenza;
	}
	public void setFasceAderenza(Collection<FasciaAderenza> fasceAderenza) {
		this.fasceAderenza = fasceAderenza;
	}
}
