package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.ppe.supplierImpl.SupplierPPE21;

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
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta313;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Gestione del post picking:
 *
 * 0) Recuperare l'ottimizzazione (fatta dalla Sessione di Picking)
 * 1) Ricostruire i portafogli: Iniziale + Delta = Finale
 * 2) Eseguire i test di Adeguatezza e Aderenza sulla soluzione ricostruita
 */
public class GestorePostPicking21 extends GestorePostPickingAbstract{

	private static final Logger logger = Logger.getLogger(GestorePostPicking21.class);

	/**
	 *  Eventuale allocazione del cash non allocato residuo sul titolo cash della strategia,
	 *  se non e' escluso e non e' gia' presente nella soluzione.
	 */
	protected void inspCna2(Richiesta51 richiesta51) throws RiskEngineException{
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO = richiesta51.getCashNACurr();
		double minCash = strategia.getMinimoCashNonAllocato();

		if(codiceCash == null || (codiceCash !=null && "".equalsIgnoreCase(codiceCash))){
			return;
		}

		if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash)){
			return;
		}

		if(cashO <= 0d){
			return;
		}

		// A positive cash amount below the strategy minimum is not allocated.
		if( cashO > 0d && cashO < minCash){
			return;
		}

		//Il titolo caricato e' identificato da codice + ISIN
		String codiceIsin = ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).getIsin(codiceCash);
		// The exclusion list is keyed by code concatenated with ISIN.
		String codiceCaricamento = codiceCash+codiceIsin;

		if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)){
			return;
		}

		// The cash title is not added if a modified weight already refers to it by its fixed part.
		Iterator iterator = richiesta51.getpTitoliModMap().keySet().iterator();
		while(iterator.hasNext()){
			String codiceTitolo = (String)iterator.next();
			String codiceF = ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if( codiceCash.equalsIgnoreCase(codiceF)){
				return;
			}
		}

		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking();
		Map<String, Integer> t2p = sessionePicking.getT2P();
		// The same rule applies to the titles in the picking session.
		iterator = t2p.keySet().iterator();
		while(iterator.hasNext()){
			String codiceTitolo = (String)iterator.next();
			String codiceF = ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if( codiceCash.equalsIgnoreCase(codiceF)){
				return;
			}
		}

		//Inserisco il titolo cash con peso -1, che lo marca come titolo nuovo
		TitoloPPE t = new TitoloPPE(codiceCash, -1d);
		List<TitoloPPE> lTit = new ArrayList<TitoloPPE>();
		lTit.add(t);
		// inspCna1 is called with a one-element list. The -1 weight makes the title register as
		// codCashAdd on success.
		inspCna1(richiesta51, lTit);
		return;
	}

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking();

		if(sessionePicking != null){
			RispostaType r = sessionePicking.getRisposta();

			//PASSO 0
			//Verifico che l'ottimizzazione abbia avuto successo
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(r);

			Map<Integer, TitoloType> p2t = sessionePicking.getP2T();

			//PASSO 1
			PtfIsr ptfFi = dPtf(richiesta51, p2t);

			inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());

			PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);
			PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);

			//PASSO 2
			//CONTROLLO ADEGUATEZZA sulla soluzione dell'ottimizzatore
			if(logger.isDebugEnabled()){
				logger.debug("*******TEST ADEGUATEZZA********");
				logger.debug("Ptf Orig: ");
				GestorePortafogli.stampa(ptfOi, false);
				logger.debug("Ptf Delta: ");
				GestorePortafogli.stampa(ptfDi, false);
				logger.debug("Ptf Finale: ");
				GestorePortafogli.stampa(ptfFi, false);
			}

			//Anche se la soluzione non e' adeguata si prosegue: l'eventuale KO viene segnalato alla fine
			if(inspS(richiesta51, ptfOi, ptfDi, ptfFi, false)){
				logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}  else{
				logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}

			//PASSO 3
			double cash = dC(richiesta51, ptfFi);

			// Both values start equal. Ini gates inspCna, while Curr is decreased by each
			// allocation.
			richiesta51.setCashNAIni(cash);
    		richiesta51.setCashNACurr(cash);

    		//Tentativo di allocare il cash non allocato sui titoli
    		inspCna(richiesta51, (List)sessionePicking.getListaTitoli());

    		//PASSO 4
    		//Ricostruzione del ptf finale con i pesi eventualmente modificati
    		PtfIsr ptfF = dPtfF(richiesta51, p2t);
    		PtfIsr ptfO = dPtfO(richiesta51, ptfF);
    		PtfIsr ptfD = dPtfD(ptfF, ptfO);

    		// ptfF already had minimum lots applied in dPtfF, so they are not applied again here.
    		double cnaLm = dCnaLm(richiesta51, ptfF);
    		// This amount becomes the ctv of the fictitious balance in inspF.
    		richiesta51.setCashNonAllocato(cnaLm);

    		if(inspF(richiesta51, ptfO, ptfD, ptfF)){

    			// Risk measures are computed before the PAC ctv substitution below.
    			dM(richiesta51, ptfF);

    			//Alla presenza di PAC e con modifica all'importo investibile, sostiutisciCtvPacPvp
    			sostiutisciCtvPacPvp(ptfO, richiesta51);
    			sostiutisciCtvPacPvp(ptfD, richiesta51);
    			sostiutisciCtvPacPvp(ptfF, richiesta51);

    			// The same final portfolio is stored as both ptf and ptfPicking.
    			richiesta51.setPtfOriginale(ptfO);
    			richiesta51.setPtf(ptfF);
    			richiesta51.setPtfPicking(ptfF);
    			richiesta51.setPtfDelta(ptfD);

    			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());

    			GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
    			GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
    			GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
    		}else{
    			GestoreErroriAbstract.getInstance().generaEccezione("S43");
    		}
    	
    }

	}
	
	/**
     *  Se l'importo investibile e' stato modificato, il ctv dei saldi PAC viene sostituito con il primo versamento del piano
     */
    private void sostiutisciCtvPacPvp(PtfIsr ptf, Richiesta51 richiesta51){
    	// Exact double comparison. Any difference, however small, triggers the substitution.
    	if( richiesta51.getImportoInvestibileOriginale() ==
    	          richiesta51.getParametriPicking().getImportoInvestibile().doubleValue()){
    		  return;
    	}
        Iterator iter = ptf.getSaldi().iterator();
        while(iter.hasNext()){
            SaldoSuitability ss = (SaldoSuitability)iter.next();
            if(ss.isPac()){
                // The property must hold a number that Double.valueOf can parse, or it throws.
                ss.setCtv(Double.valueOf(ss.getProperty("PRIMO_VERSAMENTO_PIANO")));
            }
        }
    }
	
	@Override
	protected boolean inspAD(Richiesta51 richiesta51,
			PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException {
		Messaggio messaggio = dAD(richiesta51, ptfO, ptfD, ptfF);
		
		Richiesta43 reqAD = (Richiesta43) messaggio.getRichiesta();
		reqAD.setFlagBisogni(richiesta51.getTipoAderenza());
		reqAD.setVincoli(richiesta51.getVincoli());

		SupplierPPE21 supp = new SupplierPPE21();
		supp.processRequest(messaggio);
		// Outcomes 0 and 1 both count as passed. The same rule is used in inspS.
		boolean esito = reqAD.getEsito() == 0 || reqAD.getEsito() == 1;
		logger.debug("Esito43: " +esito);
		return esito;
	}

	//Il parametro finale indica se registrare comunque l'esito dei controlli sulla Richiesta51, anche in caso di KO
	@Override
	protected boolean inspS(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD,
			PtfIsr ptfF, boolean finale) throws RiskEngineException {
		Messaggio messaggio = dSE(richiesta51, ptfO, ptfD, ptfF);
		
		SupplierSuitability supp = new SupplierSuitability();
		supp.processaRichiesta313(messaggio);

		Richiesta313 reqSE = (Richiesta313)messaggio.getRichiesta();
		Iterator<RisultatoControlloCompleto> iterator = reqSE.getRisultatiControlli().iterator();
		while(iterator.hasNext()){
			RisultatoControlloCompleto rcc = iterator.next();
			RisultatoControllo rc = rcc.getRisultatoComplessivo();
			logger.debug(rc.getCodice() + ": " + rc.getEsito());
		}

		boolean passed = reqSE.getEsito() == 0 || reqSE.getEsito() == 1;
		// With finale=false the results are stored only on pass, so a KO leaves earlier results in
		// place.
		if(passed || finale){
			Richiesta31 richiesta31 = new Richiesta31();
			richiesta31.setEsito(reqSE.getEsito());
			richiesta31.setIdChiamante(reqSE.getIdChiamante());
			richiesta31.setRisultatiControlli(reqSE.getRisultatiControlli());
			richiesta51.setReqTestSE(richiesta31);
		}  
		return passed;
	}

	@Override
	protected Messaggio dSE(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD,
			PtfIsr ptfF) {
		return creaRichiestaSuitability(richiesta51, ptfO, ptfD, ptfF);
	}


    public  static Messaggio creaRichiestaSuitability(RichiestaSuitability r, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF){
        Messaggio messaggio = new Messaggio();
        Testata testata = new Testata();
        testata.setCliente("SE");
        // The type 313 request matches processaRichiesta313 in inspS.
        testata.setTipoRichiesta(313);

        messaggio.setTestata(testata);

        ParametriMifid paramMifid = r.getParametriMifid();
        ParametriMifid paramMifidOrd = r.getParametriMifidOrdinante();

        Richiesta313 richiesta313 = new Richiesta313();
        richiesta313.setParametriMifid(paramMifid);
        richiesta313.setParametriMifidOrdinante(paramMifidOrd);
        richiesta313.setInfoAggiuntive(r.getInfoAggiuntive());
        richiesta313.setPtfOriginale(ptfO);
        richiesta313.setPtfDelta(ptfD);
        richiesta313.setPtf(ptfF);
        richiesta313.setRegimeEsecuzione("0");
        richiesta313.setApplicaTrasformazionePtf(true);

        messaggio.setRichiesta(richiesta313);

        return messaggio;
    }

	//Ptf finale ricostruito con i pesi modificati e l'eventuale titolo cash aggiunto
    protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t){

		PtfIsr ptf = new PtfIsr();

		Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			Double p = pTitoliModMap.get(codice);
			// A modified weight overrides the optimizer weight.
			double peso = (p==null? titoloPPE.getPeso():p);
			dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}

		String codCashAdd = richiesta51.getCodCashAdd();
		// The added cash title is appended only if a weight was recorded for it.
		if(codCashAdd != null && !"".equalsIgnoreCase(codCashAdd)){
			Double p = pTitoliModMap.get(codCashAdd);
			if(p != null){
				dSc(richiesta51, ptf, codCashAdd, p);
			}
		}

		dLm(richiesta51, ptf);

		return ptf;
	}

	//Prova ad allocare il cash non allocato corrente sul primo titolo che resta adeguato e aderente
	protected void inspCna1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{
		double ii = richiesta51.getImportoInvestibileOriginale();
		double cashCurr = richiesta51.getCashNACurr();
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
		while (listaTitoliPPEiterator.hasNext()) {
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			String codiceCatalogo = ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);

			// Titles without a code or catalogue code cannot be priced for the minimum lot and are
			// skipped.
			if(codiceTitolo == null || codiceCatalogo == null){
				continue;
			}
			
			double pTit = titoloPPE.getPeso();
		        // A title absent from the existing portfolio counts with ctv 0.
		        double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo) == null ?
		                0d : richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
		        // Existing ctv as a fraction of the investable amount. Example: 25000/100000 =
		        // 0.25.
		        double ctvOp = ctvO / ii;
		        //Considero solo i titoli il cui peso e' stato variato dal picking, o i titoli nuovi (peso -1)
		        if( Math.abs(pTit - ctvOp) > PPEVariablesI.TOLL_INCREMENTO_PESI_PICKING.doubleValue()
		                       || pTit == -1d){

			double maxV = titoloPPE.getMax();
			double lms = dls(codiceCatalogo);
			double lmsp = lms /ii;
			double cashCurrp = cashCurr/ii;
			String modvers = dMlm(codiceTitolo);
			boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
			
			// Only titles whose max is 1 or -1 can receive cash.
			if(maxV == 1d || maxV == -1d ){
				
				//Se il cash non basta a coprire il lotto minimo, passo al titolo successivo
				if(modversM && !(cashCurrp >= lmsp)){
					continue;
				}
				
				// A weight of -1 marks a new title, whose starting weight is taken as 0.
				double p = pTit==-1d?0d:pTit;
				Map<String, Double> t2rp = richiesta51.getT2rp();
				double poa = t2rp != null && t2rp.get(codiceTitolo) != null ? t2rp.get(codiceTitolo):0d;
				
				// The new weight adds the current cash as a fraction of the investable amount to
				// both the picking weight and the t2rp weight, takes the smaller, and caps it at
				// 1. Example: ii=100000, cash=10000, p=0.20, poa=0.25 gives min(0.30, 0.35)=0.30.
				double newp = Math.min(Math.min( 1d, p + cashCurr/ii), Math.min(1d, poa + cashCurr/ii));
				
				
				PtfIsr ptfF = dPtf(richiesta51, ((SessionePickingAbstract)richiesta51.getSessionePicking()).getP2T(), codiceTitolo, newp);
				// The new title is not in the picking session: it is added as in dPtfF.
				if(pTit==-1d){
					dSc(richiesta51, ptfF, codiceTitolo, newp);
				}
				dLm(richiesta51, ptfF);
				PtfIsr ptfO = dPtfO(richiesta51, ptfF);
				PtfIsr ptfD = dPtfD(ptfF, ptfO);
				// inspAD runs only if suitability passes. A passing inspS stores its result on the
				// request even when the trial weight is then discarded at the cash check.
				if(inspS(richiesta51, ptfO, ptfD, ptfF, false) && inspAD(richiesta51, ptfO, ptfD, ptfF)){
					// Remaining cash is the investable amount minus the ctv of the trial
					// portfolio.
					double currCash = ii-dCtvPtf(ptfF);
					//se il cash non diminuisce esco senza modificare niente
					if(currCash > richiesta51.getCashNACurr()){
						return;
					}
					//Il titolo nuovo va registrato come cash aggiunto
					if(pTit==-1d){
						richiesta51.setCodCashAdd(codiceTitolo);
					}
					// Adding a new key grows pTitoliModMap, which is how inspCna detects progress.
					// Overwriting an existing key leaves the size unchanged and ends that loop.
					richiesta51.getpTitoliModMap().put(codiceTitolo, newp);
					richiesta51.setCashNACurr(currCash);
					richiesta51.setPtfFmod(true);
					return;
				}
			}
			
			  }

			
		}
		return;

	}	

	// Il numero di saldi con ctv positivo non deve superare il massimo numero di prodotti.
	private void inspMaxP(PtfIsr ptfF, int maxNum) throws RiskEngineException{
		Iterator iterator = ptfF.getSaldi().iterator();
		int saldiPos = 0;
		while(iterator.hasNext()){
			SaldoSuitability saldo = (SaldoSuitability)iterator.next();
			// Only balances with positive ctv count toward the maximum. Zero or negative ctv
			// balances are ignored.
			if(saldo.getCtv()>0d){
				saldiPos += 1;
			}
		}
		if(saldiPos > maxNum ){
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}
	}

	// La somma dei pesi dell'ottimizzazione deve essere uno, entro la tolleranza.
	private void inspSp(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException{
		double tot = 0;
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			tot = tot + titoloPPE.getPeso();
		}
		// Checked only when SEGNALA_KO_PER_INFO_VINCOLI is on. Example: with a tolerance of 0.01,
		// a total of 0.98 raises error 20.
		if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && Math.abs(tot-1d) > PPEVariablesI.tolleranzaVincoli.doubleValue()){
			logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
		}
	}

	// Controlli sulla soluzione del picking.
	protected void inspPP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, PtfIsr ptfF, int maxNum) throws RiskEngineException {
		inspMaxP(ptfF, maxNum);
		inspSp(richiesta51, p2t);
		inspPa(richiesta51, p2t);

	}

	// Calcolo delle misure di rischio sul ptf.
	protected void dM(Richiesta51 richiesta51, PtfIsr ptf){
		if(ptf==null){
			return;
		}
		new SupplierVar().processaPtfVar(ptf, richiesta51.getParametriCalcolo());			
		ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
	}
	
	// Per i titoli non presenti nel ptf originale con peso positivo, il peso deve rispettare la percentuale minima di allocazione.
	private void inspPa(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			double pma = titoloPPE.getPercMinimaAllocazione();
			if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()){
				// Applies only to titles not in the original portfolio and with positive weight.
				// Example: peso 0.03, tolerance 0.005, minimum 0.05 gives 0.035 < 0.05, which
				// raises error 21.
				if( !richiesta51.getMvPtfO().containsKey(codice) && peso > 0d && peso + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue() < pma){
					logger.debug("Percentuale minima di allocazione violata: " + codice);
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
				}
			}
		}
		return;
	}

	// Ptf costruito con i pesi restituiti dall'ottimizzazione.
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) {
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
		}
		return ptfPicking;
	}

	// Ptf con i pesi gia' modificati e il peso indicato per codiceTitolo.
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, String codiceTitolo, double peso) {
		// A null or empty code falls back to the plain optimizer weights.
		if(codiceTitolo == null || "".equalsIgnoreCase(codiceTitolo)){
			return dPtf(richiesta51, p2t);
		}
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			Double pMod = richiesta51.getpTitoliModMap().get(codice);
			double pCorr;
			// A weight already in pTitoliModMap wins for the other titles. codiceTitolo always
			// takes the requested weight. Codes are matched ignoring case.
			if(pMod != null && !codiceTitolo.equalsIgnoreCase(codice)){
				pCorr = pMod;
			}else{
				pCorr = codiceTitolo.equalsIgnoreCase(codice) ? peso : titoloPPE.getPeso();
			}
			dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
		}
		return ptfPicking;
	}

	// Aggiunge al ptf un saldo per il titolo cash con il peso indicato.
	protected void dSc(Richiesta51 richiesta51, PtfIsr ptf, String codice, double pesoCorrente) {
		// A weight of zero or less adds no balance. Example: 0.05 × 200000 gives a ctv of 10000.
		if(pesoCorrente > 0){
			double ctvTitolo = pesoCorrente*richiesta51.getImportoInvestibileOriginale();
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0d);
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0d, vr, null, null);
			ptf.add(saldo);
		}
	}

	//Cash non allocato: importo investibile meno il ctv del ptf senza cash, dopo i lotti minimi
	@Override
	protected Double dC(Richiesta51 richiesta51, PtfIsr ptf) {
		PtfIsr ptfT = getPtfCash(ptf);
		// Unlike dCnaLm, minimum lots are applied here first. Example: ii=100000, ctv=97500 gives
		// 2500.
		dLm(richiesta51, ptfT);
		return richiesta51.getImportoInvestibileOriginale()-dCtvPtf(ptfT);
	}

	//Cash non allocato: importo investibile meno il ctv del ptf senza cash
	@Override
	protected Double dCnaLm(Richiesta51 richiesta51, PtfIsr ptf) {
		return richiesta51.getImportoInvestibileOriginale() - dCtvPtf(getPtfCash(ptf));
	}

	//Tentativi di allocazione del cash non allocato sui titoli della lista
	protected void inspCna(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{

		double cashIni = richiesta51.getCashNAIni();
		// Below 1 of initial cash, no allocation is attempted.
		if(cashIni < 1){
			return;
		}
		logger.debug("Inizio check cash non allocato");

		//Ordinamento dei titoli per codice
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>() {
			@Override
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return o1.getCodice().compareToIgnoreCase(o2.getCodice());
			}
		});
		int numTitoli = listaTitoliPPE.size();
		int nTit = richiesta51.getpTitoliModMap().keySet().size();
		// Each pass allocates cash to at most one title, because inspCna1 returns after the first
		// success. So at most numTitoli passes are made.
		for(int i=0; i<numTitoli; i++){
			inspCna1(richiesta51, listaTitoliPPE);
			int nTitCurr = richiesta51.getpTitoliModMap().keySet().size();
			//Esco se non e' cambiato niente o se il cash residuo e' inferiore a uno
			if(nTitCurr == nTit || richiesta51.getCashNACurr() < 1){
				break;
			}
			nTit = nTitCurr;
		}
		if(richiesta51.getCashNACurr() >= 1){
			inspCna2(richiesta51);
		}
	}

	//Test finali di aderenza e adeguatezza, con il cash non allocato aggiunto come titolo fittizio
	@Override
	protected boolean inspF(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException {

		// When the portfolio was not modified, inspAD is always called, because it is evaluated
		// before the flag. Error 13 is raised only if the test fails and
		// ATTIVA_TEST432_POST_PICKING is on.
		if(!richiesta51.isPtfFmod() &&
				( !inspAD(richiesta51, ptfO, ptfD, ptfF) && PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue())){
			GestoreErroriAbstract.getInstance().generaEccezione("13");
        }

		double cna = richiesta51.getCashNonAllocato();
		String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();

		SaldoSuitability so = new SaldoSuitability();
		so.setCodice(codiceTitoloTest);
		so.setCtv(0d);
		so.setValoreRichiesta(0d);
		so.setQuantita(0d);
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
		
		//Il saldo fittizio viene tolto dai tre ptf
		if(richiesta51.isPtfFmod() || inspS(richiesta51, ptfO, ptfD, ptfF, true)){
			// The fictitious balance was the last one added to each portfolio, so removing the
			// last element takes it out again. This happens on both outcomes.
			ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
			ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
			ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
			return true;
		}else{
			ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
			ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
			ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
			return false;
		}

	}

}
