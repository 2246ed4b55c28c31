/*
 * Builds the asset-class target portfolio and the weighted mapping of the picking portfolio for a
 * Richiesta51, overriding GestorePortafogliModelloAssetClass9. caricaPortafogliModelloAssetClass
 * uses the target already on the request and, only when that yields no items, rebuilds it from the
 * optimal allocation keyed by the comma-separated target code. Either way the request's
 * ptfTargetAC ends up holding the target that was used. calcolaMappatura merges each holding's
 * security allocation into one weighted allocation stored on the request.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreAssetAllocationOttimale;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationOttimaleKey;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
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
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePortafogliModelloAssetClass52 extends GestorePortafogliModelloAssetClass9 {

	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta51) throws RiskEngineException {
        
		PortafoglioTarget portafoglioModello = richiesta51.getPtfTarget();
        // Stores the incoming target as the asset-class target first, so the request carries it
        // even when no fallback runs; the fallback overwrites it below.
        richiesta51.setPtfTargetAC(portafoglioModello);
        
		
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);
		
		if(portafoglioModelloPPE== null || portafoglioModelloPPE.getAssetAllocationItem().size()==0){
			// The target code is read as five comma-separated integers in the order areaBisogno,
			// orizzonteTemporale, tolleranzaRischio, sgr, piano, so "3,5,2,7,1" gives areaBisogno
			// 3 and piano 1. Fewer than five tokens makes nextToken throw NoSuchElementException,
			// a non-numeric token makes parsing throw NumberFormatException, and tokens after the
			// fifth are ignored.
			StringTokenizer key = new StringTokenizer(richiesta51.getPtfTarget().getCodice(), ",");
	        
			int areaBisogno = Integer.parseInt(key.nextToken());
			int orizzonteTemporale = Integer.valueOf(key.nextToken()).intValue();
	        int tolleranzaRischio = Integer.parseInt(key.nextToken());
	        int sgr = Integer.parseInt(key.nextToken());
	        int piano = Integer.parseInt(key.nextToken());
	        
	        ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
	        
	        parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
	        parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
	        parametriPTFModello.setAreaBisogno(areaBisogno);
	        parametriPTFModello.setSgr(sgr);
	        parametriPTFModello.setPiano(piano);
	        
	        // The five parameters become the key for the optimal-allocation lookup; a missing
	        // allocation is reported through GestoreErroriAbstract with PTF_MODELLO_ASSENTE.
	        GestoreAssetAllocationOttimale gaao = GestoreAssetAllocationOttimale.getInstance();
	        
	        AssetAllocationOttimaleKey aaok = gaao.createChiaveAssetAllocation(parametriPTFModello);
	        
	        AssetAllocationType assetAllocation = gaao.getAssetAllocationOttimale(aaok);
	        if(assetAllocation==null){
	        	GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PTF_MODELLO_ASSENTE);
	        }
	        PortafoglioTarget ptfTarget = new PortafoglioTarget();
	        ptfTarget.setCodice(assetAllocation.getCodice());
	        List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
	        ListIterator<Object> listIterator = objectItemList.listIterator();
	        List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
	        // Copies each PAA item into a risk-engine AssetAllocationItem with the same code,
	        // descriptions and weight, keeping list order.
	        while(listIterator.hasNext()){
	        	Object objectItem = listIterator.next();
	        	Class<? extends Object> clazz = objectItem.getClass();
	        	objectItem = clazz.cast(objectItem);
	        	it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
	        	
	        	// Passes only when the element's runtime class is the PAA AssetAllocationItem
	        	// class or a supertype of it, so elements of other types are skipped instead of
	        	// failing the cast.
	        	if(clazz.isInstance(assetAllocationItemPAA)){
	        		assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) objectItem;
	        		String codice = assetAllocationItemPAA.getCodice();
	        		String descrizione = assetAllocationItemPAA.getDescrizione();
	        		String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
	        		Double peso = assetAllocationItemPAA.getPeso();
	        		AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice,descrizione,descrizioneBreve,peso);
	        		assetAllocationItemList.add(assetAllocationItemRE);
	        	}
	        }
	        
	        ptfTarget.setAssetAllocationItems(assetAllocationItemList);
	        // Replaces the target stored at the start, keeping ptfTargetAC in step with the model
	        // returned.
	        richiesta51.setPtfTargetAC(ptfTarget);
			
			
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
		}
		
		return portafoglioModelloPPE;
	}
	
	
	/**
	 * Unlike the Richiesta51 variant, no fallback runs here; target selection is left to
	 * GestoreAssetAllocationPPE.determinaPtfTargetAC.
	 */
	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta54 richiesta54) throws RiskEngineException {
		return GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta54);
	}

	@Override
	public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException {
		GestorePPEUtils.calcolaDiagnostici52(richiesta);
	}

	@Override
	public void calcolaMappatura(Richiesta51 richiesta51) {
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		
		for ( Object saldoObject : richiesta51.getPtfPicking().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			// Holdings whose full code yields no product parameters add nothing to the mapping.
			ParametriProdotto pp = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(saldo.getCodiceCompleto());
			if (pp!=null){
				// The mapping code is looked up from the holding's full code.
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(saldo.getCodiceCompleto()),true);
				Iterator iter = aa.getAssetAllocationItem().iterator();
				while ( iter.hasNext()) {
					it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
					AssetAllocationItem aai = new AssetAllocationItem();
					
					String codice = aaiPAA.getCodice();
					String descrizione = aaiPAA.getDescrizione();
					String descrizioneBreve = aaiPAA.getDescrizioneBreve();
					aai.setCodice(codice);
					aai.setDescrizione(descrizione);
					aai.setDescrizioneBreve(descrizioneBreve);
					double peso = aaiPAA.getPeso()*(saldo.getCtv()/richiesta51.getImportoInvestibileOriginale());
					aai.setPeso(peso);
					// The new item is appended only when no existing item absorbed the weight.
					if(!aggiornaAssetAllocationItems(aaiPAA,peso,assetAllocationItems)){
						assetAllocationItems.add(aai);			
					}
				}
			}
		}
		richiesta51.getMappatura().setCodice("");
		richiesta51.getMappatura().setAssetAllocationItems(assetAllocationItems);
		
		
		// The mapping is wrapped in a PortafoglioTarget with the same items, code and type, then
		// initialised as a PortafoglioModelloPPE stored as the request's mappaturaPtfPicking.
		eltavan.riskEngine.ppe.model.AssetAllocation aa = richiesta51.getMappatura();
		if (aa!=null){
			PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
			portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
			portafoglioTarget.setCodice(aa.getCodice());
			portafoglioTarget.setTipo(aa.getTipo());
			PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
			portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioTarget);
			richiesta51.setMappaturaPtfPicking(portafoglioModelloPPE);
		}
		
	}
}
