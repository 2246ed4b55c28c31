package eltavan.riskEngine.ppe.model;

import java.util.List;

/**
 * Descrizione di un cluster di ricchezza passata al motore di picking: codice, estremi della
 * fascia e, quando presenti, i titoli ammessi.
 */
public class ClusterInfo
{
	private String idCluster;
	private double min;
	private double max;
	private List<String> titoliList;

	public String getIdCluster() {
		return idCluster;
	}
	public void setIdCluster(String idCluster) {
		this.idCluster = idCluster;
	}
	public double getMin() {
		return min;
	}
	public void setMin(double min) {
		this.min = min;
	}
	public double getMax() {
		return max;
	}
	public void setMax(double max) {
		this.max = max;
	}
	public List<String> getTitoliList() {
		return titoliList;
	}
	public void setTitoliList(List<String> titoliList) {
		this.titoliList = titoliList;
	}
}
