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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta313;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Post-picking for strategy 16. It turns the optimiser weights into portfolios, checks them,
 * spreads the unallocated cash, and publishes the final, original and delta portfolios.
 */
public class GestorePostPicking16 extends GestorePostPickingAbstract{
	private static final Logger logger = Logger.getLogger(GestorePostPicking16.class);
	
	/**
	 * Prova ad allocare il cash residuo sul titolo di cash della strategia
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void inspCna2(Richiesta51 richiesta51) throws RiskEngineException{
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO = richiesta51.getCashNACurr();
		double minCash = strategia.getMinimoCashNonAllocato();
		
		// The method exits when there is no cash title, when it is excluded from the portfolio in
		// essere, or when the leftover cash is not positive or is below the strategy minimum.
		if(codiceCash==null || (codiceCash!=null && "".equalsIgnoreCase(codiceCash)) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash) || cashO <= 0.0 ||  cashO >  0.0 && cashO < minCash)
			return;
	
	    // verifico se il titolo di cash e' escluso dalla strategia e se cosi' fosse esco dal metodo
		String codiceIsin = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getIsin(codiceCash);

		// Exclusions from the strategy are keyed by cash code followed by ISIN, not by the bare
		// code.
		String codiceCaricamento = codiceCash+codiceIsin;		
		if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento))
			return;
		
		// Se il titolo di cash ha gia' un peso modificato esco
		Iterator iterator = richiesta51.getpTitoliModMap().keySet().iterator();
		while(iterator.hasNext()){
			String codiceTitolo = (String) iterator.next();
			String codiceF = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			// Titles are compared on their fixed part, ignoring case, so any variant of the cash
			// title blocks the allocation.
			if(codiceCash.equalsIgnoreCase(codiceF))
				return;
		}
		
		// Se il titolo di cash e' gia' nel ramo di ottimizzazione esco
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking();
		Map<String, Integer> t2p = sessionePicking.getT2P();
		Iterator iterator1 = t2p.keySet().iterator();
		while (iterator1.hasNext()) {
			String codiceTitolo = (String) iterator1.next();
			String codiceF = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if(codiceCash.equalsIgnoreCase(codiceF))
				return;
		}


		// mi costruisco un oggetto TitoloPPE con il titolo di cash
		TitoloPPE t = new TitoloPPE(codiceCash, -1.0);
		List<TitoloPPE> lTit = new ArrayList<TitoloPPE>();
		lTit.add(t);
		
		inspCna1(richiesta51, lTit);

	}

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException{

		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();
		
		SessionePickingAbstract sessionePicking =  (SessionePickingAbstract)richiesta51.getSessionePicking();


		if(sessionePicking != null)
		{
			RispostaType risposta = sessionePicking.getRisposta();
			
			// Controllo errori generati in fase di picking
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);

			Map<Integer,TitoloType> p2t = sessionePicking.getP2T();

			// Costruisco il PtfDirtyF
			PtfIsr ptfFi = dPtf( richiesta51, p2t);

			// Verifiche di Inspection su RispostaPicking
			inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());

			// Costruisco il PtfDirtyO
			PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);

			// Costruisco il PtfDirtyD
			PtfIsr ptfDi  = dPtfD(ptfFi,ptfOi);
			
			if (logger.isDebugEnabled()) {
			logger.debug("*******TEST ADEGUATEZZA********");
							
			logger.debug("Ptf Orig: ");
			GestorePortafogli.stampa(ptfOi, false);
			
			logger.debug("Ptf Delta: ");
			GestorePortafogli.stampa(ptfDi, false);
			
			logger.debug("Ptf Finale: ");
			GestorePortafogli.stampa(ptfFi, false);
			}
			
			
			// 3.2 Inspection Suitability
			if(inspS(richiesta51, ptfOi, ptfDi, ptfFi, false))
				logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			else
				logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
						
			// 3.3 Calcolo il cash non allocato 
			double cash = dC(richiesta51, ptfFi);
			// Initial and current unallocated cash start from the same value. inspCna compares
			// against the initial value and inspCna1 updates the current one.
			richiesta51.setCashNAIni(cash);
			richiesta51.setCashNACurr(cash);

			// Provo ad allocare il cash non allocato
			inspCna(richiesta51, (List) sessionePicking.getListaTitoli());


			// Costruisco il PtfDirtyF
			PtfIsr ptfF = dPtfF(richiesta51,p2t);
			
			// Costruisco il PtfDirtyO
			PtfIsr ptfO = dPtfO(richiesta51, ptfF);

			// Costruisco il PtfDirtyD
			PtfIsr ptfD  = dPtfD(ptfF,ptfO);

			// calcolo il cash non allocato
			richiesta51.setCashNonAllocato(dCnaLm(richiesta51,ptfF));

			// 3.4 Inspection
			if(inspF(richiesta51, ptfO, ptfD, ptfF))
			{
				// 3.5 Calcolo le misure del portafoglio finale
				dM(richiesta51, ptfF);

				// 3.5 Aggiorno gli output di ritorno
				richiesta51.setPtfOriginale(ptfO);
				richiesta51.setPtf(ptfF);
				richiesta51.setPtfPicking(ptfF);
				richiesta51.setPtfDelta(ptfD);
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
				
				// Calcolo la mappatura per asset class
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
				// Calcolo i diagnostici a valle dell'ottimizzazione
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
				GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
			}
		}
	}

	/**
	 * Costruisce il portafoglio finale a partire dalle informazioni restituite
	 * dall'ottimizzazione.
	 * Tiene conto dei pesi modificati e del titolo di cash aggiunto.
	 * @param richiesta51
	 * @param p2t
	 * @return Portafoglio finale
	 */
	protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t){
		
		PtfIsr ptf = new PtfIsr();
		
		Map<String,Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			
			String codice = titoloPPE.getCodice();
			
			Double p = pTitoliModMap.get(codice);			
			// A modified weight recorded by the cash allocation overrides the optimiser weight.
			double peso = (p==null ? titoloPPE.getPeso() : p.doubleValue());
			
			dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}
		
		
		// Reinserisco il codiceCash
		String codCashAdd = richiesta51.getCodCashAdd();
		// The cash title is added back only if inspCna1 stored a weight for it.
		if(codCashAdd != null && !"".equalsIgnoreCase(codCashAdd)){
			Double p = pTitoliModMap.get(codCashAdd);
			if(p != null)
				dSc(richiesta51,ptf,codCashAdd,p);
		}
		
		
		
		
		// Minimum positions are updated before titles of the portfolio in essere are appended at
		// zero value.
		dLm(richiesta51, ptf);
		updPtf(richiesta51, ptf);
		return ptf;
	}

	protected double dCtvLM(Richiesta51 richiesta51, SaldoSuitability saldo){
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		String codiceCompleto = saldo.getCodiceCompleto();
		double lmi = determinaLMI(codiceCompleto);
		double lms = dls(codiceCompleto);
		String modvers = dMlm(codiceCompleto);
		// dMlm must return a non-null string here, or startsWith throws.
		boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
		
		
		double r = 0;
		double capSuc  = 0;
		double ctvP = saldo.getCtv();
		
		// r e' l'avanzo una volta pianificato l'attuale numero di lotti
		// ctvM e ctvMmax sono la posizione minima e massima originaria
		double ctvM = richiesta51.getMvPtfO().get(codiceCompleto)==null ? 0 : richiesta51.getMvPtfO().get(codiceCompleto)[0] * importoInvestibile ;
		double ctvMmax = richiesta51.getMvPtfO().get(codiceCompleto)==null ? 0 : richiesta51.getMvPtfO().get(codiceCompleto)[1] * importoInvestibile ;
		
		
		// Determino la posizione residua rispetto alla posizione minima originaria  
		capSuc = ctvM > 0 ? Math.max(ctvP - ctvM, 0) : Math.max(ctvP - lmi, 0); 
		r = lms <= capSuc ? 0 : capSuc;
		if(modversM)
			r = capSuc <= 0 || lms <= 0 ? 0 : capSuc % lms;
		
		// Se la posizione minima originaria coincide con la massima la mantengo,
		// altrimenti non scendo sotto la posizione minima originaria
		if(ctvM > 0 && ctvM ==  ctvMmax){
			return ctvM;
		}
		else if(ctvM > 0 && ctvM != ctvMmax){
			return Math.max(Math.floor(ctvP - r), ctvM);
		}
		else			
			return  Math.floor(ctvP - r); // Altrimenti piazzo il massimo che consentito dal taglio
	}
	
	
	/* 2.2.1 Cash non allocato
	    Scorre la lista dei titoli e, per il primo titolo acquistato (o titolo di cash) che non abbia
	    un massimo dichiarato, prova ad aumentarne il peso con il cash non allocato; se il portafoglio
	    risultante passa i test di Suitability e di adeguatezza aggiorna peso e cash corrente.
   */
	protected void inspCna1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
		while (listaTitoliPPEiterator.hasNext()) {
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			String codiceCatalogo = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);
			if(codiceTitolo == null || codiceCatalogo==null)
				continue;

			// Considero solo i titoli il cui peso supera quello originario o il titolo di cash (-1)
			double pTit = titoloPPE.getPeso();
			
			
			// N.B. Il ctv del titolo me lo costruisco sul ptf iniziale
			double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo) == null ? 0 : richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
            double ctvOp = ctvO / ii;
			
			
			// -1 is the weight inspCna2 gives the cash title. Any other title qualifies only if
			// its assigned weight exceeds its original weight ctvO/ii.
			if(pTit > ctvOp || pTit == -1){
				
				double maxV = titoloPPE.getMax();
				double lms = dls(codiceCatalogo);	
				double lmsp = lms/ii;
				double cashCurrp = cashCurr / ii;
				String modvers = dMlm(codiceTitolo);
				boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
				
				// Controllo che non sia stato dichiarato un massimo
				if(maxV==1 || maxV==-1)
				{
					// Se il titolo e' a lotto multiplo serve un cash corrente almeno pari al lotto successivo
					if(!modversM || modversM && cashCurrp >= lmsp){
					
						// Per il titolo di cash parto da peso zero
						double p = (pTit==-1 ? 0 : pTit);
						
						Map<String, Double> t2rp = richiesta51.getT2rp();
						
						// poa e' il peso del titolo nel portafoglio originario eventualmente corretto
						double poa = t2rp!=null && t2rp.get(codiceTitolo) != null ? t2rp.get(codiceTitolo) : 0  ;
					
						
						// Il nuovo peso aggiunge il cash corrente sia al peso assegnato sia a quello
						// originario corretto e prende il minore, senza superare 1
						double newp = Math.min(Math.min(1, p + cashCurr / ii),Math.min(1, poa + cashCurr / ii));
																	
						// costruisco il portafoglio
						PtfIsr ptfF = dPtf( richiesta51, ((SessionePickingAbstract) richiesta51.getSessionePicking()).getP2T(), codiceTitolo , newp);
						// il titolo cash nuovo non e' nel p2t: lo aggiungo come in dPtfF
						if(pTit==-1)
							dSc(richiesta51, ptfF, codiceTitolo, newp);
						
						// Aggiorno la posizione minima
						dLm(richiesta51, ptfF);
						
						// Costruisco il PtfDirtyO
						PtfIsr ptfO =  dPtfO(richiesta51,ptfF);

						// Costruisco il PtfDirtyD
						PtfIsr ptfD  = dPtfD(ptfF,ptfO);
						
						// Passo i test del Suitability con il nuovo peso
						if(inspS(richiesta51, ptfO, ptfD, ptfF, false) && inspAD(richiesta51, ptfO, ptfD, ptfF))
						{
							// Costruisco il nuovo CNA
							double currCash = ii - dCtvPtf(ptfF);
							// se il nuovo cash non allocato supera quello corrente esco
							if(currCash > richiesta51.getCashNACurr())
								return;
							
							// aggiorno il codicecash
							if(pTit==-1)
								richiesta51.setCodCashAdd(codiceTitolo);
							
							// Aggiorno la lista dei titoli con le quote in ingresso
							richiesta51.getpTitoliModMap().put(codiceTitolo, newp);

							richiesta51.setCashNACurr(currCash);
							richiesta51.setPtfFmod(true);

							return;
						}
					}
				}
			}
		}
		
	}	
	
	
	/**
	 * Faccio la verifica sul numero massimo di titoli in portafoglio
	 * @param ptfF
	 * @param maxNum
	 * @throws RiskEngineException
	 */
	private void inspMaxP(PtfIsr ptfF, int maxNum) throws RiskEngineException{
		// controllo che non ci sia un numero di titoli con ctv positivo maggiore di maxNum
		int saldiPos = 0;
		for (Iterator iterator = ptfF.getSaldi().iterator(); iterator.hasNext();)
		{
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			// Only positive values count, so zero-value saldi kept for sell orders do not count
			// toward the maximum.
			if(saldo.getCtv()>0)
				saldiPos++;
		}
		if(saldiPos > maxNum){
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}	
	}

	/**
	 * Faccio la verifica sulla sommatoria dei pesi restituiti
	 * @param richiesta51
	 * @param p2t
	 * @throws RiskEngineException
	 */
	private void inspSp(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t) throws RiskEngineException{
		
		// Controllo che la somma dei pesi sia 1 con la precisione prevista
		double tot = 0;
		
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			tot += titoloPPE.getPeso();
		}
			
		
		// This check applies only when constraint errors are reported. The sum may differ from 1
		// by up to the configured tolerance.
		if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && Math.abs(tot-1) > PPEVariablesI.tolleranzaVincoli.doubleValue()){
			logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
		}
	}

	/**
	 * 2.2 Inspection
	 * Verifica sulla risposta del picking: numero massimo di titoli,
	 * somma dei pesi e percentuale minima di allocazione.
	 * @param richiesta51
	 * @param p2t
	 * @param ptfF 
	 * @param maxNum
	 * @throws RiskEngineException 
	 */
	protected void inspPP(Richiesta51 richiesta51, 
			Map<Integer,TitoloType> p2t,
			PtfIsr ptfF,
			int maxNum) throws RiskEngineException
	{

	
		// 1. Verifico il vincolo di massimo numero di titoli in portafoglio
		inspMaxP(ptfF, maxNum);

		// 2. Verifico il vincolo di sommatoria dei pesi
		inspSp(richiesta51, p2t);
		
		// 3. Verifico il vincolo di percentuale minima di allocazione
		inspPa(richiesta51, p2t);
	}

	
	/**
	 * Calcola le misure di rischio del portafoglio
	 * @param richiesta51
	 * @param ptf
	 */
	protected void dM(Richiesta51 richiesta51, PtfIsr ptf) {
		
		if(ptf==null)
			return;
		
		// Processo portafoglio variazione
		new SupplierVar().processaPtfVar(ptf, richiesta51.getParametriCalcolo());

		// Ottengo le misure a livello di portafoglio
		ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
	}

	/**
	 * Faccio la verifica sulle percentuali minime di allocazione
	 * @param richiesta51
	 * @param p2t
	 * @throws RiskEngineException
	 */
	private void inspPa(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t) throws RiskEngineException{
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			double pma = titoloPPE.getPercMinimaAllocazione();
			// Il vincolo di percentuale minima di allocazione si verifica solo per i titoli
			// senza posizione minima originaria
			if(	PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && 
				!richiesta51.getMvPtfO().containsKey(codice) &&
				peso > 0 && 
				peso + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue() < pma){
				logger.debug("Percentuale minima di allocazione violata: " + codice);
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
			}
		}
	}

	/**
	 * Costruisco il portafoglio a partire dalle informazioni restituite
	 * dall'ottimizzazione
	 * @param richiesta51
	 * @param p2t
	 * @return Portafoglio di Picking 
	 */
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t) {
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();		
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			
			dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
		}
		
		updPtf(richiesta51,ptfPicking);
		return ptfPicking;
	}
	
	/**
	 * Costruisco il portafoglio a partire dalle informazioni restituite
	 * dall'ottimizzazione
	 * Il portafoglio finale scaturisce a partire da p2t e con questa funzione
	 * modifichiamo solo il peso di codiceTitolo in quello passato (peso)
	 * @param richiesta51
	 * @param p2t
	 * @return Portafoglio di Picking 
	 */
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t, String codiceTitolo, double peso) {
		
		if(codiceTitolo == null || "".equalsIgnoreCase(codiceTitolo))
		{ 
			return dPtf(richiesta51, p2t);
		}
		
		
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();		
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double pCorr;
			Double pMod = richiesta51.getpTitoliModMap().get(codice);
			if(codiceTitolo.equalsIgnoreCase(codice))
				pCorr = peso;
			else			
				pCorr = (pMod!=null ? pMod.doubleValue() : titoloPPE.getPeso() );
			dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
		}
		
		updPtf(richiesta51,ptfPicking);
		return ptfPicking;
	}

	
	/**
	 * Aggiunge a ptf, con controvalore zero, i titoli del portafoglio in essere
	 * che non vi compaiono
	 * @param richiesta51
	 * @param ptf
	 */
	private void updPtf(Richiesta51 richiesta51, PtfIsr ptf) {
		
		PtfIsr ptfO =richiesta51.getPtfInEssere();		
		
		// Nothing is appended when either portfolio is missing or has no saldi.
		if(ptf != null && ptf.getSaldi().size() != 0 && ptfO != null && ptfO.getSaldi().size() != 0){
		
			// Salvo in un insieme i codici completi per i titoli di ptf 
			// in modo che sia piu' veloce la ricerca dei titoli di ptfO che non ci sono in ptf
			Set<String> ptfCod = new HashSet<String>();
			for (Saldo saldoObject : ptf.getSaldi()) {
				SaldoSuitability s = (SaldoSuitability) saldoObject;
				ptfCod.add(s.getCodiceCompleto());
			}
			
			// Attacco a zero i titoli non coinvolti nell'ottimizzazione che si trovano
			// nel portafoglio originario
			GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoli16.getInstance();
			for (Saldo saldoObject : ptfO.getSaldi()) {
				SaldoSuitability s = (SaldoSuitability) saldoObject;
				String cod = s.getCodiceCompleto();
				if (!ptfCod.contains(cod)) {
					// Held titles the optimisation did not return are appended at zero value,
					// matched by full code.
					SaldoSuitability saldo = gt.getSaldo(new SaldoSuitability(cod, 0,0,0,s.getIlliquido(),s.getDataInizio()));
					GestorePPEUtils.updQty(ptfO,saldo,null);
					ptf.add(saldo);
				}
			}
		}
	}

	/**
	 * Aggiunge al portafoglio il saldo del titolo con il peso corrente
	 * @param richiesta51
	 * @param ptfPicking
	 * @param titoloPPE
	 * @param codice
	 * @param pesoCorrente
	 * @param round
	 */
	protected void dS(Richiesta51 richiesta51, PtfIsr ptfPicking, TitoloType titoloPPE, String codice, double pesoCorrente, boolean round) {
		
		double ctvTitolo = 0;
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		SaldoSuitability s = richiesta51.getSaldiInPtfInEssere().get(codice);
		
		Integer illiquido  = ((s==null || s.getIlliquido()==null) ? null : s.getIlliquido());
		Integer dataInizio  = ((s==null || s.getDataInizio()==null) ? null : s.getDataInizio());
				
		GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoli16.getInstance();
		PtfIsr ptfO = richiesta51.getPtfInEssere();
		if(pesoCorrente > 0){

			// Controllo se il titolo vincola l'uguaglianza nei vincoli di peso
			double min = titoloPPE.getMin();
			double max = titoloPPE.getMax();
			boolean vincoloUguaglianza = false;
			// min -1 means no minimum. min equal to max is an equality constraint, and the weight
			// is forced to min.
			if(min != -1 && min==max){
				vincoloUguaglianza = true;
				richiesta51.getTitEsAPInt().add(codice);
			}
			
			if(vincoloUguaglianza && ( min != pesoCorrente))
					pesoCorrente = min;
			
			
			
			double ctvOrig = richiesta51.getCtvTitoliInPtfInEssere().get(codice) == null ? 0 : richiesta51.getCtvTitoliInPtfInEssere().get(codice);
            double ctvOrigPerc = ctvOrig / ii;
			
			
			// Titles are recorded when they are held, have a range (min differs from max), and
			// have a minimum not below their original weight.
			if(min != -1 && max != -1 && min != max && richiesta51.getCtvTitoliInPtfInEssere().get(codice) != null && min >= ctvOrigPerc)
				richiesta51.getTitGPAPI().add(codice);
			

			// Il titolo va comprato/venduto per tanto non considero il caso 
			// in cui la nuova posizione e' uguale a zero in quel caso quindi basta 
			// non aggiungere il saldo
			double value = BigDecimal.valueOf(pesoCorrente).multiply(BigDecimal.valueOf(ii)).doubleValue();
			ctvTitolo = ( !round ? value : Math.round(value * 1000)/1000.0);
			
			// sostituire con VR_BID
			double vr = GestoreTitoli16.getInstance().getVR(codice, ctvTitolo, 0);
			
			SaldoSuitability saldo = gt.getSaldo(new SaldoSuitability(codice, ctvTitolo, 0, vr, illiquido,dataInizio));
			GestorePPEUtils.updQty(ptfO,saldo,null);
			ptfPicking.add(saldo);
			}
		else
			// se il titolo e' nel portafoglio originario allora aggiungo il saldo a zero
			// perche' altrimenti non viene generato l'ordine di vendita
			if(richiesta51.getTitoliInPtfInEssere().contains(codice)){
				
				SaldoSuitability saldo = gt.getSaldo(new SaldoSuitability(codice, ctvTitolo, 0, 0, illiquido,dataInizio));
				GestorePPEUtils.updQty(ptfO,saldo,null);
				ptfPicking.add(saldo);
			}
	}

	/**
	 * Aggiunge al portafoglio il saldo del titolo di cash con il peso corrente
	 * @param richiesta51
	 * @param ptf
	 * @param codice
	 * @param pesoCorrente
	 */
	protected void dSc(Richiesta51 richiesta51, PtfIsr ptf, String codice, double pesoCorrente) {
		
		if(pesoCorrente > 0){
			
			GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoli16.getInstance();			
			
			// There is no rounding, and illiquido and dataInizio stay null for the added cash
			// title.
			double ctvTitolo = pesoCorrente * richiesta51.getParametriPicking().getImportoInvestibile();
			// sostituire con VR_BID
			double vr = GestoreTitoli16.getInstance().getVR(codice, ctvTitolo, 0);
			
			SaldoSuitability saldo = gt.getSaldo(new SaldoSuitability(codice, ctvTitolo, 0, vr, null,null));
			GestorePPEUtils.updQty(richiesta51.getPtfInEssere(),saldo,null);
			ptf.add(saldo);
		}
	}
	
	/* 2.1.2 Costruisco PtfDirtyD
	*
	* - Generazione delle posizioni con segno, si tratta di un quantitativo ottenuto come differenza tra l'ammontare desiderato (ctvF) e
	* quello in portafoglio (ctvO) considerando segno positivo se nuovo acquisto/incremento posizione e negativo se vendita/chiusura
	* posizione
	* PtfDirtyD
	*/
    @Override
	public PtfIsr dPtfD(PtfIsr ptfPicking, PtfIsr ptfOriginale) {
		
		if(ptfPicking==null || ptfOriginale==null)
			return null;
		PtfIsr ptfDelta = new PtfIsr();
				
		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		List<Saldo> saldiOriginali = ptfOriginale.getSaldi();
		if(saldiPicking!=null && saldiOriginali!=null){
			GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoli16.getInstance();			
			for (int i = 0; i < saldiPicking.size(); i++) {
				String codice = ((SaldoSuitability)saldiPicking.get(i)).getCodiceCompleto();
				double ctvPicking = ((SaldoSuitability)saldiPicking.get(i)).getCtv();
				// Saldi are paired by position, not by code. ptfOriginale must hold a saldo at
				// every index of ptfPicking, in the same order, as dPtfO builds it. A shorter list
				// throws IndexOutOfBoundsException.
				double ctvOriginale = ((SaldoSuitability)saldiOriginali.get(i)).getCtv();
				double ctvDelta = ctvPicking - ctvOriginale;
				// Differences of at most 0.00001 count as zero, so a position whose value is
				// unchanged yields no buy or sell.
				if(Math.abs(ctvDelta)<=0.00001)
					ctvDelta =0.0;
				
				// sostituire con VR_ASK
				double vr = GestoreTitoli16.getInstance().getVR(codice, ctvDelta, 0);
				
				SaldoSuitability saldo = gt.getSaldo(new SaldoSuitability(codice, ctvDelta, 0, vr, null,null));
				GestorePPEUtils.updQty(ptfOriginale,saldo,null);
				ptfDelta.add(saldo);
			}
		}
		return ptfDelta;
	}
	
	/* 2.1.1 Da PtfInEssere a PtfDirtyO
	 *  Per ogni saldo del portafoglio di picking riporta il controvalore del portafoglio
	 *  in essere (zero se il titolo non vi e' presente)
	 * PtfDirtyO
	 */
    @Override
	public PtfIsr dPtfO(Richiesta51 richiesta51, PtfIsr ptfPicking) {
    
    	PtfIsr ptfOriginale = new PtfIsr();
		
		// One saldo is built for each picking saldo, in the same order. dPtfD depends on this
		// order to pair the two portfolios by index.
		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		if(saldiPicking!=null){
			GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoli16.getInstance();
			PtfIsr ptfO =richiesta51.getPtfInEssere(); 
			for (Saldo saldo : saldiPicking) {
				SaldoSuitability saldoSuitability = (SaldoSuitability) saldo;
				String codice = saldoSuitability.getCodiceCompleto();
				double ctvOrig = 0;
	    		Integer illiquido  = null;
	    		if(richiesta51.getPtfInEssere() != null){
	    			SaldoSuitability saldoO = GestorePortafogli.saldoDaPtfPerCodiceCompleto(saldoSuitability.getCodiceCompleto(), richiesta51.getPtfInEssere().getSaldi());
	    	    	if(saldoO != null){
	    	    		ctvOrig = saldoO.getCtv();
	    	    		illiquido = saldoO.getIlliquido();
	    	    	}
	    		}
				// sostituire con VR_BID
				double vr = GestoreTitoli16.getInstance().getVR(codice, ctvOrig, 0);

				SaldoSuitability saldoOrig = gt.getSaldo(new SaldoSuitability(codice, ctvOrig, 0, vr, illiquido,null));
				
				GestorePPEUtils.updQty(ptfO,saldoOrig,null);
				ptfOriginale.add(saldoOrig);
			}
		}
		return ptfOriginale;
	}
    
    /* 2.2.1 Cash non allocato
	    Ordina i titoli per codice e ripete l'allocazione del cash non allocato finche' vengono
	    modificati nuovi titoli e il cash residuo supera 1; il residuo viene poi passato al titolo di cash.
     */
    
	protected void inspCna(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		
		double cashIni = richiesta51.getCashNAIni();
		// 1 is the smallest leftover worth allocating. The same threshold ends the loop and gates
		// the move to the cash title.
		if(cashIni<=1)
			return;
		logger.debug("Inizio check cash non allocato");
		
		//Ordino per codice
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>(){
				@Override
				public int compare(TitoloPPE o1, TitoloPPE o2) {
					return o1.getCodice().compareToIgnoreCase(o2.getCodice());
				}
        });
		int numTitoli = listaTitoliPPE.size();
		int nTit = richiesta51.getpTitoliModMap().keySet().size();
		
		
		// The loop runs at most once per title. It stops as soon as a pass adds no new key to
		// pTitoliModMap, or the leftover cash is 1 or less.
		for(int i=0;i<numTitoli;i++)
		{
			inspCna1(richiesta51, listaTitoliPPE);
			int nTitCurr = richiesta51.getpTitoliModMap().keySet().size();
			if(nTitCurr==nTit || richiesta51.getCashNACurr() <= 1)
				break;
			else
			{
				nTit = nTitCurr;
			}
		}
		
		// Faccio passare il residuale al cash
		if(richiesta51.getCashNACurr() > 1)
			inspCna2(richiesta51);
	}
	
    @Override
	protected boolean inspS(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF, boolean finale) throws RiskEngineException {
		
		// 1. Preparo il messaggio
		Messaggio messaggio = dSE(richiesta51, ptfO, ptfD, ptfF);
		
		// 2. Processo il messaggio
		SupplierSuitability supp = new SupplierSuitability();
		supp.processaRichiesta313(messaggio);
		
		// 3. Chiedo l'esito del controllo
		Richiesta313 reqSE = (Richiesta313) messaggio.getRichiesta();
		
		for (Iterator iterator = reqSE.getRisultatiControlli().iterator(); iterator.hasNext();) {
			RisultatoControlloCompleto rcc = (RisultatoControlloCompleto) iterator.next();
			RisultatoControllo rc = rcc.getRisultatoComplessivo();
			logger.debug(rc.getCodice() + ": " + rc.getEsito());
		}
		
		// Only esito 0 or 1 counts as passed. A failing intermediate test keeps the previously
		// stored result. The final test stores it regardless.
		boolean passed = reqSE.getEsito() == 0 || reqSE.getEsito() == 1;
		if (passed || finale){
			Richiesta31 richiesta31 = new Richiesta31();
			richiesta31.setEsito(reqSE.getEsito());
			richiesta31.setIdChiamante(reqSE.getIdChiamante());
			richiesta31.setRisultatiControlli(reqSE.getRisultatiControlli());
			richiesta51.setReqTestSE(richiesta31);
		}
		
		return passed;
	}

	@Override
	protected boolean inspF(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD,
			PtfIsr ptfF) throws RiskEngineException {
		// Verifico il test 4.3.2
				if (!richiesta51.isPtfFmod() && !inspAD(richiesta51, ptfO, ptfD, ptfF)
						&& PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue()) {
					GestoreErroriAbstract.getInstance().generaEccezione("13");
				}
				
				
				/* Inspection
				 Controllo che il portafoglio finale, con il cash non allocato sul titolo fittizio,
				 passi il Suitability
				 */
				
				GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoli16.getInstance();
				
				double cna = richiesta51.getCashNonAllocato();
				String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
				
				// The fictitious title carries the unallocated cash. It is 0 in the original
				// portfolio and cna in the final and delta portfolios.
				SaldoSuitability so = new SaldoSuitability();
				so = gt.getSaldo(codiceTitoloTest);
				so.setCtv(0);
				so.setValoreRichiesta(0);
				so.setQuantita(0);
				so.trovaTitolo();
				ptfO.add(so);
				
				SaldoSuitability sf = new SaldoSuitability();
				sf = gt.getSaldo(codiceTitoloTest);
				sf.setCtv(cna);
				sf.setValoreRichiesta(cna);
				sf.setQuantita(cna);
				sf.trovaTitolo();
				ptfF.add(sf);
				
				SaldoSuitability sd = new SaldoSuitability();
				sd = gt.getSaldo(codiceTitoloTest);
				sd.setCtv(cna);
				sd.setValoreRichiesta(cna);
				sd.setQuantita(cna);
				sd.trovaTitolo();
				ptfD.add(sd);
				
				// Verifico l'Inspection
				if (!richiesta51.isPtfFmod() && !inspS(richiesta51, ptfO, ptfD, ptfF, true)) { 
					// This removes the fictitious saldi again and relies on each being the last
					// saldo of its portfolio. When the portfolio was modified by the
					// cash allocation, inspS is never called and the result is always true.
					ptfF.getSaldi().remove(ptfF.getSaldi().size() - 1);
					ptfO.getSaldi().remove(ptfO.getSaldi().size() - 1);
					ptfD.getSaldi().remove(ptfD.getSaldi().size() - 1);
					return(false);
				}else{
					ptfF.getSaldi().remove(ptfF.getSaldi().size() - 1);
					ptfO.getSaldi().remove(ptfO.getSaldi().size() - 1);
					ptfD.getSaldi().remove(ptfD.getSaldi().size() - 1);
					return(true);
				}
	}

	
	protected Messaggio dSE(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) {

		// 1. Preparo il messaggio
		Messaggio messaggio = new Messaggio();
		Testata testata = new Testata();
		// The header marks a type 313 request, the one processaRichiesta313 handles.
		testata.setCliente("SE");
		testata.setTipoRichiesta(313);
		messaggio.setTestata(testata);

		// 2. Preparo la richiesta
		ParametriMifid paramMifid = richiesta51.getParametriMifid();
		ParametriMifid paramMifidOrd = richiesta51.getParametriMifidOrdinante();

		Richiesta313 richiesta313 = new Richiesta313();
		richiesta313.setParametriMifid(paramMifid);
		richiesta313.setParametriMifidOrdinante(paramMifidOrd);
		richiesta313.setInfoAggiuntive(richiesta51.getInfoAggiuntive());

		richiesta313.setPtfOriginale(ptfO);
		richiesta313.setPtfDelta(ptfD);
		richiesta313.setPtf(ptfF);

		// 3. Setto la richiesta
		messaggio.setRichiesta(richiesta313);

		// 4. Infine ritorno

		return messaggio;
	}
	
}
