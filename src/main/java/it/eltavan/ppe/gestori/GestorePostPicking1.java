/*
 * Turns an optimizer picking session into a final portfolio. execute checks the session status and
 * builds the picking portfolio from the position-to-security map. It then checks product count,
 * weight sum and minimum allocation, derives the original and delta portfolios, and runs a
 * suitability test. Next it tries to reinvest unallocated cash: inspCna repeatedly calls inspCna1,
 * which raises one security's weight and keeps the change only if checks pass, and inspCna2 offers
 * the remainder to the strategy's cash security. Accepted weights live in the request's
 * modified-weight map, which dPtfF and the four-argument dPtf read, so later rebuilds reflect them
 * before final checks store portfolios, measures and mappings on the request.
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
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class GestorePostPicking1 extends GestorePostPickingAbstract {

	private static final Logger logger = Logger.getLogger(GestorePostPicking1.class);

	/**
	 * Returns unchanged when no cash code is configured, when the code is excluded from the
	 * existing portfolio, or when current cash is zero or less. The same holds when cash is below
	 * the strategy minimum or the code+ISIN key is excluded for the requested strategy. Otherwise
	 * it passes a one-item list with weight -1.0, which inspCna1 treats as a security absent from
	 * the optimizer output.
	 */
	protected void inspCna2(Richiesta51 richiesta51) throws RiskEngineException {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO = richiesta51.getCashNACurr();
		double minCash = strategia.getMinimoCashNonAllocato();
		if (codiceCash == null || (codiceCash != null && "".equalsIgnoreCase(codiceCash)) ||  
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash)) {
			return;
		}
		if (cashO <= 0.0) return;
		// Cash between zero and the minimum stays unallocated; e.g. cash 50 with minimum 100
		// returns here.
		if (cashO > 0.0 && cashO < minCash) return;
		String codiceIsin = ((GestoreTitoli1)GestoreTitoliAbstract.getInstance()).getIsin(codiceCash);
		// The strategy-request exclusion is keyed on code concatenated with ISIN, while the check
		// above uses the bare code.
		String codiceCaricamento = codiceCash + codiceIsin;
		if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) return;
		TitoloPPE t = new TitoloPPE(codiceCash, -1.0);
		List<TitoloPPE> lTit = new ArrayList<TitoloPPE>();
		lTit.add(t);
		inspCna1(richiesta51, lTit);
	}

	/**
	 * task_postPicking
	Descrizione: effettua un insieme di checks  di conformità del  portafoglio 
	rispetto formule algebriche disponibili calcola il portafoglio delta, il
	portafoglio originale, il portafoglio di picking ed effettua un test di
	adeguatezza rispetto al profilo del cliente
	 */

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();

		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking();

		// With no picking session the request is left untouched.
		if (sessionePicking != null) {
			RispostaType risposta = sessionePicking.getRisposta();

			// The optimizer response status is checked before any portfolio is built from it.
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);

			Map<Integer,TitoloType> p2t = sessionePicking.getP2T(); 

			// ********** GENERO IL PORTAFOGLIO FINALE

			PtfIsr ptfFi = dPtf(richiesta51, p2t);

			//********** CHECK numero prodotti, somma dei pesi e percentuale minima di allocazione

			inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());

			// ********** GENERO GLI ALTRI PORTAFOGLI

			PtfIsr ptfOi = dPtfO(richiesta51,ptfFi);

			PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);

			if (logger.isDebugEnabled()) {
				logger.debug("*******TEST ADEGUATEZZA********");
				logger.debug("Ptf Orig: ");
				GestorePortafogli.stampa(ptfOi,false);
				logger.debug("Ptf Delta: ");
				GestorePortafogli.stampa(ptfDi,false);
				logger.debug("Ptf Finale: ");
				GestorePortafogli.stampa(ptfFi);
			}
			
			// ********** CHIAMO il test di adeguatezza

			if(inspS(richiesta51, ptfOi, ptfDi, ptfFi, false)) {
				// This suitability outcome only changes the log message; processing continues
				// either way, and the later inspF call gives the verdict that decides acceptance.
				logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			} else { 
				logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}

			// The same figure seeds both the initial and the current cash; inspCna reads the
			// initial value, and inspCna1 lowers the current one as it reinvests.
			double cash = dC(richiesta51,ptfFi);
			richiesta51.setCashNAIni(cash);
			richiesta51.setCashNACurr(cash);

			//************* effettuo il TEST CASH NON ALLOCATO

			inspCna(richiesta51, (List)sessionePicking.getListaTitoli());


			// ********** GENERO GLI ALTRI PORTAFOGLI (in caso siano stati modificati pesi!)

			PtfIsr ptfF = dPtfF(richiesta51, p2t);
			// Portfolios are rebuilt because inspCna may have stored new weights and a cash
			// security, which dPtfF applies.
			PtfIsr ptfO = dPtfO(richiesta51, ptfF);
			PtfIsr ptfD = dPtfD(ptfF, ptfO);


			// ********** CALCOLO IL CASH NON ALLOCATO FINALE

			richiesta51.setCashNonAllocato(dCnaLm(richiesta51, ptfF));


			//********** ESEGUO I CHECK

			if(inspF(richiesta51,ptfO, ptfD, ptfF)) {

				//********** aggiungo i codici interni a ptfF

				ptfF = creaPtfConInterni(ptfF);


				// Risk measures are computed on the portfolio that already carries internal codes.
				dM(richiesta51,ptfF);

				richiesta51.setPtfOriginale(ptfO);
				richiesta51.setPtf(ptfF);
				richiesta51.setPtfPicking(ptfF);
				richiesta51.setPtfDelta(ptfD);
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());  

				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);

				// gestione delle informazioni sui vincoli
				GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
			} else {
				// When the final checks reject the portfolios, nothing is stored and error S43 is
				// raised.
				GestoreErroriAbstract.getInstance().generaEccezione("S43");
			}
		} 

	}


	/**
	 * Returns a new portfolio in which balances that already have a second code are cloned. Other
	 * balances are cloned and given the catalogue's internal instrument code when a catalogue
	 * entry exists. Without an entry, the original balance object itself is added, so it is shared
	 * with the input portfolio.
	 */
	private PtfIsr creaPtfConInterni(PtfIsr ptf) {
		PtfIsr ptfNew = new PtfIsr();
		for (Saldo s1 : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)s1;

			if (StringUtil.isStringNotEmpty(saldo.getSecondoCodice())) {
				ptfNew.add((SaldoSuitability)saldo.clone());
			} else {
				SaldoSuitability saldoNew = saldo;
				ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
				if (pc!=null) {
					saldoNew = (SaldoSuitability)saldo.clone();
					saldoNew.setSecondoCodice(pc.getCodiceInternoStrumento());
				}
				ptfNew.add(saldoNew);
			}
		}
		return ptfNew;
	}

	/**
	 * 	task_determinaPtfF 
	 *
	 * @param richiesta51
	 * @param p2t
	 * @return
	 */
	protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t) {
		// Each weight comes from the modified-weight map when present, else from the optimizer;
		// e.g. optimizer 0.20 and map 0.25 gives 0.25.
		PtfIsr ptf = new PtfIsr();
		Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			Double p = pTitoliModMap.get(codice);
			double peso = p == null ? titoloPPE.getPeso() : p;
			dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}
		// The cash security chosen through inspCna2 is not in p2t, so it is added as a plain
		// balance, and only if a weight was recorded for it.
		String codCashAdd = richiesta51.getCodCashAdd();
		if (codCashAdd!=null && !"".equalsIgnoreCase(codCashAdd)) {
			Double p = pTitoliModMap.get(codCashAdd);
			if (p != null) {
				dSc(richiesta51, ptf, codCashAdd, p);
			}
		}
		// dLm runs once all balances, including the added cash security, are present.
		dLm(richiesta51, ptf);
		return ptf;
	}

	/**
	 * Scans candidates in list order and, for the first security whose trial passes, raises its
	 * weight by as much cash as its maximum allows, then returns. At most one weight is recorded
	 * per call. Securities with no catalogue code, or already in the modified map, are skipped.
	 */
	protected void inspCna1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		//  task_checkCnaReinvestimento 
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
		while (listaTitoliPPEiterator.hasNext()) {
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			String codiceCatalogo = ((GestoreTitoli1)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);
			if (codiceTitolo!=null && codiceCatalogo!=null && !richiesta51.getpTitoliModMap().containsKey(codiceTitolo)) {
				double pTit = titoloPPE.getPeso();
				// Current holding value, 0 when not held, is divided by the investable amount so
				// it can be compared with the picked weight.
				double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo)==null ? 0.0 : richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo).doubleValue();
				double ctvOp = ctvO / ii;
				// Candidates are securities whose picked weight differs from the held weight by
				// more than the tolerance, or that carry the -1.0 marker. E.g. picked 0.10 against
				// held 0.05 qualifies.
				if (Math.abs(pTit - ctvOp) > PPEVariablesI.TOLL_INCREMENTO_PESI_PICKING.doubleValue() || pTit==-1.0) {
					double maxV = titoloPPE.getMax();
					double lms = dls(codiceCatalogo);
					double lmsp = lms / ii;
					double cashCurrp = cashCurr/ii;
					String modvers = dMlm(codiceTitolo);  				      	
					boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue()); 
					// In multiple-minimum-lot mode the security is tried only if the cash share
					// covers the subsequent minimum lot share. E.g. cash 500 and lot 1000 on
					// 100000 gives 0.005 < 0.01, so it is skipped.
					if (!modversM || (modversM && cashCurrp >= lmsp)) {
						double p = pTit==-1.0 ? 0.0 : pTit ;
						Map<String,Double> t2rp = richiesta51.getT2rp();
						double poa = (t2rp!=null && t2rp.get(codiceTitolo)!=null)  ? t2rp.get(codiceTitolo) : 0.0;
						// The increment is capped by the cash share and by the room between the
						// maximum weight and the t2rp weight; a maximum of -1.0 means a cap of
						// 1.0. E.g. cash 2000 of 100000, max 0.30, t2rp 0.25 gives min(0.02, 0.05)
						// = 0.02.
						double pCashMax = Math.min(cashCurr/ii, (maxV==-1.0 ? 1.0 : maxV -
								poa));
						// No room left for this security, so the next one is tried.
						if (pCashMax < 1.e-8) continue;
						// The smaller of picked+increment and t2rp+increment, each capped at 1;
						// e.g. 0.26, 0.25 and increment 0.02 give 0.27.
						double newp = Math.min(Math.min(1.0, p+pCashMax), Math.min(1.0, poa+pCashMax));
						// The trial portfolio uses newp for this code and previously accepted
						// weights for the others.
						PtfIsr ptfF = dPtf(richiesta51, ((SessionePickingAbstract)richiesta51.getSessionePicking()).getP2T(), codiceTitolo, newp);
						// Marker securities are not in p2t, so their balance is added explicitly.
						if (pTit == -1.0) dSc(richiesta51, ptfF, codiceTitolo, newp);
						dLm(richiesta51, ptfF);  
						PtfIsr ptfO = dPtfO(richiesta51, ptfF);
						PtfIsr ptfD = dPtfD(ptfF, ptfO);
						// The trial is kept only if the non-final suitability test and inspAD both
						// pass.
						if (inspS(richiesta51, ptfO, ptfD, ptfF, false) && inspAD(richiesta51, ptfO, ptfD, ptfF)) {
							double currCash = ii - dCtvPtf(ptfF);
							// If the trial would leave more cash than now, nothing is recorded and
							// the whole scan ends, not just this candidate.
							if(currCash > richiesta51.getCashNACurr()) return;
							if (pTit==-1.0) richiesta51.setCodCashAdd(codiceTitolo);
							// Recording the weight excludes this security from later calls and
							// signals progress to the loop in inspCna.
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
	 * Only balances with positive countervalue count toward the maximum number of products.
	 */
	private void inspMaxP(PtfIsr ptfF, int maxNum) throws RiskEngineException {
		int saldiPos = 0;
		for (Saldo s : ptfF.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			if (saldo.getCtv()>0) saldiPos++; 
		}
		if (saldiPos > maxNum) {
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}		
	}

	
	@Override
	protected Messaggio dSE(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) {
		// Extends the base suitability request with purchase counts from the final portfolio. A
		// new buy is a catalogued security other than the fictitious ISIN that either was not
		// originally held and has positive value, or exceeds its original weight times the
		// original investable amount by more than 1e-5. These counts are added to the operation
		// counters in the additional info.
		Messaggio messaggio = super.dSE(richiesta51, ptfO, ptfD, ptfF);
		Richiesta31 richiestaSuitability = (Richiesta31) messaggio.getRichiesta();
		int numTitoliNoLoadAcquistati = 0;
		int numTitoliLoadAcquistati = 0;
		
		for (Saldo s: ptfF.getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability) s;
			double [] ctvO = richiesta51.getMvPtfO().get(ss.getCodiceCompleto());
			ParametriCatalogo1 p = (ParametriCatalogo1)GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if (p!=null && !ss.getCodice().equals(PPEVariablesI.ISIN_FITTIZIO.getValue())) {
				boolean isNuovoAcquisto = ctvO == null ? ss.getCtv()>0 : EngineUtils.isGreater(ss.getCtv(), ctvO[0]*richiesta51.getImportoInvestibileOriginale(), 1e-5);
				if(isNuovoAcquisto) {
					// A LOAD buy increments both counters, a NOLOAD buy only the no-load one; any
					// other value counts toward neither.
					if("LOAD".equalsIgnoreCase(p.getLoadNoLoad())) {
						numTitoliLoadAcquistati ++;
						numTitoliNoLoadAcquistati ++;
					} else if ("NOLOAD".equalsIgnoreCase(p.getLoadNoLoad())) {
						numTitoliNoLoadAcquistati ++;
					}
				}
			}
		}
		
		// The values written below go into this clone's parameters, which the suitability request
		// then carries.
		ParametriMifid par = (ParametriMifid)richiesta51.getParametriMifid().clone();
		richiestaSuitability.setParametriMifid(par);
		Map<String, String> infoAggiuntive = new HashMap<String, String>();
		logger.debug("---- Property frequenza per richiesta SE --- ");
		for (Map.Entry<String, String> entry : richiesta51.getInfoAggiuntive().entrySet()) {
			String value = entry.getValue();
			String key = entry.getKey();
			// Counter values must be integer strings, otherwise Integer.parseInt throws
			// NumberFormatException.
			if("numOperazioniLoad".equals(key))
				value = String.valueOf(Integer.parseInt(value)+numTitoliLoadAcquistati);
			else if("numOperazioniNoLoad".equals(key))
				value = String.valueOf(Integer.parseInt(value)+numTitoliNoLoadAcquistati);
			infoAggiuntive.put(key, value);
			
			// The first Mifid parameter with the same key receives the same, possibly incremented,
			// value.
			for (InfoAggiuntivaSE info: par.getParam()) {
				if (key.equals(info.getKey())) {
					info.setValue(value);
					break;
				}
			}
			if (logger.isDebugEnabled() && key.startsWith("num"))
				logger.debug(key + "=" + value);
		}
		richiestaSuitability.setInfoAggiuntive(infoAggiuntive );
				
		return messaggio;
	}


	
	/* 
	 * Verifica che la somma dei pesi restituiti dall'ottimizzazione sia pari a uno
	 */
	private void inspSp(Richiesta51 richiesta51, Map<Integer,TitoloType> p2t) throws RiskEngineException {
		// An error is raised only when the flag is on and the sum is off by more than the
		// tolerance; e.g. 0.98 with tolerance 0.01 fails.
		double tot = 0.0;
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			tot += titoloPPE.getPeso();
		}
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && Math.abs(tot-1.0) > PPEVariablesI.tolleranzaVincoli.doubleValue()) {
			logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
		}
	}

	protected void inspPP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, PtfIsr ptfF, int maxNum) throws RiskEngineException {
		// The checks run in this order: product count, weight sum, then minimum allocation.
		inspMaxP(ptfF, maxNum);
		inspSp(richiesta51, p2t);
		inspPa(richiesta51,p2t);
	}

	
	protected void dM(Richiesta51 richiesta51, PtfIsr ptf) {
		// A null portfolio gets no measures.
		if (ptf==null) return;
		SupplierVar supplierVar = new SupplierVar();
		supplierVar.processaPtfVar(ptf, richiesta51.getParametriCalcolo());
		ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
	}


	private void inspPa(Richiesta51 richiesta51,Map<Integer, TitoloType> p2t) throws RiskEngineException {
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			double pma = titoloPPE.getPercMinimaAllocazione();
			// Applies only when the flag is on, to securities not originally held and with
			// positive weight. E.g. weight 0.015 plus tolerance 0.001 against a minimum of 0.02
			// fails.
			if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && !richiesta51.getMvPtfO().containsKey(codice) && peso > 0.0 && peso + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue() < pma) {
				logger.debug("Percentuale minima di allocazione violata: "+codice);
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
			} 
		}
	}

	// task_determinaPtfP
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) {
		// Uses raw optimizer weights and ignores the modified-weight map; this feeds the first
		// checks and suitability test.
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

	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, String codiceTitolo, double peso) {
		// An empty or null code falls back to raw optimizer weights, so the modified map is not
		// applied either.
		if (codiceTitolo == null || "".equalsIgnoreCase(codiceTitolo)) return dPtf(richiesta51, p2t);
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			// Accepted weights take precedence over the trial weight; inspCna1 never tries a code
			// already in the map, so the two do not meet.
			Double pMod = richiesta51.getpTitoliModMap().get(codice);
			double pCorr;
			if (pMod!=null)
				pCorr = pMod;
			else 
				pCorr = codiceTitolo.equalsIgnoreCase(codice) ? peso : titoloPPE.getPeso();  
			dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
		}
		return ptfPicking;
	}

	protected void dSc(Richiesta51 richiesta51, PtfIsr ptf, String codice, double pesoCorrente) {
		// Zero or negative weights add no balance; e.g. 0.02 × 100000 gives a countervalue of
		// 2000.
		if (pesoCorrente > 0.0) {
			double ctvTitolo = pesoCorrente*richiesta51.getParametriPicking().getImportoInvestibile();  
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0.0);
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0.0, Double.valueOf(vr), null,null);
			ptf.add(saldo);
		}
	}

	@Override
	protected double determinaLMI(String codice) {
		// Lot rules are delegated to the securities manager singleton.
		return GestoreTitoliAbstract.getInstance().llminI(codice);
	}


	@Override
	protected double dls(String codice){
		return GestoreTitoliAbstract.getInstance().llminS(codice);
	}

	@Override
	protected String dMlm(String codice){
		return GestoreTitoliAbstract.getInstance().lmlMin(codice);
	}

	protected void inspCna(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		double cashIni = richiesta51.getCashNAIni();
		// Less than one unit of initial cash is not worth reinvesting.
		if(cashIni < 1) return;
		logger.debug("Inizio check cash non allocato"); 
		// The passed list is sorted in place by code, ignoring case, which fixes the order of
		// inspCna1's first-fit scan.
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>() {
			@Override
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return o1.getCodice().compareToIgnoreCase(o2.getCodice());
			}
		});

		int numTitoli = listaTitoliPPE.size();
		int nTit = richiesta51.getpTitoliModMap().keySet().size();

		// At most one round per security; the loop stops when a round records no new code or cash
		// falls to 1 or less.
		for (int i=0; i<numTitoli; i++) {
			inspCna1(richiesta51,listaTitoliPPE);
			int nTitCurr = richiesta51.getpTitoliModMap().keySet().size();
			if (nTitCurr==nTit || richiesta51.getCashNACurr()<=1) break;
			nTit = nTitCurr;
		}
		// Cash still above 1 is offered to the strategy's cash security.
		if (richiesta51.getCashNACurr()>1) inspCna2(richiesta51);
	}


	@Override
	protected boolean inspF(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException {
		// If weights were not modified and inspAD fails, error 13 is raised when the post-picking
		// test flag is on.
		if (!richiesta51.isPtfFmod() && !inspAD(richiesta51, ptfO, ptfD, ptfF) && PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue()) {
			GestoreErroriAbstract.getInstance().generaEccezione("13");
		}
		double cna = richiesta51.getCashNonAllocato();
		String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
		// The fictitious-ISIN balance stands for unallocated cash: zero in the original portfolio,
		// the cash amount in the final and delta portfolios. It is appended last, so the removals
		// below take it out.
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
		ptfD.add(sd );

		// When weights were modified, suitability is not rerun here and the result is true;
		// otherwise the final-mode test decides.
		if (!richiesta51.isPtfFmod() && !inspS(richiesta51, ptfO, ptfD, ptfF, true)) {
			// The balances added for the test are removed from all three portfolios.
			ptfF.getSaldi().remove(ptfF.getSaldi().size()-1); 
			ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
			ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
			return false;
		} else {
			ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
			ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
			ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
			return true;
		}
	}


}
