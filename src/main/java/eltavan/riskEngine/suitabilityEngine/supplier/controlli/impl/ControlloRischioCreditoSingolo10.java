package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Rischio credito per singolo titolo del cliente 10 (RCS_10): la perdita attesa di ogni titolo
 * in portafoglio, in percento, non oltre la soglia per singolo titolo piu' la tolleranza.
 * I titoli fuori soglia sono riportati tra i controlli per titolo non adeguati.
 */
public class ControlloRischioCreditoSingolo10 extends ControlloSuitabilityAbstract {

	public ControlloRischioCreditoSingolo10() {
		this("RCS_10");
	}

	protected ControlloRischioCreditoSingolo10(String codice) {
		super(codice);
	}

	public double getSogliaRCSingoloTitolo(RichiestaSuitability richiesta) {
		return getProfilo(richiesta).getSogliaRCSingoloTitolo();
	}

	/** Tolleranza sulla soglia per titolo: la copertura RC del profilo, in percento. */
	public double getSogliaRCTolleranzaSingoloTitolo(RichiestaSuitability richiesta) {
		return getProfilo(richiesta).getSogliaRCCopertura();
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getSogliaRCSingoloTitolo(richiesta) + getSogliaRCTolleranzaSingoloTitolo(richiesta);
	}

	/** Misura in percento del singolo titolo (perdita attesa). */
	protected double misuraTitolo(SaldoSuitability saldo) {
		return saldo.getMisureIsrSaldo() == null ? 0d : saldo.getMisureIsrSaldo().getEl1y_perc() * 100d;
	}

	/** Il valore complessivo e' la misura peggiore tra i titoli. */
	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		double max = 0d;
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			saldo.calcolaMisureIsr(getParametriCalcolo(richiesta));
			max = Math.max(max, misuraTitolo(saldo));
		}
		return max;
	}

	/** Oltre al risultato complessivo, un risultato per ogni titolo (esito 2 se fuori soglia). */
	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		RisultatoControlloCompleto ris = super.eseguiCheck(richiesta);
		double soglia = soglia(richiesta);
		if (richiesta.getPtf() != null) {
			for (Saldo s : richiesta.getPtf().getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) s;
				double valore = misuraTitolo(saldo);
				if (saldo.getCtv() > 0d) {
					ris.addRisultatoControllo(saldo.getCodiceCompleto(),
							new RisultatoControllo(getCodice(), valore > soglia + EPS ? 2 : 0, valore, soglia, null));
				}
			}
		}
		return ris;
	}
}
