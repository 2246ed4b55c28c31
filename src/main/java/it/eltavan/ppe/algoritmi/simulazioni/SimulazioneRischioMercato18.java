/*
 * Computes, for each security in the request's allocatable domain, the largest amount that can be
 * bought without the theoretical portfolio's VaR going over a threshold. eseguiSimulazione gathers
 * the portfolio, old-portfolio and per-security VaR values, then picks a threshold for each
 * security: the client's own, or the old portfolio's VaR in improving mode. detCtvMaxIter then
 * searches for the amount, building candidate portfolios with detPtfTeorico and testing them with
 * checkPtf. Any free amount not given to the security goes to the fictitious security. The esito
 * field is shared state that each run overwrites and getEsito reads.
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

public class SimulazioneRischioMercato18 extends SimulazioneRischioMercatoAbstract implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato18.class);
	/**
	 * Stays -1 until a run starts. eseguiSimulazione sets 2 first, then 0 or 1 for each security
	 * that takes a branch, so after the loop it holds the outcome of the last such security.
	 */
	private int esito = -1;
	public static final String codice = "SIM_RISCHIO_MKT_18";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		
		//Cerco ctvPtfSolution di Ptf Selezionato
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

		//Cerco VaR ptfSolution
		double varpPtfSelezionato = calcolaVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		
		//Cerco soglia rischioMktCliente
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);
		
		//Calcolo varp del fittizio (è sempre lo stesso)
		double varpTitoloFittizio = calcolaVarpTitolo(GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), 
												 richiesta54.getParametriCalcolo());
		
		//Prendo la soglia di tolleranza delle RM
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_13.doubleValue();
		logger.debug("Valore soglia tolleranza RM: " + sogliaTolleranza);
		
		//Recupero il Ptf old e calcolo varpOld
		PtfIsr ptfOld = richiesta54.getPtfOld();
		double varpPtfOld = calcolaVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		logger.debug("varpPtfOld: " + varpPtfOld);
		
		// Stays 2 only if no security reaches either branch of the threshold check below.
		setEsito(2);
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// The clone is what gets changed and returned, so the request's domain list keeps its
			// own ctvMassimo values.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche counts as blacklisted, so the security ends with a zero
			// maximum.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			
			
			double ctvMaxTitolo = 0.0;
			if (!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && 
					!blkLst) {				
				double varpTitolo = calcolaVarpTitolo(codiceIsin, 
											 richiesta54.getParametriCalcolo());

				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				// The first screen assumes one minimum lot in the security and the rest of the
				// free amount in the fictitious one. For example, free 10000 and lot 1000 give
				// 9000 fictitious.
				double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);
				
				boolean migl = false;
				double soglia = 0.0;
				
				// Each VaR is weighted by its share of importoInvestibile. Passing means the
				// client threshold, scaled by the tolerance, already holds with the minimum lot.
				if ((((ctvPtfSelezionato/importoInvestibile)*varpPtfSelezionato) + ((lottoMinimo/importoInvestibile)*varpTitolo) + ((ctvTitoloFittizio/importoInvestibile)*varpTitoloFittizio)) <= (sogliaRischioMktCliente*sogliaTolleranza))
				{
					setEsito(0);
					soglia = sogliaRischioMktCliente;
				}
				else
				if (((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL_18").isMigliorativoAbilitato()) {
					setEsito(1);
					migl = true;
					soglia = varpPtfOld;
				}
				
				ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, migl, varpTitolo, varpTitoloFittizio, soglia);
				
			}
			else {
				titolo.setCtvMassimo(ctvMaxTitolo);
			}

			// The raw maximum is brought in line with the security's minimum lots before it is
			// stored.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

			double ctvMantengoPerRisposta = 0.0;

			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_MKT_18 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());

			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}	
		
		return titoloMassimoAllocabileMap;
	}
	

	/**
	 * Returns the largest amount of codiceTitolo, at most the free amount, whose theoretical
	 * portfolio passes checkPtf against sogliaRischioMktCliente. That last parameter is the
	 * threshold chosen by the caller, while sogliaRischioParam is always the client's own
	 * threshold.
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa, double varpTitolo, double varpTitoloFittizio, double sogliaRischioMktCliente) {
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();
		// Sets the result when the search block below is skipped. In normal mode a security with
		// zero VaR, or VaR no higher than the fictitious one, gets the whole free amount. In
		// improving mode the early returns cover every case that skips the block.
		double ctvMaxTitolo = (migliorativa ? 0.0 : importoInvestibileLibero);
		
		double sogliaRischioParam = getSogliaRischioMercato(richiesta54);
		
		// In improving mode a security whose own VaR is above the client threshold gets nothing.
		if (migliorativa && varpTitolo > sogliaRischioParam) {
			logger.debug("Titolo fuori soglia in migl, ctvMaxTitolo=0");
			return ctvMaxTitolo;
		}
		
		if (((!migliorativa) && (!EngineUtils.areEqual(varpTitolo, 0.0) && (varpTitolo - varpTitoloFittizio) > 0.0)) || 
				migliorativa) {		
			
			// A security no riskier than the fictitious one cannot raise the risk compared with
			// leaving the money in it, so the whole free amount is allowed.
			if (migliorativa && (EngineUtils.areEqual(varpTitolo, 0.0) || (varpTitolo - varpTitoloFittizio) <= 0.0))
				return importoInvestibileLibero;
			
			PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
			
			// First tries the whole free amount in the security with nothing in the fictitious
			// one. If that passes, no search is needed.
			if (checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, 
							codiceTitolo, 
							codiceFittizio,
							importoInvestibileLibero, 
							0.0),
					sogliaRischioMktCliente)) {
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: " + importoInvestibileLibero + " per titolo: " + codiceTitolo);
				return importoInvestibileLibero;
			}
			
			double ctvMaxTitoloMin = 0.0;
			
			int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
			
			//Ricerca per bisezione del ctv massimo che rispetta la soglia
			double ctvMin = ctvMaxTitoloMin;
			double ctvMax = importoInvestibileLibero;
			double ctvTitOK = 0.0;
			// Each pass halves [ctvMin, ctvMax]. ctvMin is the last amount that passed (or 0) and
			// ctvMax the last that failed. For example, free 10000 and 3 iterations: 5000 passes,
			// 7500 fails, 6250 passes, giving 6250. Precision is the free amount divided by
			// 2^maxIter.
			for (int i = 0; i < maxIter; i++) {
				double ctvTit = (ctvMin + ctvMax) / 2.0;				
				if (checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, 
						codiceTitolo, 
						codiceFittizio,
						ctvTit,
						Math.max(importoInvestibileLibero - ctvTit, 0.0)),
						sogliaRischioMktCliente)) {
					logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
					
				} else {
					logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);				
					ctvMax = ctvTit;
				}
			}
			
			ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
		}
		
		return ctvMaxTitolo;
	}



	/**
	 * Runs the VaR calculation on the candidate portfolio and accepts it when its varp is at or
	 * below soglia, equality included.
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		double varpPtf = calcolaVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("varP ptf teorico: " + varpPtf);		
		return (varpPtf <= soglia);
	}

	/**
	 * Builds a candidate portfolio from ptfSelezionato with ctvTitolo added to the security and
	 * ctvFittizio added to the fictitious one. It returns null when any input is null.
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {
		PtfIsr ptfTeorico;
		if (ptfSelezionato == null || codiceTitolo == null || codiceFittizio == null) return null;
		
		ptfTeorico = new PtfIsr();
		boolean titTrovato = false;
		boolean titFitTrovato = false;
		Iterator iterator = ptfSelezionato.getSaldi().iterator();
		while (iterator.hasNext())
		{
		    SaldoSuitability s = (SaldoSuitability)iterator.next();
		    // setCtv is called on the clone, not on the saldo taken from ptfSelezionato.
		    SaldoSuitability newS = (SaldoSuitability)s.clone();
		    // The security is matched on codiceCompleto and the fictitious one on codiceCatalogo,
		    // both ignoring case. Every matching saldo receives the full amount.
		    if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo))
		    {
		    	titTrovato = true;
		    	double newCtv = s.getCtv() + ctvTitolo;
				newS.setCtv(newCtv);
		    }
		    else
		    	if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio))
		    	{
		    		titFitTrovato = true;
			    	double newCtv = s.getCtv() + ctvFittizio;
			    	newS.setCtv(newCtv);
		    	}
			newS.trovaTitolo();
		    ptfTeorico.add(newS);
		}
		
		// A security missing from the portfolio is appended as a new saldo even when ctvTitolo is
		// 0. The fictitious one is appended only for a positive amount.
		if (!titTrovato)
		{
		    double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0.0);
		    SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0.0, vr, null, null);
			s.trovaTitolo();
		    ptfTeorico.add(s);
		}
		if (!titFitTrovato && ctvFittizio > 0)
		{
		    double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0.0);
		    SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio, 0.0, vr, null, null);
			s.trovaTitolo();
		    ptfTeorico.add(s);
		}
		
		return ptfTeorico;
	}

	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		// The threshold comes from the bank's suitability parameters, using the tolerance profile
		// for the client's risk level.
		return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVar();
	}
	
	private double calcolaVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		// processaPtfVar fills the portfolio's measures, and varp is then read from the same
		// object.
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getVarp();
	}
	
	private double calcolaVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		SaldoIsr saldo = new SaldoIsr();		
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		// An unknown security, or one without measures, yields 0.0. detCtvMaxIter then treats it
		// as risk-free and grants the whole free amount.
		return ((saldo.getTitolo() == null || saldo.getTitolo().getMisure() == null) 
				? 0.0 : saldo.getTitolo().getMisure().getVarp());
	}

	@Override
	public String getCodice() {
		return "SIM_RISCHIO_MKT_18";
	}

	@Override
	public int getEsito() {
		return esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
