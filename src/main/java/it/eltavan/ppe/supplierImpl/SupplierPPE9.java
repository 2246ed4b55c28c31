/*
 * Serves portfolio-engine requests by routing each message on its request code to a handler, and
 * falls back to the inherited suitability processing for other codes. Codes 51 and 54 load an
 * optional preferential catalogue, resolve the effective strategy from the bank's parameters, load
 * its constraints and pass the message to a picking algorithm. Code 41 loads a model target
 * portfolio. Code 42 compares two portfolios through asset allocation, adherence, an alignment
 * index and risk measures, and code 60 lists strategy families for a bank and service model.
 * Handlers read their input from the request carried by the message and write results back into
 * it, using singleton managers that are cast to their version 9 subclasses.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo9;
import it.eltavan.ppe.gestori.GestoreErrori9;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass9;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.BancaRete;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta42v9Tracciato;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE9;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Extends the suitability supplier so that request codes not handled here still reach its
 * processing through super.processRequest.
 */
public class SupplierPPE9 extends SupplierSuitability {

/**
 * Shared by all instances, and used for debug traces in requests 51 and 60 and when an error is
 * wrapped on the 42v9 path.
 */
private static final Logger LOGGER = Logger.getLogger(SupplierPPE9.class);

public SupplierPPE9() {
        super();
}


/**
 * Dispatches on the request code with exact string matches, and "42" and "42v9" share one handler.
 * A PickingException from any handler is logged at debug level through NullLogger and is not
 * propagated, so the caller sees a normal return.
 */
@Override
public void processRequest(Messaggio messaggio) throws RiskEngineException {
	try {
		RequestObject ro = messaggio.getRichiesta();
		if (ro.getCod().equals("31")) {
			processaRichiesta31(messaggio);
		} else if (ro.getCod().equals("41")) {
			processaRichiesta41(messaggio);
		} else if (ro.getCod().equals("42") || ro.getCod().equals("42v9")) {
			processaRichiesta42(messaggio);
		} else if (ro.getCod().equals("51")) {
			processaRichiesta51(messaggio);
		} else if (ro.getCod().equals("54")) {
			processaRichiesta54(messaggio);
		} else if (ro.getCod().equals("60")) {
			processaRichiesta60(messaggio);
		} else {
			super.processRequest(messaggio);
		}
	} catch (PickingException pe) {
		NullLogger.getLogger("").debug(null, pe);
	} catch (RiskEngineException ree) {
		// For request code 42v9 the failure becomes a response instead of an exception: the error
		// code and description are set on the message and the request outcome is set to 2. For
		// every other code the exception is rethrown unchanged.
		String codRichiesta = messaggio != null && messaggio.getRichiesta() != null ? messaggio.getRichiesta().getCod() : null;
		if ("42v9".equals(codRichiesta)) {
			RiskEngineException riskEx = (ree instanceof RiskEngineException) ? ree : new RiskEngineException(LOGGER, 1, ree.getMessage());
			messaggio.setErrore(riskEx.getCodice(), riskEx.getDescrizione());
			// The cast assumes that a 42v9 request is carried as a Richiesta42v9Tracciato.
			Richiesta42v9Tracciato richiesta = (Richiesta42v9Tracciato) messaggio.getRichiesta();
			if (richiesta != null) {
				richiesta.setEsito(2);
			}
		} else {
			throw ree;
		}
	}
}

/**
 * Elabora la richiesta 54 (proposta manuale assistita).
 * 
 * @throws RiskEngineException 
 */
protected void processaRichiesta54(Messaggio messaggio) throws RiskEngineException {
	// The steps run in a fixed order (catalogue, strategy, preliminary checks, constraints,
	// algorithm) because the checks, the constraints and the algorithm all use the strategy
	// resolved here.
	Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
	
	/* Caricare in memoria il catalogo preferenziale passato nella richiesta */
	if ( (richiesta54.getCatalogoPreferenziale() != null) && ( ! richiesta54.getCatalogoPreferenziale().isEmpty() )){
		// The catalogue goes into both the product manager and the suitability manager. When the
		// catalogue is null or empty, neither is reloaded by this method.
		GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());	
		GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
	}

	/* Ricavare la strategia effettiva a partire dalla banca e dalla richiesta pervenuta in ingresso */
	String bancaRete = richiesta54.getParametriPicking().getBancaRete();
	// Missing PPE parameters for the bank raise X11 with the bank code. This path has no separate
	// blank-bank check before the lookup, unlike request 51.
	if (GestorePPE.getInstance().getParametriPPE(bancaRete) == null) {
		GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
	}
		Strategia strategiaEffettiva = GestorePPE.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta54) ; 
	
		
	/* Eseguire i controlli preliminari previsti per il calcolo in modalita' manuale assistita */ 
	CheckRichiesta checkReq = new CheckRichiesta();
	checkReq.eseguiControlliPreliminariManualeAssistita(richiesta54, strategiaEffettiva);
		

	/* Caricare in memoria i vincoli da processare per la richiesta54 */
	GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, richiesta54.getParametriPicking().getBancaRete());
	
	/* Aggiornare la richiesta passata in ingresso con la strategia effettiva */
	richiesta54.setStrategiaEffettiva(strategiaEffettiva);	
	
	/* richiamo algoritmo di picking  */
	
	//scelgo un algoritmo per la proposta manuale e lo invoco
	AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPropostaManuale(strategiaEffettiva);
	// The factory picks the manual-proposal algorithm from the effective strategy. The strategy is
	// also stored on the request before this call, so it travels inside the message passed to
	// execute.
	algoritmoPicking.execute(messaggio);

}


/**
 * Elabora la richiesta 51 (proposta tramite algoritmo di picking).
 * 
 * @throws RiskEngineException 
 */
protected void processaRichiesta51(Messaggio messaggio) throws RiskEngineException {
	// Unlike request 54, this path checks that a bank code is present and that a strategy was
	// found, and only then loads constraints.
	Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
	
	
	/* Caricare in memoria il catalogo preferenziale passato nella richiesta */
	if ( (richiesta51.getCatalogoPreferenziale() != null ) && ( ! richiesta51.getCatalogoPreferenziale().isEmpty() ) ){
		GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
		GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
	}	

	// The global outcome starts as KO, so any exception thrown before the algorithm completes
	// leaves the request marked as failed. This method never sets the outcome to any other value.
	richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
	
	/* Salvare nella richiesta il valore dell' importo investibile originale */
	richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
	
	/* Ricavare la strategia effettiva a partire dalla banca e dalla richiesta pervenuta in ingresso */
	String bancaRete = richiesta51.getParametriPicking().getBancaRete();
	
	// Only null and the empty string count as absent here. A code made of spaces passes this check
	// and goes on to the parameters lookup.
	if ((bancaRete == null) || ("".equalsIgnoreCase(bancaRete))) {
		GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
	}
	if (GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete) == null) {
		GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
	}

	// The request is used through its ExtraInfoRichiesta2I view to resolve the strategy. A null
	// result raises STRATEGIA_NON_TROVATA before any constraints are loaded.
	Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva((ExtraInfoRichiesta2I)richiesta51); 
	if (strategiaEffettiva == null) {
		LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
		GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.STRATEGIA_NON_TROVATA);
	}

	/* Caricare in memoria i vincoli da processare per la richiesta */
	GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());

	
	/* Aggiornare la richiesta passata in ingresso con la strategia effettiva */
	richiesta51.setStrategiaEffettiva(strategiaEffettiva);
	
	/* richiamo algoritmo di picking  */
	
	//scelgo l'algoritmo di picking e lo invoco
	AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
	// The implementation is chosen without the strategy as input, unlike the manual path of
	// request 54.
	algoritmoPicking.execute(messaggio);
	
}


/**
 * Resolves one target asset-class portfolio from the model portfolio code and the MiFID risk and
 * service, and appends it to the request's target list, keeping any entries already there. Each
 * failed check raises its error and returns, so nothing is added when a check fails.
 */
protected void processaRichiesta41(Messaggio messaggio)	throws RiskEngineException
{
	// Both casts assume the configured singletons are the version 9 managers; any other instance
	// type raises ClassCastException here.
	GestorePortafogliModelloAssetClass9 gestorePortafogliModelloAssetClass9 = (GestorePortafogliModelloAssetClass9) GestorePortafogliModelloAssetClassAbstract.getInstance();
	GestoreErrori9 gestoreErrori9 = (GestoreErrori9) GestoreErroriAbstract.getInstance();
	PortafoglioTarget portafoglioAC;

	Richiesta41 richiesta41 = (Richiesta41)messaggio.getRichiesta();
	
	// The checks run in a fixed order: MiFID parameters (X03), model portfolio code (X13), risk
	// (X04), service (X05), then a missing target portfolio (X06). The first failure decides the
	// error code.
	if (richiesta41.getParametriMifid() == null) {
		gestoreErrori9.generaEccezione("X03");
		return;
	}

	String codicePtfModello = richiesta41.getCodicePtfModello();
	String rischio = richiesta41.getParametriMifid().getRischio();
	String servizio = richiesta41.getParametriMifid().getServizio();

	// Blank means null, empty or whitespace only, so a code of three spaces raises X13.
	if (isStringBlank(codicePtfModello)) {
		gestoreErrori9.generaEccezione("X13");
		return;
	}

	if (isStringBlank(rischio)) {
		gestoreErrori9.generaEccezione("X04");
		return;
	}

	if (isStringBlank(servizio)) {
		gestoreErrori9.generaEccezione("X05");
		return;
	}

	portafoglioAC = gestorePortafogliModelloAssetClass9.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
	if (portafoglioAC == null) {
		// X06 carries the code, the service and the risk in that order, which differs from the
		// argument order of the loader above.
		gestoreErrori9.generaEccezione("X06", codicePtfModello, servizio, rischio);
		return;
	}
	
	richiesta41.getListaPtfTargetAC().add(portafoglioAC);
}



/**
 * Returns true for null, for the empty string and for text that trim reduces to nothing. For
 * example "   " is blank while " a " is not.
 */
public static boolean isStringBlank(String s) {
	return (s == null || s.trim().length() == 0);
}


/**
 * Compares a client portfolio with a second portfolio, which is either given in the request or
 * built from a model target portfolio. It writes adherence, TEV, the alignment index, both asset
 * allocations and the risk measures of each portfolio back into the request.
 */
private void processaRichiesta42(Messaggio messaggio) 
	throws RiskEngineException 
{
	GestoreErrori9 gestoreErrori9 = (GestoreErrori9) GestoreErroriAbstract.getInstance();
	GestoreAssetAllocationPPE9 gestoreAssetAllocationPPE9 = (GestoreAssetAllocationPPE9) GestoreAssetAllocationPPEAbstract.getInstance();
	GestorePortafogliModelloAssetClass9 gestorePortafogliModelloAssetClass9 = (GestorePortafogliModelloAssetClass9) GestorePortafogliModelloAssetClassAbstract.getInstance();

	Richiesta42 richiesta42 = (Richiesta42)messaggio.getRichiesta();
	double ctv1NoLiq = 0d;
	double ctv2 = 0d;
	PtfIsr portafoglio1;
	PtfIsr portafoglio2;
	AssetAllocation assetAllocation1;
	AssetAllocation assetAllocation2;
	PortafoglioTarget ptfTarget;
	// Stays true when portfolio 1 has no saldi or only liquidity saldi, and in that case it forces
	// the alignment index to zero.
	boolean allLiq = true;
	double ia;

	if (richiesta42.getParametriMifid() == null) {
		gestoreErrori9.generaEccezione("X03");
		return;
	}

	/* Caricare in memoria il catalogo preferenziale passato nella richiesta */
	if ( (richiesta42.getCatalogoPreferenziale() != null) && ( ! richiesta42.getCatalogoPreferenziale().isEmpty() ) ){ 
		GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
		GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
	}
	
	

	portafoglio1 = richiesta42.getPortafoglio1();
	PtfIsr portafoglio1NoLiq = new PtfIsr();
	// Liquidity positions are left out of the first allocation: only non-liquidity saldi go into
	// portafoglio1NoLiq, and only their ctv goes into the total passed to the mapping. For
	// example, saldi of 100 in liquidity and 300 in equity give ctv1NoLiq = 300. portafoglio1
	// itself stays whole for the risk calculations.
	for (Object saldoObject : richiesta42.getPortafoglio1().getSaldi())  {
		SaldoSuitability saldo = (SaldoSuitability) saldoObject;
		if (!((GestoreTitoli9) GestoreTitoliAbstract.getInstance()).isLiquidita(saldo.getCodiceCompleto())) {
			allLiq = false;
			ctv1NoLiq += saldo.getCtv();
			portafoglio1NoLiq.add(saldo);
		}
	}
		
	List<AssetAllocationItem> aai1 = gestoreAssetAllocationPPE9.calcolaMappaturaPAA(portafoglio1NoLiq, ctv1NoLiq);
	assetAllocation1 = new AssetAllocation();
	assetAllocation1.getAssetAllocationItem().addAll(aai1);
	
	assetAllocation2 = new AssetAllocation();
	// A second portfolio counts as given only when it exists and holds at least one saldo. All of
	// its saldi, liquidity included, add to ctv2, unlike portfolio 1.
	if (richiesta42.getPortafoglio2() != null && richiesta42.getPortafoglio2().getSaldi() != null && !richiesta42.getPortafoglio2().getSaldi().isEmpty()) {
		portafoglio2 = richiesta42.getPortafoglio2();
		for (Object saldoObject : richiesta42.getPortafoglio2().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			ctv2 += saldo.getCtv();
		}
		List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE9.calcolaMappaturaPAA(richiesta42.getPortafoglio2(), ctv2);
		assetAllocation2.getAssetAllocationItem().addAll(aai2);
		
		eltavan.riskEngine.ppe.model.AssetAllocation aa = new eltavan.riskEngine.ppe.model.AssetAllocation();
		for (Iterator iterator = aai2.iterator(); iterator.hasNext();) {
			AssetAllocationItem assetAllocationItem = (AssetAllocationItem) iterator.next();
			eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
					assetAllocationItem.getCodice(),
					assetAllocationItem.getDescrizione(),
					assetAllocationItem.getDescrizioneBreve(),
					assetAllocationItem.getPeso());
			aa.getAssetAllocationItems().add(aai);
		}
		ptfTarget = new PortafoglioTarget();
		ptfTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
	} else {
		// When codicePtf appears more than once among the MiFID extra parameters, the value from
		// the last matching entry is kept.
		String codicePtfModello = null;
		List<InfoAggiuntivaSE> infos = richiesta42.getParametriMifid().getParam();
		if (infos != null) {
			for (InfoAggiuntivaSE info :infos) {
				if ("codicePtf".equals(info.getKey())) {
					codicePtfModello = info.getValue();
				}
			}
		}

		String rischio = richiesta42.getParametriMifid().getRischio();
		String servizio = richiesta42.getParametriMifid().getServizio();
		// These are the same blank checks and error codes as request 41, but here the model code
		// comes from the MiFID extra parameters instead of a dedicated field.
		if (isStringBlank(codicePtfModello)) {
			gestoreErrori9.generaEccezione("X13");
			return;
		}

		if (isStringBlank(rischio)) {
			gestoreErrori9.generaEccezione("X04");
			return;
		}

		if (isStringBlank(servizio)) {
			gestoreErrori9.generaEccezione("X05");
			return;
		}

		ptfTarget = gestorePortafogliModelloAssetClass9.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
		if (ptfTarget == null) {
			gestoreErrori9.generaEccezione("X06", codicePtfModello, servizio, rischio);
			return;
		}
		portafoglio2 = new PtfIsr();
		// crea portafoglio2 da ptfTarget
		List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItems = ptfTarget.getAssetAllocationItems();
		// Each asset class of the target becomes one saldo. Its code is the asset-class code built
		// by the code manager and its ctv is the class weight, and trovaTitolo is called only
		// after the code has been set.
		for (eltavan.riskEngine.ppe.model.AssetAllocationItem aai : assetAllocationItems) {
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(((GestoreCodiciTitolo9)GestoreCodiciTitoloAbstract.getInstance()).createCodiceCompletoAC(aai.getCodice()));
			saldo.setCtv(aai.getPeso());
			saldo.trovaTitolo();
			portafoglio2.add(saldo);
		}

		// The synthetic saldi hold weights as their ctv, and they are mapped against a total of 1.
		List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE9.calcolaMappaturaPAA(portafoglio2, 1d);
		assetAllocation2.getAssetAllocationItem().addAll(aai2);
		
		// The built portfolio is stored on the request, so the risk calculations below run on it
		// as portfolio 2.
		richiesta42.setPortafoglio2(portafoglio2);
	}
	double aderenzaSenzaSens = 0d;
	double aderenzaConSens = 0d;

	// If choosing the limit or computing adherence throws, the error is only logged at debug
	// level. TEV and adherence are then not set by this method, and processing goes on to the
	// alignment index.
	try {
		//determino quale tipo di limite aderenza usare
		int ptfModelloPerLimiteAderenza = gestoreAssetAllocationPPE9.determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);
		aderenzaSenzaSens = gestoreAssetAllocationPPE9.getAderenza42(richiesta42, assetAllocation1, assetAllocation2, ptfModelloPerLimiteAderenza);
		
		// TEV is copied from the variance-covariance value. This line runs only after
		// getAderenza42 returns, so it is skipped together with it on error.
		richiesta42.setTev(richiesta42.getTevMatriceVarCov());
		richiesta42.setAderenza(aderenzaSenzaSens);
	} catch (RiskEngineException e) {
		NullLogger.getLogger("").debug(null, e);
	}
	
	// For example, a portfolio 1 made only of liquidity gets an index of 0 without calling the
	// adherence manager.
	ia = allLiq ? 0d: GestoreAderenza.getInstance().getIndiceAllineamento(assetAllocation1, assetAllocation2);
	richiesta42.setIndiceAllineamento(ia);

	/* salvo gli AssetAllocations per l'uscita */
	AssetAllocation assetAllocation;
	eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1;
	eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2;
	List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList;
	AssetAllocationItem assetAllocationItemPAA;
	
	assetAllocation = assetAllocation1;
	
	// Converts allocation 1 from the PAA model to the risk-engine model, keeping its code and
	// copying each item's code, descriptions and weight.
	assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
	assetAllocationSuitability1.setCodice(assetAllocation.getCodice());
	List<Object> objectItemList = assetAllocation.getAssetAllocationItemList();
	ListIterator<Object> listIterator = objectItemList.listIterator();
	assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
	while (listIterator.hasNext()) {
		Object objectItem = listIterator.next();
		Class<? extends Object> clazz = objectItem.getClass();  
		objectItem = clazz.cast(objectItem);
		assetAllocationItemPAA = new AssetAllocationItem();
		// The test passes when a fresh AssetAllocationItem is an instance of the item's runtime
		// class, which holds for items whose class is AssetAllocationItem itself.
		if (clazz.isInstance(assetAllocationItemPAA)){
			assetAllocationItemPAA = (AssetAllocationItem) objectItem;
			String codice = assetAllocationItemPAA.getCodice();
			String descrizione = assetAllocationItemPAA.getDescrizione();
			String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
			Double peso = assetAllocationItemPAA.getPeso(); 
			eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = 
				new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
			assetAllocationItemList.add(assetAllocationItemRE);
		}
	}
	assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);
	richiesta42.setAssetAllocation1(assetAllocationSuitability1);

	assetAllocation = assetAllocation2;
	
	// The same conversion is applied to allocation 2. When portfolio 2 was built from the model
	// target, its items are the mapped target weights.
	assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
	assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());

	objectItemList = assetAllocation2.getAssetAllocationItemList();
	listIterator = objectItemList.listIterator();
	assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
	while (listIterator.hasNext()) {
		Object objectItem = listIterator.next();
		Class<? extends Object> clazz = objectItem.getClass();  
		objectItem = clazz.cast(objectItem);
		assetAllocationItemPAA = new AssetAllocationItem();
		if (clazz.isInstance(assetAllocationItemPAA)){
			assetAllocationItemPAA = (AssetAllocationItem) objectItem;
			String codice = assetAllocationItemPAA.getCodice();
			String descrizione = assetAllocationItemPAA.getDescrizione();
			String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
			Double peso = assetAllocationItemPAA.getPeso(); 
			eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = 
				new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
			assetAllocationItemList.add(assetAllocationItemRE);
		}
	}
	assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);
	richiesta42.setAssetAllocation2(assetAllocationSuitability2);
	
	/* calcolo le misure di rischio */
	richiesta42.getPortafoglio1().calcolaMisureRischio(richiesta42.getParametriCalcolo());
	/* calcolo tutti i marginal */
	double totMCVar = richiesta42.getPortafoglio1().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(), richiesta42.getPortafoglio1());
	/* calcolo le contribuzioni della VaR */
	richiesta42.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar, richiesta42.getPortafoglio1());
	/* calcolo le statistiche */
	richiesta42.getPortafoglio1().calcolaStatistiche();

	// The four steps run in this order for each portfolio because the percentage contributions
	// need the marginal total returned by the step before them. Portfolio 2 here is either the one
	// given in the request or the one built from the model target.
	richiesta42.getPortafoglio2().calcolaMisureRischio(richiesta42.getParametriCalcolo());
	/* calcolo tutti i marginal */
	double totMCVar2 = richiesta42.getPortafoglio2().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(), richiesta42.getPortafoglio2());
	/* calcolo le contribuzioni della VaR */
	richiesta42.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2, richiesta42.getPortafoglio2());
	/* calcolo le statistiche */
	richiesta42.getPortafoglio2().calcolaStatistiche();

	// The grouping type is resolved through the ISR manager before either portfolio is processed,
	// and both portfolios are then processed with that same resolved value.
	richiesta42.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento( richiesta42.getTipologiaRaggruppamento()));
	processaPtf(richiesta42.getPortafoglio1(), richiesta42.getParametriCalcolo(),richiesta42.getTipologiaRaggruppamento());
	processaPtf(richiesta42.getPortafoglio2(), richiesta42.getParametriCalcolo(),richiesta42.getTipologiaRaggruppamento());
}

/**
 * Recupera le famiglie di strategie associate al modello di servizio e alla banca richiesti
 * - Banca nulla o vuota                                : setta X09
 * - Modello servizio nullo o vuoto                     : setta X05
 * - Modello servizio non numerico o non ammissibile    : setta X08
 * - Nessun modello di servizio associato a banca       : setta X10
 * - Banca non ammissibile                              : setta X11
 * Le famiglie con priorita' futura per esclusione e quelle in cui non e' presente
 * la banca passata in input vengono scartate.
 */

private void processaRichiesta60 (Messaggio messaggio)  throws RiskEngineException
{

	// Each failed check sets the request outcome to KO before raising its error. The return after
	// each one stops the method whether or not the error call throws.
	GestoreErrori9 gestoreErrori9 = (GestoreErrori9) GestoreErroriAbstract.getInstance();
	Richiesta60 richiesta = (Richiesta60)messaggio.getRichiesta();
	String bancaRete = richiesta.getBancaRete();
	String servizio = richiesta.getServizio();
	
	
	/* Controllo se banca nulla o vuota */
	if ((bancaRete == null) || (bancaRete.trim().length() == 0)) {
		GestorePPEUtils.settaRisultatoKO(richiesta);
		gestoreErrori9.generaEccezione("X09");
		return;
	}
	
	/* Controllo se modello servizio nullo o vuoto */
	if ((servizio == null) || (servizio.trim().length() == 0)) {
		GestorePPEUtils.settaRisultatoKO(richiesta);
		gestoreErrori9.generaEccezione("X05");
		return;
	}	
	
	
	// The service must be an integer string: "7" parses, while " 7" or "7a" fail with X08. Parsing
	// comes after the blank check, so an empty service gets X05 instead.
	int modelloServizioInt = 0;
	try {
		modelloServizioInt = Integer.parseInt(servizio);
	} catch (NumberFormatException e) {
		GestorePPEUtils.settaRisultatoKO(richiesta);
		gestoreErrori9.generaEccezione("X08", servizio);
		return;
	}
    
    // A numeric service that is not an admissible model also gets X08.
    if ( ! GestorePPEUtils.isModelloServizioAmmissibile(modelloServizioInt) ) {
		GestorePPEUtils.settaRisultatoKO(richiesta);
		gestoreErrori9.generaEccezione("X08", servizio);
		return;
	}
    
	//inizio a settare la nuova collezione di oggetti da ritornare
    List<StrategiaRichiesta60> listaStrategieRichiesta60 = new ArrayList<StrategiaRichiesta60>();
    
	// A bank with no PPE parameters yields null here and so gets X10, the same as a bank whose
	// parameters list no service models. This check runs before the X11 admissibility check.
	Collection<ModelloServizio> modelliServizio = GestorePPE.getInstance().getParametriPPE(bancaRete) == null ? null : GestorePPE.getInstance().getParametriPPE(bancaRete).getModelliServizio();
	
	if ((modelliServizio == null) || modelliServizio.isEmpty()) {
		GestorePPEUtils.settaRisultatoKO(richiesta);
		gestoreErrori9.generaEccezione("X10", bancaRete);
	    return;
	}
	// controllo se la banca passata esiste
	if ( !GestorePPE.getInstance().isBancaReteAmmissibile(richiesta) ) {
		GestorePPEUtils.settaRisultatoKO(richiesta);
		gestoreErrori9.generaEccezione("X11", bancaRete);
	    return;
	}
	
	
	// The match uses the raw service string, not its parsed value. A service of "05" passes the
	// numeric checks but matches only a model coded "05", not "5". When nothing matches, the
	// strategy list stays empty and no error is raised.
	for (ModelloServizio modelloServizio : modelliServizio) {
		String codiceModelloServizio = modelloServizio.getCodice();
		if ( ( codiceModelloServizio != null) && ( codiceModelloServizio.trim().length()!= 0) && 
				( codiceModelloServizio.equals(servizio) )) {
			Collection<FamigliaStrategie> famiglieStrategie = modelloServizio.getFamiglieStrategie();
			if ((famiglieStrategie != null)&& (!famiglieStrategie.isEmpty())){
				for (FamigliaStrategie famigliaStrategie : famiglieStrategie) {
					// escludo le famiglie marcate come future
					if ( famigliaStrategie.getPriorita() ==  PPEVariablesI.PRIORITA_FUTURA_PER_ESCLUSIONE_FAMIGLIA.intValue())
						continue;
					// vedo se nella lista esiste la banca passata 
				    List<BancaRete> listaBancheReti =  famigliaStrategie.getListaBancheReti();
				    if ((listaBancheReti == null) || listaBancheReti.isEmpty()) {
						continue;
					}
				    for (BancaRete bancaReteCorrente : listaBancheReti) {
						String codice = bancaReteCorrente.getCodice();
						
						if((codice == null) || (codice.trim().length() <= 0)){
							continue;
						}
						// Each matching BancaRete entry adds one strategy, so a bank listed twice
						// in a family, or a family under two models with the same code, produces
						// duplicate entries. Codes are compared exactly, without trimming either
						// side.
						if (bancaRete.equals(codice)) {
							// creo StrategiaRichiesta60 e la aggiungo alla lista
							StrategiaRichiesta60 strategiaRichiesta60 = new StrategiaRichiesta60();
							
							LOGGER.debug("processaRichiesta60 - codice: " + famigliaStrategie.getCodiceFamigliaStrategie());
							strategiaRichiesta60.setCodice(famigliaStrategie.getCodiceFamigliaStrategie());
							LOGGER.debug("processaRichiesta60 - descrizione: " + famigliaStrategie.getDescrizioneFamigliaStrategie());
							strategiaRichiesta60.setDescrizione(famigliaStrategie.getDescrizioneFamigliaStrategie());
							LOGGER.debug("processaRichiesta60 - priorita': " + famigliaStrategie.getPriorita());
							strategiaRichiesta60.setPriorita(famigliaStrategie.getPriorita());
							LOGGER.debug("processaRichiesta60 - strategia: " + strategiaRichiesta60);

							// aggiunge la strategia alla lista
							listaStrategieRichiesta60.add(strategiaRichiesta60);
						}
					}
				}			
			}
		}
	}// fine for modelli di servizio

	// aggiunta della lista di strategie al messaggio
	richiesta.setStrategie(listaStrategieRichiesta60);

}


}
