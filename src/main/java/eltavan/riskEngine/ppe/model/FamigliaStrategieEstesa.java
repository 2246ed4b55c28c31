/*
 * Adds a ClusterInfo array and its own long dataUltimaModifica to FamigliaStrategie; that date is
 * separate from the inherited dataUltimaModificaFS and is not kept in step with it.
 */
package eltavan.riskEngine.ppe.model;

public class FamigliaStrategieEstesa extends FamigliaStrategie {

	private long dataUltimaModifica;
	private ClusterInfo[] listaProdottiTarget;

	public ClusterInfo[] getListaProdottiTarget() {
		return listaProdottiTarget;
	}
	public void setListaProdottiTarget(ClusterInfo[] listaProdottiTarget) {
		this.listaProdottiTarget = listaProdottiTarget;
	}
	public long getDataUltimaModifica() {
		return dataUltimaModifica;
	}
	public void setDataUltimaModifica(long dataUltimaModifica) {
		this.dataUltimaModifica = dataUltimaModifica;
	}

}
