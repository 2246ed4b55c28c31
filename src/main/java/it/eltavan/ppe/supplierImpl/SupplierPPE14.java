/*
 * Routes each incoming risk-engine request, by its code, to a handler for picking, exchange
 * comparison, substitution, substitute proposal, assisted picking or critical positions, and
 * passes any other code to the inherited suitability processing. Each handler casts the request
 * held by the message to its concrete type and may reload a preferential catalogue into the
 * product and suitability singletons. It then prepares fields on the request, such as the grouping
 * type or the effective strategy, and hands the whole message to an algorithm or manager that
 * reads and writes that same request. The exchange handler does its own work instead. It maps two
 * portfolios to asset allocations, computes adherence and an alignment index, copies the
 * allocations into model objects and computes risk figures for both portfolios.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche14;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo14;
import it.eltavan.ppe.gestori.GestoreErrori14;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass14;
import it.eltavan.ppe.gestori.GestoreTitoli14;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Iterator;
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
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE14;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Adds the PPE request codes on top of the suitability supplier, and codes it does not recognise
 * fall through to the parent's processRequest.
 */
public class SupplierPPE14 extends SupplierSuitability {
	private static final Logger LOGGER = Logger.getLogger(SupplierPPE14.class);

	/* (non-Javadoc)
	 * @see eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability#processRequest(eltavan.riskEngine.dataObject.Messaggio)
	 */
	@Override
	public void processRequest (Messaggio messaggio) throws RiskEngineException {
		// The code from getCod is the receiver of equals, so a null code raises a
		// NullPointerException before any handler runs. Matching is exact, so "42" matches but "
		// 42" does not.
		try {
			RequestObject ro = messaggio.getRichiesta();
			/* Aggiunte per PPE 14 */
			if (ro.getCod().equals("31")) // PPE
				processaRichiesta31(messaggio);
			else if(ro.getCod().equals("42")) // SCAMBIO
				processaRichiesta42(messaggio);
			else if(ro.getCod().equals("51")) // SOSTITUZIONE
				processaRichiesta51(messaggio);
			else if(ro.getCod().equals("53")) // CALCOLA PROPOSTA SOSTITUTIVA
				processaRichiesta53(messaggio);
			else if(ro.getCod().equals("54")) // PICKING ASSISTITO
				processaRichiesta54(messaggio);
			else if(ro.getCod().equals("55")) // POSIZIONI CRITICHE
				processaRichiesta55(messaggio);
			
			else//suitability
				super.processRequest(messaggio);
		} catch (PickingException pe) {
			// A PickingException from any handler is logged at debug level and not rethrown, so
			// processRequest returns normally and the outcome is visible only through the request
			// object.
			NullLogger.getLogger("").debug(null, pe);
		} catch(RiskEngineException ree){
			throw ree;
		}
	}
	
	/**
	 * For the critical-positions request, the grouping type is decoded through the ISR manager and
	 * the catalogue is reloaded before the algorithm runs. The algorithm receives only the message
	 * and reads these values from the request inside it.
	 */
	protected void processaRichiesta55(Messaggio messaggio) throws RiskEngineException {
		Richiesta55 richiesta55 = (Richiesta55)messaggio.getRichiesta();
		//Decodifico la tipologia di raggruppamento
		richiesta55.setTipologiaRaggruppamento(GestoreIsr.getInstance().
			getTipologiaRaggruppamento(richiesta55.getTipologiaRaggruppamento()));
		/*
		 * Se la richiesta e' stata fatta con il catalogo preferenziale valorizzato si ricaricano i prodotti
		 */
		if (richiesta55.getCatalogoPreferenziale() != null && !richiesta55.getCatalogoPreferenziale().isEmpty()){
			// The catalogue is loaded only when the list is non-null and non-empty, and it goes
			// into both the PPE product manager and the suitability manager. An empty list leaves
			// whatever both singletons already hold.
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta55.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta55.getCatalogoPreferenziale());
		}
		// A new algorithm instance is created for each request, so this object carries no state
		// from one call to the next.
		AlgoritmoPPEI algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche14();
		algoritmoPosizioniCritiche.execute(messaggio);
		
	}
	
	/**
	 * For the assisted-picking request, unlike codes 51, 53 and 55, the grouping type is not
	 * decoded here, and the strategy is resolved through GestorePPE rather than the parameters
	 * manager.
	 */
	protected void processaRichiesta54(Messaggio messaggio) throws RiskEngineException {
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		/*
		 * Se la richiesta e' stata fatta con il catalogo preferenziale valorizzato si ricaricano i prodotti
		 */
		if (richiesta54.getCatalogoPreferenziale() != null && !richiesta54.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
		}
		GestorePPE gp = GestorePPE.getInstance();
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		// PPE parameters are looked up by the network bank code taken from the picking parameters.
		// An absent entry is reported with error X11, with the bank code as detail.
		if (gp.getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		// The effective strategy is derived from the request itself. It must exist before the
		// preliminary checks and the constraint loading, which both take it as input.
		Strategia strategiaEffettiva = gp.getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta54);
		//vengono eseguiti i controlli preliminari	
		new CheckRichiesta().eseguiControlliPreliminariManualeAssistita(richiesta54, strategiaEffettiva);
		// Vengono caricati i vincoli della strategia
		gp.caricaItemsVincoliDaStrategia(strategiaEffettiva, richiesta54.getParametriPicking().getBancaRete());
		// Storing the strategy on the request is how the algorithm gets it, since execute receives
		// only the message.
		richiesta54.setStrategiaEffettiva(strategiaEffettiva);
		// The factory picks the manual-proposal algorithm implementation that matches the
		// effective strategy.
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPropostaManuale(strategiaEffettiva);
		algoritmoPicking.execute(messaggio);
	}
	
	/**
	 * For the substitute-proposal request, after the grouping type is decoded and the catalogue
	 * reloaded, the substitute-products manager does all the remaining work from the message.
	 */
	protected void processaRichiesta53(Messaggio messaggio) throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53)messaggio.getRichiesta();
		//Decodifico la tipologia di raggruppamento
		richiesta53.setTipologiaRaggruppamento(GestoreIsr.getInstance().
			getTipologiaRaggruppamento(richiesta53.getTipologiaRaggruppamento()));
		/*
		 * Se la richiesta e' stata fatta con il catalogo preferenziale valorizzato si ricaricano i prodotti
		 */
		if (richiesta53.getCatalogoPreferenziale() != null && !richiesta53.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
		}
		GestoreProdottiSostitutiviAbstract.getInstance().determinaProdottiSostitutivi(messaggio);
	}
	
	/**
	 * For the substitution request, checks the bank code and the strategy, loads the strategy
	 * constraints, stores the strategy on the request, and runs the picking algorithm the factory
	 * returns without arguments.
	 */
	protected void processaRichiesta51(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();
		 //Decodifico la tipologia di raggruppamento
		richiesta51.setTipologiaRaggruppamento(GestoreIsr.getInstance().
			getTipologiaRaggruppamento(richiesta51.getTipologiaRaggruppamento()));
		/*
		 * Se la richiesta e' stata fatta con il catalogo preferenziale valorizzato si ricaricano i prodotti
		 */
		if (richiesta51.getCatalogoPreferenziale() != null && !richiesta51.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
		}
		// The global outcome starts as KO and stays KO unless a later step sets it otherwise.
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		// Copies the investable amount into a separate field before the picking algorithm runs
		// with the request.
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		// Only null or an exact empty string count as missing here, so a bank code made of spaces
		// passes this test, unlike with isStringBlank.
		if (bancaRete == null || "".equalsIgnoreCase(bancaRete)) { /* controllo banca rete */
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
		}
		if (GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		// The cast to ExtraInfoRichiesta2I fixes which getStrategiaEffettiva signature is called.
		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva((ExtraInfoRichiesta2I)richiesta51);
		/* controllo presenza parametri strategia */
		if (strategiaEffettiva == null) {
			// A missing strategy is logged at debug level and reported as STRATEGIA_NON_TROVATA.
			LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.STRATEGIA_NON_TROVATA);
		}
		/* Caricamento dei vincoli della strategia */
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());
		richiesta51.setStrategiaEffettiva(strategiaEffettiva);
		AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
		algoritmoPicking.execute(messaggio);
	}
	
	/**
	 * Returns true for null, empty or whitespace-only strings, so "  " gives true and " a " gives
	 * false.
	 */
	public static boolean isStringBlank(String s) {
	    return ((s == null) || (s.trim().length() == 0));
	}
	
	/**
	 * Processamento apposito per la richiesta 42.
	 * 
	 * @param messaggio Messaggio in arrivo dall'esterno
	 * 
	 * @throws RiskEngineException
	 * 
	 */
	private void processaRichiesta42(Messaggio messaggio) throws RiskEngineException{
			// The singletons are downcast to their PPE 14 implementations, so a differently
			// configured instance would raise ClassCastException here, before any check on the
			// request.
			GestoreErrori14 gestoreErrori14 = (GestoreErrori14)GestoreErroriAbstract.getInstance();
			GestoreAssetAllocationPPE14 gestoreAssetAllocationPPE14 = (GestoreAssetAllocationPPE14)GestoreAssetAllocationPPEAbstract.getInstance();
			GestorePortafogliModelloAssetClass14 gestorePortafogliModelloAssetClass14 = (GestorePortafogliModelloAssetClass14)GestorePortafogliModelloAssetClassAbstract.getInstance();
			Richiesta42 richiesta42 = (Richiesta42)messaggio.getRichiesta();
			// Without MiFID parameters the request is rejected with X03 and nothing else is
			// computed.
			if (richiesta42.getParametriMifid() == null){
				  gestoreErrori14.generaEccezione("X03");
			      return;
			}
			/*Se la richiesta e' stata fatta con il catalogo preferenziale valorizzato si ricaricano i prodotti*/
			if (richiesta42.getCatalogoPreferenziale() != null && !richiesta42.getCatalogoPreferenziale().isEmpty()){
				GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
				GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
			}
			
			// Accumulates the value of the non-liquidity holdings in portfolio 1, while ctv2
			// accumulates the total of a supplied portfolio 2.
			double ctv1NoLiq = 0.0d;
			double ctv2 = 0;
			
			PtfIsr portafoglio1 = richiesta42.getPortafoglio1();
			// se il portafoglio 1 e' tutto liquidita' l'indice di allineamento e' nullo
			boolean allLiq = true;
			PtfIsr portafoglio1NoLiq = new PtfIsr();
			// Splits portfolio 1: each holding not classed as liquidity by its full code is added
			// to portafoglio1NoLiq and its value is summed. For holdings worth 100 (liquidity),
			// 300 and 200, ctv1NoLiq is 500 and two holdings are kept. allLiq stays true when
			// every holding is liquidity or there are no holdings at all.
			for(Object saldoObject: richiesta42.getPortafoglio1().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability)saldoObject;
				if(!((GestoreTitoli14)GestoreTitoliAbstract.getInstance()).isLiquidita(saldo.getCodiceCompleto())) {
					allLiq = false;
					ctv1NoLiq+=saldo.getCtv();
					portafoglio1NoLiq.add(saldo);
				}
			}
			
			// The mapping uses the non-liquidity total as its base, so the allocation of portfolio
			// 1 reflects only its invested part.
			List<AssetAllocationItem> aai1 = gestoreAssetAllocationPPE14.calcolaMappaturaPAA(portafoglio1NoLiq, ctv1NoLiq);
			AssetAllocation assetAllocation1 = new AssetAllocation();
			assetAllocation1.getAssetAllocationItem().addAll(aai1);
			
			/*
			 * Portafoglio di riferimento, che puo' arrivare dall'esterno o essere costruito internamente
			 */
			AssetAllocation assetAllocation2 = new AssetAllocation();
			
			PtfIsr portafoglio2; 
			// Portfolio 2 is built from the model portfolio when it is null, has null holdings or
			// has none. Otherwise the supplied portfolio is mapped.
			if (richiesta42.getPortafoglio2() == null || richiesta42.getPortafoglio2().getSaldi() == null || richiesta42.getPortafoglio2().getSaldi().isEmpty()){
				/** Costruisce il portafoglio 2 dal portafoglio modello */				
				portafoglio2 = new PtfIsr();
				String codicePtfModello = null;
				List<InfoAggiuntivaSE> infos = richiesta42.getParametriMifid().getParam();
				if(infos!=null){
					// If several entries have the key codicePtf, the last one wins.
					for(InfoAggiuntivaSE info : infos){
						if("codicePtf".equals(info.getKey()))
							codicePtfModello = info.getValue();
					}
				}
				String rischio = richiesta42.getParametriMifid().getRischio();
				String servizio = richiesta42.getParametriMifid().getServizio();
				// Checks run in this order: model code (X13), risk (X04), then service (X05). Only
				// the first missing value is reported.
				if (isStringBlank(codicePtfModello)){
					gestoreErrori14.generaEccezione("X13");
					return;
				}
				if (isStringBlank(rischio)){
					gestoreErrori14.generaEccezione("X04");
					return;
				}
				if (isStringBlank(servizio)){
					gestoreErrori14.generaEccezione("X05");
					return;
				}
				
				
				// The target portfolio is looked up by model code, risk and service. When none is
				// found, X06 reports all three values.
				PortafoglioTarget ptfTarget = gestorePortafogliModelloAssetClass14.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
				if (ptfTarget == null){
					gestoreErrori14.generaEccezione("X06", codicePtfModello,
							servizio, rischio);
					return;
				}
				List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItems = ptfTarget.getAssetAllocationItems();
				// Each asset class of the target becomes a synthetic holding whose code is built
				// from the class code and whose value is the class weight. trovaTitolo then
				// resolves the instrument for that code.
				for(eltavan.riskEngine.ppe.model.AssetAllocationItem aai: assetAllocationItems){
					SaldoSuitability saldo = new SaldoSuitability();
						saldo.setCodice(((GestoreCodiciTitolo14)GestoreCodiciTitoloAbstract.getInstance())
							.createCodiceCompletoAC(aai.getCodice()));
						saldo.setCtv(aai.getPeso());
						saldo.trovaTitolo();
						portafoglio2.add(saldo);
				}
				
				// The base is 1 because the values are weights rather than amounts, so weights of
				// 0.6 and 0.4 are mapped as fractions of 1.
				List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE14.calcolaMappaturaPAA(portafoglio2, 1d);
				/** aggancia assetAllocation2 (ptf modello) */
				assetAllocation2.getAssetAllocationItem().addAll(aai2);	
				// The built portfolio is set on the request, because the risk calculations and
				// processaPtf below read portfolio 2 from the request.
				richiesta42.setPortafoglio2(portafoglio2);
			}
			else{
				portafoglio2 = richiesta42.getPortafoglio2();
				// The base for a supplied portfolio is the sum of all its holdings, liquidity
				// included, so holdings worth 400 and 600 give ctv2 = 1000.
				for(Object saldoObject: richiesta42.getPortafoglio2().getSaldi()){
					SaldoSuitability saldo = (SaldoSuitability)saldoObject;
					ctv2+=saldo.getCtv();
				}
				List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE14.calcolaMappaturaPAA(richiesta42.getPortafoglio2(), ctv2);
				/* aggancia assetAllocation2 */
				assetAllocation2.getAssetAllocationItem().addAll(aai2);
				// trasformo nei data object di PPE RE
				eltavan.riskEngine.ppe.model.AssetAllocation aa = new eltavan.riskEngine.ppe.model.AssetAllocation();
				Iterator iterator = aai2.iterator();
				while (iterator.hasNext()){
					AssetAllocationItem assetAllocationItem = (AssetAllocationItem)(iterator.next());
					eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
							assetAllocationItem.getCodice(), 
							assetAllocationItem.getDescrizione(),
							assetAllocationItem.getDescrizioneBreve(), 
							Double.valueOf(assetAllocationItem.getPeso()));
					aa.getAssetAllocationItems().add(aai);
				}
				PortafoglioTarget ptfTarget1 = new PortafoglioTarget();
				ptfTarget1.setAssetAllocationItems(aa.getAssetAllocationItems());
			}
			/** calcola l'indice di aderenza */
			try{
				// Adherence is computed from both allocations and from a model choice derived from
				// the two portfolios. The TEV stored on the request is read from
				// getTevMatriceVarCov after getAderenza42 has received the request. If a
				// RiskEngineException is raised in this block, it is logged at debug level and
				// processing continues without setting adherence or TEV here.
				int ptfModelloPerLimiteAderenza = gestoreAssetAllocationPPE14.determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);
				double tev = 0;
				double aderenza = gestoreAssetAllocationPPE14.getAderenza42(richiesta42, assetAllocation1, assetAllocation2, ptfModelloPerLimiteAderenza);
				richiesta42.setTev(richiesta42.getTevMatriceVarCov());
				richiesta42.setAderenza(aderenza);
			}
			catch(RiskEngineException e){NullLogger.getLogger("").debug(null, e);}
			
			// The alignment index is 0 when portfolio 1 holds only liquidity or nothing at all.
			// Otherwise it compares the two allocations.
			double ia = !allLiq ? GestoreAderenza.getInstance().getIndiceAllineamento(assetAllocation1, assetAllocation2) : 0;
			richiesta42.setIndiceAllineamento(ia);
			

			//aggiungo l'assetAllocation alla richiesta
			eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
			assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());
			// Each item's runtime class is tested with isInstance against a new
			// AssetAllocationItem. This is true only when the item's class is AssetAllocationItem
			// or one of its supertypes, so subclass instances are skipped. Matching items are
			// copied field by field into risk-engine model items.
			List<Object> objectItemList1 = assetAllocation1.getAssetAllocationItemList();
			ListIterator<Object> listIterator1 = objectItemList1.listIterator();
			List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>(); 
			while (listIterator1.hasNext()) {
				Object objectItem = listIterator1.next();
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE;
				AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
				if (clazz.isInstance(assetAllocationItemPAA)) {
					assetAllocationItemPAA = (AssetAllocationItem)objectItem;
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();
					assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
							codice, 
							descrizione, 
							descrizioneBreve, 
							peso);
					assetAllocationItemList.add(assetAllocationItemRE);
				}
			}
			// The converted model allocation, not the PAA one, is what gets stored on the request.
			assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);
			richiesta42.setAssetAllocation1(assetAllocationSuitability1);
			
			//aggiungo l'assetAllocation alla richiesta
			eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
			// Applies the same conversion to the reference allocation, assigning a fresh ArrayList
			// so the list already stored for allocation 1 is left untouched.
			assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());
			List<Object> objectItemList2 = assetAllocation2.getAssetAllocationItemList();
			ListIterator<Object> listIterator2 = objectItemList2.listIterator();
			assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>(); 
			while (listIterator2.hasNext()) {
				Object objectItem = listIterator2.next();
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE;
				AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
				if (clazz.isInstance(assetAllocationItemPAA)) {
					assetAllocationItemPAA = (AssetAllocationItem)objectItem;
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();
					assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
							codice, 
							descrizione, 
							descrizioneBreve, 
							peso);
					assetAllocationItemList.add(assetAllocationItemRE);
				}
			}
			assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);
			richiesta42.setAssetAllocation2(assetAllocationSuitability2);
			
			// Order matters here: risk measures come first, then the sum of marginal
			// contributions, which is passed to the percentage step, then the statistics.
			richiesta42.getPortafoglio1().calcolaMisureRischio(richiesta42.getParametriCalcolo());
			double totMCVar = richiesta42.getPortafoglio1().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(), richiesta42.getPortafoglio1());
			richiesta42.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar, richiesta42.getPortafoglio1());
			richiesta42.getPortafoglio1().calcolaStatistiche();
			
			// Portfolio 2 is read from the request, so when it was built from the model it is the
			// synthetic portfolio valued by weights that was set above.
			richiesta42.getPortafoglio2().calcolaMisureRischio(richiesta42.getParametriCalcolo());
			double totMCVar2 = richiesta42.getPortafoglio2().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(), richiesta42.getPortafoglio2());
			richiesta42.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2, richiesta42.getPortafoglio2());
			richiesta42.getPortafoglio2().calcolaStatistiche();

		//Decodifico la tipologia di raggruppamento
		richiesta42.setTipologiaRaggruppamento(GestoreIsr.getInstance().
				getTipologiaRaggruppamento(richiesta42.getTipologiaRaggruppamento()));
		// processaPtf receives the grouping type already decoded just above, so the decoding must
		// stay before these two calls.
		processaPtf(richiesta42.getPortafoglio1(),richiesta42.getParametriCalcolo() , richiesta42.getTipologiaRaggruppamento());
		processaPtf(richiesta42.getPortafoglio2(), richiesta42.getParametriCalcolo(), richiesta42.getTipologiaRaggruppamento());
		}
}
