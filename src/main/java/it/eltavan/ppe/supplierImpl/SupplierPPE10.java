/*
 * Routes each engine request by its code. Code "42" compares the asset allocations, adherence and
 * risk measures of two portfolios. Codes "51" and "54" resolve the strategy for the bank/network
 * and then run a picking algorithm. Code "55" runs the critical-positions algorithm, and any other
 * code goes to SupplierPPE9. Before routing, a suitability request sets the per-request reload
 * flag of the PPE parameters held by GestorePPE. A PickingException ends the call quietly, while a
 * RiskEngineException reaches the caller.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche10;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE10;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class SupplierPPE10 extends SupplierPPE9 {

	private static final Logger LOGGER = Logger.getLogger(SupplierPPE10.class);
	
	@Override
	public void processRequest(Messaggio messaggio) throws RiskEngineException{
		try{
			RequestObject ro = messaggio.getRichiesta();
			
			// Ricarico i parametri dell'engine per la singola richiesta, se è parametrizzato l'utente
			if(!"".equals(PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getValue()) && ro instanceof RichiestaSuitability) {
				// The flag is reset before the user check, so an enablement left by an earlier
				// request does not apply to a user who is not in the list.
				GestorePPE.resetReloadParametriPPEPerRichiesta();
				String utente = ((RichiestaSuitability)ro).getUtente();
				if(utente != null && PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getListValues().contains(utente)) {
					LOGGER.info("abilitazione del ricaricamento in richiesta dei parametriPPE");
					GestorePPE.attivaReloadParametriPPEPerRichiesta();
				}
			}

			// The code is compared with equals called on the value itself, so a request with a
			// null code throws NullPointerException before any handler runs.
			if(ro.getCod().equals("42")){ 
				processaRichiesta42(messaggio); 
			} else if(ro.getCod().equals("51")){ 
				processaRichiesta51(messaggio); 
			} else if(ro.getCod().equals("54")){ 
				processaRichiesta54(messaggio); 
			} else if(ro.getCod().equals("55")){
				processaRichiesta55(messaggio);
			} else {
				super.processRequest(messaggio);
			}
		} catch(PickingException pe) {
			// The PickingException is written only at debug level and is not rethrown, so the
			// caller returns normally and sees no exception.
			NullLogger.getLogger("").debug(null,pe);
		} catch (RiskEngineException ree){
			throw ree;
		}
	
	}
	
	@SuppressWarnings("unchecked")
	private void processaRichiesta42(Messaggio messaggio) throws RiskEngineException {
		Richiesta42 richiesta = (Richiesta42) messaggio.getRichiesta();
		double ctv1new = 0;
		PtfIsr portafoglio1 = richiesta.getPortafoglio1();
		// The portfolio total is the sum of its balance values. For example, balances of 1000 and
		// 500 give ctv1new = 1500, which is passed as the total to calcolaMappaturaPAA. Every
		// element must be a SaldoSuitability, or the cast throws ClassCastException.
		for (Object saldoObject : richiesta.getPortafoglio1().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			ctv1new += saldo.getCtv();
		}
		double ctv2new = 0;
		// The cast requires the configured singleton to be a GestoreAssetAllocationPPE10; any
		// other implementation throws ClassCastException here.
		GestoreAssetAllocationPPE10 gestoreAssetAllocationPPE10 = (GestoreAssetAllocationPPE10) GestoreAssetAllocationPPEAbstract.getInstance();
		List<AssetAllocationItem> aai1New = gestoreAssetAllocationPPE10.calcolaMappaturaPAA(richiesta.getPortafoglio1(), ctv1new);
		AssetAllocation assetAllocation1new = new AssetAllocation();
		assetAllocation1new.getAssetAllocationItem().addAll(aai1New);
		AssetAllocation assetAllocation2new = new AssetAllocation();
		double aderenza;
		// Portfolio 2 must exist and have at least one balance. Otherwise no allocation, adherence
		// or risk figure is produced for either portfolio, and error "09" is raised instead.
		if (richiesta.getPortafoglio2() != null && richiesta.getPortafoglio2().getSaldi() != null &&
			!richiesta.getPortafoglio2().getSaldi().isEmpty()) {

			PtfIsr portafoglio2 = richiesta.getPortafoglio2();
			for (Object saldoObject : richiesta.getPortafoglio2().getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				ctv2new += saldo.getCtv();
			}
			List<AssetAllocationItem> aai2new = gestoreAssetAllocationPPE10.calcolaMappaturaPAA(richiesta.getPortafoglio2(), ctv2new);
			assetAllocation2new.getAssetAllocationItem().addAll(aai2new);
			// calcolo dell'aderenza tra le due allocazioni
		    try {
		    	double tev = 0;
			    // The model portfolio that sets the adherence limit is chosen from both portfolios
			    // before adherence is computed, because getAderenza42 takes it as its last
			    // argument.
			    int ptfModelloPerLimiteAderenza = gestoreAssetAllocationPPE10.determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);
			    aderenza = gestoreAssetAllocationPPE10.getAderenza42(richiesta, assetAllocation1new, assetAllocation2new, ptfModelloPerLimiteAderenza);
		    	// The tev stored on the request comes from the variance-covariance matrix value
		    	// that the request already holds.
		    	richiesta.setTev(richiesta.getTevMatriceVarCov());
		    	richiesta.setAderenza(aderenza);
			}catch(RiskEngineException e)
			{
				// A RiskEngineException from the adherence step is only logged at debug level. Tev
				// and aderenza can then stay unset, and the conversion and risk calculations below
				// still run.
				NullLogger.getLogger("").debug(null, e);
			}
			//I dati della risposta sono messi in forma da essere serializzati
			eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
			assetAllocationSuitability1.setCodice(assetAllocation1new.getCodice());
			List<Object> objectItemList = assetAllocation1new.getAssetAllocationItemList();
			ListIterator<Object> listIterator = objectItemList.listIterator();
			List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = new ArrayList<eltavan.
				riskEngine.ppe.model.AssetAllocationItem>();
			// Each item is kept only if clazz.isInstance accepts a fresh AssetAllocationItem,
			// which means its class is AssetAllocationItem or a supertype of it. Items of a
			// subclass are skipped. A kept item has its codice, descrizione, descrizioneBreve and
			// peso copied into a new model item.
			while(listIterator.hasNext()){
				Object objectItem = listIterator.next();
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
				if(clazz.isInstance(assetAllocationItemPAA)){
					assetAllocationItemPAA = (AssetAllocationItem)objectItem;
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();
					eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.
					model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
					assetAllocationItemList.add(assetAllocationItemRE);
				}
			}
			assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);
			richiesta.setAssetAllocation1(assetAllocationSuitability1); 
			eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.
			ppe.model.AssetAllocation();
			assetAllocationSuitability2.setCodice(assetAllocation2new.getCodice());
			objectItemList = assetAllocation2new.getAssetAllocationItemList();
			listIterator = objectItemList.listIterator();
			assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
			// This is the same item-by-item copy as above, applied to the allocation of portfolio
			// 2.
			while(listIterator.hasNext()){
				Object objectItem = listIterator.next();
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				AssetAllocationItem assetAllocationItemPAA= new AssetAllocationItem();
				if(clazz.isInstance(assetAllocationItemPAA)){
					assetAllocationItemPAA = (AssetAllocationItem)objectItem;
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();
					eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.
					model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
					assetAllocationItemList.add(assetAllocationItemRE);
				}
			}
			assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);
			richiesta.setAssetAllocation2(assetAllocationSuitability2);

			// misure di rischio, marginal e statistiche del portafoglio 1
			richiesta.getPortafoglio1().calcolaMisureRischio(richiesta.getParametriCalcolo());
			// The total returned here is the base that calcolaTuttiMarginalPerc uses for
			// percentages, so the marginals must be computed before the percentages.
			double totMCVar = richiesta.getPortafoglio1().calcolaTuttiMarginal(richiesta.getParametriCalcolo(), 
					richiesta.getPortafoglio1());
			richiesta.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar,richiesta.getPortafoglio1());
			richiesta.getPortafoglio1().calcolaStatistiche();

			// misure di rischio, marginal e statistiche del portafoglio 2
			richiesta.getPortafoglio2().calcolaMisureRischio(richiesta.getParametriCalcolo());
			double totMCVar2 = richiesta.getPortafoglio2().calcolaTuttiMarginal(
				richiesta.getParametriCalcolo(), 
				richiesta.getPortafoglio2());
			richiesta.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2,richiesta.getPortafoglio2());
			richiesta.getPortafoglio2().calcolaStatistiche();
			// The grouping type is resolved through GestoreIsr from the request's own value and
			// written back, so both processaPtf calls below use the resolved value.
			richiesta.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(
					richiesta.getTipologiaRaggruppamento()));
			processaPtf(richiesta.getPortafoglio1(), richiesta.getParametriCalcolo(), richiesta.getTipologiaRaggruppamento());
			processaPtf(richiesta.getPortafoglio2(), richiesta.getParametriCalcolo(), richiesta.getTipologiaRaggruppamento());
		} else{ // portafoglio 2 assente o vuoto
			// This branch is reached only when portfolio 2 is null, has null balances or has an
			// empty balance list.
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
	}  

	@Override
	protected void processaRichiesta51(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();
		// The overall outcome starts as KO, so if a later check raises an error the request keeps
		// that outcome.
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		// marco come importo originale proprio quello richiesto dall'utente
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		// A null or empty bank/network raises BANCARETE_ASSENTE.
		if( bancaRete == null || "".equalsIgnoreCase(bancaRete) ) {
			// senza banca/rete va restituita una eccezione
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
		}
		// Error "X11", carrying the bank/network value, is raised when no PPE parameters are
		// configured for that bank/network.
		if (GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		
		// carico la strategia legata al modello di servizio e la salvo nella richiesta
		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).
		getStrategiaEffettiva((ExtraInfoRichiesta2I)richiesta51);
		
		if (strategiaEffettiva == null) {
			LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.STRATEGIA_NON_TROVATA);
		}
		// livs is called with the effective strategy and the bank/network before the strategy is
		// stored on the request and picking runs.
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());
		
		richiesta51.setStrategiaEffettiva(strategiaEffettiva);

		// The picking implementation comes from the factory and receives the whole message, which
		// holds the request carrying the strategy just set.
		AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
		algoritmoPicking.execute(messaggio);
	}

	@Override
	protected void processaRichiesta54(Messaggio messaggio) throws RiskEngineException {
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		
		// Unlike request 51, this handler does not check the bank/network for null or empty. It
		// reads parameters through GestorePPE directly and looks them up twice, once to check them
		// and once to get the strategy.
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		// carico la strategia legata al modello di servizio e la salvo nella richiesta
		GestorePPE gp  = GestorePPE.getInstance();
		if (gp.getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		Strategia strategiaEffettiva = gp.getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta54);
		
		// controlli preliminari della proposta manuale assistita
		new CheckRichiesta().eseguiControlliPreliminariManualeAssistita(richiesta54, strategiaEffettiva);

		gp.caricaItemsVincoliDaStrategia(strategiaEffettiva, richiesta54.getParametriPicking().getBancaRete());
	
		richiesta54.setStrategiaEffettiva(strategiaEffettiva);
		// The proposal algorithm is chosen by the effective strategy, which is also stored on the
		// request before execution.
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.
		getInstance().getAlgoritmoPropostaManuale(strategiaEffettiva);
		algoritmoPicking.execute(messaggio);
	}

	private void processaRichiesta55(Messaggio messaggio) throws RiskEngineException {
		// A new critical-positions algorithm instance is created for each request and run on the
		// message without resolving any strategy or parameters.
		AlgoritmoPPEI algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche10();
		algoritmoPosizioniCritiche.execute(messaggio);
	}
}
