/*
 * Picking variant that runs the optimisation as a SessionePickingEsperia on
 * PickingEsperiaThreadPool and stores that session on the request. Post-picking reads the
 * session's Risposta back. When the status is OTTIMO, it rescales weights, drops small ones,
 * rebuilds the picked, delta and original portfolios, and books leftover cash to an EUR saldo. Any
 * other status, or no stored session, sets the global outcome to KO.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.pickingEngine.logic.PickingEngineThreadPool;
import it.eltavan.paaengine.pickingEngine.logic.PickingEsperiaThreadPool;
import it.eltavan.paaengine.pickingEngine.model.Risposta;
import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.SessionePickingEsperia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePostPicking;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPickingEsperia extends AlgoritmoPickingDefault {

	/**
	 * Classe logger
	 */
	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPickingEsperia.class);

	/**
	 * Skips the catalogue loading, preliminary checks and strategy setup of the default
	 * pre-picking; only the start time is taken.
	 */
	@Override
	protected long eseguiPrePicking(Messaggio messaggio)
			throws RiskEngineException {

		long start = System.currentTimeMillis();
		LOGGER.debug("INIZIO RISCHIESTA51 CON ID: " + messaggio.getTestata().getInfo2());

		return start;
	}

	@Override
	protected void eseguiPostPicking(Messaggio messaggio, long start)
			throws RiskEngineException {
 		// Relies on preparaSessionePicking having stored a SessionePickingEsperia, holding a
 		// Risposta, as the request's PPE parameters; without a stored session the outcome is KO.
 		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingEsperia sp = (SessionePickingEsperia) richiesta51.getParametriPPE();
		// This happens, for example, when initSessione failed: picking then returns before the
		// session is stored.
		if (sp == null) {
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			return;
		}
		Risposta risposta = (Risposta) sp.getRisposta();

		// Esegue controlli post picking su ptf iniziale e ptf soluzione
		if (risposta.getStatus() == it.eltavan.paaengine.pickingEngine.model.Status.OTTIMO) {
			
			// ptf di picking, delta e originale ricostruiti a partire dai titoli della soluzione
			PtfIsr ptfPicking = new PtfIsr();
			PtfIsr ptfPickingDelta = new PtfIsr();
			PtfIsr ptfPickingOrig = new PtfIsr();
			GestorePostPicking gpp = new GestorePostPicking(messaggio);
			
			List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
			List<TitoloPPE> listaTitoliPPE = GestorePPEUtils.convertiListaTitoli(listaTitoli);

			// i titoli non coperti vanno aggiunti alla lista dei titoli allocati
			List<TitoloPPE> listaNonCoperti = sp.getListaNonCoperti();
			//aggiusto la lista se la lista nonCoperti non e' vuota!
			if (!listaNonCoperti.isEmpty()) {
				// riproporziono i pesi sul rapporto tra importo decrementato e importo originale
				double coeff = richiesta51.getImportoInvestibileDecrementato()/richiesta51.getImportoInvestibileOriginale();
				// modifico i peso dei titoli allocati!
				for(TitoloPPE titoloPPE : listaTitoliPPE) {
					// Weights are scaled by the decremented over the original investable amount,
					// and the uncovered titles are then appended unscaled. For example, 80000 over
					// 100000 gives 0.8, so a weight of 0.5 becomes 0.4.
					titoloPPE.setPeso(titoloPPE.getPeso()*coeff);
				}
				listaTitoliPPE.addAll(listaNonCoperti);
			}
			// elimino i titoli il cui peso e' sotto la soglia minima di ctv delta per i controlli di suitability
			double limite = PPEVariablesI.VALORE_MINIMO_CTV_DELTA_PER_CONTROLLI_SUITABILITY.doubleValue()/richiesta51.getImportoInvestibileOriginale();
			Iterator<TitoloPPE> iterator = listaTitoliPPE.iterator();
			while(iterator.hasNext()) {
				TitoloPPE titoloPPE = iterator.next();
				if (titoloPPE.getPeso()< limite) {
					iterator.remove();
				}
			}
			gpp.manageTitoliRischioGestitoPostPicking(richiesta51, listaTitoliPPE, ptfPicking, ptfPickingDelta, ptfPickingOrig);
			
			richiesta51.setPtfOriginale(ptfPickingOrig);
			richiesta51.setPtf(ptfPicking);
			richiesta51.setPtfPicking(ptfPicking);
			richiesta51.setPtfDelta(ptfPickingDelta);
			// The residual is the original amount minus the ctv of every saldo in ptfPicking. For
			// example, 100000 minus 99200 allocated leaves 800.
			double cashNonAllocato = richiesta51.getImportoInvestibileOriginale();
							
			for(Iterator iter = ptfPicking.getSaldi().iterator(); iter.hasNext(); ) {  
				SaldoSuitability s = (SaldoSuitability) iter.next();
				cashNonAllocato -= s.getCtv();	
			}
			// Only a residual above 1 is booked; a residual of 1 or less, including a negative
			// one, is ignored.
			if (cashNonAllocato > 1) {
				String codiceTitoloCashNonAllocato = "EUR";
				SaldoSuitability saldoCashNonAllocato = 
					GestoreTitoli.getInstance().getSaldoInPtf(ptfPicking, codiceTitoloCashNonAllocato, null, codiceTitoloCashNonAllocato);
				// An existing EUR saldo in ptfPicking grows by the residual, and the EUR saldo
				// found in the delta portfolio grows by the same amount.
				if (saldoCashNonAllocato != null) {
					SaldoSuitability saldoCashNonAllocatoDelta = 
						GestoreTitoli.getInstance().getSaldoInPtf(ptfPickingDelta, codiceTitoloCashNonAllocato, null, codiceTitoloCashNonAllocato);
					saldoCashNonAllocato.setCtv(saldoCashNonAllocato.getCtv() + cashNonAllocato);
					saldoCashNonAllocatoDelta.setCtv(saldoCashNonAllocatoDelta.getCtv() + cashNonAllocato);
				} else {
					// Without an EUR saldo, one holding the residual is added to ptfPicking. A
					// second EUR saldo, built with zeros and the value from getValoreRichiesta, is
					// added as one shared instance to both the delta and original portfolios.
					SaldoSuitability saldo = new SaldoSuitability(codiceTitoloCashNonAllocato, cashNonAllocato, 0,
							cashNonAllocato, null, null);
					ptfPicking.add(saldo);
					double vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloCashNonAllocato, 0, 0);
					saldo = new SaldoSuitability(codiceTitoloCashNonAllocato, 0, 0, vr, null, null);
					ptfPickingDelta.add(saldo);
					ptfPickingOrig.add(saldo);
				}				
			}
			
					
						
			// Reported as zero because any residual above 1 has just been moved into an EUR saldo.
			richiesta51.setCashNonAllocato(0d);
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OTTIMO.getValue());
		} else {
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		}

		// These four values are copied from the Risposta for every status, OTTIMO or not, but are
		// left unset when no session was stored.
		richiesta51.setAderenza(risposta.getAderenza());
		richiesta51.setTev(risposta.getCredito());
		richiesta51.setTevMatriceIdentita(risposta.getCvar());
		richiesta51.setTevMatriceVarCov(risposta.getCorrMod());
	}

	/**
	 * Prepara ed esegue la sessione di picking.
	 * @param messaggio
	 * @param start
	 * @return false se l'inizializzazione della sessione non riesce, true altrimenti
	 * @throws Exception
	 */
	@Override
	public boolean preparaSessionePicking(Messaggio messaggio, long start) throws Exception {
		SessionePickingEsperia sp = new SessionePickingEsperia();

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// A failed initialisation returns false before the pool runs, so no session is stored on
		// the request.
		if (!sp.initSessione(messaggio)) {
			return false;
		}
		LOGGER.debug("	  FINE INIZIALIZZAZIONE SESSIONE PICKING: " + messaggio.getTestata().getInfo2()
				+ " IN: " + (System.currentTimeMillis() - start));

		// esegue la sessione di picking sul pool di thread
		PickingEngineThreadPool tp = PickingEsperiaThreadPool.getInstance();		
		// Synchronizing on the shared pool means concurrent requests cannot both call init. The
		// pool size comes from NUM_THREAD_PYTHON.
		synchronized (tp) {	
			if (!tp.isInitialized()) {
				tp.init(PPEVariablesI.NUM_THREAD_PYTHON.intValue());
			}
		}
		// The run is bounded by pythonOptimTimeout in the unit named by pythonOptimTimUnit.
		// TimeUnit.valueOf needs an exact constant name such as SECONDS and throws
		// IllegalArgumentException otherwise, which eseguiPicking turns into KO.
		tp.execute(sp, PPEVariablesI.pythonOptimTimeout.intValue(),
				TimeUnit.valueOf(PPEVariablesI.pythonOptimTimUnit.getValue()));
		LOGGER.debug("	  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2()
				+ " CON STATUS: " + sp.getRisposta().getStatus().toString()
				+ " IN: " + (System.currentTimeMillis() - start));	
		richiesta51.setParametriPPE(sp);
		return true;
	}

	@Override
	protected void eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
 		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
		// RiskEngineException passes through unchanged. Any other failure sets the outcome to KO,
		// is logged, and is rethrown as a RiskEngineException with code 3. A false return just
		// ends picking without setting an outcome here.
		try {
			if (!preparaSessionePicking(messaggio,start)) {
				return;
			}
		} catch (RiskEngineException e) {
			throw e;		
		} catch (Exception e) {
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			LOGGER.error("Errore nel motore di picking", e);
			throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.1)");
		}
	}
	
}
