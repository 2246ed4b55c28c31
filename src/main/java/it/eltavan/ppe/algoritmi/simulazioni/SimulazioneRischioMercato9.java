/*
 * For each candidate security in a request, works out the largest amount that can be added to the
 * selected portfolio while the portfolio's cVarp stays within a threshold. eseguiSimulazione
 * gathers portfolio values, risk measures and the threshold, then runs a weighted check for each
 * security that is not excluded or blacklisted. detCtvMaxIter then finds the amount by bisection,
 * building hypothetical portfolios with detPtfTeorico and testing each with checkPtf. Any free
 * amount not given to the security is assigned to a placeholder security.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioMercato9 extends SimulazioneRischioMercatoAbstract implements SimulazioneI  {
    
    private	static final Logger logger = Logger.getLogger(SimulazioneRischioMercato9.class);

    public static final String codice = "SIM_RISCHIO_MKT_9";
    /**
     * Stays -1 until eseguiSimulazione runs, which sets it to 2 before the loop. A security
     * passing the weighted check sets 0 and the improvement path sets 1, so the final value
     * reflects the last security that reached either branch.
     */
    private int esito = -1;
    
    public SimulazioneRischioMercato9() {
		super();
	}

	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap =new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();		
		PtfIsr ptfSelezionato=richiesta54.getPtfSelezionato();
		double ctvPtfSelezionato=GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		double importoInvestibile=richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero=richiesta54.getImportoInvestibileLibero();
		logger.debug("importoInvestibileLibero: "+importoInvestibileLibero);
		// calcolaCVarpPtf writes the measures into the portfolio passed in and reads cVarp back
		// from it.
		double cVarpPtfSelezionato = calcolaCVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		logger.debug("cVarpPtfSelezionato: "+cVarpPtfSelezionato);
		// Calls this class's override, not the bucket-based version in the parent.
		double sogliaRischioMktCliente=getSogliaRischioMercato(richiesta54);
		logger.debug("sogliaRischioMktCliente: "+sogliaRischioMktCliente);
		//calcolo cvarp del vecchio ptf
		PtfIsr ptfOld=richiesta54.getPtfOld();
		double cVarpPtfOld = calcolaCVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		logger.debug("cVarpPtfOld: "+cVarpPtfOld);
		// calcola cvarp titolo fittizio
		String isinFit=GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue());
		// The placeholder's cVarp models the part of the free amount that is not put into the
		// candidate security.
		double cVarpTitoloFittizio = calcolaCVarpTitolo(isinFit,richiesta54.getParametriCalcolo());
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_9.doubleValue();
		setEsito(2);
		for(TitoloMassimoAllocabileI tit:richiesta54.getListaTitoliMassimoAllocabileDominio() ){
			TitoloMassimoAllocabile titolo =((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities without an info entry are skipped and do not appear in the returned map.
			if (infoTitoloSelezionabile == null) continue;
			String codiceCompleto =infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
		    
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info is treated the same as being blacklisted.
			boolean blkLst = (ic == null ? true: ic.isTitoloInBlackList());
			
		    double ctvMaxTitolo=0;
			// Excluded or blacklisted securities keep 0, which still goes through lot rounding
			// below.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst){
			  titolo.setCtvMassimo(ctvMaxTitolo);		
			} else {
			 
			  double cVarpTitolo = calcolaCVarpTitolo(codiceIsin,richiesta54.getParametriCalcolo());
			 	
			  double lottoMinimo=infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
			  // The free amount left after one minimum lot goes to the placeholder, floored at 0.
			  double ctvTitoloFittizio = Math.max(0, (importoInvestibileLibero-lottoMinimo));
			
			  boolean migl = false;
			  double soglia = 0;
			  // Weighted estimate using investable-amount shares. Example: ctvPtf 80, investable
			  // 100, portfolio cVarp 5, lot 10 at cVarp 10, placeholder 10 at cVarp 1 gives 4 + 1
			  // + 0.1 = 5.1. With threshold 7 and tolerance 1 it passes, and the bisection then
			  // uses the unscaled client threshold.
			  if (ctvPtfSelezionato/importoInvestibile*cVarpPtfSelezionato + lottoMinimo/importoInvestibile* cVarpTitolo + 
					  									ctvTitoloFittizio/importoInvestibile* cVarpTitoloFittizio <= 
					  									sogliaRischioMktCliente * sogliaTolleranza){
				  
				  setEsito(0);
				  soglia = sogliaRischioMktCliente;
			  } else { //migliorativa, se abilitata per la banca rete
			      // Improvement path, used only if the bank network's "RMMIGL_9" control enables
			      // it, bounds the new portfolio by the old portfolio's cVarp. When disabled,
			      // soglia stays 0 and migl stays false.
			      if (((ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL_9").isMigliorativoAbilitato()){
				 
					  setEsito(1);
					  migl = true;
					  soglia = cVarpPtfOld;
				  } 	 
			  }
		      
			  ctvMaxTitolo=detCtvMaxIter(richiesta54, codiceCompleto , migl, cVarpTitolo,cVarpTitoloFittizio,soglia);
			}
			// Rounds the amount to respect the security's minimum lots.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0;
			
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(),titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Returns the free amount without any test when cVarpTitolo is zero or not above the
	 * placeholder's. In the normal case that result comes from the initial value; in the
	 * improvement case it comes from the early return. Otherwise it tries the full amount, then
	 * bisects.
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo,boolean migliorativa, 
				double cVarpTitolo, double cVarpTitoloFittizio,	double sogliaRischioMktCliente) {
			
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();
		// The improvement path starts from 0 so that a failed search yields nothing, not the full
		// amount.
		double ctvMaxTitolo= (migliorativa ? 0: importoInvestibileLibero);
		if ((!migliorativa && !EngineUtils.areEqual(cVarpTitolo,  0.0) && (cVarpTitolo - cVarpTitoloFittizio) > 0.0) || migliorativa){
		   
			if (migliorativa && (EngineUtils.areEqual(cVarpTitolo,  0.0) || (cVarpTitolo - cVarpTitoloFittizio) <= 0.0)) {
				return importoInvestibileLibero;
			}
			
			PtfIsr ptfSelezionato=richiesta54.getPtfSelezionato();					
			// First try puts the whole free amount in the security and nothing in the placeholder.
			PtfIsr ptfTeorico = detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, importoInvestibileLibero, 0);
			boolean ok = checkPtf(richiesta54, ptfTeorico, sogliaRischioMktCliente);
			if (ok){
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: "+importoInvestibileLibero+ " per titolo: "+codiceTitolo);
				return importoInvestibileLibero;		
			} 
			
			double ctvMaxTitoloMin = 0;
			int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
			double ctvMin = ctvMaxTitoloMin;
			double ctvMax = importoInvestibileLibero;
			double ctvTit = 0;
			double ctvFit = 0;
			double ctvTitOK = 0;
			// Each step halves [ctvMin, ctvMax]. With a free amount of 1000, the first test is
			// 500; if it passes, the next is 750, and if that fails, 625. ctvTitOK keeps the last
			// passing amount and stays 0 if none passes. The placeholder gets the rest, so the
			// total added always equals the free amount.
			for (int i =0 ; i < maxIter; i++){
				ctvTit = (ctvMin + ctvMax)/2.0;
				ctvFit = Math.max(importoInvestibileLibero-ctvTit, 0);
				ptfTeorico = detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, ctvTit, ctvFit);
				ok = checkPtf(richiesta54, ptfTeorico,sogliaRischioMktCliente);
				if (ok){
					logger.debug("Tentativo riuscito con ctv : "+ctvTit +" per titolo: "+codiceTitolo);
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
				} else {
					logger.debug("Tentativo non riuscito con ctv : "+ctvTit +" per titolo: "+codiceTitolo);
					ctvMax = ctvTit;
				}
			}
			ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
	    }
		return ctvMaxTitolo;
	}
	
	/**
	 * The comparison is inclusive: a cVarp equal to the bound passes.
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia ) {
		boolean ok;
		double cVarpPtf=calcolaCVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("------------ Ptf test bisezione simRischioMercato -----------");  
		GestorePortafogliSE.stampa(ptf);
		logger.debug("cvarP ptf teorico: "+cVarpPtf);
		ok= cVarpPtf <= soglia ;
		return ok;
	}

	/**
	 * Copies every balance of the selected portfolio, adding ctvTitolo to the one matching the
	 * security's full code and ctvFittizio to the one matching the placeholder's catalogue code.
	 * Quantity is set to 0 and the request value is recomputed from the new ctv. A security not
	 * found is appended; a placeholder not found is appended only for a positive amount. Returns
	 * null if any argument is null.
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {
		if (ptfSelezionato== null || codiceTitolo == null || codiceFittizio == null) return null;
		
		PtfIsr ptfTeorico = new PtfIsr();
	    
		boolean titTrovato = false;
		boolean titFitTrovato = false;
		
		for (Iterator iterator = ptfSelezionato.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			//Clono il saldo per non cambiare i valori del saldo originale del ptfSelezionato
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			double newCtv = s.getCtv();
			
			// A balance that matches both codes is counted only as the security.
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)){
				 titTrovato = true;
				 newCtv += ctvTitolo;
				 
			} else if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)){
				 titFitTrovato = true;
				 newCtv += ctvFittizio;    
			}
			newS.setCtv(newCtv);
			newS.setQuantita(0);
			double vr =  GestoreTitoliAbstract.getInstance().getVR(s.getCodiceCompleto(), newCtv, 0);
			newS.setValoreRichiesta(vr);
			newS.trovaTitolo();
			ptfTeorico.add(newS);
		}
		
		if (!titTrovato){
		   double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0);
		   SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0, vr, null, null); 
		   ptfTeorico.add(s);
		}
		if (!titFitTrovato && ctvFittizio > 0){
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0);
			SaldoSuitability s = new SaldoSuitability(codiceFittizio,ctvFittizio,0,vr,null,null);
			ptfTeorico.add(s);
		}
		
		return ptfTeorico;
	}

	/**
	 * Overrides the parent: takes the bank's tolerance-profile threshold for the client's risk
	 * level directly, with no holding-period bucket.
	 */
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
			return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVar();
	}
	
    private double calcolaCVarpPtf(PtfIsr ptf, IParametriCalcolo param){
		SupplierVar supplierVar =new SupplierVar();
		supplierVar.processaPtfVar(ptf, param) ;
		return ptf.getMisure().getCVarp();
	}
	
	private double calcolaCVarpTitolo(String codiceTitolo, IParametriCalcolo param){
		SaldoIsr saldo=new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		// Returns 0 when the security is not found or has no measures, so such a security skips
		// the bisection in the normal path.
		return (saldo.getTitolo()==null || saldo.getTitolo().getMisure()==null ? 0: saldo.getTitolo().getMisure().getCVarp());
	}

	public String getCodice() {
		return codice;
	}

	public int getEsito() {
		return esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
