/*
 * Pairs an instrument code with a ctv held as a boxed Double, which stays null until setCtv is
 * called.
 */
package eltavan.riskEngine.ppe.model;

public class StrumentoAssegnato {

	private String		codice;
	private Double 		ctv;

	public void setCodice(String codice) {
		this.codice = codice;
	}
	
	public String getCodice() {
		return codice;
	}

	public void setCtv(Double ctv) {
		this.ctv = ctv;
	}
	
	public Double getCtv() {
		return ctv;
	}

}
