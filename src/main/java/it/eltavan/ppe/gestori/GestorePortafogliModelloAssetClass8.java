/*
 * Supplies the asset-class portfolio operations for one model-portfolio variant. It resolves the
 * target model portfolio from a Richiesta51, falling back to the optimal allocation derived from
 * the target code when the request's target has no items. It also builds the picking-portfolio
 * mapping by weighting each security's allocation and merging equal asset-class codes with
 * aggiornaAssetAllocationItems. Diagnostics, the Richiesta54 target and the PAA allocation for a
 * model are delegated to GestorePPEUtils and GestoreAssetAllocationPPE, and both adherence-limit
 * methods return 0.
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
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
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

public class GestorePortafogliModelloAssetClass8 extends GestorePortafogliModelloAssetClassAbstract {
    private Set<String> modelliServizioSet = new HashSet<String>();
    
    @Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioTarget portafoglioModello = richiesta51.getPtfTarget();
		
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);
		
		// The fallback runs only when initialising from the request's target leaves no
		// asset-allocation items.
		if(portafoglioModelloPPE== null || portafoglioModelloPPE.getAssetAllocationItem().size()==0){
			// The code must hold at least five comma-separated integers, read in the order
			// areaBisogno, orizzonteTemporale, tolleranzaRischio, sgr, piano; a short code throws
			// NoSuchElementException and a non-numeric token throws NumberFormatException.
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
	        
	        GestoreAssetAllocationOttimale gaao = GestoreAssetAllocationOttimale.getInstance();
	        
	        AssetAllocationOttimaleKey aaok = gaao.createChiaveAssetAllocation(parametriPTFModello);
	        
	        // A missing optimal allocation is reported through GestoreErroriAbstract with
	        // PTF_MODELLO_ASSENTE.
	        AssetAllocationType assetAllocation = gaao.getAssetAllocationOttimale(aaok);
	        if(assetAllocation==null){
	        	GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PTF_MODELLO_ASSENTE);
	        }
	        PortafoglioTarget ptfTarget = new PortafoglioTarget();
	        ptfTarget.setCodice(assetAllocation.getCodice());
	        List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
	        ListIterator<Object> listIterator = objectItemList.listIterator();
	        List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
	        while(listIterator.hasNext()){
	        	Object objectItem = listIterator.next();
	        	Class<? extends Object> clazz = objectItem.getClass();
	        	objectItem = clazz.cast(objectItem);
	        	it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
	        	
	        	// Only elements whose runtime class is the PAA AssetAllocationItem class or a
	        	// supertype of it are converted; other elements are skipped.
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
			
			
			// The same model object is reinitialised with the rebuilt target, so the caller gets
			// the fallback items in place of the empty set.
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
		}
		
		return portafoglioModelloPPE;
	}

    @Override
    public double calcolaLimiteAderenzaPreOttimizzazione() {
        
        return 0;
    }

    @Override
    public void calcolaMappatura(Richiesta51 richiesta51) {
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		
		for ( Object saldoObject : richiesta51.getPtfPicking().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			ParametriProdotto pp = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(saldo.getCodiceCompleto());
			if (pp!=null){
				// Here the mapping code comes from the product parameters' chiavePerMappatura, not
				// from the holding's full code.
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(pp.getChiavePerMappatura()),true);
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
						// When an item with the same code already exists it absorbs the weight and
						// the freshly built item is discarded, so each code appears once in the
						// result.
						if(!aggiornaAssetAllocationItems(aaiPAA,peso,assetAllocationItems)){
							assetAllocationItems.add(aai);			
						}
					}
			}
		}
		richiesta51.getMappatura().setCodice("");
		richiesta51.getMappatura().setAssetAllocationItems(assetAllocationItems);
		
		
		// The mapping is wrapped in a PortafoglioTarget with the same items, code and type, and
		// the resulting PortafoglioModelloPPE becomes the request's mappaturaPtfPicking.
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

    /**
     * Adds pesoAggiunto to the weight of every list item whose code equals the PAA item's code
     * ignoring case, and returns true if at least one matched. For example, with an existing item
     * "AZ" at 0.2, a call for "az" with 0.1 leaves it at 0.3 and returns true. A null PAA item, a
     * null list or an empty list returns false and changes nothing. The list is changed in place,
     * and the caller appends a new item when false comes back.
     */
    public boolean aggiornaAssetAllocationItems(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA,double pesoAggiunto,List<AssetAllocationItem> assetAllocationItems){
		boolean valoreAggiornato = false;
		if(aaiPAA!=null && assetAllocationItems!=null && !assetAllocationItems.isEmpty()){
			ListIterator<AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
			while(listIterator.hasNext()){
				AssetAllocationItem aai = listIterator.next();
				if(aai.getCodice().equalsIgnoreCase(aaiPAA.getCodice())){
					double peso = aai.getPeso()+pesoAggiunto;
					aai.setPeso(peso);
					valoreAggiornato = true;
				}
			}
		}
		return valoreAggiornato;
	}
	
    @Override
    public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException {
        // Diagnostics for this variant are computed by GestorePPEUtils.calcolaDiagnostici8, which
        // works directly on the request.
        GestorePPEUtils.calcolaDiagnostici8(richiesta);
        
    }
    @Override
    public AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException {
        // The PAA allocation for a model portfolio comes from GestoreAssetAllocationPPE.
        return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
    }

    @Override
    public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException {
        return 0;
    }
    
    @Override
    public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta54 richiesta54) throws RiskEngineException {
        return GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta54);
    }
}
