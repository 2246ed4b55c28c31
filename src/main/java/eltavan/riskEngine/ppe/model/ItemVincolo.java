/*
 * Holds one item of a Vincolo as plain fields with accessors; callers in the package match valore
 * against the security code when attributo is null, blank or "ISIN", and otherwise pass the pair
 * to isSelectable.
 */
package eltavan.riskEngine.ppe.model;

/**
 * Item di un vincolo.
 *
 */
public class ItemVincolo{
	
	private String attributo;
	private String valore;
	/**
	 * Stays -1 until setMaxac is called.
	 */
	private double maxac = -1;
	private String codiceTipoRapporto;
	private String codiceRapporto;
	private String codiceSottoRapporto;
	
	public void setAttributo(String attributo) { this.attributo = attributo; }
	public String getAttributo() { return attributo; }
	
	public void setValore(String valore) { this.valore = valore; }
	public String getValore() { return valore; }
	
	public void setMaxac(double maxac) { this.maxac = maxac; }
	public double getMaxac() { return maxac; }
	public String getCodiceTipoRapporto() {
		return codiceTipoRapporto;
	}
	public void setCodiceTipoRapporto(String codiceTipoRapporto) {
		this.codiceTipoRapporto = codiceTipoRapporto;
	}
	public String getCodiceRapporto() {
		return codiceRapporto;
	}
	public void setCodiceRapporto(String codiceRapporto) {
		this.codiceRapporto = codiceRapporto;
	}
	public String getCodiceSottoRapporto() {
		return codiceSottoRapporto;
	}
	public void setCodiceSottoRapporto(String codiceSottoRapporto) {
		this.codiceSottoRapporto = codiceSottoRapporto;
	}
	
	/**
	 * Returns valore alone, so it is null when no value was set.
	 */
	public String toString() {
		return valore;
	}
	
}
