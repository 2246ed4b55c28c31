package eltavan.riskEngine.isr.supplier;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.isr.model.EmittenteISR;
import eltavan.riskEngine.isr.model.MisureIsr;
import eltavan.riskEngine.isr.model.ParametroFeed;
import eltavan.riskEngine.isr.model.SaldoIsr;

/**
 * Formule del rischio emittente a un anno con LGD stocastica (deviazione sigmaLgd del feed):
 * EL = PD * LGD, UL = sqrt(PD * (LGD^2 + sigmaLgd^2) - EL^2) per unita' di esposizione.
 * Per un portafoglio UL = sqrt(u' R u), con u le UL in valore sommate per emittente e R la
 * matrice di correlazione di default tra emittenti.
 */
public class CalcolatoreIsr
{
	private CalcolatoreIsr() {
	}

	public static double getExpectedLoss(EmittenteISR emittente) {
		return emittente.getPd() * getLgd(emittente);
	}

	public static double getUnexpectedLoss(EmittenteISR emittente) {
		double lgd = getLgd(emittente);
		double sigma = GestoreIsr.getInstance().getParametroFeed().getSigmaLgd();
		double el = emittente.getPd() * lgd;
		return Math.sqrt(Math.max(0, emittente.getPd() * (lgd * lgd + sigma * sigma) - el * el));
	}

	/**
	 * LGD dell'emittente, quella del feed se l'emittente non la ha.
	 */
	private static double getLgd(EmittenteISR emittente) {
		return Double.isNaN(emittente.getLgd()) ? GestoreIsr.getInstance().getParametroFeed().getLgd() : emittente.getLgd();
	}

	/**
	 * Correlazione di default tra due emittenti. Il tipo "F" (l'unico in uso) e' il modello a un
	 * fattore: sqrt(c1 * c2) con c la correlazione di ciascun emittente con il fattore; 1 per
	 * lo stesso emittente, 0 se uno dei due manca.
	 */
	public static double getDefaultCorrelationEmitt(EmittenteISR emittente1, EmittenteISR emittente2, String tipo) {
		if (emittente1 == null || emittente2 == null) {
			return 0;
		}
		if (emittente1.getIdEmittente().equalsIgnoreCase(emittente2.getIdEmittente())) {
			return 1;
		}
		return Math.sqrt(emittente1.getCorrelazione() * emittente2.getCorrelazione());
	}

	/**
	 * EL del singolo nome con la UL data: la radice minore di p * (K - p) = UL^2, con
	 * K = (LGD^2 + sigmaLgd^2) / LGD del feed; K / 2 se UL supera K / 2.
	 */
	public static double getExpectedLossEquivalente(double ul) {
		ParametroFeed feed = GestoreIsr.getInstance().getParametroFeed();
		double k = (feed.getLgd() * feed.getLgd() + feed.getSigmaLgd() * feed.getSigmaLgd()) / feed.getLgd();
		double delta = k * k - 4 * ul * ul;
		return delta < 0 ? k / 2 : (k - Math.sqrt(delta)) / 2;
	}

	/**
	 * Misure ISR di un insieme di posizioni con misure gia' calcolate (le altre contano solo
	 * nell'esposizione): EL e UL in frazione dell'esposizione totale, EL equivalente, EL + UL in
	 * valore, liquidita' media pesata per esposizione (NaN esclusi). Ogni posizione riceve il
	 * suo contributo di Eulero alla UL, ul_i * e_i * (R u)_emittente / UL;
	 * il contributo dell'insieme e' la somma di quelli delle posizioni.
	 */
	public static MisureIsr calcolaMisureAggregate(List<? extends SaldoIsr> saldi) {
		double esposizioneTotale = 0;
		double el = 0;
		double liquidita = 0;
		double esposizioneLiquidita = 0;
		List<EmittenteISR> emittenti = new ArrayList<EmittenteISR>();
		List<Double> ulEmittenti = new ArrayList<Double>();
		for (SaldoIsr s : saldi) {
			double e = s.getEsposizione();
			esposizioneTotale += e;
			MisureIsr m = s.getMisureIsrSaldo();
			if (m == null) {
				continue;
			}
			el += m.getEl1y_perc() * e;
			if (!Double.isNaN(m.getRischioLiquidita())) {
				liquidita += m.getRischioLiquidita() * e;
				esposizioneLiquidita += e;
			}
			int i = indiceEmittente(emittenti, s);
			if (i < 0 && getEmittente(s) != null) {
				emittenti.add(getEmittente(s));
				ulEmittenti.add(0d);
				i = emittenti.size() - 1;
			}
			if (i >= 0) {
				ulEmittenti.set(i, ulEmittenti.get(i) + m.getUl1y_perc() * e);
			}
		}
		int n = emittenti.size();
		double[] ru = new double[n];
		double ul2 = 0;
		for (int a = 0; a < n; a++) {
			for (int b = 0; b < n; b++) {
				ru[a] += getDefaultCorrelationEmitt(emittenti.get(a), emittenti.get(b), "F") * ulEmittenti.get(b);
			}
			ul2 += ulEmittenti.get(a) * ru[a];
		}
		double ul = Math.sqrt(Math.max(0, ul2));
		double contributo = 0;
		for (SaldoIsr s : saldi) {
			MisureIsr m = s.getMisureIsrSaldo();
			if (m == null) {
				continue;
			}
			int i = indiceEmittente(emittenti, s);
			m.setContributoRischioCredito(i >= 0 && ul > 0 ? m.getUl1y_perc() * s.getEsposizione() * ru[i] / ul : 0);
			contributo += m.getContributoRischioCredito();
		}
		MisureIsr misure = new MisureIsr();
		misure.setEl1y_perc(esposizioneTotale > 0 ? el / esposizioneTotale : 0);
		misure.setUl1y_perc(esposizioneTotale > 0 ? ul / esposizioneTotale : 0);
		misure.setEl1y_perc_se(getExpectedLossEquivalente(misure.getUl1y_perc()));
		misure.setRischioLiquidita(esposizioneLiquidita > 0 ? liquidita / esposizioneLiquidita : Double.NaN);
		misure.setRischioCreditoTotale(el + ul);
		misure.setContributoRischioCredito(contributo);
		return misure;
	}

	private static EmittenteISR getEmittente(SaldoIsr s) {
		return s.getTitoloIsr() == null ? null : s.getTitoloIsr().getEmittente();
	}

	private static int indiceEmittente(List<EmittenteISR> emittenti, SaldoIsr s) {
		EmittenteISR e = getEmittente(s);
		for (int i = 0; e != null && i < emittenti.size(); i++) {
			if (emittenti.get(i).getIdEmittente().equalsIgnoreCase(e.getIdEmittente())) {
				return i;
			}
		}
		return -1;
	}
}
