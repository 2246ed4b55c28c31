/*
 * Post-processes the optimizer's picking result for a Richiesta51. It first checks the raw
 * solution's product count, weight sum and minimum allocations, then builds the original, delta
 * and final portfolios. If enough cash is left unallocated, it tries to raise one security's
 * weight per round until no change is accepted or less than 1 of cash remains. Accepted weights go
 * into the request's pTitoliModMap and are reused by every later portfolio build, while cashNACurr
 * tracks the remaining cash. A last adequacy check runs with the unallocated cash added as a
 * fictitious saldo, and only if it passes are portfolios, risk measures, mapping and diagnostics
 * stored on the request.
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
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Keeps no instance fields; every intermediate value, including modified weights and current cash,
 * is read from and written to the Richiesta51 passed to each method.
 */
public class GestorePostPicking18 extends GestorePostPickingAbstract {
	private static final Logger logger = Logger.getLogger(GestorePostPicking18.class);

	//**********************************************************************
	protected void inspCna2(Richiesta51 richiesta51) 
			throws 
			RiskEngineException{
		// Last step of the cash check: if the strategy names a cash security for unallocated cash,
		// tries to place the remaining cash on it through inspCna1.
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO = richiesta51.getCashNACurr();
		double minCash =  strategia.getMinimoCashNonAllocato();
		// Gives up when no cash security is configured, when it is excluded by the existing
		// portfolio, when no cash remains, or when the remaining cash is below the strategy
		// minimum; e.g. with minCash 500 and cashO 300 nothing is done.
		if (codiceCash == null || (codiceCash != null && "".equalsIgnoreCase(codiceCash))
				|| richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash)
				|| cashO <= 0 || (cashO > 0 && cashO < minCash) ){
			return;
		}
  
		GestoreTitoli18 gestoreTitoli18 = (GestoreTitoli18)GestoreTitoliAbstract.getInstance();
		String codiceIsin = gestoreTitoli18.getIsin(codiceCash);
		// The strategy exclusion list is checked with code and ISIN concatenated, so the lookup
		// key is built the same way.
		String codiceCaricamento = codiceCash+codiceIsin;
		if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().
				contains(codiceCaricamento)){
			return;
		}

		// A weight of -1 marks a cash addition: inspCna1 then skips the tolerance test, starts
		// from weight 0, adds the saldo through dSc and records the code as codCashAdd when
		// accepted.
		TitoloPPE t = new TitoloPPE(codiceCash, -1.0);
		List<TitoloPPE> lTit = new ArrayList<>();
		lTit.add(t);
    	inspCna1(richiesta51, lTit);
	}
	//********************************************************************** 
	@Override
	public void execute(Messaggio messaggio) 
		throws 
		RiskEngineException  {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking();
		// Without a picking session the request is left untouched.
		if (sessionePicking!=null){
			RispostaType risposta = sessionePicking.getRisposta();
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);
			Map<Integer, TitoloType> p2t = sessionePicking.getP2T();
			//Costruisco il portafoglio finale scevro di verifiche sul cash non allocato
			PtfIsr ptfFi = dPtf(richiesta51, p2t);
			
			// Checks on the raw solution: product count against the session maximum, weight sum
			// and minimum allocation, each of which may report an error through
			// GestoreErroriAbstract.
			inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());
			
			PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);
			PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);

			if (logger.isDebugEnabled()){
				logger.debug("*******TEST ADEGUATEZZA********");
				logger.debug("Ptf Orig: ");
	    		GestorePortafogli.stampa(ptfOi, false);
				logger.debug("Ptf Delta: ");
	    		GestorePortafogli.stampa(ptfDi, false);
				logger.debug("Ptf Finale: ");
	    		GestorePortafogli.stampa(ptfFi, false);
	    	}
//TODO Gestione soluzioni non adeguate (al MOMENTO LE AVVISO)

			if (inspS(richiesta51, ptfOi, ptfDi, ptfFi, false)){
				logger.debug("La soluzione restituita dall'ottimizzatore "
						+ "e' adeguata per il Suitability, procedo con i lotti "
						+ "successivi ed il polmone");
			}
			else{
				logger.debug("La soluzione restituita dall'ottimizzatore "
						+ "NON e' adeguata per il Suitability, procedo con i "
						+ "lotti successivi ed il polmone");
			}
			
			// Initial and current unallocated cash start equal; inspCna uses the initial value to
			// decide whether to try and lowers the current value as changes are accepted.
			double cash = dC(richiesta51, ptfFi);
			richiesta51.setCashNAIni(cash);
			richiesta51.setCashNACurr(cash);
			//Check cash non allocato
			inspCna(richiesta51, (List) sessionePicking.getListaTitoli());

			// Portfolios are rebuilt with dPtfF so that weights changed during the cash check, and
			// any added cash security, are included.
			PtfIsr ptfF = dPtfF(richiesta51, p2t);
			PtfIsr ptfO = dPtfO(richiesta51, ptfF);
			PtfIsr ptfD = dPtfD(ptfF, ptfO);
			richiesta51.setCashNonAllocato(dCnaLm(richiesta51, ptfF));
			
			// Results are stored only when the final check passes; dM first computes VaR and ISR
			// measures on the final portfolio.
			if (inspF(richiesta51, ptfO, ptfD, ptfF)){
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
	
	//**********************************************************************
	protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t){
		// Each solution security takes its modified weight from pTitoliModMap when present,
		// otherwise the optimizer's weight.
		PtfIsr ptf = new PtfIsr();
		Map <String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		//Salvo in portafoglio i titoli della soluzione
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			Double p = pTitoliModMap.get(codice);
			double peso = (p==null?titoloPPE.getPeso():p);
			dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}
		
		// The cash security added by inspCna1 is not in p2t, so it is added separately and only if
		// its modified weight was recorded.
		String codCashAdd = richiesta51.getCodCashAdd();
		if (codCashAdd != null && !"".equalsIgnoreCase(codCashAdd)){
			Double p = pTitoliModMap.get(codCashAdd);
			if (p != null){
				dSc(richiesta51, ptf, codCashAdd, p);
			}
		}
		
		//Combino eventuali lotti minimi multipli
		dLm(richiesta51, ptf);
		return ptf;
	}

	//**********************************************************************
	protected void inspCna1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) 
			throws 
			RiskEngineException{
		// Scans the list in order and accepts at most one weight increase per call: the first
		// candidate whose trial portfolio passes inspS and inspAD without raising unallocated cash
		// is recorded, then the loop ends.
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		ListIterator<TitoloPPE> listaTitoliPPEiterator = 
				listaTitoliPPE.listIterator();
		while(listaTitoliPPEiterator.hasNext()){
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			GestoreTitoli18 gestoreTitoli18 = 
					(GestoreTitoli18)GestoreTitoliAbstract.getInstance();
			String codiceCatalogo = gestoreTitoli18.getCodiceCatalogo(codiceTitolo);
			// Securities without a catalogue code, or already modified, are skipped, so each code
			// is raised at most once.
			if (codiceTitolo == null 
					|| codiceCatalogo == null
					|| richiesta51.getpTitoliModMap().containsKey(codiceTitolo)){
				continue;
			}

			//Peso richiesto dall'ottimizzatore
			//***************************************
			double pTit = titoloPPE.getPeso();
			// Existing value becomes a weight of the investable amount; e.g. ctvO 2,000 on ii
			// 100,000 gives 0.02.
			double ctvO = (richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo)==null?0:
				richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo).doubleValue());
			double ctvOp = ctvO/ii;
			// Only securities the optimizer moved from their existing weight by more than the
			// tolerance are candidates; e.g. pTit 0.05 against ctvOp 0.02 differs by 0.03. The -1
			// cash entry always passes.
			if (!(Math.abs(pTit-ctvOp) > PPEVariablesI.TOLL_INCREMENTO_PESI_PICKING.doubleValue()) && pTit != -1){
				continue;
			}
			//***************************************
			
			double maxV = titoloPPE.getMax();
			double lms = dls(codiceCatalogo);
			double lmsp = lms/ii;
			double cashCurrp = cashCurr/ii;
			
			//***************************************
			//Lotto minimo multiplo: serve cash sufficiente per almeno un lotto
			//***************************************
			String modvers = dMlm(codiceTitolo);
			// For multiple-minimum-lot securities the remaining cash must cover at least one lot,
			// otherwise the security is skipped.
			boolean modversM = 
					modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
			if (modversM && (modversM && !(cashCurrp >= lmsp)) ){
				continue;
			}

			double p = (pTit == -1?0:pTit);
			//***************************************
			//Peso in essere sul PoA, usato come base per il nuovo peso
			//***************************************
			Map <String, Double> t2rp = richiesta51.getT2rp();
			double poa = (t2rp != null && t2rp.get(codiceTitolo) != null ? t2rp.get(codiceTitolo)
					: 0.0);
			// Room to add is the smaller of the remaining cash as a weight and the gap between the
			// maximum and the PoA weight, with a max of -1 giving a cap of 1; e.g. cash 3,000 on
			// 100,000 is 0.03, max 0.10 with poa 0.08 leaves 0.02, so pCashMax is 0.02.
			double pCashMax = Math.min( cashCurr/ii, 
					(maxV == -1?1:maxV-poa) );
			// Below 1e-8 there is nothing worth adding.
			if (pCashMax < 1e-08){
				continue;
			}
			
			// The new weight is base plus room capped at 1, taking the lower of the
			// optimizer-based and PoA-based results; with p 0.05, poa 0.08 and room 0.02 it is
			// min(0.07, 0.10) = 0.07.
			double newp = Math.min( Math.min(1.0, p+pCashMax), 
					Math.min(1, poa+ pCashMax ) );

			//Costruisco un nuovo portafoglio applicando al titolo che sto considerando
			//il nuovo peso, oltre ai pesi gia' modificati
			PtfIsr ptfF = dPtf(richiesta51, ((SessionePickingAbstract)richiesta51.getSessionePicking()).getP2T(), codiceTitolo, newp);
			// The cash security is absent from p2t, so its saldo is added directly.
			if (pTit == -1){
				dSc(richiesta51, ptfF, codiceTitolo, newp);
			}
			dLm(richiesta51, ptfF);

			PtfIsr ptfO = dPtfO(richiesta51, ptfF);
			PtfIsr ptfD = dPtfD(ptfF, ptfO);

			if (inspS(richiesta51, ptfO, ptfD, ptfF, false) 
					&& inspAD(richiesta51, ptfO, ptfD, ptfF)){

				// Remaining cash is the investable amount minus the trial portfolio's value.
				double currCash = ii-dCtvPtf(ptfF);
				
				//Se sono peggiorato, esco
				if (currCash > richiesta51.getCashNACurr()){
					break;
				}

				if (pTit == -1){
					richiesta51.setCodCashAdd(codiceTitolo);
				}
				
				// Recording the weight makes later portfolio builds and the next inspCna round see
				// the change; ptfFmod also makes inspF accept without calling inspS.
				richiesta51.getpTitoliModMap().put(codiceTitolo, newp);
				richiesta51.setCashNACurr(currCash);
				richiesta51.setPtfFmod(true);
				break;
			}
		}
	}
	//**********************************************************************
	private void inspMaxP(PtfIsr ptfF, int maxNum) 
			throws 
			RiskEngineException {
		
		// Only saldi with positive value count toward the maximum number of products.
		int saldiPos = 0;
		
		for (Iterator iterator = ptfF.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if (s.getCtv() > 0){
				saldiPos++;
			}
		}
		
		if (saldiPos > maxNum){
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}
	}
	
	//**********************************************************************
	private void inspSp(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) 
			throws 
			RiskEngineException {
		// Sums the optimizer weights; the error needs the reporting flag on and a sum off from 1
		// by more than the tolerance, e.g. 0.97 with tolerance 0.01.
		double tot = 0.0;
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			tot += titoloPPE.getPeso();
		}
		
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() 
				&& Math.abs(tot - 1) > PPEVariablesI.tolleranzaVincoli.doubleValue()){
			logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
		}
	}
	
	//**********************************************************************
	protected void inspPP(Richiesta51 richiesta51, 
			Map<Integer, TitoloType> p2t, PtfIsr ptfF, int maxNum) 
			throws 
			RiskEngineException {
		// Runs the count, weight-sum and minimum-allocation checks in that order.
		inspMaxP(ptfF, maxNum);
		inspSp(richiesta51, p2t);
		inspPa(richiesta51, p2t);
	}

	//**********************************************************************
    protected void dM(Richiesta51 richiesta51, PtfIsr ptf) {
    	// A null portfolio is ignored; otherwise VaR processing runs before ISR measures are
    	// computed with the default grouping.
    	if (ptf == null){
    		return;
    	}
    	new SupplierVar().processaPtfVar(ptf, richiesta51.getParametriCalcolo());
    	ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), 
    			GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
    }
    
	//**********************************************************************
	//Percentuale minima di allocazione
	private void inspPa
			(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) 
				throws 
				RiskEngineException {
		// Only new positions are checked: codes in the original portfolio map and zero weights are
		// exempt, and weight plus tolerance must reach the minimum; e.g. weight 0.015, tolerance
		// 0.002, minimum 0.02 is a violation.
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			double pma = titoloPPE.getPercMinimaAllocazione();
			if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() 
					&& !richiesta51.getMvPtfO().containsKey(codice)
					&& peso>0 
					&& (peso + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue()) < pma){
				logger.debug("Percentuale minima di allocazione violata: "+codice);
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
			}
		}
	}

	//**********************************************************************
	//Costruisco il portafoglio con i soli pesi restituiti dall'ottimizzatore
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t){
		// Uses raw optimizer weights and ignores pTitoliModMap, so the first checks in execute see
		// the unmodified solution.
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		//Salvo in portafoglio i titoli della soluzione
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
		}
		return ptfPicking;
	}

	//**********************************************************************
	//Costruisco il portafoglio con i pesi restituiti dall'ottimizzatore o gia' modificati, 
	//tranne che per il titolo che sto considerando di cui tengo il peso passato
	protected PtfIsr dPtf(Richiesta51 richiesta51, 
			Map<Integer, TitoloType> p2t,  
			String codiceTitolo, 
			double peso) {
		// With no code given, falls back to the raw-weights build.
		if (codiceTitolo == null || "".equalsIgnoreCase(codiceTitolo)){
			return dPtf(richiesta51, p2t);
		}
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		//Salvo in portafoglio i titoli della soluzione
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double pCorr = 0.0;
			// An accepted modified weight takes precedence even for codiceTitolo; the passed
			// weight applies only while the code is not yet modified, matched ignoring case.
			Double pMod = richiesta51.getpTitoliModMap().get(codice);
			if (pMod != null){
				pCorr = pMod;
			}
			else{
				pCorr = (codiceTitolo.equalsIgnoreCase(codice)?peso:titoloPPE.getPeso());
			}
			dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
		}
		return ptfPicking;
	}
	
	//**********************************************************************
	protected void dSc(Richiesta51 richiesta51, 
			PtfIsr ptf, 
			String codice,
			double pesoCorrente){
		// Zero or negative weights add nothing; otherwise the value is weight times investable
		// amount, e.g. 0.03 on 100,000 gives 3,000, with VR taken from GestoreTitoliAbstract.
		if (pesoCorrente > 0.0){
			double ctvTitolo = pesoCorrente*richiesta51.getParametriPicking().getImportoInvestibile();
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0.0);
			SaldoSuitability saldo = 
				new SaldoSuitability(codice, ctvTitolo, 0.0, vr, null, null);
			ptf.add(saldo);
		}
	}
	//**********************************************************************
	// Prova a riallocare il cash non allocato sui titoli, al piu' uno per iterazione
	protected void inspCna(Richiesta51 richiesta51,  List<TitoloPPE> listaTitoliPPE) 
			throws 
			RiskEngineException {
		double cashIni = richiesta51.getCashNAIni();
		// Below 1 of initial unallocated cash nothing is attempted.
		if (cashIni < 1){
			return;
		}
		logger.debug("Inizio check cash non allocato");
		// Sorting by code, ignoring case, fixes the scan order; the list passed in is sorted in
		// place.
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>() {

			@Override
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return o1.getCodice().compareToIgnoreCase(o2.getCodice());
			}
			
		});
		int numTitoli = listaTitoliPPE.size();
		int nTit = richiesta51.getpTitoliModMap().keySet().size();
		// Each round accepts at most one change, so rounds never exceed the number of securities;
		// the loop stops early when a round changes nothing or less than 1 of cash remains.
		for (int i = 0; i < numTitoli; i++) {
			inspCna1(richiesta51, listaTitoliPPE);
			int nTitCurr = richiesta51.getpTitoliModMap().keySet().size();
			if (nTitCurr == nTit || richiesta51.getCashNACurr() < 1){
				break;
			}
			nTit = nTitCurr;
		}
		
		// The cash security is tried only if cash still remains after the per-security rounds.
		if (richiesta51.getCashNACurr() >= 1){
			inspCna2(richiesta51);
		}
	}
	
	//**********************************************************************
    //Verifica finale di adeguatezza, con il cash non allocato aggiunto come saldo fittizio
    @Override
    protected boolean inspF(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) 
    		throws RiskEngineException{

    	// When nothing was modified, a failed inspAD raises error 13 if the post-picking test flag
    	// is on.
    	if (!(richiesta51.isPtfFmod()) && !(inspAD(richiesta51, ptfO, ptfD, ptfF) 
    			) && (PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue() )){
			
				GestoreErroriAbstract.getInstance().generaEccezione("13");

    	}
  
		//Creo saldi con cash
		double cna = richiesta51.getCashNonAllocato();
		String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
    	
		SaldoSuitability so = new SaldoSuitability();
		so.setCodice(codiceTitoloTest);
		so.setCtv(0.0);
		so.setValoreRichiesta(0.0);
		so.setQuantita(0.0);
		so.trovaTitolo();
		ptfO.add(so);

		SaldoSuitability sf = new SaldoSuitability();
		sf.setCodice(codiceTitoloTest);
		sf.setCtv(cna);
		sf.setValoreRichiesta(cna);
		sf.setQuantita(cna);
		sf.trovaTitolo();
		ptfF.add(sf);
		
		SaldoSuitability sd = new SaldoSuitability();
		sd.setCodice(codiceTitoloTest);
		sd.setCtv(cna);
		sd.setValoreRichiesta(cna);
		sd.setQuantita(cna);
		sd.trovaTitolo();
		ptfD.add(sd);
		
		// A modified portfolio is accepted without calling inspS.
		if (richiesta51.isPtfFmod() || inspS(richiesta51, ptfO, ptfD, ptfF, true)){
			// The fictitious saldi are taken off all three portfolios on both outcomes, and this
			// assumes each is still the last saldo in its list.
			ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
			ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
			ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
			return true;
		}
		ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
		ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
		ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
		
		return false;
    }
}
