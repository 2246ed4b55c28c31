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
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE16;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Classe per la gestione del caricamento del portafoglio modello alla 16.
 */
@SuppressWarnings("unused")
public class GestorePortafogliModelloAssetClass16 extends GestorePortafogliModelloAssetClassAbstract {
	public static final String NOME_PARAMETRO_CODICE_PTF = "codicePtf";
	
	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta51) throws RiskEngineException {
		
		//Carica il portafoglio target
		PortafoglioTarget portafoglioModello = richiesta51.getPtfTarget();
		
		// This is set before the fallback check so the request keeps the original target whenever
		// the preloaded items are not empty.
		richiesta51.setPtfTargetAC(portafoglioModello);
		
		//Inizializza il portafoglio target
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);
		
		// The PAA fallback runs only when the preloaded target produces no asset allocation items.
		if(portafoglioModelloPPE == null || portafoglioModelloPPE.getAssetAllocationItem().size() == 0){
			/*
			 * Se il gestore dell'AA non è riuscito a determinare il portafoglio target su precaricati 
			 * lo faccio facendo una richiesta di AA ottimale al PaaEngine
			 */

			//Il codice è nella forma areaBisogno,orizzonteTemporale,tolleranzaRischio,sgr,piano
			StringTokenizer token = new StringTokenizer(richiesta51.getPtfTarget().getCodice(), ",");
			// The code must hold at least five comma-separated integers in this order. Fewer
			// throws NoSuchElementException, a non-numeric field throws NumberFormatException, and
			// extra fields are ignored. StringTokenizer skips empty fields, so "1,,2,3,4,5" still
			// yields five values.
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
	  		// The fallback target takes its code from the PAA allocation, not from the request
	  		// code parsed above.
	  		ptfTarget.setCodice(assetAllocation.getCodice());
	  
	  		List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
	  		ListIterator<Object> listIterator = objectItemList.listIterator();
	  		List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
	  		
	  		while (listIterator.hasNext()) {
	  			Object objectItem = listIterator.next();
	  			Class<? extends Object> clazz = objectItem.getClass();
	  			objectItem = clazz.cast(objectItem); 
	  			  			
	  			it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
		  		// This passes when the element's runtime class is the PAA item class or one of its
		  		// supertypes. Elements of unrelated classes are dropped without error.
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
	  		// the returned portfolio describe the PAA allocation.
	  		richiesta51.setPtfTargetAC(ptfTarget);
	  		portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
		}

	  	return portafoglioModelloPPE;
	}

	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(
			Richiesta54 richiesta54) throws RiskEngineException {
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

			// Every balance must be a SaldoSuitability, otherwise the cast throws
			// ClassCastException.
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
					//per il peso del titolo nel ptf di picking
					double peso = aaiPAA.getPeso() * (saldo.getCtv() / richiesta51.getImportoInvestibileOriginale());
					
					// Example: an asset weight of 0.4 in a holding with ctv 25000, out of an
					// original investable amount of 100000, gives 0.4 × 0.25 = 0.1. The division
					// is in double, so a zero investable amount gives Infinity or NaN instead of
					// an exception.
					aai.setPeso(peso);
					//se l'asset è già presente nella mappatura viene aggiornato il peso
					if( !aggiornaAssetAllocationItems(aaiPAA, peso, assetAllocationItems) ){
						// The item is added only when no item with the same code, ignoring case,
						// exists yet. The list therefore keeps one item per code, and the first
						// item's descriptions are the ones kept.
						assetAllocationItems.add(aai);
					}
				}
			}
		}
		
		// Inizializza la mappatura
		richiesta51.getMappatura().setCodice("");
		// The mapping is rebuilt on every call: previous items are replaced and the code is reset
		// to empty.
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
		// Returns false without changes when the asset or the list is null, or when the list is
		// empty. Every item with a matching code gets the weight added. An item with a null code
		// throws NullPointerException.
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
		// This overload always returns 0, whatever the configuration.
		return 0;
	}
	
	@Override
	public AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException {
		return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
	}
	
	
	@Override
	public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException {
		// Double.compare treats only an exact 0.0 as "no floor". Any other value, including -0.0,
		// a negative value or NaN, is returned unchanged as the limit.
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0d) != 0) {	
			// Se è impostato il floor la rispetto.
			return PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		} else {
			// With no floor set, the limit comes from the model portfolio weight array and the
			// real-returns variance-covariance matrix. FLOOR_ADERENZA must still be non-null to
			// reach this branch.
			return 
				GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(
						GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta51.getPtfModello()).getPesiArrayPerCalcoloAderenza(),
						GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali()
			);
		}
	}
	
	public PortafoglioTarget caricaPortafoglioTarget(String codicePtfModello) throws RiskEngineException {
		if (codicePtfModello == null)
			throw new NullPointerException("codicePtfModello is null");	
	
		// Throws ClassCastException unless the configured allocation manager is a
		// GestoreAssetAllocationPPE16.
		GestoreAssetAllocationPPE16 gestoreAssetAllocationPPE = (GestoreAssetAllocationPPE16) GestoreAssetAllocationPPEAbstract.getInstance();
		PortafoglioTarget portafoglioAC = gestoreAssetAllocationPPE.getPtfTargetAC(codicePtfModello);
		
		return portafoglioAC;
	}
		
}
