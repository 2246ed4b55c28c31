/*
 * Runs one portfolio-picking request for this client variant in three phases. Pre-picking prepares
 * the Richiesta51 carried by the Messaggio, picking runs an optimisation engine on the session
 * built there, and post-picking hands the message to the shared post-picking manager. Pre-picking
 * zeroes missing values of some holdings, loads any preferred catalogue, builds the kept portfolio
 * and its value, and records original values. It then runs the preliminary checks and creates the
 * picking session. Errors are reported as numeric codes through the error-manager singleton. The
 * request object is the shared state: later steps read fields that earlier steps set, so the phase
 * order and the order of steps inside pre-picking both matter.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation9;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.GestoreErrori9;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineUtils;

import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.cliente.ClienteFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking9 extends AlgoritmoPickingAbstract {

	/**
	 * Replaces the base template with a plain pre/pick/post sequence, so none of the base class's
	 * timing logs or its PickingException handling wrap these calls.
	 */
	@Override
	public void execute(Messaggio m) throws RiskEngineException {
		// The start timestamp from pre-picking is handed on, so the picking log reports time
		// elapsed since the request began.
		long start = eseguiPrePicking(m);
		eseguiPicking(m, start);
		eseguiPostPicking(m, start);
	}
	
	@Override
	public long eseguiPrePicking(Messaggio m) throws RiskEngineException {
		long start = System.currentTimeMillis();
		Richiesta51 r = (Richiesta51) m.getRichiesta();

		//Azzero il CTV non valorizzato delle GP multilinea in white list
		aggiornaCtv(r.getPtfInEssereDelta());
		
		// The preferred catalogue is loaded into both the product manager and the suitability
		// manager before the kept portfolio and the checks are computed, because those look up
		// products and catalogue rows through these singletons. A null or empty catalogue leaves
		// both unchanged.
		if (r.getCatalogoPreferenziale() != null && !r.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(r.getCatalogoPreferenziale());
			//Aggiorno la riga di catalogo per il controllo della suitability
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(r.getCatalogoPreferenziale());
		}

		// This runs after aggiornaCtv has processed the delta portfolio, so white-listed
		// multi-line GP holdings already set to 0 no longer pass the NaN filter in getPtfMantengo.
		PtfIsr mantengo = getPtfMantengo(r);
		r.setPtfMantengo(mantengo);
		// The kept portfolio and its value are stored on the request because checkCtvMantengo and
		// checkComperturaMantengo read them back.
		double ctvMantengo = GestorePortafogliSE.getCtvPtf(mantengo);
		r.setCtvMantengo(ctvMantengo);

		//Aggiungo il controvalore del ptf in essere originale
		PtfIsr ptfInEssere = r.getPtfInEssere();
		r.setCtvOld(GestorePortafogliSE.getCtvPtf(ptfInEssere));
		// Snapshot of the investable amount before picking; both kept-value checks compare against
		// this stored value.
		r.setImportoInvestibileOriginale(r.getParametriPicking().getImportoInvestibile());
		
		//Cloniamo la strategia, se presente
		Strategia strategiaEffettiva = r.getStrategiaEffettiva();
		// A present strategy is replaced on the request by its cloneMe result before the session
		// is created; a null strategy is left as is.
		if(strategiaEffettiva != null){
			Strategia clone = strategiaEffettiva.cloneMe();
			r.setStrategiaEffettiva(clone);
		}

		// Runs only after the kept portfolio and the original amounts are set, since the last two
		// checks depend on them.
		eseguiControlliPreliminari(r);
		
		// The session comes from a factory, is initialised from the whole message and is stored on
		// the request, where eseguiPicking reads it back.
		SessionePickingAbstract sp = SessionePickingFactory.getInstance().getSessionePickingImpl();
		sp.initS(m);
		r.setSessionePicking(sp);
		return start;

	}
	
	/**
	 * Only holdings whose value is NaN are touched. Such a holding becomes 0 when its aggregating
	 * code is non-empty and that code's catalogue entry is of type GPMULTILINEA (any case) and
	 * white-listed; every other NaN holding stays NaN. The lookup result is cast to
	 * ParametriCatalogo9.
	 */
	protected void aggiornaCtv(PtfIsr ptf){
		GestoreSuitability gs = GestoreSuitability.getInstance();
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if(!Double.isNaN(s.getCtv()))
				continue;
			String codAggr = s.getCodiceAggregante();
			ParametriCatalogo9 pc = (ParametriCatalogo9) gs.getParametroCatalogo(codAggr);			
			if(codAggr != null && !"".equalsIgnoreCase(codAggr))
				if(pc != null && "GPMULTILINEA".equalsIgnoreCase(pc.getTipo()) && pc.isWhiteList())
					s.setCtv(0d);
		}
	}

	/**
	 * Starts from the portfolio that Richiesta51.getPtfMantengo derives from the original and
	 * delta portfolios. It then adds original holdings for NaN-valued delta holdings that must be
	 * kept anyway: illiquid products, codes listed as holding shares, or white-listed catalogue
	 * entries.
	 */
	protected PtfIsr getPtfMantengo(Richiesta51 r) throws RiskEngineException {
		PtfIsr orig = r.getPtfInEssere();
		PtfIsr delta  = r.getPtfInEssereDelta();
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		GestoreSuitability gs = GestoreSuitability.getInstance();
		for (Iterator iterator = delta.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoDelta = (SaldoSuitability) iterator.next();
			if(!Double.isNaN(saldoDelta.getCtv()))
				continue;
			GestoreProdottiPPE9 gpPPE = (GestoreProdottiPPE9) GestoreProdottiPPEAbstract.getInstance();
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			ParametriCatalogo9 pc = (ParametriCatalogo9) gs.getParametroCatalogo(saldoDelta.getCodiceCatalogo());
			// A NaN delta holding with no catalogue entry stops the build: error 16 is reported
			// with the full code and a RiskEngineException is thrown.
			if(pc == null) {
				((GestoreErrori9)GestoreErroriAbstract.getInstance()).generaEccezione("16", codiceCompleto);
				throw new RiskEngineException(null);
			}
			// With the critical-info switch on, a holding lacking product parameters or with a
			// black-listed entry is skipped. With the switch off, a missing product can still be
			// kept through the holding-share or white-list branch.
			if(PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue() 
					&& (pp == null || pc.isBlackList()))
				continue;			
			if((pp != null && pp.isIlliquido("ILLIQUIDO", "1")) || checkAzHol(saldoDelta.getCodiceRischio()) 
					|| pc.isWhiteList()){//mantengo il tema illiquido
				// The original holding is matched by full code ignoring case, and only the first
				// match is added. Nothing is added when the original portfolio lacks that code.
				for (Iterator iterator2 = orig.getSaldi().iterator(); iterator2.hasNext();) {
					SaldoSuitability saldoOrig = (SaldoSuitability) iterator2.next();
					if(saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())){
						ptfMantengo.add(saldoOrig);
						break;
					}					
				}
			}
		}
		return ptfMantengo;
	}
	
	/**
	 * Case-insensitive membership test of the risk code in the configured holding-shares list. A
	 * null list never matches, null or empty entries are skipped, and a null code matches nothing.
	 */
	private boolean checkAzHol(String codice){		
		List<String> isinAzHol = PPEVariablesI.ISIN_AZIONI_HOLDING.getListValues();
		if(isinAzHol == null)
			return false;
		for (Iterator iterator = isinAzHol.iterator(); iterator.hasNext();) {
			String codAzHol = (String) iterator.next();
			if(codAzHol != null && !"".equalsIgnoreCase(codAzHol))
				if(codAzHol.equalsIgnoreCase(codice))
					return true;
		}
		return false;
	}

	@Override
	public boolean eseguiPicking(Messaggio m, long start) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();		
		SessionePickingType sessionePicking = r.getSessionePicking();
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		PickingEngineInterface pickEngine;
		if ("uryasev".equalsIgnoreCase(algoritmo))
			pickEngine = new PickingAssetAllocation9();
		else {			
			pickEngine = new PickingQuadratico(); 
			((PickingQuadratico)pickEngine).setTipoOttimizzazione(algoritmo);
		}		
		// A TimeoutException from the optimiser is logged and reported as error 38; the status log
		// below still reads the session's response.
		try {
			pickEngine.ottimizza(sessionePicking);
		} catch (TimeoutException e) {
			NullLogger.getLogger("").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");	
		}
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + m.getTestata().getInfo2() 
			     	+ " CON STATUS: " + sessionePicking.getRisposta().getStatus().toString()
			    + " IN: " + (System.currentTimeMillis() - start));
		// Stores the same session object back on the request; returns true whenever it finishes
		// without an exception.
		r.setSessionePicking(sessionePicking);
		return true;
	}

	/**
	 * Post-processing is entirely delegated to the post-picking manager singleton; the start time
	 * plays no part here.
	 */
	private void eseguiPostPicking(Messaggio m, long start) throws RiskEngineException {
		CodeUtility.fakeParamsUsage(start);
		GestorePostPickingAbstract.getInstance().execute(m);
	}

	/**
	 * The checks run in this fixed order; the last two read ctvMantengo, ptfMantengo and
	 * importoInvestibileOriginale, which eseguiPrePicking sets beforehand.
	 */
	protected void eseguiControlliPreliminari(Richiesta51 r) throws RiskEngineException {
		checkEsistenzaModelloServizio(r);
		checkTitoliInCatalogo(r);
		checkConsistenzaOperazioniChiamata(r);
		checkConsistenzaParametriMifid(r);
		checkFrequenza(r);
		checkCtvMantengo(r);
		checkComperturaMantengo(r);
	}

	/**
	 * Reports error 15 when the suitability parameters for the request's bank network define no
	 * service model for the MiFID service.
	 */
	protected void checkEsistenzaModelloServizio(Richiesta51 r) throws RiskEngineException {
		if(GestoreSuitability.getInstance().getParametri(r.getParametriPicking().getBancaRete()).
				getModelloServizio(r.getParametriMifid().getServizio()) == null){
			LOGGER.debug("Modello di servizio non valido");
			GestoreErroriAbstract.getInstance().generaEccezione("15");
		}
	}

	/**
	 * Verifica:
	 * - presenza di titoli che non sono censiti nel catalogo.
	 * @param r
	 * @throws RiskEngineException
	 */
	protected void checkTitoliInCatalogo(Richiesta51 r) throws RiskEngineException {
		// Each holding is looked up by its catalogue code, but error 16 carries its full code; one
		// error is reported for each missing holding.
		for (Object saldoObject : r.getPtfInEssere().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			String codiceCompleto = saldo.getCodiceCatalogo();
			if(GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto) == null){
				LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
				((GestoreErrori9)GestoreErroriAbstract.getInstance()).generaEccezione("16", saldo.getCodiceCompleto());
			}
		}
	}
	/**
	 * Verifica che la somma dei controvalori per tema non risulti negativa.
	 * @param r
	 * @throws RiskEngineException
	 */
	protected void checkConsistenzaOperazioniChiamata(Richiesta51 r) throws RiskEngineException {
		// Scans the summed portfolio, and every holding below zero reports error 17; a NaN value
		// compares false and passes.
		for (Object saldoObject : r.getPtfInEssereSomma().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			if(saldo.getCtv() < 0){
				LOGGER.debug("Presenti in chiamata posizioni con controvalore complessivo inferiore a zero: " + saldo.getCodiceCompleto());
				GestoreErroriAbstract.getInstance().generaEccezione("17");
			}
		}
	}

	/**
	 * Esegue il controllo preliminare di verifica dei parametri mifid
	 * 
	 * @throws RiskEngineException 
	 */
	protected void checkConsistenzaParametriMifid(Richiesta51 r) throws RiskEngineException {
		ControlloSuitabilityI controlloMifid = ClienteFactory.getInstance().getControlloMifid();
		RisultatoControlloCompleto risultatoMifid = controlloMifid.eseguiCheck(r);
		if (risultatoMifid.getRisultatoComplessivo().getEsito() != 0){
			LOGGER.debug("Controllo preliminare fallito :" + risultatoMifid.getRisultatoComplessivo().getDescrizione());
			GestoreErroriAbstract.getInstance().generaEccezione("18", risultatoMifid.getRisultatoComplessivo().getDescrizione());
		}
	}

	/**
	 * Reads numOperazioniFrequenza from the MiFID parameters and reports error 14 when it is
	 * absent. Otherwise the value is parsed as a double, and non-numeric text makes
	 * Double.parseDouble throw NumberFormatException. Error 14 is also reported when the value is
	 * negative or above the maximum frequency of the client bank's experience profile: with a
	 * threshold of 5, a value of 3 passes and 7 reports 14.
	 */
	protected void checkFrequenza(Richiesta51 r) throws RiskEngineException {
		ParametriMifid parametriMifid = r.getParametriMifid();
		String nof = parametriMifid.getParamByKey("numOperazioniFrequenza");
		if(nof == null){
			LOGGER.debug("Numero operazioni frequenza assente");
			GestoreErroriAbstract.getInstance().generaEccezione("14");
		}
		double nofd = Double.parseDouble(nof);
		if(nofd < 0){
			LOGGER.debug("Numero operazioni frequenza non valido");
			GestoreErroriAbstract.getInstance().generaEccezione("14");
		}
		double s = GestoreSuitability.getInstance().getParametri(parametriMifid.getCodiceBanca()).getProfiloEsperienza(parametriMifid.getEspCon()).getSogliaMaxFrequenza();
		if(nofd > s){
			LOGGER.debug("Controllo preliminare frequenza fallito");
			GestoreErroriAbstract.getInstance().generaEccezione("14");
		}		
	}

	protected void checkCtvMantengo(Richiesta51 r) throws RiskEngineException {
		// Reports error 24 when EngineUtils.isLessOrEqual, called with third argument 1, finds the
		// original investable amount not above the kept portfolio's value.
		if(EngineUtils.isLessOrEqual(r.getImportoInvestibileOriginale(), r.getCtvMantengo(), 1d))
			GestoreErroriAbstract.getInstance().generaEccezione("24");		
	}

	protected void checkComperturaMantengo(Richiesta51 r) throws RiskEngineException {
		// Only kept holdings whose risk code is not a risk instrument add to this sum.
		double ctvManNoRisk = 0d;
		for (Iterator iterator = r.getPtfMantengo().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if(!GestoreTitoliAbstract.getInstance().isStrumentoRischio(s.getCodiceRischio()))
				ctvManNoRisk += s.getCtv();				
		}
		String rischio = r.getParametriMifid().getRischio();
		String bancaRete = r.getParametriPicking().getBancaRete();
		double sogliaVarCopertura = GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(rischio).
					getSogliaVarCopertura();
		double sogliaRCCopertura = GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(rischio).
						getSogliaRCCopertura();			
		// Coverage is 1 minus the no-risk share of the original investable amount, and it must
		// reach the larger of the VaR and RC coverage thresholds of the risk-tolerance profile.
		// Example: 30,000 no-risk out of 100,000 gives 0.7; with thresholds 0.6 and 0.75 the
		// requirement is 0.75, so error 25 is reported.
		if((1d - (ctvManNoRisk / r.getImportoInvestibileOriginale()))
				<
				Math.max(sogliaVarCopertura, sogliaRCCopertura))
			GestoreErroriAbstract.getInstance().generaEccezione("25");		
	}
		
	
}
