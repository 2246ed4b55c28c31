package eltavan.riskEngine.isr.model;

import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Posizione con i dati e le misure di rischio emittente e di liquidita'.
 */
public class SaldoIsr extends Saldo
{
	private TitoloISR titoloIsr;
	private double valoreEsp;
	private MisureIsr misureIsrSaldo;

	public TitoloISR getTitoloIsr() {
		return titoloIsr;
	}
	public void setTitoloIsr(TitoloISR titoloIsr) {
		this.titoloIsr = titoloIsr;
	}
	public double getValoreEsp() {
		return valoreEsp;
	}
	public void setValoreEsp(double valoreEsp) {
		this.valoreEsp = valoreEsp;
	}

	/**
	 * Esposizione al rischio emittente: il valore di esposizione se positivo, altrimenti il
	 * controvalore (0 se NaN).
	 */
	public double getEsposizione() {
		if (getValoreEsp() > 0) {
			return getValoreEsp();
		}
		return Double.isNaN(getCtv()) ? 0 : getCtv();
	}

	/**
	 * Misure ISR della posizione: quelle per unita' del titolo, con contributo e rischio totale
	 * riferiti all'esposizione. Il titolo ISR, se non impostato, e' cercato per codice; se non
	 * esiste le misure restano null.
	 */
	public void calcolaMisureIsr(IParametriCalcolo parametri) {
		if (titoloIsr == null) {
			titoloIsr = GestoreIsr.getInstance().getTitoloIsr(getCodice());
		}
		if (titoloIsr == null) {
			misureIsrSaldo = null;
			return;
		}
		titoloIsr.calcolaMisureIsrTitolo(parametri);
		MisureIsr m = titoloIsr.getMisureIsrTitolo().clone();
		double esposizione = getEsposizione();
		m.setContributoRischioCredito(m.getUl1y_perc() * esposizione);
		m.setRischioCreditoTotale((m.getEl1y_perc() + m.getUl1y_perc()) * esposizione);
		misureIsrSaldo = m;
	}

	/**
	 * Misure ISR; null prima del calcolo o senza titolo ISR.
	 */
	public MisureIsr getMisureIsrSaldo() {
		return misureIsrSaldo;
	}

	@Override
	public Object clone() {
		SaldoIsr copia = (SaldoIsr) super.clone();
		if (misureIsrSaldo != null) {
			copia.misureIsrSaldo = misureIsrSaldo.clone();
		}
		return copia;
	}
}
