/*
 * Turns the optimizer's reply, held in the picking session, into the final portfolio of a
 * Richiesta51. execute checks the reply status and builds a portfolio from the raw optimizer
 * weights. It then runs basket checks (count of positive holdings, weights summing to one, minimum
 * allocation) and computes unallocated cash, which it tries to spend on listed titles and finally
 * on the strategy's cash title. Those attempts leave their results on the request (pTitoliModMap,
 * cashNACurr, codCashAdd, ptfFmod). dPtfF reads them back to rebuild the final portfolio, with
 * each holding rounded to lots by dLm through dCtvLM, before inspF decides whether the result is
 * stored.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Gestore del post-picking: determina il portafoglio finale a partire dalla risposta dell'ottimizzatore
 * */

public class GestorePostPicking14 extends GestorePostPickingAbstract {
	
	private static final Logger logger = Logger.getLogger(GestorePostPicking14.class);

	/**
	 * Tenta di allocare il cash non allocato residuo sul titolo cash della strategia
	 * @param richiesta51
	 * */

	protected void inspCna2(Richiesta51 richiesta51) throws RiskEngineException {
		// Gives up when no cash title is configured, when it is excluded from the portfolio in
		// essere, or when residual cash is zero or below the strategy minimum (e.g. 500 of cash
		// against a minimum of 1000 returns here).
		Strategia strategia  = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO =  richiesta51.getCashNACurr();
		double minCash =  strategia.getMinimoCashNonAllocato();
		if(codiceCash==null || (codiceCash!=null && "".equalsIgnoreCase(codiceCash)) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash) || cashO<=0 || (cashO>0 && cashO<minCash)) {
			return;
		}
		// The strategy-request exclusion list holds keys made of the code followed by its ISIN, so
		// the key is built the same way before the lookup.
		String codiceIsin = ((GestoreTitoli14)GestoreTitoliAbstract.getInstance()).getIsin(codiceCash);
		String codiceCaricamento = codiceCash+codiceIsin;
		if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
			return;
		}
		// If any title that already has a modified weight shares its fixed part with the cash
		// code, the cash title is already in play and nothing is added.
		Iterator iterator = richiesta51.getpTitoliModMap().keySet().iterator();
		while (iterator.hasNext()){
			String codiceTitolo = (String) iterator.next();
			String codiceF = ((GestoreTitoli14)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if(codiceCash.equalsIgnoreCase(codiceF)) {
				return;
			}
		}
		// The same check runs over the session's title-to-position map, so a cash title that is
		// already in the optimizer universe is not added a second time.
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract) richiesta51.getSessionePicking();
		Map<String,Integer> t2p = sessionePicking.getT2P();
		iterator = t2p.keySet().iterator();
		while (iterator.hasNext()){
			String codiceTitolo = (String) iterator.next();
			String codiceF = ((GestoreTitoli14)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if(codiceCash.equalsIgnoreCase(codiceF)) {
				return;
			}
		}
		// Weight -1 marks a title outside the optimizer reply: inspCna1 then starts it from zero,
		// skips the comparison with the original countervalue, adds it through dSc and records it
		// as codCashAdd.
		TitoloPPE t = new TitoloPPE(codiceCash,-1);
		List<TitoloPPE> lTit = new ArrayList<TitoloPPE>();
		lTit.add(t);
		inspCna1(richiesta51,lTit);
	}

	/**
	 * Elabora la risposta dell'ottimizzatore e determina il portafoglio finale
	 * @param messaggio
	 * */

	@Override
	public void execute(Messaggio messaggio ) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract) richiesta51.getSessionePicking();
		// Without a picking session the method does nothing and the request keeps its previous
		// state.
		if(sessionePicking!=null){				
			RispostaType risposta = sessionePicking.getRisposta();
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);
			Map<Integer, TitoloType> p2t = sessionePicking.getP2T();
			// This first portfolio uses only the optimizer weights with no lot rounding; it feeds
			// the basket checks, the logged suitability test and the cash computation.
			PtfIsr ptfFi = dPtf(richiesta51,p2t);		
			// controlli paniere
			inspPP(richiesta51, p2t, ptfFi,sessionePicking.getMaxNumeroProdotti());
			PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);
			PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);
			if(logger.isDebugEnabled()){
				logger.debug("*******TEST ADEGUATEZZA********");
				logger.debug("Ptf Orig: ");
				GestorePortafogli.stampa(ptfOi, false);
				logger.debug("Ptf Delta: ");
				GestorePortafogli.stampa(ptfDi, false);
				logger.debug("Ptf Finale: ");
				GestorePortafogli.stampa(ptfFi, false);
			}
			// The outcome is only logged; processing continues either way.
			if(inspS(richiesta51, ptfOi, ptfDi, ptfFi, false)){
				logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}else{
				logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}
			// Initial and current unallocated cash start equal; inspCna reads the initial value
			// and its helpers lower the current one.
			double cash = dC(richiesta51,ptfFi);
			richiesta51.setCashNAIni(cash);
			richiesta51.setCashNACurr(cash);
			List<TitoloPPE> listaTitoli = (List) sessionePicking.getListaTitoli();
			// May write new weights into pTitoliModMap and set codCashAdd, which is why the final
			// portfolio is rebuilt only after this call.
			inspCna(richiesta51,listaTitoli);
			// - check titoli che potrebbero avere un peso non nullo allocati nel ptf originale 
			PtfIsr ptfF = dPtfF(richiesta51,p2t);
			PtfIsr ptfO = dPtfO(richiesta51, ptfF);
			PtfIsr ptfD = dPtfD(ptfF,ptfO);						
			// Cash left over after lot rounding; inspF inserts it as a fictitious holding for the
			// last suitability test.
			richiesta51.setCashNonAllocato(dCnaLm(richiesta51, ptfF));
			// Portfolios, measures, mapping and diagnostics are stored only when inspF passes.
			if(inspF(richiesta51,ptfO, ptfD, ptfF)){
				dM(richiesta51, ptfF);
				richiesta51.setPtfOriginale(ptfO);
				richiesta51.setPtf(ptfF);
				richiesta51.setPtfPicking(ptfF);
				richiesta51.setPtfDelta(ptfD);
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
				GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
			}
		}
	}

	/**
	 * Calcola il portafoglio finale applicando i pesi modificati dei titoli
	 * @param richiesta51
	 * @param p2t
	 * */
	
	protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t){
		PtfIsr ptf = new PtfIsr();
		Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			// A weight recorded by the cash-allocation steps overrides the optimizer weight for
			// the same code.
			Double p = pTitoliModMap.get(codice);
			double peso  = (p==null) ? titoloPPE.getPeso():p.doubleValue();
			dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}		
		//TITOLO CASH DI COMPENSAZIONE
		String codCashAdd = richiesta51.getCodCashAdd();
		if(codCashAdd!=null && !"".equalsIgnoreCase(codCashAdd)){
			Double p = pTitoliModMap.get(codCashAdd);
			if(p!=null){
				dSc(richiesta51, ptf, codCashAdd, p);
			}
		}
		// Lot rounding runs after all holdings are inserted.
		dLm(richiesta51, ptf);
		return ptf;
	}
	
	@Override
	protected double dCtvLM(Richiesta51 richiesta51, SaldoSuitability saldo) {
		// Returns the lot-rounded countervalue of one holding from its unrounded ctv, the minimum
		// lot (lmi), the lot step (lms) and the lot mode.
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		String codiceCompleto = saldo.getCodiceCompleto();
		double lmi = determinaLMI(codiceCompleto);
		double lms = dls(codiceCompleto);
		String modvers = dMlm(codiceCompleto);
		boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
		double capSuc = 0.0;
		double ctvP = saldo.getCtv();
		double r = 0.0;
		// When the code appears in mvPtfO, the first and second array entries, scaled by the
		// investable amount, give ctvM and ctvMmax; otherwise both are zero.
		double ctvM = richiesta51.getMvPtfO().get(codiceCompleto)==null? 0.0:richiesta51.getMvPtfO().get(codiceCompleto)[0]*importoInvestibile;		
		double ctvMmax = richiesta51.getMvPtfO().get(codiceCompleto)==null? 0.0:richiesta51.getMvPtfO().get(codiceCompleto)[1]*importoInvestibile;		
		BigDecimal ctvPBD = BigDecimal.valueOf(ctvP);
		BigDecimal ctvMBD = BigDecimal.valueOf(ctvM);
		// capSuc is the amount above ctvM for a title present in mvPtfO, or above the minimum lot
		// otherwise, never negative.
		capSuc = ctvM > 0.0?
				Math.max(ctvPBD.subtract(ctvMBD).doubleValue(),0.0):
				Math.max(ctvPBD.subtract(BigDecimal.valueOf(lmi)).doubleValue(),0.0);
		// r becomes zero when the excess covers at least one lot step; otherwise it is the whole
		// excess, so it is trimmed off.
		r = lms <= capSuc ? 0.0 : capSuc;
		// Equal positive entries pin the countervalue to ctvM.
		if(ctvM > 0.0 && ctvM == ctvMmax){
			return ctvM;
		}else if(r == 0.0 && !modversM){
			// Without multiple mode, ctv is floored to the ARROTONDAMENTO_FINALE_LMS step but kept
			// at least lmi+lms; with a step of 100, ctvP 12345 and lmi+lms 5000 this gives 12300.
			return Math.max(Math.floor(ctvP/PPEVariablesI.ARROTONDAMENTO_FINALE_LMS.doubleValue())*PPEVariablesI.ARROTONDAMENTO_FINALE_LMS.doubleValue(),lmi+lms);
		}else{
			if(modversM){
				// Multiple mode keeps the excess an exact multiple of lms: ctvP 12500, lmi 5000,
				// lms 1000 gives capSuc 7500, r 500 and a result of 12000, computed in BigDecimal.
				r = (capSuc <= 0.0 || lms <= 0.0) ? 0.0 : BigDecimal.valueOf(capSuc).remainder(BigDecimal.valueOf(lms)).doubleValue();
			}else{
				// Here r equals capSuc, so a title present in mvPtfO falls back to ctvM, never
				// below it.
				if(ctvM>0.0 && ctvM != ctvMmax){
					return Math.max(Math.floor(ctvP-r), ctvM);
				}
			}
			BigDecimal rBD = BigDecimal.valueOf(r);
			// Without multiple mode this trims to the minimum lot: ctvP 5500, lmi 5000, lms 1000
			// gives capSuc 500, r 500 and a result of 5000.
			return modversM ? ctvPBD.subtract(rBD).doubleValue() : Math.floor(ctvP - r);
		}
	}	
	
	/**
	 * Walks the titles in list order and stops at the first accepted increase or at the first
	 * accepted test that would free cash, so at most one title changes per call.
	 */
	protected void inspCna1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
		
		while(listaTitoliPPEiterator.hasNext()){
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			String codiceCatalogo = ((GestoreTitoli14)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);
			// Titles without a catalog code cannot be given lot rules and are skipped.
			if(codiceTitolo ==null || codiceCatalogo == null) 
				continue;	
			double pTit = titoloPPE.getPeso();
			double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo)==null ? 0.0: richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo).doubleValue(); 
			double ctvOp = ctvO/ii;
			
			// Only titles weighted above their original share (ctvO/ii), or marked -1, are
			// candidates for extra cash.
			if(pTit>ctvOp || pTit==-1){
				double maxV = titoloPPE.getMax();
				double lms = dls(codiceCatalogo); 
				double lmsp = lms/ii;

				double cashCurrp = cashCurr/ii;
				double lmip = determinaLMI(codiceTitolo)/ii;
				// The starting weight is zero for -1 titles, and a weight already recorded by a
				// previous pass takes precedence.
				double p = pTit==-1 ? 0 : pTit;
				Double pmod = richiesta51.getpTitoliModMap().get(codiceTitolo);
				p = pmod!=null ? pmod : p;
				
				String modvers = dMlm(codiceTitolo);
				boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
				
				// Without multiple mode the needed increment depends on p: with ii 100000, lmi
				// 5000, lms 1000 and a step of 500, a = b = 0.06, so p 0.07 needs only one step
				// (0.005), while p below a needs a full lms.
				if(!modversM){
					double pArr =  PPEVariablesI.ARROTONDAMENTO_FINALE_LMS.doubleValue()/ii;
					double a = lmip+lmsp;
					double b = (Math.ceil(a/pArr)*pArr);
					lmsp = p>=a ? (p>=b? pArr : (b - a)) : lmsp;
				}
				logger.debug("-- POLMONE per "+codiceCatalogo+" --");
				logger.debug("CNA residuo: "+cashCurr);
				logger.debug("lms: "+(lmsp*ii));
				// Requires a max weight of 1 or -1 and enough residual cash, as a fraction, to
				// cover the increment.
				if((maxV==1 || maxV==-1) && cashCurrp>=lmsp ){ // se almeno un lms diviso il peso attribuito al titolo è disponibile come cna
					Map<String, Double> t2rp = richiesta51.getT2rp(); 
					double poa = (t2rp==null || t2rp.get(codiceTitolo)==null) ? 0.0 : t2rp.get(codiceTitolo);
					// Adds all residual cash to both the current weight and the weight fixed in
					// T2rp, keeps the smaller, capped at 1: p 0.10, poa 0.12 and cash 2000 out of
					// 100000 give 0.12.
					double newp = Math.min(Math.min(1, p+(cashCurr/ii)), Math.min(1, poa+(cashCurr/ii)));
					PtfIsr ptfF = dPtf( 
							richiesta51,
							((SessionePickingAbstract)richiesta51.getSessionePicking()).getP2T(),
							codiceTitolo,
							newp
					);
					// A -1 title is not in p2t, so dPtf ignores it and it must be inserted here.
					if(pTit==-1) dSc(richiesta51, ptfF, codiceTitolo, newp);
					// The candidate is lot-rounded before both the suitability and the inspAD
					// tests.
					dLm(richiesta51, ptfF);
					PtfIsr ptfO =  dPtfO(richiesta51, ptfF);
					PtfIsr ptfD=  dPtfD(ptfF, ptfO);	
					if(inspS(richiesta51, ptfO, ptfD, ptfF, false) && inspAD(richiesta51, ptfO, ptfD, ptfF)){
						double currCash = ii - dCtvPtf(ptfF);
						// If rounding leaves more cash than before, the change would not reduce
						// unallocated cash, so it is dropped and no further title is tried in this
						// call.
						if(currCash > richiesta51.getCashNACurr()){
							return;
						}
						if(pTit==-1) richiesta51.setCodCashAdd(codiceTitolo);
						richiesta51.getpTitoliModMap().put(codiceTitolo, newp);
						richiesta51.setCashNACurr(currCash);
						// The flag makes inspF skip its adequacy checks on the modified portfolio.
						richiesta51.setPtfFmod(true);
						return;
					}
				}					
			}
		}
	}
	/**
	 * Verifica che il numero di titoli con controvalore positivo non superi il massimo consentito
	 * @param ptfF
	 * @param maxNum
	 * @throws RiskEngineException
	 * */
	
	private void inspMaxP(PtfIsr ptfF, int maxNum) throws RiskEngineException {
		// Only holdings with strictly positive countervalue count; exceeding maxNum raises
		// MAX_NUM_TITOLI_NON_RISPETTATO.
		int saldiPos = 0;
		for (Iterator iterator = ptfF.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if(saldo.getCtv()>0){
				saldiPos++;
			}
		}
		if(saldiPos > maxNum){
			// E19
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}
	}
	
	private void inspSp(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		// Sums the optimizer weights; an error is raised only when SEGNALA_KO_PER_INFO_VINCOLI is
		// on and the sum is farther from 1 than tolleranzaVincoli.
		double tot =0;
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			tot +=titoloPPE.getPeso();
		}
		// se la somma dei pesi non è unitaria
		if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && Math.abs(tot-1)>PPEVariablesI.tolleranzaVincoli.doubleValue()){
			// E20
			logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
		}
	}
	
	protected void inspPP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t,PtfIsr ptfF, int maxNum) throws RiskEngineException {
		// Checks run in this order: holding count, weight sum, then minimum allocation, and the
		// first failure raises.
		inspMaxP(ptfF,maxNum);
		inspSp(richiesta51, p2t);
		inspPa(richiesta51, p2t);
	}

	protected void dM(Richiesta51 richiesta51, PtfIsr ptf) {
		// A null portfolio is skipped; otherwise VaR is processed before the ISR measures with the
		// default grouping.
		if(ptf==null){
			return;
		}
		new SupplierVar().processaPtfVar(ptf, richiesta51.getParametriCalcolo());
		ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),
				GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
	}	

	private void inspPa(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			double pma = titoloPPE.getPercMinimaAllocazione();
			// Titles already in mvPtfO are exempt; with a tolerance of 0.001, weight 0.01 against
			// a minimum of 0.02 gives 0.011 < 0.02 and raises.
			if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && 
			// se il titolo non e' nel ptf in essere
			!(richiesta51.getMvPtfO().containsKey(codice)) && 
			// se viene allocato
			peso>0 && 
			// se !(allocazione-tolleranza)>= perc minima con arrotondamento di tolleranza
			(peso+PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue()) < pma){
				// E21
				logger.debug("Percentuale minima di allocazione violata: "+codice);
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
			}
		}
	}
	/** Costruisce il portafoglio di picking con i pesi restituiti dall'ottimizzatore **/
	
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t){
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		// The ROUND_CTV_PP flag is passed on so dS decides how countervalues are rounded.
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
		}
		return ptfPicking;
	}

	/** 
	 * Costruisce il portafoglio di picking con i pesi modificati
	 * Utilizzato in caso di check su un singolo titolo
	 * **/
	
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t, String codiceTitolo, double peso){
		// An empty or null code falls back to the raw optimizer weights, which ignores
		// pTitoliModMap entirely.
		if(codiceTitolo==null || "".equalsIgnoreCase(codiceTitolo)) return dPtf(richiesta51, p2t);
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			// codiceTitolo takes peso; for the other titles a recorded modified weight wins.
			Double pMod = richiesta51.getpTitoliModMap().get(codice);
			double pCorr = 0;
			if(codiceTitolo.equalsIgnoreCase(codice)){
				pCorr = peso;
			}else{
				pCorr = pMod!=null ? pMod : titoloPPE.getPeso();
			}
			dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
		}
		return ptfPicking;
	}
	
	/** 
	 * Inserisce i dati di un saldo in un portafoglio di tipo PTF_SUITABILITY
	 * Utilizzato in caso di check di cash non allocato sul titolo di scelta
	 * **/
	protected void dSc(Richiesta51 richiesta51, PtfIsr ptf, String codice, double pesoCorrente){
		// Non-positive weights add nothing; quantity is derived against the portfolio in essere
		// with no explicit countervalue.
		if(pesoCorrente>0){
			double ctvTitolo = pesoCorrente * richiesta51.getParametriPicking().getImportoInvestibile();
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0d);
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0, Double.valueOf(vr), null, null);
			GestorePPEUtils.updQty(richiesta51.getPtfInEssere(), saldo, null);
			ptf.add(saldo);
		}
	
	}
	
	@Override
	protected void dLm(Richiesta51 richiesta51, PtfIsr ptfPicking){
		// T2rp is filled only by the call that finds it null, with weights over the original
		// investable amount, so it keeps the shares of the first rounded portfolio.
		double ii = richiesta51.getImportoInvestibileOriginale();
		boolean trp = richiesta51.getT2rp()==null; // p titoli originale e quindi riferito al paniere intero
		if(trp){
			richiesta51.setT2rp(new HashMap<String, Double>());
		}
		PtfIsr ptfO = richiesta51.getPtfInEssere();
		for (Iterator iterator = ptfPicking.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			String codiceCompleto = saldo.getCodiceCompleto();
			logger.debug("saldo pre-arrotondamento\t"+codiceCompleto+"\t"+saldo.getCtv());
			double ctv = dCtvLM(richiesta51, saldo);
			if(trp){
				richiesta51.getT2rp().put(codiceCompleto, ctv/ii);
			}
			logger.debug("saldo post-arrotondamento\t"+codiceCompleto+"\t"+ctv);
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceCompleto, ctv, 0d);
			saldo.setCtv(ctv);
			saldo.setValoreRichiesta(vr);
			// Quantity is recomputed from the rounded countervalue against the portfolio in
			// essere.
			GestorePPEUtils.updQty(ptfO, saldo, ctv);
		}
	}	

	/**
	 * Verifica che non rimanga cash allocabile su altri titoli
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @throws RiskEngineException 
	 * */
	
	protected void inspCna(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		double cashIni = richiesta51.getCashNAIni();
		// Unallocated cash up to 1 is treated as negligible.
		if(cashIni<=1){ // cash non allocato trascurabile
			return;
		}	
		logger.debug("Inizio check cash non allocato");
		// Sorting by code, ignoring case, fixes the order in which inspCna1 tries titles.
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>(){
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return o1.getCodice().compareToIgnoreCase(o2.getCodice());				
			}
		});
		int numTitoli = listaTitoliPPE.size();
		int nTit  = richiesta51.getpTitoliModMap().keySet().size();
		// Repeats inspCna1 at most once per title, stopping when no new key entered pTitoliModMap
		// (updating an existing key does not count) or cash drops to 1 or less.
		for(int i=0;i<numTitoli;i++){				
			inspCna1(richiesta51, listaTitoliPPE);
			int nTitCurr  = richiesta51.getpTitoliModMap().keySet().size();
			if(nTitCurr==nTit || richiesta51.getCashNACurr()<=1){
				break;
			}else{
				nTit = nTitCurr;
			}
		}
		// Only then is the strategy's cash title tried.
		if(richiesta51.getCashNACurr()>1){
			inspCna2(richiesta51);
		}
	}
	
	@Override
	protected boolean inspF(Richiesta51 richiesta51,PtfIsr ptfO,PtfIsr ptfD,PtfIsr ptfF) throws RiskEngineException{
		//test adeguatezza durante il post picking
		if((!richiesta51.isPtfFmod()) && !inspAD(richiesta51,ptfO,ptfD, ptfF) && PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue()){
			GestoreErroriAbstract.getInstance().generaEccezione("13");
		}
		double cna = richiesta51.getCashNonAllocato();
		// Inserisco il Titolo di Cash Non allocato
		String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
		SaldoSuitability so  = new SaldoSuitability();
		so.setCodice(codiceTitoloTest);
		so.setCtv(0);
		so.setValoreRichiesta(0);
		so.setQuantita(0);
		so.trovaTitolo();
		ptfO.add(so);
		SaldoSuitability sf  = new SaldoSuitability();
		sf.setCodice(codiceTitoloTest);
		sf.setCtv(cna);
		sf.setValoreRichiesta(cna);
		sf.setQuantita(cna);
		sf.trovaTitolo();
		ptfF.add(sf);
		SaldoSuitability sd  = new SaldoSuitability();
		sd.setCodice(codiceTitoloTest);
		sd.setCtv(cna);
		sd.setValoreRichiesta(cna);
		sd.setQuantita(cna);
		sd.trovaTitolo();
		ptfD.add(sd);
		// Test suitability
		if(!richiesta51.isPtfFmod()){
			// The extended suitability test runs only on an unmodified portfolio; on failure the
			// last final saldo is removed and false is returned.
			if(!inspS(richiesta51,ptfO, ptfD,ptfF,true)) {
				// Elimino i titoli inseriti per il test e passo al test successivo sul Ptf successivo
				ptfF.getSaldi().remove(ptfF.getSaldi().size() - 1);
				return false;
			}
		}
		// Elimino i titoli inseriti per il test e passo al test successivo sul Ptf successivo
		ptfF.getSaldi().remove(ptfF.getSaldi().size() - 1);
		ptfO.getSaldi().remove(ptfO.getSaldi().size() - 1);
		ptfD.getSaldi().remove(ptfD.getSaldi().size() - 1);
		return true;
	}	
}
