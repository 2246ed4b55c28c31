package eltavan.riskEngine.rischio;

/**
 * Dati anagrafici di rischio di un titolo: prezzo, tipo di valorizzazione ("N" a quantita',
 * altrimenti a controvalore) e marcatura di titolo noto ma non coperto dai dati di mercato.
 */
public class DatiTitolo
{
	private double pv;
	private String tipoVal;
	private boolean nonCopertoConosciuto;

	public DatiTitolo(double pv, String tipoVal, boolean nonCopertoConosciuto) {
		this.pv = pv;
		this.tipoVal = tipoVal;
		this.nonCopertoConosciuto = nonCopertoConosciuto;
	}
	public double getPv() {
		return pv;
	}
	public String getTipoVal() {
		return tipoVal;
	}
	public boolean isNonCopertoConosciuto() {
		return nonCopertoConosciuto;
	}
}
