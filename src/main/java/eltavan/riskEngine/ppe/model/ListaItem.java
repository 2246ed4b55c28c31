/*
 * A plain holder for one entry of a titles list: an attribute name, a value and a ctv51 amount,
 * with no validation.
 */
package eltavan.riskEngine.ppe.model;

public class ListaItem {

	private String attributo;
	private String valore;
	private Double ctv51;

	public void setAttributo(String attributo) {
		this.attributo = attributo;
	}
	public String getAttributo() {
		return attributo;
	}

	public void setValore(String valore) {
		this.valore = valore;
	}
	public String getValore() {
		return valore;
	}

	public void setCtv51(Double ctv51) {
		this.ctv51 = ctv51;
	}
	public Double getCtv51() {
		return ctv51;
	}

	/**
	 * Returns only the value, so an entry whose value is unset prints as null.
	 */
	public String toString() {
		return valore;
	}

}
