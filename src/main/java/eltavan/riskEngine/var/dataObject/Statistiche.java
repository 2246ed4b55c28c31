package eltavan.riskEngine.var.dataObject;

/**
 * Totali di un portafoglio: controvalore complessivo e numero di posizioni.
 */
public class Statistiche
{
	private double ctvTotale;
	private int numeroTitoli;

	public double getCtvTotale() {
		return ctvTotale;
	}
	public void setCtvTotale(double ctvTotale) {
		this.ctvTotale = ctvTotale;
	}
	public int getNumeroTitoli() {
		return numeroTitoli;
	}
	public void setNumeroTitoli(int numeroTitoli) {
		this.numeroTitoli = numeroTitoli;
	}
}
