package eltavan.riskEngine.isr.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.isr.supplier.CalcolatoreIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.PTF;

/**
 * Portafoglio con le misure di rischio emittente e di liquidita' complessive.
 */
public class PtfIsr extends PTF
{
	private MisureIsr misureIsrAggregazione;

	/**
	 * Misure ISR del portafoglio; null prima di calcolaTutteMisureIsr.
	 */
	public MisureIsr getMisureIsrAggregazione() {
		return misureIsrAggregazione;
	}

	/**
	 * Misure ISR di ogni posizione e del portafoglio (con i contributi delle posizioni), poi
	 * raggruppa le posizioni secondo la tipologia in aggregazioni figlie.
	 */
	public void calcolaTutteMisureIsr(IParametriCalcolo parametri, Object tipologiaRaggruppamento) {
		List<SaldoIsr> saldi = getSaldi();
		for (SaldoIsr s : saldi) {
			s.calcolaMisureIsr(parametri);
		}
		misureIsrAggregazione = CalcolatoreIsr.calcolaMisureAggregate(saldi);
		raggruppa(GestoreIsr.getInstance().getTipologiaRaggruppamento(tipologiaRaggruppamento));
	}

	/**
	 * Sostituisce le aggregazioni figlie con un gruppo per chiave (codice di rischio o
	 * emittente; "ND" se mancante), nell'ordine di prima comparsa.
	 */
	private void raggruppa(String tipologia) {
		Map<String, AggregazioneIsr> gruppi = new LinkedHashMap<String, AggregazioneIsr>();
		for (SaldoIsr s : this.<SaldoIsr>getSaldi()) {
			String chiave = null;
			if (GestoreIsr.TIPOLOGIA_EMITTENTE.equals(tipologia)) {
				if (s.getTitoloIsr() != null && s.getTitoloIsr().getEmittente() != null) {
					chiave = s.getTitoloIsr().getEmittente().getIdEmittente();
				}
			} else {
				if (s.getTitolo() == null) {
					s.trovaTitolo();
				}
				if (s.getTitolo() != null) {
					chiave = s.getTitolo().getCodiceRischio();
				}
			}
			if (chiave == null) {
				chiave = "ND";
			}
			AggregazioneIsr gruppo = gruppi.get(chiave);
			if (gruppo == null) {
				gruppo = new AggregazioneIsr();
				gruppo.setDescrizione(chiave);
				gruppi.put(chiave, gruppo);
			}
			gruppo.add(s);
		}
		getAggregazioni().clear();
		for (AggregazioneIsr gruppo : gruppi.values()) {
			add(gruppo);
		}
	}

	/**
	 * Copia staccata: nuove posizioni clonate e misure copiate; le aggregazioni figlie non sono
	 * copiate.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		PtfIsr copia = (PtfIsr) super.clone();
		if (misureIsrAggregazione != null) {
			copia.misureIsrAggregazione = misureIsrAggregazione.clone();
		}
		return copia;
	}
}
