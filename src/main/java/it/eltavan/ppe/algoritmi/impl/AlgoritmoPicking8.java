/*
 * Runs type-51 picking in three steps that share state through Richiesta51. eseguiPrePicking
 * builds the kept portfolio and its value, records the original investable amount, replaces the
 * strategy with its cloneMe() result and stores a new picking session. eseguiPicking chooses the
 * optimiser from the strategy's algorithm name and runs it on that session. eseguiPostPicking
 * hands the message to the post-picking manager. The kept portfolio adds, for each delta position
 * with a NaN amount, the smaller of its held share and its constraint minimum.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation8;
import it.eltavan.paaengine.pickingEngine.logic.PickingCoreSatelliteCDT;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.NullLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking8 extends AlgoritmoPickingAbstract {

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		// Picking needs the session that pre-picking stores on the request, and post-picking runs
		// on the optimised result, so the three calls must keep this order.
		long start = eseguiPrePicking(messaggio);
		eseguiPicking(messaggio,start);		
		eseguiPostPicking(messaggio,start);
	}
	
	private void eseguiPostPicking(Messaggio messaggio, long start) throws RiskEngineException {
		CodeUtility.fakeParamsUsage(new Object[]{start});
		GestorePostPickingAbstract.getInstance().execute(messaggio);
	}

	@Override
	public long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {
		long start = System.currentTimeMillis();
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// USA_BIG_DECIMAL chooses between the BigDecimal sum below and
		// GestorePortafogliSE.getCtvPtf for the kept value.
		boolean usaBD = PPEVariablesI.USA_BIG_DECIMAL.booleanValue();
		PtfIsr ptfMantengo = getPtfMantengo(richiesta51);
		richiesta51.setPtfMantengo(ptfMantengo);
		double ctvMantengo = usaBD ? getCtvPtfBD(ptfMantengo).doubleValue() : GestorePortafogliSE.getCtvPtf(ptfMantengo);
		richiesta51.setCtvMantengo(ctvMantengo);		
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		richiesta51.setImportoInvestibileOriginale(importoInvestibile);
		if (richiesta51.getStrategiaEffettiva()!=null)
		{
			Strategia strategiaPerRichiesta = richiesta51.getStrategiaEffettiva().cloneMe();
			richiesta51.setStrategiaEffettiva(strategiaPerRichiesta);			
		}
		// The factory's session is initialised from the whole message before being stored, and
		// eseguiPicking reads it back from the request.
		SessionePickingAbstract sp = SessionePickingFactory.getInstance().getSessionePickingImpl();
		sp.initS(messaggio);
		richiesta51.setSessionePicking(sp);
		return start;
	}

	/**
	 * Returns zero for a null portfolio or null balances. Each ctv goes through
	 * BigDecimal.valueOf(double), so a NaN amount throws NumberFormatException.
	 */
	public BigDecimal getCtvPtfBD(PTF ptf)
	{
		BigDecimal ctvPtf = BigDecimal.valueOf(0L);
		 if (ptf!=null && ptf.getSaldi()!=null)
		 {
			 if (ptf.getSaldi().size()!=0)
			 {
				for(Object saldoObj : ptf.getSaldi())
				{
					SaldoSuitability saldoSuitability = (SaldoSuitability)saldoObj;			
					ctvPtf = ctvPtf.add(BigDecimal.valueOf(saldoSuitability.getCtv()));		
				}
			 }				
		 }	 
		return ctvPtf;		 
	}
	
	/**
	 * The key is the ISIN followed by account, sub-account and account-type codes, each preceded
	 * by SEPARATORE_TITOLI and with nulls as empty, so it matches codiceCompleto. Only the minimum
	 * is stored, divided at 25 decimals HALF_UP; for example, 5000 over 100000 gives 0.05. The
	 * first item is read before the size check, so an empty item list throws
	 * IndexOutOfBoundsException. An investable amount of zero makes divide throw
	 * ArithmeticException.
	 */
	private void determinaPercManVincRic(Richiesta51 richiesta51){
		List<Vincolo> listaVincoli = richiesta51.getVincoli();	
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
    	while(vincoliIterator.hasNext())
    	{    		   
    		VincoloEsteso v = (VincoloEsteso)vincoliIterator.next();
    		ItemVincolo iv = v.getItems().get(0);
    		if("NEW".equalsIgnoreCase(v.getTipo())){
    			if("EURO".equalsIgnoreCase(v.getUnita())){
    				if(v.getItems().size()==1){
    					if("ISIN".equalsIgnoreCase(iv.getAttributo())){
    						String codice = iv.getValore();
    						String codRap = iv.getCodiceRapporto()==null?"":iv.getCodiceRapporto();
    						String codSottRapp = iv.getCodiceSottoRapporto()==null?"":iv.getCodiceSottoRapporto();
    						String codTipoRapp = iv.getCodiceTipoRapporto()==null?"":iv.getCodiceTipoRapporto();
    						codice += PPEVariablesI.SEPARATORE_TITOLI.getValue() + codRap + PPEVariablesI.SEPARATORE_TITOLI.getValue() + codSottRapp + PPEVariablesI.SEPARATORE_TITOLI.getValue() + codTipoRapp;
    						if(codice!=null && !"".equalsIgnoreCase(codice)){
    							double ii = richiesta51.getParametriPicking().getImportoInvestibile();
    							double minp = BigDecimal.valueOf(v.getMin()).divide(BigDecimal.valueOf(ii),25,RoundingMode.HALF_UP).doubleValue();
    							richiesta51.getPercVincTitRicMap().put(codice, minp);
    						}
    					}
    				}
    			}
    		}    	    		
    	}    	
		return;
	}
	
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		determinaPercManVincRic(richiesta51);
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		for(Object saldoObj : delta.getSaldi()) {
			SaldoSuitability saldoDelta = (SaldoSuitability)saldoObj;			
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			double ctvD = saldoDelta.getCtv();
			if(Double.isNaN(ctvD)) {
				SaldoSuitability saldoOrigN = new SaldoSuitability();
				double ctvO = 0d;
				// When no held balance matches, ctvO stays 0, so manp is not positive and nothing
				// is added.
				for(Object saldoO : orig.getSaldi()) {
					SaldoSuitability saldoOrig = (SaldoSuitability)saldoO;
					saldoOrigN = (SaldoSuitability)(saldoOrig).clone();
					if(saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
						saldoOrigN = (SaldoSuitability)(saldoOrig).clone();
						ctvO = saldoOrig.getCtv();
						break;
					}				
				}
				double ctvOp = BigDecimal.valueOf(ctvO).divide(BigDecimal.valueOf(ii),25,RoundingMode.HALF_UP).doubleValue();
				Double percMinVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
				double percMinVincD = percMinVinc == null ? 0d : percMinVinc.doubleValue();
				// For example, 8000 held over 100000 gives 0.08, and with a constraint of 0.05 the
				// kept balance is 0.05 × 100000 = 5000. A title without a constraint uses 0 and is
				// not kept.
				double manp = Math.min(ctvOp,percMinVincD);
				if(manp > 0) {
					double ctvM = BigDecimal.valueOf(manp).multiply(BigDecimal.valueOf(ii)).doubleValue();
					saldoOrigN.setCtv(ctvM);
					ptfMantengo.add(saldoOrigN);
				}
			}
		}
		return ptfMantengo;
	}

	/**
	 * A missing strategy, or an algorithm name matching neither the asset-allocation nor the
	 * core-satellite setting, throws RiskEngineException. A timeout is logged and raised as error
	 * code "38".
	 */
	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();		
		LOGGER.debug("\t  FINE INIZIALIZZAZIONE SESSIONE PICKING: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() -start));
		PickingEngineInterface picking; 
		if (richiesta51.getStrategiaEffettiva() == null) {
			throw new RiskEngineException(LOGGER,1,"algoritmo picking non definito");
		}
		String algoritmoPPE = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE();
		if (algoritmoPPE.equalsIgnoreCase(PPEVariablesI.ALGORITMO_ASSET_ALLOCATION.getValue())){
			picking = new PickingAssetAllocation8();
		}
		else if(algoritmoPPE.equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue())) {
			picking = new PickingCoreSatelliteCDT();
		}
		else {
			throw new RiskEngineException(LOGGER,1,"algoritmo picking non definito");
		}
		try
		{
			picking.ottimizza(sessionePicking);
		}
		catch(TimeoutException e)
		{
			NullLogger.getLogger( "").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");
		}	
		return true;
	}
}
