package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Rischio credito per singolo titolo del cliente 13 (RCSMIGL_13): la perdita inattesa di ogni
 * titolo, in percento, non oltre la soglia finale per singolo titolo del profilo.
 */
public class ControlloRischioCreditoSingolo13 extends ControlloRischioCreditoSingolo10 {

	public ControlloRischioCreditoSingolo13() {
		super("RCSMIGL_13");
	}

	public double getSogliaRCFinaleSingoloTitolo(RichiestaSuitability richiesta) {
		return getSogliaRCSingoloTitolo(richiesta);
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getSogliaRCFinaleSingoloTitolo(richiesta);
	}

	protected double misuraTitolo(SaldoSuitability saldo) {
		return saldo.getMisureIsrSaldo() == null ? 0d : saldo.getMisureIsrSaldo().getUl1y_perc() * 100d;
	}
}
