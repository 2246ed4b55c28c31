package eltavan.riskEngine.var.supplier;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.supplier.Supplier;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.var.dataObject.RichiestaVar;
import eltavan.utility.RiskEngineException;

/**
 * Calcolo del rischio di mercato per simulazione storica. Sugli n scenari la coda e' formata
 * dai k = max(1, ceil(n * (100 - alfa) / 100)) scenari peggiori: il VaR e' la k-esima perdita
 * maggiore, il CVaR la media delle k perdite maggiori.
 */
public class SupplierVar extends Supplier
{
	private static final Logger LOGGER = Logger.getLogger(SupplierVar.class);

	/**
	 * Elabora il portafoglio di una richiesta VaR con i suoi parametri di calcolo.
	 */
	public void processRequest(Messaggio messaggio) throws RiskEngineException {
		RequestObject richiesta = messaggio.getRichiesta();
		if (richiesta instanceof RichiestaVar && ((RichiestaVar) richiesta).getPtf() != null) {
			RichiestaVar richiestaVar = (RichiestaVar) richiesta;
			processaPtfVar(richiestaVar.getPtf(), richiestaVar.getParametriCalcolo());
		}
	}

	/**
	 * Misure di mercato del portafoglio, salvate sul portafoglio stesso: misure dei titoli, del
	 * portafoglio e di ogni aggregazione, marginali rispetto al portafoglio e loro quote,
	 * statistiche.
	 */
	public void processaPtfVar(PTF ptf, IParametriCalcolo parametri) {
		LOGGER.debug("processaPtfVar " + parametri.getAlfa() + "/" + parametri.getHp() + "/" + parametri.getNumScenari());
		ptf.calcolaTutteMisureRischio(parametri);
		double totale = ptf.calcolaTuttiMarginal(parametri, ptf);
		ptf.calcolaTuttiMarginalPerc(totale, ptf);
		ptf.calcolaStatistiche();
	}

	/**
	 * Misure da una serie di rendimenti di scenario: var (frazione), varp e cvarp (percentuali),
	 * risksize (deviazione standard campionaria, percentuale).
	 */
	public static Misure calcolaMisure(double[] rendimenti, double alfa) {
		int[] coda = indiciCoda(rendimenti, alfa);
		double somma = 0;
		for (int i : coda) {
			somma -= rendimenti[i];
		}
		double var = -rendimenti[coda[coda.length - 1]];
		double media = 0;
		for (double r : rendimenti) {
			media += r / rendimenti.length;
		}
		double scarti = 0;
		for (double r : rendimenti) {
			scarti += (r - media) * (r - media);
		}
		Misure misure = new Misure();
		misure.setVar(var);
		misure.setVarp(var * 100);
		misure.setCVarp(somma / coda.length * 100);
		misure.setRisksize(rendimenti.length > 1 ? Math.sqrt(scarti / (rendimenti.length - 1)) * 100 : 0);
		return misure;
	}

	/**
	 * Indici dei k scenari peggiori, dal peggiore.
	 */
	public static int[] indiciCoda(final double[] rendimenti, double alfa) {
		int k = Math.max(1, (int) Math.ceil(rendimenti.length * (100 - alfa) / 100 - 1e-9));
		Integer[] indici = new Integer[rendimenti.length];
		for (int i = 0; i < indici.length; i++) {
			indici[i] = i;
		}
		Arrays.sort(indici, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(rendimenti[a], rendimenti[b]);
			}
		});
		int[] coda = new int[Math.min(k, indici.length)];
		for (int i = 0; i < coda.length; i++) {
			coda[i] = indici[i];
		}
		return coda;
	}
}
