package eltavan.riskEngine.isr.model;

import eltavan.riskEngine.isr.supplier.CalcolatoreIsr;
import eltavan.riskEngine.var.IParametriCalcolo;

/**
 * Titolo per il rischio emittente e di liquidita': emittente, esposizione al rischio di
 * controparte (1 = esposto) e indicatore di liquidita' (NaN se sconosciuto).
 */
public class TitoloISR
{
	private EmittenteISR emittente;
	private int isAttivoRischioControparte;
	private double indicatoreLiquidita;
	private MisureIsr misureIsrTitolo;

	public TitoloISR(EmittenteISR emittente, int isAttivoRischioControparte, double indicatoreLiquidita) {
		this.emittente = emittente;
		this.isAttivoRischioControparte = isAttivoRischioControparte;
		this.indicatoreLiquidita = indicatoreLiquidita;
	}
	public EmittenteISR getEmittente() {
		return emittente;
	}
	public int getIsAttivoRischioControparte() {
		return isAttivoRischioControparte;
	}
	public double getIndicatoreLiquidita() {
		return indicatoreLiquidita;
	}
	/**
	 * Misure per unita' di esposizione; null prima di calcolaMisureIsrTitolo.
	 */
	public MisureIsr getMisureIsrTitolo() {
		return misureIsrTitolo;
	}

	/**
	 * EL e UL per unita' di esposizione (nulle se il titolo non e' esposto o non ha emittente) e
	 * indicatore di liquidita'.
	 */
	public void calcolaMisureIsrTitolo(IParametriCalcolo parametri) {
		MisureIsr m = new MisureIsr();
		if (isAttivoRischioControparte == 1 && emittente != null) {
			m.setEl1y_perc(CalcolatoreIsr.getExpectedLoss(emittente));
			m.setUl1y_perc(CalcolatoreIsr.getUnexpectedLoss(emittente));
		}
		m.setEl1y_perc_se(m.getEl1y_perc());
		m.setRischioLiquidita(indicatoreLiquidita);
		m.setContributoRischioCredito(m.getUl1y_perc());
		m.setRischioCreditoTotale(m.getEl1y_perc() + m.getUl1y_perc());
		misureIsrTitolo = m;
	}
}
