/*
 * Finds, for each candidate security in a Richiesta54 domain list, the largest amount that can be
 * bought while the portfolio's CVaR stays within the client's market-risk threshold.
 * eseguiSimulazione works out the portfolio-level figures once. It then screens each title by its
 * selectability info, blacklist, catalogue product type and exclusion set. A quick weighted-CVaR
 * estimate picks the outcome code and the threshold, and detCtvMaxIter searches the amount by
 * bisection, building hypothetical portfolios with detPtfTeorico and testing them with checkPtf.
 * Amounts are rounded to minimum lots and returned keyed by title code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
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
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioMercato13 extends SimulazioneRischioMercatoAbstract implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato13.class);
	/**
	 * Outcome code: -1 before any run, 2 by default at the start of a run, 0 after a title passes
	 * the quick estimate, 1 after the improving branch is used. It is shared across titles, so
	 * after the loop it holds the last value set.
	 */
	private int esito = -1; 
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		
		// Titles skipped for missing selectability info never enter this map, and a repeated code
		// overwrites the earlier entry.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap();
		
		// Throws ClassCastException if the message does not carry a Richiesta54.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
				
		ParametriSuitabilityI parametriSuitability = GestoreSuitability.getInstance().getParametri(richiesta54.getParametriMifid().getCodiceBanca());
		// Profile index of the client's risk level, compared below with the fixed risk class of GP
		// products.
		int indiceProfilo        = parametriSuitability.getProfiloTolleranza(richiesta54.getParametriMifid().getRischio()).getIndice();

		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato(); 
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		
		double cVarpPtfSelezionato = calcolaCVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);
		
		// CVaR of the security configured as ISIN_FITTIZIO, which receives the part of the free
		// amount not put into the title; computed once and reused for every title.
		double cVarpTitoloFittizio = calcolaCVarpTitolo(GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());
		//parametro di tolleranza per la soglia
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_13.doubleValue();
		logger.debug("Valore soglia tolleranza RM: " + sogliaTolleranza);
				
		//controllo migliorativa RM su base cVarp del portafoglio old
		PtfIsr ptfOld = richiesta54.getPtfOld(); 
		// Used only in the improving branch, where it can raise the threshold above the client's
		// own.
		double cVarpPtfOld = calcolaCVarpPtf(ptfOld, richiesta54.getParametriCalcolo());	
		logger.debug("cVarpPtfOld: " + cVarpPtfOld);
		
		// Reset on each run so that a run where no title reaches a 0 or 1 outcome reports 2.
		setEsito(2); //di default ko
		
		// calcolo il massimo ctv allocabile per ogni titolo accettabile..
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

			// Works on the object returned by cloneMe, not on the domain entry, and that object is
			// what goes into the result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			String codiceCompleto, codiceIsin; 
			InfoCritiche ic; boolean blkLst;
						
			//se NULL il titolo viene escluso senza fare altri controlli
		    if(infoTitoloSelezionabile==null)
		    	continue;
			
			codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info counts as blacklisted, so the title gets a zero maximum.
			blkLst  = ic == null ? true : ic.isTitoloInBlackList();
			
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			
			boolean gpOK = false;
			//check parametro tipo prodotto. Se Tipo diverso da GP/GPPERS allora check OK, altrimenti verifico la classe di rischio fissata
			ParametriCatalogo13 pp = (ParametriCatalogo13) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			// Non-GP types pass directly. GP and GPPERS pass only with a set class not above the
			// profile, e.g. profile 3 with class 2 passes, class 4 or -1 fails. No catalogue
			// parameters leaves gpOK false.
			if(pp!=null && (!"GP".equalsIgnoreCase(pp.getTipo()) && !"GPPERS".equalsIgnoreCase(pp.getTipo()))){
				gpOK = true;
			}else if(pp!=null){
			 //ammessa anche classe di rischio inferiore al profilo
				int indiceClasseGP = pp.getClasseGp();
				if(indiceClasseGP!=-1 && indiceClasseGP <= indiceProfilo){
					gpOK = true;
				}	
			}
			logger.debug("Esito check compatibilita' gp per titolo: " + codiceCompleto + " " + gpOK);
			
			double ctvMaxTitolo = 0;
			//se e' un titolo dell'importo libero non devo fare il check
			if(!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst && gpOK) {
			  
				double cVarpTitolo = calcolaCVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				
				// Free amount left after one minimum lot, e.g. 10000 free with lot 1000 gives
				// 9000, and a lot of 12000 gives 0 instead of a negative value.
				double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);
				boolean migl = false;
				double soglia = 0;
				logger.debug("ctvPtfSelezionato: " + ctvPtfSelezionato);
				logger.debug("importoInvestibile: " + importoInvestibile);
				logger.debug("----------------- ptfSelezionato per calcolo cvar: -------------------- ");
				for (Object saldo : ptfSelezionato.getSaldi()) {
					SaldoSuitability s = (SaldoSuitability) saldo;
					logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" 
							+ s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
				}
				
				logger.debug("cVarpPtfSelezionato: " + cVarpPtfSelezionato);
				logger.debug("lottoMinimo: " + lottoMinimo);
				logger.debug("cVarpTitolo: " + cVarpTitolo);
				logger.debug("ctvTitoloFittizio: " + ctvTitoloFittizio);
				logger.debug("cVarpTitoloFittizio: " + cVarpTitoloFittizio);
				logger.debug("sogliaRischioMktCliente: " + sogliaRischioMktCliente);
				logger.debug("sogliaTolleranza: " + sogliaTolleranza);
				logger.debug("ctvPtfSelezionato / importoInvestibile * cVarpPtfSelezionato + lottoMinimo / " +
						"importoInvestibile * cVarpTitolo + ctvTitoloFittizio / importoInvestibile * cVarpTitoloFittizio <= " +
						"sogliaRischioMktCliente * sogliaTolleranza ? => " +
						(ctvPtfSelezionato / importoInvestibile * cVarpPtfSelezionato + lottoMinimo / importoInvestibile 
								* cVarpTitolo + ctvTitoloFittizio / importoInvestibile * cVarpTitoloFittizio <= sogliaRischioMktCliente 
								* sogliaTolleranza ));
				//controllo rischio mercato con tolleranza sulla soglia
				if(ctvPtfSelezionato / importoInvestibile * cVarpPtfSelezionato + lottoMinimo / importoInvestibile 
						* cVarpTitolo + ctvTitoloFittizio / importoInvestibile * cVarpTitoloFittizio <= sogliaRischioMktCliente * sogliaTolleranza ){
					setEsito(0);
					soglia = sogliaRischioMktCliente;
					logger.debug("OK soglia : " + soglia);
				}else if(((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL_13").isMigliorativoAbilitato()){
					setEsito(1);
					migl=true;
					//migliorativa controllata su base portafoglio old
					soglia = cVarpPtfOld > sogliaRischioMktCliente ? cVarpPtfOld : sogliaRischioMktCliente;
					logger.debug("MIGL soglia : " + soglia);
				}
			  // If neither branch applied, migl is false and soglia 0, so the bisection accepts
			  // only a portfolio CVaR of at most 0, while the early exits can still return the
			  // full free amount.
			  ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, migl, cVarpTitolo, cVarpTitoloFittizio, soglia);
			}else{
			  titolo.setCtvMassimo(ctvMaxTitolo); //l'impatto sul vd viene calcolato nell'algoritmo a partire dal contro valore acquistabile
			}
			
			//arrotondamento del ctv massimo nel rispetto dei lotti minimi
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			//NON devo sommare qui il valore delle obbligazioni suddivise
			double ctvMantengoPerRisposta = 0;
					
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_MKT_13 "+ titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());

			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
					
		}
		return titoloMassimoAllocabileMap;
	}
	
//	----------------------- DETERMINAZIONE CTV TITOLO MASSIMO IN ITERAZIONE
	private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa, double cVarpTitolo, double cVarpTitoloFittizio, double sogliaRischioMktCliente) {
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();

		// Only the non-improving early return uses this value; the other paths return explicitly.
		double ctvMaxTitolo = migliorativa ? 0 : importoInvestibileLibero; //alcuni check determinano subito il ctvTitolo
				    
	    //se cVarpTitolo e' zero o non supera quello del fittizio la simulazione non serve: il risultato si determina subito
	    if((!migliorativa && EngineUtils.areEqual(cVarpTitolo, 0) || (cVarpTitolo - cVarpTitoloFittizio <= 0 && !migliorativa)))
			return ctvMaxTitolo;
	    else if(migliorativa && (EngineUtils.areEqual(cVarpTitolo, 0) || cVarpTitolo - cVarpTitoloFittizio <= 0 ))
			return importoInvestibileLibero;
		else{
			
			PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
			PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
			
			//se ho un esito positivo con ctv a importoInvestibileLibero il ctvMax coincide con l'importo investibile libero
			if(checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, codiceFittizio, importoInvestibileLibero, 0), sogliaRischioMktCliente)){
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: "+importoInvestibileLibero + " per titolo: " + codiceTitolo);
				return importoInvestibileLibero;
			}
		
			double ctvMaxTitoloMin = 0;
			
			// Search precision is the free amount divided by 2^maxIter; a non-positive maxIter
			// returns 0.
			int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
			double ctvMin = ctvMaxTitoloMin;
			double ctvMax = importoInvestibileLibero;
	
			//ricerca per bisezione del ctv massimo che rispetta la soglia
			double ctvTitOK = 0;
			for (int i=0; i<maxIter; i++) {
				// Midpoint of the current bracket. The placeholder receives the remainder, clamped
				// at 0.
				double ctvTit = (ctvMin + ctvMax) / 2.;
	
				// E.g. free 10000 and maxIter 3: 5000 passes, 7500 fails, 6250 passes, so 6250 is
				// returned.
				if(checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, codiceFittizio, ctvTit, Math.max(importoInvestibileLibero - ctvTit, 0)), sogliaRischioMktCliente)) {
					logger.debug("Tentativo riuscito con ctv : "+ctvTit + " per titolo: " + codiceTitolo);
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
				}else{
					logger.debug("Tentativo non riuscito con ctv : "+ctvTit + " per titolo: " + codiceTitolo);
					ctvMax = ctvTit;
				}
			}
			
			// ctvTitOK keeps the last passing midpoint, or 0 if none passed.
			return Math.max(ctvTitOK, ctvMaxTitoloMin);
		}
	}
	
	/**
	 * Passes when the theoretical portfolio's CVaR is at most soglia. The per-balance dump runs
	 * only with debug logging enabled, to avoid building strings otherwise.
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		if (logger.isDebugEnabled()) {
			logger.debug("----------------- Ptf teorico di test rischio mercato: -------------------- ");
			for (Object saldo : ptf.getSaldi()) {
				SaldoSuitability s = (SaldoSuitability) saldo;
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" 
							+ s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
		}
		
		double cVarpPtf = calcolaCVarpPtf(ptf, richiesta54.getParametriCalcolo());
		
		logger.debug("cvarP ptf teorico: " + cVarpPtf);
		return cVarpPtf <= soglia;
	}
	
	// portafoglio teorico con i ctv del titolo e del fittizio aggiunti, con aggiornamento delle quantita'
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, PtfIsr ptfO, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {
		if (ptfSelezionato==null || codiceTitolo==null || codiceFittizio==null)
			return null;

		PtfIsr ptfTeorico = new PtfIsr();
		boolean titTrovato = false;
		boolean titFitTrovato = false;
		for (Object saldo : ptfSelezionato.getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) saldo;
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			double newCtv = s.getCtv();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				titTrovato = true;
				newCtv += ctvTitolo;
				newS.setCtv(newCtv);
			} else if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
				titFitTrovato = true;
				newCtv += ctvFittizio;
				newS.setCtv(newCtv);
			}
			 
			newS.trovaTitolo();
			ptfTeorico.add(newS);
			// simula l'esecuzione dell'ordine 
			GestorePPEUtils.updQty(ptfO, newS, null);

		}

		if (!titTrovato) {
			// Absent title: a new balance is appended, with its VR taken from
			// GestoreTitoliAbstract for that amount.
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0);
			SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0, vr, null, null);
			s.trovaTitolo();
			ptfTeorico.add(s);
			// simula l'esecuzione dell'ordine 
			GestorePPEUtils.updQty(ptfO, s, null);
		}
		if (!titFitTrovato) {
			//il fittizio si aggiunge solo con ctv positivo
			if (ctvFittizio > 0) {
				double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0);
				SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio,0, vr, null, null);
				s.trovaTitolo();
				ptfTeorico.add(s);
				// simula l'esecuzione dell'ordine 
				GestorePPEUtils.updQty(ptfO, s, null);
			}
		}
		return ptfTeorico;
	}
//----------------------- FINE DETERMINAZIONE CTV TITOLO MASSIMO IN ITERAZIONE	
	
	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		// Threshold is the sogliaVar of the tolerance profile for the client's risk level, looked
		// up by bank code.
		return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVar();
	}
	

	/**
	 * Reads CVaR from the portfolio's measures after processaPtfVar has run on that portfolio with
	 * a new SupplierVar, so the order of these two calls matters.
	 */
	private double calcolaCVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getCVarp();
	}

	
	private double calcolaCVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		// Temporary balance carrying only the code; trovaTitolo must resolve the title before
		// calcolaMisureRischio.
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		
		saldo.calcolaMisureRischio(param);
		
		// Unresolved title or missing measures give 0, so the title is treated as having zero
		// CVaR.
		if (saldo.getTitolo()!=null && saldo.getTitolo().getMisure()!=null)
			return saldo.getTitolo().getMisure().getCVarp();
		else 
			return 0;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return esito;
	}

	/**
	 * @param esito the esito to set
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}
	/**
	 * Identifier returned by getCodice and used as the prefix of the per-title debug line.
	 */
	public final static String codice = "SIM_RISCHIO_MKT_13";
}
