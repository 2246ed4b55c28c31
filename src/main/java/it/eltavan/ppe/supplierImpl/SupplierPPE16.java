/*
 * Dispatches a risk-engine message by its request code to one of three handlers (51, 54, 42) and
 * passes any other code to the suitability supplier it extends. Requests 51 and 54 optionally load
 * a preferred catalogue into the product and suitability managers, check the network bank, then
 * hand the whole message to a picking algorithm obtained from a factory. Request 42 compares the
 * client portfolio with a target portfolio: it maps both to allocation items, computes adherence
 * and the alignment index, copies the items into risk-engine model objects, then computes risk
 * measures and statistics on both portfolios. The handlers share no fields; they work through
 * singleton managers and write every result back onto the request carried by the message.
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
import it.eltavan.ppe.gestori.GestoreErrori16;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass16;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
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
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE16;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Implementazione dettaglio di processRequest di SupplierAbstract per il PPE 1.6.
 */
public class SupplierPPE16 extends SupplierSuitability {
	private static final Logger LOGGER = Logger.getLogger(SupplierPPE16.class);
	
	/**
	 * Implementazione dettaglio di processRequest di SupplierAbstract.
	 * Invoca il processaRichiesta+REQID specifico
	 * 
	 * @param msg
	 * @throws RiskEngineException
	 */
	@Override
	public void processRequest(Messaggio msg) throws RiskEngineException  {
				
		// A PickingException from any handler is passed to a NullLogger debug call and not
		// rethrown, so the dispatch returns normally; a RiskEngineException is rethrown unchanged.
		try {
						
			RequestObject ro = msg.getRichiesta();			
			// The code is compared with equals on the value returned by getCod(), so the request
			// must carry a non-null code.
			if(ro.getCod().equals("51")) {	
				processaRichiesta51(msg);
			} else if(ro.getCod().equals("54")) {
				processaRichiesta54(msg);
			} else if(ro.getCod().equals("42")) {
				processaRichiesta42(msg);
			} else {
				// Any code other than 51, 54 or 42 goes to the SupplierSuitability implementation.
				super.processRequest(msg);
			}		
					
		} catch(PickingException pe) {
			NullLogger.getLogger("").debug(null, pe);
		} catch(RiskEngineException ree) {
			throw ree;
		}
	}	
	
	/**
	 * Expects the message to carry a Richiesta51; the cast fails for any other request type.
	 */
	protected void processaRichiesta51(Messaggio msg) throws RiskEngineException {
		
		Richiesta51 richiesta51 = (Richiesta51) msg.getRichiesta();

		// The grouping type is resolved through GestoreIsr and written back before the algorithm
		// reads the request.
		richiesta51.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta51.getTipologiaRaggruppamento()));

		// The catalogue is loaded only when the list is non-null and non-empty; with no catalogue
		// neither manager is asked to load anything.
		if(richiesta51.getCatalogoPreferenziale() != null && !richiesta51.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
		}
		
		// The global outcome is set to KO before any check, so if the bank check or the algorithm
		// raises an exception the request is left marked KO.
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		
		// The investible amount is copied into the original-amount field before the algorithm
		// runs, keeping the value as received.
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		
		// Controllo: manca la banca rete
		if(bancaRete == null || "".equalsIgnoreCase(bancaRete)) {
			// Only a null or exactly empty bank code is reported here; a bank code of spaces
			// passes this check.
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
		}
				
		//Recupero dell'algoritmo di picking
		AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
		
		// The algorithm receives the whole message, not only the request, and reads its inputs
		// from it.
		algoritmoPicking.execute(msg);
		
	}
	
	/**
	 * Expects a Richiesta54; unlike request 51 it does not check for a blank bank code but checks
	 * that PPE parameters exist for that bank.
	 */
	protected void processaRichiesta54(Messaggio msg) throws RiskEngineException {
		
		Richiesta54 richiesta54 = (Richiesta54) msg.getRichiesta();
		if(richiesta54.getCatalogoPreferenziale() != null && !richiesta54.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
		}
		
		GestorePPE gp = GestorePPE.getInstance(); 
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		// A bank with no PPE parameters is reported with error X11 and the bank code as argument.
		if (gp.getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		// The effective strategy comes from the bank parameters combined with the request.
		Strategia strategiaEffettiva = gp.getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta54);
		// Preliminary checks for the manual or assisted proposal run against the strategy before
		// any constraints are loaded.
		new CheckRichiesta().eseguiControlliPreliminariManualeAssistita(richiesta54, strategiaEffettiva);
		
		// Constraint items are loaded from the strategy for the request's bank before the
		// algorithm that depends on them is chosen and run.
		gp.caricaItemsVincoliDaStrategia(strategiaEffettiva, richiesta54.getParametriPicking().getBancaRete());
		
		richiesta54.setStrategiaEffettiva(strategiaEffettiva);
		
		// The proposal algorithm is chosen by the factory from the effective strategy, so
		// different strategies can run different algorithms.
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPropostaManuale(strategiaEffettiva);
		
		algoritmoPicking.execute(msg);
	}
	
	/**
	 * @param msg
	 * @throws RiskEngineException
	 */
	private void processaRichiesta42(Messaggio msg) throws RiskEngineException {
        
        // The casts require the singletons to be configured with their 1.6 implementations; with
        // other implementations they throw ClassCastException.
        GestoreErrori16 gestoreErrori16 = (GestoreErrori16) GestoreErroriAbstract.getInstance();
        GestoreAssetAllocationPPE16 gestoreAssetAllocationPPE16 = (GestoreAssetAllocationPPE16) GestoreAssetAllocationPPEAbstract.getInstance();
        GestorePortafogliModelloAssetClass16 gestorePortafogliModelloAssetClass16 = (GestorePortafogliModelloAssetClass16) GestorePortafogliModelloAssetClassAbstract.getInstance();
        Richiesta42 richiesta42 = (Richiesta42) msg.getRichiesta();
        // Without MiFID parameters the request is reported with X03 and nothing else is computed.
        if (richiesta42.getParametriMifid() == null) {
            gestoreErrori16.generaEccezione("X03");
            return;
        }
        
        if(richiesta42.getCatalogoPreferenziale() != null && !richiesta42.getCatalogoPreferenziale().isEmpty()){
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
        }
        
        // Total counter-value of portfolio 1, summed over its balances, which must all be
        // SaldoSuitability; for example balances of 600 and 400 give 1000, used as the total for
        // the mapping.
        double ctv1 = 0;
        PtfIsr portafoglio1 = richiesta42.getPortafoglio1();
        for(Object saldoObject : richiesta42.getPortafoglio1().getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            ctv1+=saldo.getCtv();
        }
        // In the model-portfolio branch below this stays 0 and is not used.
        double ctv2 = 0;

    	//Calcolo della mappatura del PAA a partire dagli strumenti contenuti nel portafoglio del cliente
        List<AssetAllocationItem> aai1 = gestoreAssetAllocationPPE16.calcolaMappaturaPAA(portafoglio1, ctv1);   	

        
        // Allocation 1 holds the items mapped from the client portfolio and is later compared with
        // allocation 2.
        AssetAllocation assetAllocation1 = new AssetAllocation();
    	assetAllocation1.getAssetAllocationItem().addAll(aai1);

		AssetAllocation assetAllocation2 = new AssetAllocation();
    	PtfIsr portafoglio2;

        //Portafoglio target assente nella richiesta da RE
        if (richiesta42.getPortafoglio2() == null || richiesta42.getPortafoglio2().getSaldi() == null || richiesta42.getPortafoglio2().getSaldi().isEmpty()) {          
            //Check della presenza del codice del portafoglio modello fra i parametri della richiesta
            String codicePtfModello = null;
            // The model code is taken from the MiFID parameter with key codicePtf; if several
            // entries have that key, the last one wins.
            List<InfoAggiuntivaSE> infos = richiesta42.getParametriMifid().getParam();
            if (infos!= null){
                for (InfoAggiuntivaSE info : infos) {
                    if ("codicePtf".equals(info.getKey()))
                        codicePtfModello = info.getValue();
                }
            }
            // A missing, empty or whitespace-only code is reported with X13 and processing stops.
            if (isStringBlank(codicePtfModello)) {
                gestoreErrori16.generaEccezione("X13");
                return;
            }         

            //Recupero del portafoglio target corrispondente al codice ricevuto
            PortafoglioTarget ptfTarget = gestorePortafogliModelloAssetClass16.caricaPortafoglioTarget(codicePtfModello);
                
            // An unknown model code is reported with X06, passing the code, and processing stops.
            if (ptfTarget == null) {
                gestoreErrori16.generaEccezione("X06",codicePtfModello);
                return;
            }

            portafoglio2 = new PtfIsr();

            //Costruzione del portafoglio target a partire dal PAA
            List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItems = ptfTarget.getAssetAllocationItems();
            // Each model item becomes one balance whose code is the item code and whose
            // counter-value is the item weight, and trovaTitolo is called on it before it is
            // added.
            for(eltavan.riskEngine.ppe.model.AssetAllocationItem aai : assetAllocationItems)
            {
                SaldoSuitability saldo = new SaldoSuitability();
                saldo.setCodice(aai.getCodice());           
                saldo.setCtv(aai.getPeso());
                saldo.trovaTitolo();
                portafoglio2.add(saldo);
            }

            //Calcolo della mappatura del PAA a partire dagli strumenti contenuti nel portafoglio target
            List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE16.calcolaMappaturaPAA(portafoglio2, 1);
            // The mapping above is called with 1 as total instead of a summed counter-value, so
            // the weights are used as they are; the built portfolio is then stored on the request
            // so the risk calculations at the end find a portfolio 2.
            assetAllocation2.getAssetAllocationItem().addAll(aai2);

            //salvo il portafoglio
            richiesta42.setPortafoglio2(portafoglio2);
        }    
        else {
            // The target portfolio comes with the request; its total counter-value is summed the
            // same way as portfolio 1 and passed to the mapping.
            portafoglio2 = richiesta42.getPortafoglio2();
            for (Object saldoObject : richiesta42.getPortafoglio2().getSaldi()) {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                ctv2+=saldo.getCtv();
            }
                        
            //Calcolo della mappatura del PAA a partire dagli strumenti contenuti nel portafoglio target
            //Restituisce l'insieme di items di PAA
            List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE16.calcolaMappaturaPAA(richiesta42.getPortafoglio2(), ctv2);
            assetAllocation2.getAssetAllocationItem().addAll(aai2);
                    
            //Traduco gli item di PAA sugli item dell'oggetto ricevuto da RE
            eltavan.riskEngine.ppe.model.AssetAllocation aa = new eltavan.riskEngine.ppe.model.AssetAllocation();
            for (Iterator iterator = aai2.iterator(); iterator.hasNext();) {
                AssetAllocationItem assetAllocationItem = (AssetAllocationItem) iterator.next();
                eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem(assetAllocationItem.getCodice(), assetAllocationItem.getDescrizione(), assetAllocationItem.getDescrizioneBreve(), assetAllocationItem.getPeso()); 
                aa.getAssetAllocationItems().add(aai);
            }
            PortafoglioTarget ptfTarget = new PortafoglioTarget();
            ptfTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
        }

        //Calcolo dell'aderenza del PAA target scelto con il PAA
        try{
        	double tev=0;
        	double aderenza=0;
    		// Chooses, from both portfolios, which model portfolio supplies the adherence limit
    		// passed to getAderenza42.
    		int ptfModelloPerLimiteAderenza = gestoreAssetAllocationPPE16.determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);
    		aderenza= gestoreAssetAllocationPPE16.getAderenza42(richiesta42, assetAllocation1, assetAllocation2, ptfModelloPerLimiteAderenza);
        	// The TEV set on the request is copied from its variance-covariance TEV after the
        	// adherence call.
        	richiesta42.setTev(richiesta42.getTevMatriceVarCov());
    		richiesta42.setAderenza(aderenza);
        }
        catch(RiskEngineException e){
        	// A RiskEngineException from the adherence step is only passed to a debug call, so
        	// adherence and TEV may stay unset and processing continues with the alignment index.
        	NullLogger.getLogger("").debug(null, e);
        }

        //Calcolo dell'indice di allineamento
        richiesta42.setIndiceAllineamento(GestoreAderenza.getInstance().getIndiceAllineamento(assetAllocation1,assetAllocation2));

        //Traduco il PAA Portafoglio 1 sull'oggetto da esporre in RE
    	eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
    	// The item list is typed Object; the loop copies code, description, short description and
    	// weight of each item into a risk-engine AssetAllocationItem.
    	assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());
    	List<Object> objectItemList1 = assetAllocation1.getAssetAllocationItemList();
    	ListIterator<Object> listIterator1 = objectItemList1.listIterator();
    	List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
    	while (listIterator1.hasNext()) {
    		Object objectItem = listIterator1.next();
    		Class<? extends Object> clazz = (Class<? extends Object>) objectItem.getClass();
    		objectItem = (Object) clazz.cast(objectItem);
    		AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem(); 

    		// The check is true only when the element's runtime class is AssetAllocationItem or
    		// one of its supertypes, so elements of any other class, subclasses included, are
    		// skipped.
    		if (clazz.isInstance(assetAllocationItemPAA))
    		{
    			assetAllocationItemPAA = (AssetAllocationItem) objectItem;
    			String codice = assetAllocationItemPAA.getCodice();
    			String descrizione = assetAllocationItemPAA.getDescrizione();
    			String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
    			Double peso = assetAllocationItemPAA.getPeso();

    			eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
    			assetAllocationItemList.add(assetAllocationItemRE);

    		}
    	}
    	// The copied items replace the allocation's item list and the result is stored on the
    	// request as allocation 1.
    	assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);
    	//Salvo il PAA Portafoglio 1 per esporlo in RE
    	richiesta42.setAssetAllocation1(assetAllocationSuitability1);

        //Traduco il PAA Portafoglio 2 sull'oggetto da esporre in RE
    	eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
    	assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());
    	List<Object> objectItemList2 = assetAllocation2.getAssetAllocationItemList();
    	ListIterator<Object> listIterator2 = objectItemList2.listIterator();
    	// A new list is created so allocation 2 does not share the list already handed to
    	// allocation 1.
    	assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
    	while (listIterator2.hasNext()) {
    		Object objectItem = listIterator2.next();
    		Class<? extends Object> clazz = (Class<? extends Object>) objectItem.getClass();
    		objectItem = (Object) clazz.cast(objectItem);
    		AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem(); 
    		if (clazz.isInstance(assetAllocationItemPAA))
    		{
    			assetAllocationItemPAA = (AssetAllocationItem) objectItem;
    			String codice = assetAllocationItemPAA.getCodice();
    			String descrizione = assetAllocationItemPAA.getDescrizione();
    			String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
    			Double peso = assetAllocationItemPAA.getPeso();

    			eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
    			assetAllocationItemList.add(assetAllocationItemRE);

    		}
    	}
    	assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);
    	//Salvo il PAA Portafoglio 2 per esporlo in RE
    	richiesta42.setAssetAllocation2(assetAllocationSuitability2);

        // Risk calculations run in order: risk measures, total marginal CVaR over all positions,
        // per-position percentages of that total, then statistics.
        richiesta42.getPortafoglio1().calcolaMisureRischio(richiesta42.getParametriCalcolo());
        double totMCVar = richiesta42.getPortafoglio1().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(),richiesta42.getPortafoglio1());
        richiesta42.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar,richiesta42.getPortafoglio1());
        richiesta42.getPortafoglio1().calcolaStatistiche(); 
        
        // The same sequence for portfolio 2, which is either the one received or the one built
        // from the model portfolio.
        richiesta42.getPortafoglio2().calcolaMisureRischio(richiesta42.getParametriCalcolo());
        double totMCVar2 = richiesta42.getPortafoglio2().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(),richiesta42.getPortafoglio2());
        richiesta42.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2,richiesta42.getPortafoglio2());
        richiesta42.getPortafoglio2().calcolaStatistiche();

        // The grouping type is resolved before processaPtf, which receives it for both portfolios.
        richiesta42.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta42.getTipologiaRaggruppamento()));
        processaPtf(richiesta42.getPortafoglio1(), richiesta42.getParametriCalcolo(), richiesta42.getTipologiaRaggruppamento());
        processaPtf(richiesta42.getPortafoglio2(), richiesta42.getParametriCalcolo(), richiesta42.getTipologiaRaggruppamento());       
		
    }	
    
    /**
     * True for null, an empty string or only whitespace: for example "  " gives true, " a " gives
     * false.
     */
    public static boolean isStringBlank(String s) {
        return (s == null || s.trim().length() == 0);
    }

}
