/*
 * Breaks a portfolio down into weighted asset-allocation items. When more money is to be invested
 * than the portfolio holds, it blends that breakdown with a model allocation. Each balance is
 * resolved to its product parameters, turned into an instrument keyed by the configured mapping
 * fields, and handed to GestoreMappatura, which returns the weighted items. The blending overload
 * first builds this breakdown, then mixes in model weights in proportion to the new money, and
 * finally rescales items of the "other" asset type. A single shared instance comes from
 * GestoreAssetAllocationPPEFactory, which picks the client-specific subclass.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreAssetAllocationOttimale;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreConfigurazioni;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.messaggio.impl.StrumentoTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.utility.engines.StackGestori;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public  abstract class GestoreAssetAllocationPPEAbstract extends GestoreAssetAllocationOttimale {

	/**
	 * Filled when the class is loaded, so getInstance normally finds it already set and skips the
	 * branch that registers it with StackGestori.
	 */
	private static GestoreAssetAllocationPPEAbstract instance = GestoreAssetAllocationPPEFactory.getInstance().getGestoreAssetAllocationPPEImpl();
	
	/**
	 * Target allocations keyed by target code. This class only reads the map, so it must be filled
	 * before getPtfTargetAC is called, or that call throws a NullPointerException.
	 */
	protected Map<String, AssetAllocation> assetAllocationMap;
	
	public abstract List<AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importo);
	
	public static GestoreAssetAllocationPPEAbstract getInstance(){
		if(instance == null){
			synchronized ( GestoreAssetAllocationPPEAbstract.class){
				if(instance == null){
					instance= GestoreAssetAllocationPPEFactory.getInstance().getGestoreAssetAllocationPPEImpl();
				}
			}
			// Registration happens only when the instance was null on entry to getInstance.
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	/**
	 * Restiusce il PT del target richiesto 
	 * @param key codice del portafoglio target
	 * @return il PT richiesto se presente altrimenti null 
	 */
	public PortafoglioTarget getPtfTargetAC(String key){
		// An unknown code yields null rather than an exception.
		AssetAllocation aa = assetAllocationMap.get(key);
		if(aa!=null){
			// The result carries the items, code, type and segment of the stored allocation and
			// nothing else.
			PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
			
			portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
			portafoglioTarget.setCodice(aa.getCodice());
			portafoglioTarget.setTipo(aa.getTipo());
			portafoglioTarget.setSegmento(aa.getSegmento());
			
			return portafoglioTarget;
		}else{
			return null;
		}	    			   
	}

	
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException {
		// Model portfolios are handled by the GestoreAssetAllocationPPE singleton rather than by
		// this instance.
		return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
	}
	
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtf(PtfIsr ptf){
		
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA = new it.eltavan.paaengine.model.impl.AssetAllocation();
		
		// A null portfolio, or one without balances, returns the empty allocation created above
		// without calling the mapping engine.
		if(ptf!= null && ptf.getSaldi()!=null && ptf.getSaldi().size() > 0){

			Collection<StrumentoType> collectionStrumenti = new ArrayList<StrumentoType>(); 
		
			for(Object saldoObject: ptf.getSaldi()){
				
				// Every balance must be a SaldoSuitability, otherwise the cast throws
				// ClassCastException.
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;

				//creazione ParametriProdottoKey passando il saldo
				ParametriProdottoKey ppk = GestoreProdottiPPEAbstract.getInstance().createParametriProdottoKey(saldo);
				//recupero da GestoreProdotiPPE il Dto Prodotto 
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk);
				
				// Balances whose product parameters are not found are dropped, so they add nothing
				// to the breakdown.
				if(pp==null)
					continue;
				
				StrumentoType strumento = new StrumentoTypeImpl();
				
				// The balance's countervalue becomes the instrument's capital, and its quantity
				// becomes the instrument's value.
				double pCapitale = saldo.getCtv();
				double pValore = saldo.getQuantita();
								
				strumento.setChiave(getChiaveMappaturaDaProdotto(pp));
				strumento.setCapitale(pCapitale);
				strumento.setValore(BigDecimal.valueOf(pValore));				
				collectionStrumenti.add(strumento);				
			}	
			
			List<StrumentoType> listaStrumenti = new ArrayList<StrumentoType>();
			listaStrumenti.addAll(collectionStrumenti);
			assetAllocationPAA = GestoreMappatura.getInstance().creaAssetAllocation(listaStrumenti);
		}
		return assetAllocationPAA;			

	}
	
	
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtf(PtfIsr ptf, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocation, double importo){
		
		//scompongo il ptf assegnato nei vari asset type della paa
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA = new it.eltavan.paaengine.model.impl.AssetAllocation();
		// Replaces the empty allocation created on the line above with the plain breakdown of the
		// portfolio.
		assetAllocationPAA = creaAssetAllocationPAAPerPtf(ptf);
		
		BigDecimal ctvFbd = BigDecimal.valueOf(GestorePortafogliSE.getCtvPtf(ptf));
		
		// When the amount does not exceed the portfolio value there is no new money, so the
		// breakdown is returned unblended; for example, amount 100 with value 120. Past this point
		// the amount is always larger than the value.
		if (Double.compare(importo, ctvFbd.doubleValue()) <= 0)
			return assetAllocationPAA;
		
		final BigDecimal importoBD = BigDecimal.valueOf(importo);

		// With no model allocation, only the "other" rescaling below is applied.
		if(assetAllocation != null && assetAllocation.getAssetAllocationItemList() != null){
			Iterator iteratorModello = assetAllocation.getAssetAllocationItemList().listIterator();

			while (iteratorModello.hasNext()){			
				AssetAllocationItem itemModello = (AssetAllocationItem) iteratorModello.next();
				boolean found = false;
				Iterator iteratorPAA = assetAllocationPAA.getAssetAllocationItemList().iterator();
				while(iteratorPAA.hasNext()){

					AssetAllocationItem itemPAA = (AssetAllocationItem) iteratorPAA.next();
					if(itemModello.getCodice().equalsIgnoreCase(itemPAA.getCodice())){					
						// Weight = min(value/amount, 1) × portfolio weight + min((amount −
						// value)/amount, 1) × model weight, with divisions at 25 decimals. With
						// value 60 and amount 100, a portfolio weight of 50 and a model weight of
						// 20 give 0.6×50 + 0.4×20 = 38. Codes match ignoring case, and only the
						// first matching item is updated.
						double peso = BigDecimal.valueOf(Math.min(ctvFbd.divide(importoBD, 25, RoundingMode.HALF_UP).doubleValue(), 1.0))
							.multiply(BigDecimal.valueOf(itemPAA.getPeso()))
							
							.add(BigDecimal.valueOf(Math.min(importoBD.subtract(ctvFbd).divide(importoBD, 25, RoundingMode.HALF_UP).doubleValue(), 1.0))
							.multiply(BigDecimal.valueOf(itemModello.getPeso())))
							.doubleValue();
						itemPAA.setPeso(peso);
						found = true;
						break;
					}	
				}
				// A model item with no counterpart in the portfolio is added with only its
				// new-money share and an empty AssetType; in the example above that is 0.4×20 = 8.
				if(!found){
					BigDecimal pesoBD = BigDecimal.valueOf(itemModello.getPeso());
					BigDecimal nuovoPeso = pesoBD.multiply(importoBD.subtract(ctvFbd).divide(importoBD, 25, RoundingMode.HALF_UP));
					AssetAllocationItem nuovoItem = new AssetAllocationItem();
					nuovoItem.setAssetType(new AssetType());
					nuovoItem.setCodice(itemModello.getCodice());
					nuovoItem.setPeso(nuovoPeso.doubleValue());
					
					assetAllocationPAA.getAssetAllocationItemList().add(nuovoItem);
				}
			}
		}
		
		//le voci di tipo "altro" vengono riproporzionate sul rapporto tra controvalore del ptf e importo totale
		GestoreAssetType ga = GestoreAssetType.getInstance();
		
		// Runs over every item, including blended and newly added ones, so an "other" item is
		// scaled by value/amount after any blending; for example, a blended weight of 38 becomes
		// 0.6×38 = 22.8.
		Iterator iteratorPAA = assetAllocationPAA.getAssetAllocationItemList().iterator();
		while(iteratorPAA.hasNext()){
			AssetAllocationItem item = (AssetAllocationItem) iteratorPAA.next();
			
			if(ga.getAssetTypeAltro(item.getCodice()) != null){
				double peso = BigDecimal.valueOf(Math.min(ctvFbd.divide(importoBD, 25, RoundingMode.HALF_UP).doubleValue(), 1.0))
						.multiply(BigDecimal.valueOf(item.getPeso())).doubleValue();					
				
				item.setPeso(peso);
			}
		}

		return assetAllocationPAA;
	}

	/**
	 * Costruisce la chiave di mappatura del prodotto in base ai campi configurati
	 * @param pp parametri del prodotto
	 * @return la chiave di mappatura
	 */
	private ProdottiKeyType getChiaveMappaturaDaProdotto(ParametriProdotto pp) {
		ProdottiKeyType pChiave = new ProdottiKeyTypeImpl();
		// The configuration must return a TreeMap, otherwise the cast throws ClassCastException.
		// Its keys are visited from last to first in sorted order.
		TreeMap<String, String> mappaturaKeys = (TreeMap<String, String>) GestoreConfigurazioni.getInstance().getParametriProdottoKeysMappatura();
		// With no configured mapping, the loop is skipped and an empty key is returned.
		List<String> chiaviMappaturaList = mappaturaKeys != null ? new ArrayList<String>(mappaturaKeys.keySet()) : new ArrayList<String>();

		if(mappaturaKeys != null){
			for(int i = chiaviMappaturaList.size()-1; i>=0; i--){
				String chiaveMappatura = chiaviMappaturaList.get(i);
				String campoMappatura = mappaturaKeys.get(chiaveMappatura);

				// Each recognised field name, matched ignoring case, receives the product's
				// mapping key; unrecognised names are ignored.
				if("CODICE_INTERNO".equalsIgnoreCase(campoMappatura)){
					pChiave.setCodiceInterno(pp.getChiavePerMappatura());
				}else if("CODICE_ADEGUATEZZA".equalsIgnoreCase(campoMappatura)){
					pChiave.setCodiceAdeguatezza(pp.getChiavePerMappatura());
				}else if("CODICE_ISIN".equalsIgnoreCase(campoMappatura)){
					pChiave.setCodiceIsin(pp.getChiavePerMappatura());
				}else if("CODICE_MAF".equalsIgnoreCase(campoMappatura)){
					pChiave.setCodiceMaf(pp.getChiavePerMappatura());
				}else if("CODICE_SOTTOPRODOTTO".equalsIgnoreCase(campoMappatura)){
					pChiave.setCodiceSottoprodotto(pp.getChiavePerMappatura());
				}
			}
		}
		return pChiave;
	}

}
