/*
 * Computes, for each security in the request's allocation domain, the largest amount that can be
 * added to the selected portfolio while its kVarp (Varp times 10) stays within a limit.
 * eseguiSimulazione walks the domain and picks the limit: the customer's market-risk threshold for
 * ordinary securities, or the old portfolio's kVarp for improving ones. It then calls
 * detCtvMaxIter, which bisects on the amount. Each trial builds a theoretical portfolio with
 * detPtfTeorico, putting the security amount and the leftover on the fictitious ISIN, and checkPtf
 * tests it. Results are rounded to minimum lots and returned keyed by security code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioMercato6 extends SimulazioneRischioMercatoAbstract implements SimulazioneI{
	

	
	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato6.class);
	
	/**
	 * Starts at -1 until a simulation runs; afterwards it holds the value from the last branch
	 * taken: 2 before the loop, then 0 or 1 for each security that reaches the bisection.
	 */
	private int esito = -1;

	public static final String codice = "SIM_RISCHIO_MKT_6";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
			throws RiskEngineException {
		Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		// Reads whether improving securities may be processed at all, from the suitability control
		// "RMMIGL_6" of the request's bank network; when false, improving securities keep a
		// maximum of zero.
		boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL_6").isMigliorativoAbilitato();
		// The old portfolio's kVarp becomes the limit for improving securities, so adding them
		// must not raise portfolio risk above its current level.
		double kVarpPtfOld = calcolaKVarpPtf(richiesta54.getPtfOld(), richiesta54.getParametriCalcolo());
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);

		

		
		// kVarp of the fictitious security is the reference: securities whose kVarp is zero or not
		// above it skip the bisection inside detCtvMaxIter.
		double kVarpTitoloFittizio = calcolaKVarpTitolo(GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());
		// Overwritten inside the loop, so 2 survives only if no security reaches the bisection
		// branches.
		setEsito(2);

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// Works on a clone so the domain list in the request is not modified by setCtvMassimo.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile=richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities without selection info are left out of the result map entirely.
			if(infoTitoloSelezionabile==null)
			    continue;
			String codiceCompleto=infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin=infoTitoloSelezionabile.getCodiceIsin();
			
			double ctvMaxTitolo = 0.0;

			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				// This zero is replaced below by the lot-rounded value of zero, so excluded
				// securities still appear in the map.
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			
			else {
				double kVarpTitolo = calcolaKVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
			    boolean migliorativa=infoTitoloSelezionabile.isMigliorativaControlloLottiMinimiRM();
			    if(!migliorativa) {
			        setEsito(0);
					ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, false, kVarpTitolo,kVarpTitoloFittizio, sogliaRischioMktCliente);
			    }
			    else if(migliorativaAbilitata) {
			        setEsito(1);
			        richiesta54.getTitMgl().add(codiceCompleto);
			        logger.debug("SIM_RISCHIO_MKT_6 " + titolo.getCodice() + " migliorativo");
					ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, true, kVarpTitolo,kVarpTitoloFittizio, kVarpPtfOld);
			    }
				
				
			}
			// Rounds the raw maximum so it respects the security's minimum lots.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0.0;
			// ctvMantengoPerRisposta is zero, so the stored maximum is just the rounded value.
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_MKT_6 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// Keyed by security code; a repeated code replaces the earlier entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		
		return titoloMassimoAllocabileMap;
	}
	/** 
 * Calcolo il ctv massimo del titolo tramite bisezione sul ctv, verificando
 * che il kVarp del portafoglio teorico resti entro la soglia.
 * @param richiesta54 richiesta in elaborazione
 * @param codiceTitolo codice completo del titolo
 * @param migliorativa true se il titolo e' migliorativo
 * @param kVarpTitolo kVarp del titolo
 * @param kVarpTitoloFittizio kVarp del titolo fittizio
 * @param sogliaRischioMktCliente soglia da rispettare per il portafoglio teorico
 * @return il ctv massimo allocabile sul titolo
 */
private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa, double kVarpTitolo, double kVarpTitoloFittizio, double sogliaRischioMktCliente) {

		// Upper bound of the search: a security can never receive more than the free investable
		// amount.
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();
		
		// Default result when the bisection block is skipped: the full amount for ordinary
		// securities, zero for improving ones.
		double ctvMaxTitolo = migliorativa ? 0.0 : importoInvestibileLibero;
		
		double sogliaRischioParam = getSogliaRischioMercato(richiesta54);
		// The early exit uses the customer threshold, while the bisection for improving securities
		// compares against the limit passed in, the old portfolio's kVarp.
		if (migliorativa && kVarpTitolo > sogliaRischioParam) {
		 logger.debug("Titolo fuori soglia in migl, ctvMaxTitolo=0");
		    return ctvMaxTitolo;
		}
		int maxIter;
		// && binds tighter than ||, so the block runs for every improving security and for
		// ordinary ones only when kVarp is non-zero and above the fictitious kVarp; ordinary
		// securities failing that return the full amount.
		if (!migliorativa && !EngineUtils.areEqual(kVarpTitolo, 0.0) && (kVarpTitolo - kVarpTitoloFittizio > 0.0) || migliorativa) {
			if (migliorativa && (EngineUtils.areEqual(kVarpTitolo, 0.0) || (kVarpTitolo - kVarpTitoloFittizio) <= 0.0)) {
				return importoInvestibileLibero;
			}
			PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();

			
			// Tentativo con ctv uguale a importo investibile senza fittizio
			if (checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, importoInvestibileLibero, 0.0), sogliaRischioMktCliente)) {
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: " + importoInvestibileLibero + " per titolo: " + codiceTitolo);
				return importoInvestibileLibero;
			}

		

			double ctvMaxTitoloMin = 0.0;
			
			maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
		
			double ctvMin = ctvMaxTitoloMin;
			double ctvMax = importoInvestibileLibero;
			double ctvTitOK = 0.0;
			// Each step halves [ctvMin, ctvMax]; the leftover amount goes to the fictitious ISIN.
			// With 1000 free: 500 passes so ctvMin=500, 750 fails so ctvMax=750, then 625 is
			// tried, and so on.
			for (int i = 0; i < maxIter; i++) {
				double ctvTit = (ctvMin + ctvMax) / 2;
				if (checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, ctvTit, Math.max(importoInvestibileLibero - ctvTit, 0.0)), sogliaRischioMktCliente)) {
					logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
				} else {
					logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					ctvMax = ctvTit;
				}
			}
			// ctvTitOK is the last amount that passed, so a maxIter of zero or no passing trial
			// gives zero.
			ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
		}
		return ctvMaxTitolo;
	}

	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {
		// Returns null if the portfolio or either code is null.
		if (ptfSelezionato != null && codiceTitolo != null && codiceFittizio != null) {
			PtfIsr ptfTeorico = new PtfIsr();
			boolean titTrovato = false;
			boolean titFitTrovato = false;
			for (Iterator iterator = ptfSelezionato.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				SaldoSuitability newS = (SaldoSuitability) s.clone();
				// Matches the security by full code ignoring case, and the fictitious one by
				// catalog code; because of the else, a balance matching the security is not also
				// credited with the fictitious amount.
				if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
					titTrovato = true;
					double newCtv = s.getCtv() + ctvTitolo;
					newS.setCtv(newCtv);
				} else if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
					titFitTrovato = true;
					double newCtv = s.getCtv() + ctvFittizio;
					newS.setCtv(newCtv);
				}
				newS.trovaTitolo();
				ptfTeorico.add(newS);
			}
			// A security absent from the portfolio is appended as a new balance whose requested
			// value comes from GestorePPEUtils.
			if (!titTrovato) {
				double vr = GestorePPEUtils.getValoreRichiesta(codiceTitolo, ctvTitolo, 0.0);
				SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0.0, vr, null, null);
				s.trovaTitolo();
				ptfTeorico.add(s);
			}
			// The fictitious balance is only created for a positive amount, so the full-amount
			// trial adds none.
			if (!titFitTrovato && ctvFittizio > 0.0) {
				double vr = GestorePPEUtils.getValoreRichiesta(codiceFittizio, ctvFittizio, 0.0);
				SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio, 0.0, vr, null, null);
				s.trovaTitolo();
				ptfTeorico.add(s);
			}
			return ptfTeorico;
		}
		return null;
	}

	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {

		double kvarpPtf = calcolaKVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("kvarpPtf ptf teorico: " + kvarpPtf + " inSoglia:" + (kvarpPtf <= soglia));
		// The limit is inclusive: a kVarp exactly equal to the threshold passes.
		return (kvarpPtf <= soglia);
	}


	private double calcolaKVarpPtf(PtfIsr ptfSelezionato, IParametriCalcolo param) {
		return calcolaVarpPtf(ptfSelezionato, param) * 10 ;
	}
	
	private double calcolaVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		// processaPtfVar computes the measures on the passed portfolio, and Varp is then read back
		// from it.
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getVarp();
	}

	private double calcolaKVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		return calcolaVarpTitolo(codiceTitolo, param) * 10;
	}

	private double calcolaVarpTitolo(String codiceTitolo, IParametriCalcolo param) {

		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		// If the security is not found or has no measures, Varp is zero, which makes detCtvMaxIter
		// treat the security as riskless.
		if(saldo.getTitolo()!=null&&saldo.getTitolo().getMisure()!=null) {
			return saldo.getTitolo().getMisure().getVarp();
		}
		return 0.0;
	}

	@Override
	public String getCodice() {
		return this.codice;
	}
	/* (non-Javadoc)
	 * @see it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI#getEsito()
	 */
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
}
