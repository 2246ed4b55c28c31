package eltavan.riskEngine.isr.model;

/**
 * Misure di rischio emittente e di liquidita' a un anno di un titolo, di una posizione o di
 * un'aggregazione. el1y_perc, ul1y_perc ed el1y_perc_se sono frazioni dell'esposizione (0.0123),
 * contributoRischioCredito e rischioCreditoTotale importi, rischioLiquidita l'indicatore di
 * liquidita' (NaN se sconosciuto).
 */
public class MisureIsr implements Cloneable
{
	private double el1y_perc;
	private double ul1y_perc;
	private double el1y_perc_se;
	private double rischioLiquidita = Double.NaN;
	private double contributoRischioCredito;
	private double rischioCreditoTotale;

	/**
	 * Perdita attesa (PD * LGD) per unita' di esposizione.
	 */
	public double getEl1y_perc() {
		return el1y_perc;
	}
	public void setEl1y_perc(double el1y_perc) {
		this.el1y_perc = el1y_perc;
	}
	/**
	 * Perdita inattesa per unita' di esposizione.
	 */
	public double getUl1y_perc() {
		return ul1y_perc;
	}
	public void setUl1y_perc(double ul1y_perc) {
		this.ul1y_perc = ul1y_perc;
	}
	/**
	 * Perdita attesa equivalente: quella del singolo nome che ha la stessa perdita inattesa.
	 */
	public double getEl1y_perc_se() {
		return el1y_perc_se;
	}
	public void setEl1y_perc_se(double el1y_perc_se) {
		this.el1y_perc_se = el1y_perc_se;
	}
	public double getRischioLiquidita() {
		return rischioLiquidita;
	}
	public void setRischioLiquidita(double rischioLiquidita) {
		this.rischioLiquidita = rischioLiquidita;
	}
	/**
	 * Contributo (di Eulero) alla perdita inattesa del portafoglio, in valore.
	 */
	public double getContributoRischioCredito() {
		return contributoRischioCredito;
	}
	public void setContributoRischioCredito(double contributoRischioCredito) {
		this.contributoRischioCredito = contributoRischioCredito;
	}
	/**
	 * Perdita attesa piu' perdita inattesa, in valore.
	 */
	public double getRischioCreditoTotale() {
		return rischioCreditoTotale;
	}
	public void setRischioCreditoTotale(double rischioCreditoTotale) {
		this.rischioCreditoTotale = rischioCreditoTotale;
	}

	@Override
	public MisureIsr clone() {
		try {
			return (MisureIsr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
