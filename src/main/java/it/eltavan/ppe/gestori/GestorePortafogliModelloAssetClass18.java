package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetAllocationOttimale;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationOttimaleKey;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE18;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Classe per la gestione del caricamento del portafoglio modello alla 18.
 */
@SuppressWarnings("unused")
public class GestorePortafogliModelloAssetClass18 extends GestorePortafogliModelloAssetClassAbstract {
	public static final String NOME_PARAMETRO_CODICE_PTF = "codicePtf";
	
	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta51) throws RiskEngineException {
		
		//Carica il portafoglio target
		PortafoglioTarget portafoglioModello = richiesta51.getPtfTarget();
		
		// This is set before the check so the original target stays on the request when its
		// preloaded items are not empty.
		richiesta51.setPtfTargetAC(portafoglioModello);
		
		//Inizializza il portafoglio target
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
	
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);
		
		// The PAA fallback runs only when the preloaded target yields no asset allocation items.
		if(portafoglioModelloPPE == null || portafoglioModelloPPE.getAssetAllocationItem().size() == 0){
			/*
			 * Se il gestore dell'AA non è riuscito a determinare il portafoglio target su precaricati 
			 * lo faccio facendo una richiesta di AA ottimale al PaaEngine
			 */

			//Il codice è nella forma areaBisogno,orizzonteTemporale,tolleranzaRischio,sgr,piano
			StringTokenizer token = new StringTokenizer(richiesta51.getPtfTarget().getCodice(), ",");
			// The code must hold at least five comma-separated integers in this order. Fewer
			// throws NoSuchElementException, a non-numeric field throws NumberFormatException, and
			// extra fields are ignored. Empty fields are skipped by StringTokenizer, so
			// "1,,2,3,4,5" still parses as five values.
			int areaBisogno = Integer.parseInt(token.nextToken());
			int orizzonteTemporale = Integer.valueOf(token.nextToken());
			int tolleranzaRischio = Integer.parseInt(token.nextToken());
			int sgr = Integer.parseInt(token.nextToken());
			int piano = Integer.parseInt(token.nextToken());
			
			//Get estremi Asset Allocation PAA
			ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
	  		parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
	  		parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
	  		parametriPTFModello.setAreaBisogno(areaBisogno);
	  		parametriPTFModello.setSgr(sgr);
	  		parametriPTFModello.setPiano(piano);
			
	  		GestoreAssetAllocationOttimale gaao = GestoreAssetAllocationOttimale.getInstance();
	  		AssetAllocationOttimaleKey aaok = gaao.createChiaveAssetAllocation(parametriPTFModello);
	  		AssetAllocationType assetAllocation = gaao.getAssetAllocationOttimale(aaok);
	  		if(assetAllocation==null){
	  			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PTF_MODELLO_ASSENTE);
	  		}
	  		
	  		//Riempie l'Asset Allocation Target del RiskEngine
	  		PortafoglioTarget ptfTarget = new PortafoglioTarget();
	  		// The code of the fallback target is the PAA allocation's code, not the request code
	  		// parsed above.
	  		ptfTarget.setCodice(assetAllocation.getCodice());
	  
	  		List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
	  		ListIterator<Object> listIterator = objectItemList.listIterator();
	  		List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
	  		
	  		while (listIterator.hasNext()) {
	  			Object objectItem = listIterator.next();
	  			Class<? extends Object> clazz = objectItem.getClass();
	  			objectItem = clazz.cast(objectItem); 
	  			  			
	  			it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
		  		// This passes when the element's runtime class is the PAA item class or a
		  		// supertype of it. Elements of unrelated classes are skipped silently.
		  		if( clazz.isInstance(assetAllocationItemPAA) ){
		  			assetAllocationItemPAA =(it.eltavan.paaengine.model.impl.AssetAllocationItem)objectItem;
		  			
		  			String codice = assetAllocationItemPAA.getCodice();
		  			String descrizione = assetAllocationItemPAA.getDescrizione();
		  			String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
		  			Double peso = assetAllocationItemPAA.getPeso();
		  			//Crea un Item per la lista del RiskEngine
		  			AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
		  			assetAllocationItemList.add(assetAllocationItemRE);
		  		}
	  		}
	  		
	  		//Inizializza il portafoglio target
	  		ptfTarget.setAssetAllocationItems(assetAllocationItemList);
	  		
	  		// This replaces the target set at the start, so after a fallback both ptfTargetAC and
	  		// the returned portfolio reflect the PAA allocation.
	  		richiesta51.setPtfTargetAC(ptfTarget);
	  		portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);	  		
		}

	  	return portafoglioModelloPPE;
	}

	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta54 richiesta54) throws RiskEngineException {
		return GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta54);
	}

	@Override
	public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException {	
		GestorePPEUtils.calcolaDiagnosticiCorretta(richiesta);
	}
	
	/** 
	 * Calcola la mappatura del ptf di picking sugli asset
	 * Prende il ptf di picking e per ogni titolo ricava la scomposizione in asset class
	 *  
	 * @param richiesta51 la richiesta
	 */	
	@Override
	public void calcolaMappatura(Richiesta51 richiesta51) {
		
		// La lista su cui costruire la mappatura
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();

		// Scorre i saldi del ptf di picking per calcolare la mappatura
		for (Object saldoObject : richiesta51.getPtfPicking().getSaldi()) {

			// Each balance must be a SaldoSuitability or the cast throws ClassCastException.
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			
			ParametriProdotto pp = 
				GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(
					saldo.getCodiceCompleto()
				);
			
			// Vengono mappati solo i titoli con parametri prodotto
			if(pp != null){
				AssetAllocation aa = 
					GestoreMappatura.getInstance().getAATitolo(
						GestoreTitoli.getInstance().getCodiceMappatura(
							saldo.getCodiceCompleto()
						), 
						true
					);
				
				//per ogni asset presente nella mappatura del titolo
				Iterator iter = aa.getAssetAllocationItem().iterator();
				while (iter.hasNext()) {
					it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
					AssetAllocationItem aai = new AssetAllocationItem();
					
					String codice = aaiPAA.getCodice();
					String descrizione = aaiPAA.getDescrizione();
					String descrizioneBreve = aaiPAA.getDescrizioneBreve();
					
					aai.setCodice(codice);
					aai.setDescrizione(descrizione);
					aai.setDescrizioneBreve(descrizioneBreve);					
					
					//il contributo dell'asset nella mappatura è dato dal peso dell'asset moltiplicato 
					//per il peso del titolo nel ptf di picking (usiamo il CTV)
					double peso = aaiPAA.getPeso() * (saldo.getCtv() / richiesta51.getImportoInvestibileOriginale());
					
					// Example: asset weight 0.4, holding ctv 25000, original investable amount
					// 100000 gives 0.4 × 0.25 = 0.1. A zero investable amount gives Infinity or
					// NaN, since the division is in double.
					aai.setPeso(peso);
					//se l'asset è già presente nella mappatura viene aggiornato il peso
					if( !aggiornaAssetAllocationItems(aaiPAA, peso, assetAllocationItems) ){
						// The item is appended only when no existing item has the same code,
						// ignoring case. Each code therefore appears once, keeping the first
						// item's descriptions.
						assetAllocationItems.add(aai);
					}
				}
			}
		}
		
		// Inizializza la mappatura
		richiesta51.getMappatura().setCodice("");
		// Each call rebuilds the mapping: earlier items are replaced and the code is reset to
		// empty.
		richiesta51.getMappatura().setAssetAllocationItems(assetAllocationItems);  
		
		//crea dalla mappatura il portafoglio da impostare come mappatura del ptf di picking
		eltavan.riskEngine.ppe.model.AssetAllocation aa = richiesta51.getMappatura();
		if (aa != null) {
			PortafoglioTarget portafoglioTarget= new PortafoglioTarget();
			portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
			portafoglioTarget.setCodice(aa.getCodice());
			portafoglioTarget.setTipo(aa.getTipo());
			
			PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
			portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioTarget);
			richiesta51.setMappaturaPtfPicking(portafoglioModelloPPE);
		}
 
	}

	/** 
	 * Aggiorna l'asset nella mappatura
	 * Dato l'asset da aggiornare, il peso da aggiungere al peso già presente e la mappatura aggiornata
	 * cerca l'asset nella mappatura e ne aggiorna il peso
	 * Serve nel caso la mappatura contenga già l'asset per non creare item doppi
	 * 
	 * @param aaiPAA, asset da aggiornare 
	 * @param pesoAggiunto, peso da aggiungere 
	 * @param assetAllocationItems, mappatura da aggiornare 
	 * @return true se l'asset è stato trovato e aggiornato, false altrimenti
	 */
	public boolean aggiornaAssetAllocationItems(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<AssetAllocationItem> assetAllocationItems) {
		// Nothing changes and false is returned when the asset or list is null, or the list is
		// empty. All items with a matching code are increased. An item with a null code throws
		// NullPointerException.
		boolean valoreAggiornato = false;
		
		if( aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()){
			
            ListIterator<AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
            while (listIterator.hasNext()) {
            	AssetAllocationItem aai = listIterator.next();
            	
                if( aai.getCodice().equalsIgnoreCase(aaiPAA.getCodice()) ){

                	double peso = aai.getPeso() + pesoAggiunto;
                	aai.setPeso(peso);
                	valoreAggiornato = true;
                }
            }			
		}
		
		return valoreAggiornato;
	}
	
	@Override
	public double calcolaLimiteAderenzaPreOttimizzazione() {
		// This overload always returns 0.
		return 0;
	}
	
	@Override
	public AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException {
		return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
	}
	
	
	@Override
	public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException {
		// Double.compare treats only an exact 0.0 as "no floor". Any other value, including -0.0,
		// a negative value or NaN, is returned as the limit unchanged.
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0d) != 0) {	
			// Se è impostato il floor la rispetto.
			return PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		} else {
			// Without a floor, the limit is derived from the model portfolio weight array and the
			// real-returns variance-covariance matrix. FLOOR_ADERENZA must be non-null to get this
			// far.
			return 
				GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(
						GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta51.getPtfModello()).getPesiArrayPerCalcoloAderenza(),
						GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali()
			);
		}
	}
	
	public PortafoglioTarget caricaPortafoglioTarget(String codicePtfModello, String rischio, String servizio) throws RiskEngineException {
		// All three arguments are required; a null one throws NullPointerException before the
		// allocation manager is touched.
		if (codicePtfModello == null)
			throw new NullPointerException("codicePtfModello is null");
		if (rischio == null)
			throw new NullPointerException("rischio is null");
		if (servizio == null)
			throw new NullPointerException("servizio is null");
	
		// Throws ClassCastException unless the configured allocation manager is a
		// GestoreAssetAllocationPPE18.
		GestoreAssetAllocationPPE18 gestoreAssetAllocationPPE = (GestoreAssetAllocationPPE18) GestoreAssetAllocationPPEAbstract.getInstance();
		// The key takes servizio before rischio, the reverse of this method's parameter order.
		// Swapping them here would look up a different target.
		String key = gestoreAssetAllocationPPE.createPtfTargetKey(codicePtfModello, servizio, rischio);
		PortafoglioTarget portafoglioAC = gestoreAssetAllocationPPE.getPtfTargetAC(key);
		
		return portafoglioAC;
	}
		
}
