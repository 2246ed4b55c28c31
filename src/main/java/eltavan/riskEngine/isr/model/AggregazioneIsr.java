package eltavan.riskEngine.isr.model;

import eltavan.riskEngine.var.dataObject.Aggregazione;

/**
 * Gruppo di posizioni di un PtfIsr con le misure ISR del gruppo.
 */
public class AggregazioneIsr extends Aggregazione
{
	private MisureIsr misureIsrAggregazione;

	/**
	 * Misure ISR del gruppo; null finche' il portafoglio non le calcola.
	 */
	public MisureIsr getMisureIsrAggregazione() {
		return misureIsrAggregazione;
	}
	public void setMisureIsrAggregazione(MisureIsr misureIsrAggregazione) {
		this.misureIsrAggregazione = misureIsrAggregazione;
	}
}
