/*
 * Holds a held security's code, ctv and ctvDelta plus two int markers with plain accessors;
 * toString lists code, ctv, ctvDelta and sostitutivo but omits vincoloMacroraggruppamento.
 */
package eltavan.riskEngine.ppe.model;

public class TitoloInEssereSostitutivi {

	private String codice;
	private double ctv;
	private double ctvDelta;
	/**
	 * Both markers start at -1 rather than the int default 0, so an untouched object reads -1.
	 */
	private int sostitutivo = -1;
	private int vincoloMacroraggruppamento = -1;
	
	
	public void setCodice(String codice) {
		this.codice = codice;
	}
	
	public String getCodice() {
		return codice;
	}
	
	public void setCtv(double ctv) {
		this.ctv = ctv;
	}
	
	public double getCtv() {
		return ctv;
	}

	public void setCtvDelta(double ctvDelta) {
		this.ctvDelta = ctvDelta;
	}
	
	public double getCtvDelta() {
		return ctvDelta;
	}

	public void setSostitutivo(int sostitutivo) {
		this.sostitutivo = sostitutivo;
	}

	public int getSostitutivo() {
		return sostitutivo;
	}

	public void setVincoloMacroraggruppamento(int vincoloMacroraggruppamento) {
		this.vincoloMacroraggruppamento = vincoloMacroraggruppamento;
	}
	
	public int getVincoloMacroraggruppamento() {
		return vincoloMacroraggruppamento;
	}
	
	public String toString() {
		return codice + ", ctv="+ctv+", ctvDelta="+ctvDelta+", sostitutivo="+sostitutivo;
	}

}
