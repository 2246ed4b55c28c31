package eltavan.riskEngine.var.dataObject;

import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;

/**
 * Radice di un portafoglio: oltre alle misure del nodo calcola i contributi marginali delle
 * posizioni e le statistiche.
 */
public class PTF extends Aggregazione
{
	private Statistiche statistiche;

	/**
	 * Contributo di ogni posizione al CVaR del portafoglio di riferimento, in percentuale del
	 * valore coperto di questo: 100 * ctv / ctvRif * media delle perdite della posizione negli
	 * scenari di coda del riferimento. Lo salva come marginalCVar nelle misure della posizione e
	 * restituisce la somma (per il riferimento stesso e' il suo cvarp).
	 */
	public double calcolaTuttiMarginal(IParametriCalcolo parametri, PTF riferimento) {
		double[] scenariRif = riferimento.calcolaScenari(parametri);
		int[] coda = scenariRif == null ? new int[0] : SupplierVar.indiciCoda(scenariRif, parametri.getAlfa());
		double ctvRif = riferimento.getCtvCoperto(parametri);
		double totale = 0;
		for (Saldo s : getSaldi()) {
			double marginale = 0;
			double[] r = getScenari(s, parametri);
			if (r != null && coda.length > 0 && isCtvValido(s)) {
				double perdita = 0;
				for (int i : coda) {
					perdita -= r[i];
				}
				marginale = 100 * s.getCtv() / ctvRif * perdita / coda.length;
			}
			Misure m = s.getMisure() != null ? s.getMisure() : new Misure();
			m.setMarginalCVar(marginale);
			s.setMisure(m);
			totale += marginale;
		}
		return totale;
	}

	/**
	 * Quota percentuale di ogni contributo marginale sul totale (mvarp); 0 con totale nullo.
	 */
	public void calcolaTuttiMarginalPerc(double totale, PTF ptf) {
		for (Saldo s : ptf.getSaldi()) {
			if (s.getMisure() != null) {
				s.getMisure().setMarginalVarp(totale == 0 ? 0 : 100 * s.getMisure().getMarginalCVar() / totale);
			}
		}
	}

	/**
	 * Totali del portafoglio: controvalore (NaN esclusi) e numero di posizioni.
	 */
	public void calcolaStatistiche() {
		Statistiche s = new Statistiche();
		double ctv = 0;
		for (Saldo saldo : getSaldi()) {
			if (!Double.isNaN(saldo.getCtv())) {
				ctv += saldo.getCtv();
			}
		}
		s.setCtvTotale(ctv);
		s.setNumeroTitoli(getSaldi().size());
		statistiche = s;
	}

	/**
	 * Statistiche; null prima di calcolaStatistiche.
	 */
	public Statistiche getStatistiche() {
		return statistiche;
	}
}
