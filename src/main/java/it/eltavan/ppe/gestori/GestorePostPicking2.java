/*
 * Validates and post-processes the weights returned by a picking optimizer, turning them into the
 * final portfolio stored on the request. execute runs two phases in order. inspPh1 builds a
 * portfolio from the raw weights, repeats the pre-picking checks, measures unallocated cash and
 * tries to reinvest it, recording new weights in the request's pTitoliModMap. inspPh2 then
 * rebuilds the portfolio from those recorded weights and, if inspF accepts it, saves it together
 * with VaR, cash, mapping and diagnostics. The request object carries all state between the
 * phases: cash figures, modified weights, the extra cash code and the last suitability result.
 */
package it.eltavan.ppe.gestori;

import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Post-picking manager that takes the optimizer session from the request and writes the resulting
 * portfolios and outcome back onto the same request.
 */
public class GestorePostPicking2 extends GestorePostPickingAbstract {

	private static final Logger logger = Logger.getLogger(GestorePostPicking2.class);

	/**
	 * controlli di pre picking
	 * @param richiesta51
	 * @param p2t
	 * @param ptfF
	 * @param maxNum
	 * @throws RiskEngineException
	 */
	private void inspPP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, PtfIsr ptfF, int maxNum) throws RiskEngineException {
		// The holding count is taken from the built portfolio, while the weight checks read the
		// optimizer's title map directly.
		inspMNP(ptfF, maxNum);
		inspSP(richiesta51, p2t);
		inspPMA(richiesta51, p2t);
	}

	/**
	 * numero max prodotti
	 * @param ptfF
	 * @param maxNum
	 * @throws RiskEngineException
	 */
	private void inspMNP(PtfIsr ptfF, int maxNum) throws RiskEngineException {
		// Only balances with a strictly positive value count, so zero-value positions do not use
		// up the product limit.
		int saldiPos = 0;
		for (SaldoSuitability saldo : ptfF.<SaldoSuitability>getSaldi())
			if (saldo.getCtv() > 0)
				saldiPos++;
		// Example: four positive balances with maxNum 3 are reported through the error manager as
		// a breach of the title limit.
		if (saldiPos > maxNum){
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}
	}

	/**
	 * somma pesi
	 * @param richiesta51
	 * @param p2t
	 * @throws RiskEngineException
	 */
	private void inspSP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		// Example: weights summing to 0.997 with a tolerance of 0.001 differ from 1 by 0.003 and
		// are flagged, but only when SEGNALA_KO_PER_INFO_VINCOLI is on.
		double tot = 0.0;
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values)
			tot += titoloPPE.getPeso();
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && Math.abs(tot - 1.0) > PPEVariablesI.tolleranzaVincoli.doubleValue()){
			logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
		}
	}

	/**
	 * percentuale minima di allocazione
	 * @param richiesta51
	 * @param p2t
	 * @throws RiskEngineException
	 */
	private void inspPMA(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			double pma = titoloPPE.getPercMinimaAllocazione();
			// Titles listed in getMvPtfO and titles with zero weight are skipped. Example: weight
			// 0.018 plus tolerance 0.001 is below a minimum of 0.02, so it is a violation.
			if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && !richiesta51.getMvPtfO().containsKey(codice) && peso > 0.0 && peso + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue() < pma){
				logger.debug("Percentuale minima di allocazione violata: " + codice);
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
			}
		}
	}
	
	/**
	 * @param richiesta51
	 * @param ptf
	 */
	private void processaVar(Richiesta51 richiesta51, PtfIsr ptf) {
		// No VaR is computed for a missing portfolio.
		if (ptf == null)
			return;
		new SupplierVar().processaPtfVar(ptf, richiesta51.getParametriCalcolo());
	}

	/**
	 * @param richiesta51
	 * @param p2t
	 * @return
	 */
	private PtfIsr costruisciPtfPicking(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t){
		// Uses only the optimizer weights and ignores pTitoliModMap, so it reflects the raw
		// picking result; each title becomes a balance through dS, rounded when ROUND_CTV_PP is
		// set.
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values){
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
		}
		return ptfPicking;
	}
	
	/**
	 * @param richiesta51
	 * @param p2t
	 * @return
	 */
	private PtfIsr costruisciPtfFinale(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t){

		PtfIsr ptf = new PtfIsr();
		// A weight recorded during cash reinvestment overrides the optimizer weight for the same
		// code.
		Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values){
			String codice = titoloPPE.getCodice();
			Double p = pTitoliModMap.get(codice);
			double peso = (p == null ? titoloPPE.getPeso() : (double) p);
			dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}
		// The extra cash title is not part of the optimizer map, so it is added only when inspC1
		// set its code and recorded a weight for it.
		String codCashAdd = richiesta51.getCodCashAdd();
		if (codCashAdd != null && !"".equalsIgnoreCase(codCashAdd)){
			Double p = pTitoliModMap.get(codCashAdd);
			if (p != null)
				aggiungiCashAddizionale(richiesta51, ptf, codCashAdd, (double) p);
		}
		//lettura liquidita minima
		dLm(richiesta51, ptf);
		return ptf;
	}

	/**
	 * @param richiesta51
	 * @param p2t
	 * @param codiceTitolo
	 * @param peso
	 * @return
	 */
	private PtfIsr costruisciPtfPicking(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, String codiceTitolo, double peso){
		// Without a target code this falls back to the raw picking portfolio, where recorded
		// modifications are not applied.
		if (codiceTitolo == null || "".equalsIgnoreCase(codiceTitolo))
			return costruisciPtfPicking(richiesta51, p2t);
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values){
			String codice = titoloPPE.getCodice();
			// The peso passed in wins for codiceTitolo; for other titles a recorded changed weight wins.
			Double pMod = richiesta51.getpTitoliModMap().get(codice);
			double pCorr;
			if (codiceTitolo.equalsIgnoreCase(codice))
				pCorr = peso;
			else
				pCorr = pMod != null ? pMod.doubleValue() : titoloPPE.getPeso();
			dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
		}
		return ptfPicking;
	}

	/**
	 * @param richiesta51
	 * @param ptf
	 * @param codice
	 * @param pesoCorrente
	 */
	private void aggiungiCashAddizionale(Richiesta51 richiesta51, PtfIsr ptf, String codice, double pesoCorrente) {
		// A zero or negative weight adds nothing. Otherwise the value is weight times the
		// investable amount, for example 0.02 × 100,000 = 2,000.
		if (pesoCorrente > 0.0){
			double ctvTitolo = pesoCorrente * richiesta51.getParametriPicking().getImportoInvestibile();
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0.0);
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0.0, vr, null, null);
			ptf.add(saldo);
		}
	}
	
	/**
	 * calcola la differenza tra il controvalore investibile ed il controvalore del portafoglio finale
	 * 
	 * @param richiesta51
	 *            la richiesta (viene usata per ottenre l'importo investibile)
	 * @param ptf
	 *            il portafoglio di cui si vuole calcolare il controvalore
	 * @return la differenza come <CODE>Double<CODE>
	 */
	@Override
	protected Double dC(Richiesta51 richiesta51, PtfIsr ptf) {
		
		//Lettura liquidita minima
		PtfIsr ptfT = new PtfIsr();
		try {
			// Minimum liquidity goes onto a copy rather than onto the caller's portfolio. If
			// cloning fails, the empty portfolio created above is used instead.
			ptfT = (PtfIsr) ptf.clone();
		} catch (CloneNotSupportedException e) {
			NullLogger.getLogger("").debug(e);
		}
		dLm(richiesta51, ptfT);

		// Unallocated cash is the investable amount minus the portfolio's value including minimum
		// liquidity.
		return richiesta51.getParametriPicking().getImportoInvestibile() - dCtvPtf(ptfT);
	}

	/**
	 * determina il controvalore del saldo tenendo conto del lotto minimo e dei lotti successivi
	 * 
	 * @param richiesta51
	 *            la richiesta (viene usata per ottenre l'importo investibile)
	 * @param saldo
	 *            il saldo di cui si vuole calcolare il controvalore
	 * @return il controvalore del saldo
	 */
	@Override
	protected double dCtvLM(Richiesta51 richiesta51, SaldoSuitability saldo) {
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		String codiceCompleto = saldo.getCodiceCompleto();
		double lmi = determinaLMI(codiceCompleto);
		double lms = dls(codiceCompleto);
		String modvers = dMlm(codiceCompleto);
		// In multiple mode, value above the first lot must be a whole number of subsequent lots.
		// Otherwise an excess smaller than one subsequent lot is discarded.
		boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
		double capSuc = 0.0;
		double ctvP = saldo.getCtv();
		double r = 0.0;
		// Index 0 and index 1 of the getMvPtfO entry are treated as minimum and maximum weights.
		// Scaled by the investable amount they give the bounds ctvM and ctvMmax, which are 0 when
		// the code has no entry.
		double ctvM = richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0.0 : richiesta51.getMvPtfO().get(codiceCompleto)[0] * importoInvestibile;
		double ctvMmax = richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0.0 : richiesta51.getMvPtfO().get(codiceCompleto)[1] * importoInvestibile;
		// The excess is measured above ctvM when a bound exists and above the minimum lot
		// otherwise, and it is never negative.
		capSuc = ctvM > 0.0 ? max(ctvP - ctvM, 0.0) : max(ctvP - lmi, 0.0);
		r = lms <= capSuc ? 0.0 : capSuc;
		// Example in multiple mode: a value of 12,345, a minimum lot of 5,000 and a subsequent lot
		// of 1,000 give an excess of 7,345 and a remainder of 345, so the result is 12,000.
		// Outside multiple mode the remainder would be 0 and the result 12,345.
		if (modversM)
			r = capSuc <= 0.0 || lms <= 0.0 ? 0.0 : capSuc % lms;
		// Equal positive bounds pin the value at ctvM. A positive but open bound keeps ctvM and
		// trims only the part above it.
		if (ctvM > 0.0 && ctvM == ctvMmax)
			return ctvM;
		else
			if (ctvM > 0.0 && ctvM != ctvMmax)
				return (ctvM + max(floor(ctvP - ctvM - r), 0.0));
			else
				return floor(ctvP - r);
	}
	
	/**
	 * inspector per il cash non allocato
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @throws RiskEngineException
	 */
	private void inspC(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{
		double cashIni = richiesta51.getCashNAIni();
		// A shortfall of 1 or less is treated as fully allocated.
		if (cashIni <= 1.0)
			return;
		logger.debug("Inizio check cash non allocato");
		// Sorting by code, ignoring case, fixes the order in which titles are offered the spare
		// cash.
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>(){

			@Override
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return o1.getCodice().compareToIgnoreCase(o2.getCodice());
			}
			
		});
		
		int numTitoli = listaTitoliPPE.size();
		int nTit = richiesta51.getpTitoliModMap().keySet().size();
		// Each pass of inspC1 changes at most one title. The loop continues only while a pass adds
		// a new key to pTitoliModMap and more than 1 of cash remains. A pass that only overwrites
		// an existing key leaves the size unchanged and ends the loop.
		for (int i = 0; i < numTitoli; i++){
			inspC1(richiesta51, listaTitoliPPE);
			int nTitCurr = richiesta51.getpTitoliModMap().keySet().size();
			if (nTitCurr != nTit && richiesta51.getCashNACurr() > 1.0)
				nTit = nTitCurr;
			else
				break;
		}
		// Cash still left after the titles have been tried goes to the strategy's cash title, if
		// one applies.
		if (richiesta51.getCashNACurr() > 1.0)
			inspC2(richiesta51);
	}
	
	/**
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @throws RiskEngineException
	 */
	private void inspC1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
		while (listaTitoliPPEiterator.hasNext()){
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			// This cast requires the title manager singleton to be a GestoreTitoli2. Titles
			// without a catalogue code are skipped.
			String codiceCatalogo = ((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);
			if (codiceTitolo != null && codiceCatalogo != null){
				double pTit = titoloPPE.getPeso();
				double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo) == null ? 0.0 : (double) richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
				double ctvOp = ctvO / ii;
				// Only titles whose optimizer weight is above their current holding weight (held
				// value divided by the investable amount) are candidates, plus the -1 entry that
				// inspC2 uses for cash.
				if (pTit > ctvOp || pTit == -1.0){
					double maxV = titoloPPE.getMax();
					double lms = dls(codiceCatalogo);
					double lmsp = lms / ii;
					double cashCurrp = cashCurr / ii;
					String modvers = dMlm(codiceTitolo);
					boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
					// In multiple mode the remaining cash must cover at least one subsequent lot.
					if ((maxV == 1.0 || maxV == -1.0) && (!modversM || (modversM && cashCurrp >= lmsp))){
						double p = pTit == -1.0 ? 0.0 : pTit;
						Map<String, Double> t2rp = richiesta51.getT2rp();
						double poa = t2rp == null || t2rp.get(codiceTitolo) == null ? 0.0 : t2rp.get(codiceTitolo);
						// The new weight is capped by both the current weight and the t2rp weight
						// plus the spare cash. Example: investable 100,000, cash 2,000, weight
						// 0.10 and t2rp 0.08 give min(0.12, 0.10) = 0.10.
						double newp = min(min(1.0, p + cashCurr / ii),
										  min(1.0, poa + cashCurr / ii));
						// The trial portfolio applies the new weight only to this code and keeps
						// all other recorded changes.
						PtfIsr ptfF = costruisciPtfPicking(richiesta51, ((SessionePickingAbstract)richiesta51.getSessionePicking()).getP2T(), codiceTitolo, newp);
						dLm(richiesta51, ptfF);
						PtfIsr ptfO = dPtfO(richiesta51, ptfF);
						PtfIsr ptfD = dPtfD(ptfF, ptfO);
						// A non-final suitability check stores its result only when it passes, so
						// a rejected trial does not overwrite the last passing result.
						if(inspSE(richiesta51, ptfO, ptfD, ptfF, false)){
							if (inspAD(richiesta51, ptfO, ptfD, ptfF)){
								// The -1 entry marks the strategy cash title, whose code is
								// remembered so costruisciPtfFinale can add it.
								if (pTit == -1.0)
									richiesta51.setCodCashAdd(codiceTitolo);
								richiesta51.getpTitoliModMap().put(codiceTitolo, newp);
								// Remaining cash is recomputed from the trial portfolio, which
								// already includes minimum liquidity. The method then returns
								// after the first accepted title.
								richiesta51.setCashNACurr(ii - dCtvPtf(ptfF));
								richiesta51.setPtfFmod(true);
								return;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	private void inspC2(Richiesta51 richiesta51) throws RiskEngineException{
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO = richiesta51.getCashNACurr();
		double minCash = strategia.getMinimoCashNonAllocato();
		// Nothing is done if the strategy has no cash title, the cash title is excluded by either
		// exclusion list, or the remaining cash is not positive or is below the strategy minimum.
		if (codiceCash == null || (codiceCash != null && "".equalsIgnoreCase(codiceCash)) ||
			richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash) ||
			richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCash) ||
			cashO <= 0.0 || (cashO > 0.0 && cashO < minCash))
			return;
		// Codes are compared by their fixed part, so a cash title already modified or already in
		// the session blocks the addition.
		Iterator iterator = richiesta51.getpTitoliModMap().keySet().iterator();
		while (iterator.hasNext()){
			String codiceTitolo = (String) iterator.next();
			String codiceF = ((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if (codiceCash.equalsIgnoreCase(codiceF))
				return;
		}
		SessionePickingAbstract sessionePicking = ((SessionePickingAbstract)richiesta51.getSessionePicking()); 
		Map<String, Integer> t2p = sessionePicking.getT2P();
		iterator = t2p.keySet().iterator();
		while (iterator.hasNext()){
			String codiceTitolo = (String) iterator.next();
			String codiceF = ((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if (codiceCash.equalsIgnoreCase(codiceF))
				return;
		}
		// Weight -1 is the marker that inspC1 reads as a new cash title with starting weight 0.
		TitoloPPE t = new TitoloPPE(codiceCash, -1.0);
		List<TitoloPPE> lTit = new ArrayList<TitoloPPE>();
		lTit.add(t);
		inspC1(richiesta51, lTit);
	}
	
	/**
	 * esegue il check di suitability
	 * 
	 * @param richiesta51
	 * @param ptfO
	 * @param ptfD
	 * @param ptfF
	 * @throws RiskEngineException
	 */
	private boolean inspSE(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF, boolean finale) throws RiskEngineException {
		boolean passed;
		Messaggio messaggio = dSE(richiesta51, ptfO, ptfD, ptfF);
		SupplierSuitability supp = new SupplierSuitability();
		supp.processRequest(messaggio);
		Richiesta31 reqSE = (Richiesta31) messaggio.getRichiesta();
		// Outcome codes 0 and 1 count as passing. A final check stores its result on the request
		// even when it fails.
		passed = reqSE.getEsito() == 0 || reqSE.getEsito() == 1;
		if (passed || finale)
			richiesta51.setReqTestSE(reqSE);
		return passed;
	}

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking(); 
		if (sessionePicking != null) {
			RispostaType risposta = sessionePicking.getRisposta();
			// in base allo status del picking vado a decidere cosa fare
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta); 
			// Phase one must run first: it sets the cash figures and the modified weights that
			// phase two reads.
			inspPh2(richiesta51, inspPh1(richiesta51, sessionePicking));
		}
	}

	/**
	 * @param richiesta51
	 * @param p2t
	 * @throws RiskEngineException 
	 */
	private void inspPh2(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		//determina il portafoglio finale
		PtfIsr ptfF = costruisciPtfFinale(richiesta51, p2t);
		// The original and delta portfolios are derived from the final one, so they reflect the
		// reinvested cash.
		PtfIsr ptfO = dPtfO(richiesta51, ptfF);
		PtfIsr ptfD = dPtfD(ptfF, ptfO);
		//inspF_ADandSE
		if (inspF(richiesta51, ptfO, ptfD, ptfF)){
			//costruzione VaR
			processaVar(richiesta51, ptfF);
			//costruisciCash
			richiesta51.setCashNonAllocato(dC(richiesta51, ptfF));
			//salva in richiesta il ptf originale
			richiesta51.setPtfOriginale(ptfO);
			//salva in richiesta il ptf finale
			richiesta51.setPtf(ptfF);
			// The final portfolio is stored both as the portfolio and as the picking portfolio.
			richiesta51.setPtfPicking(ptfF);
			//salva in richiesta il ptf delta
			richiesta51.setPtfDelta(ptfD);
			//modifica l'esito della richiesta
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
			//Processo la mappatura
			GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
			//Processo i diagnostici
			GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
			// The request is marked OK before mapping and diagnostics run, so those steps see the
			// accepted outcome.
			GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
		}
	}

	/**
	 * @param richiesta51
	 * @param sessionePicking
	 * @return
	 * @throws RiskEngineException
	 */
	private Map<Integer, TitoloType> inspPh1(Richiesta51 richiesta51, SessionePickingAbstract sessionePicking) throws RiskEngineException {
		// Phase one works on the optimizer's weights without modifications, and returns the same
		// map for phase two.
		Map<Integer, TitoloType> p2t = sessionePicking.getP2T();
		//determina il portafoglio restituito dal picking
		PtfIsr ptfFi = costruisciPtfPicking(richiesta51, p2t);
		//Eseguo stessi controlli di PRE PICKING
		inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());
		//determina portafoglio origine-delta
		PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);
		PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);
		//inspFi_SE
		if(inspSE(richiesta51, ptfOi, ptfDi, ptfFi, false)){
			// A failed suitability check is only logged here and does not stop processing. The
			// cash redistribution that follows runs in both cases.
			logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			logger.error("Codice SE: 4.1");
		}else{
			logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			logger.error("Codice SE: 4.3");
		}
		//costruisciCash
		double cash = dC(richiesta51, ptfFi);
		//salva in richiesta il cash iniziale
		richiesta51.setCashNAIni(cash);
		// The initial and current cash start equal, and only inspC1 changes the current value
		// afterwards.
		richiesta51.setCashNACurr(cash);
		//inspC
		inspC(richiesta51, (List) sessionePicking.getListaTitoli());
		return p2t;
	}
}
