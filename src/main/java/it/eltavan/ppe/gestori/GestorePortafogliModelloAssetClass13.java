/*
 * Builds the asset-class model portfolio for a Richiesta51 and maps a client's holdings onto asset
 * classes. The request's own target portfolio is used as is. Only when that target yields no
 * asset-allocation items is an optimal allocation looked up in the PAA engine, using five integers
 * packed in the target code. calcolaMappatura turns each holding into PAA asset-class weights,
 * scales them by the holding's share of the investable amount, and merges them by class code
 * through aggiornaAssetAllocationItems. The remaining operations delegate to the
 * GestoreAssetAllocationPPE singletons or to GestorePPEUtils.
 */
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
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE13;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePortafogliModelloAssetClass13 extends GestorePortafogliModelloAssetClassAbstract {
	
	public static final String NOME_PARAMETRO_CODICE_PTF = "codicePtf";
	
	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(
			Richiesta51 richiesta51) throws RiskEngineException {


		PortafoglioTarget portafoglioModello = richiesta51.getPtfTarget();
		
		// ptfTargetAC is set to the request's own target first, so it keeps that target whenever
		// the fallback below is skipped; the fallback overwrites it.
		richiesta51.setPtfTargetAC(portafoglioModello);

		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);

		// The fallback runs only when the target produced no items. It re-initialises this same
		// object at its end, so in both branches the instance returned is the one created above.
		if (portafoglioModelloPPE == null || portafoglioModelloPPE.getAssetAllocationItem().size() == 0) {
			
			// The target code is read as comma-separated integers in a fixed order: area, horizon,
			// risk tolerance, sgr, plan. For "2,3,4,1,7" this gives areaBisogno 2,
			// orizzonteTemporale 3, tolleranzaRischio 4, sgr 1 and piano 7. Fewer than five tokens
			// throws NoSuchElementException, a non-integer token throws NumberFormatException, and
			// tokens after the fifth are ignored.
			StringTokenizer tokenizer = new StringTokenizer(richiesta51.getPtfTarget().getCodice(), ",");
			
			int areaBisogno = Integer.parseInt(tokenizer.nextToken()); 
			int orizzonteTemporale = Integer.valueOf(tokenizer.nextToken()).intValue();
			int tolleranzaRischio = Integer.parseInt(tokenizer.nextToken());
			int sgr = Integer.parseInt(tokenizer.nextToken());
			int piano = Integer.parseInt(tokenizer.nextToken());

			ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
			parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
			parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
			parametriPTFModello.setAreaBisogno(areaBisogno);
			parametriPTFModello.setSgr(sgr);
			parametriPTFModello.setPiano(piano);

			
			
			GestoreAssetAllocationOttimale gaao = GestoreAssetAllocationOttimale.getInstance();
			
			// The five parameters together form the key under which the optimal allocation is
			// fetched from the PAA engine.
			AssetAllocationOttimaleKey aaok = gaao.createChiaveAssetAllocation(parametriPTFModello);

			AssetAllocationType assetAllocation = gaao.getAssetAllocationOttimale(aaok);
			// A missing allocation is reported through the error handler with the
			// PTF_MODELLO_ASSENTE code.
			if(assetAllocation==null){
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PTF_MODELLO_ASSENTE);
			}
			
			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setCodice(assetAllocation.getCodice());
			
			// The PAA list is typed as Object, so each element is converted one by one into the
			// risk-engine AssetAllocationItem, copying code, descriptions and weight unchanged.
			List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
			ListIterator<Object> listIterator = objectItemList.listIterator();
			List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
			
			while (listIterator.hasNext()){
				
				Object objectItem = listIterator.next();
				
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				
				it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
				// This check passes when the element's runtime class is the PAA item class or a
				// supertype of it. Elements of any other class are skipped without error and
				// contribute no weight.
				if (clazz.isInstance(assetAllocationItemPAA)){
					
					assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) objectItem;
					
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();
					AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
					assetAllocationItemList.add(assetAllocationItemRE);
					
				}
				
			}

			// The converted items form the new target, whose code is the allocation's code. Both
			// the request's ptfTargetAC and the returned model are rebuilt from it.
			ptfTarget.setAssetAllocationItems(assetAllocationItemList);
			
			//assegno il risultato alla richiesta51
			richiesta51.setPtfTargetAC(ptfTarget);

			//recupero  l'oggetto che rappresenta il portafoglio modello
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
			
			
		}
		
		return portafoglioModelloPPE;
	}

	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(
			Richiesta54 richiesta54) throws RiskEngineException {
		
		return  GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta54);
		
	}

	@Override
	public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException {
		
		GestorePPEUtils.calcolaDiagnosticiCorretta(richiesta);

		
	}
	
	@Override
	public void calcolaMappatura(Richiesta51 richiesta51) {
		
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		
		// Each holding is mapped on its own and its class weights are accumulated into a list that
		// starts empty on every call, so no result carries over between requests.
		for (Object saldoObject : richiesta51.getPtfPicking().getSaldi()) {
		
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			
			//recupero i parametri del prodotto associato al titolo
			ParametriProdotto pp = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(saldo.getCodiceCompleto());
			
			// Holdings with no product parameters are skipped and add no weight to the mapping.
			if (pp != null) {
			
				//recupero l'asset allocation associata al titolo
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo( GestoreTitoli.getInstance().getCodiceMappatura(saldo.getCodiceCompleto()), true);
				
				// The holding's mapping code, not its full code, selects the PAA allocation used
				// for the security.
				Iterator iter = aa.getAssetAllocationItem().iterator();
				
				while (iter.hasNext()){
					
					it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
					
					//creo un nuovo oggetto AssetAllocationItem
					AssetAllocationItem aai = new AssetAllocationItem();
					
					//popolo l'oggetto con i dati della classe AssetAllocationItem provenienti dal PAAEngine
					String codice = aaiPAA.getCodice();
					String descrizione = aaiPAA.getDescrizione();
					String descrizioneBreve = aaiPAA.getDescrizioneBreve();
					
					aai.setCodice(codice);
					aai.setDescrizione(descrizione);
					aai.setDescrizioneBreve(descrizioneBreve);
					
					/*
					 * moltiplico il peso della classe secondo PAAEngine per il peso del titolo all'interno del portafoglio
					 *  	peso del titolo nel ptf = saldo.getCtv() / richiesta51.getImportoInvestibileOriginale()
					 */
					double peso = aaiPAA.getPeso() * (saldo.getCtv() / richiesta51.getImportoInvestibileOriginale());
					// Example: a class weight of 0.4 inside the security, with a holding value of
					// 25000 out of an investable 100000, gives 0.4 × 0.25 = 0.1.
					aai.setPeso(peso);
					
					// Because merging is done by code, each class code (ignoring case) appears at
					// most once in the list. A later holding in the same class adds to the
					// existing item's weight instead of appending a new item.
					if (!aggiornaAssetAllocationItems(aaiPAA, peso, assetAllocationItems)){
					
						//se il valore non è stato aggiornato faccio l'aggiunta
						assetAllocationItems.add(aai);

					}
					
				}
			
			}
		
		}
			
		// The mapping code becomes an empty string, and that is the code the PortafoglioTarget
		// below receives; its type is copied from the mapping as is.
		richiesta51.getMappatura().setCodice("");
		richiesta51.getMappatura().setAssetAllocationItems(assetAllocationItems);
		
		/*
		 * istanzio un oggetto di tipo PortafoglioModelloPPE a partire dall'oggetto AssetAllocation
		 *  il codice e il tipo di portafoglio lo prendo dalla mappaturaPTF che ho appena determinato
		 *  per gli asset allocation item utilizzo quelli restituiti dal PAAEngine
		 */
		eltavan.riskEngine.ppe.model.AssetAllocation aa = richiesta51.getMappatura();
		
		// The merged classes are wrapped in a PortafoglioModelloPPE and stored on the request as
		// the mapping of the picking portfolio.
		if (aa != null) {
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
	 * Somma pesoAggiunto al peso degli item con lo stesso codice di aaiPAA.
	 * 
	 * @return true se almeno un item è stato aggiornato
	 */
	public boolean aggiornaAssetAllocationItems(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<AssetAllocationItem> assetAllocationItems){
		
		boolean valoreAggiornato = false;
		
		// With a null item, a null list or an empty list nothing is compared and false is
		// returned, so the caller appends the new item.
		if (aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()){
			
			ListIterator<AssetAllocationItem> listIterator = assetAllocationItems.listIterator();

			while (listIterator.hasNext()){
			
				AssetAllocationItem aai = listIterator.next();
				
				String codice = aai.getCodice();

				// Matching ignores case and scans the whole list, so every matching item is
				// incremented. A list item with a null code throws NullPointerException here.
				if (codice.equalsIgnoreCase(aaiPAA.getCodice())){
				
					// Example: an existing weight of 0.1 plus a pesoAggiunto of 0.05 gives 0.15.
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
		// The parameterless variant always returns zero.
		return 0.0;
	}

	@Override
	public AssetAllocation creaAssetAllocationPAAPerPtfModello(
			PortafoglioModelloPPE ptfModello) throws RiskEngineException {
		
		return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
	}

	@Override
	public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException {

		// A nonzero configured floor short-circuits the computation. Double.compare treats -0.0
		// and NaN as different from 0.0, so those values are returned as the limit as well.
		if( Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0)!=0)
			return PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		// Otherwise the limit is what prodottoArrayMatriceArrayTrasposto computes from the model
		// portfolio's adherence weight array and the variance-covariance matrix of real returns.
		return GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(
				GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta51.getPtfModello()).getPesiArrayPerCalcoloAderenza(), 
				GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali());
	}
	
	/**
	 * @throws RiskEngineException 
	 */
	public PortafoglioTarget caricaPortafoglioTarget(String codicePtfModello, String rischio, String servizio) throws RiskEngineException{
		
		// Each argument is checked separately so that the exception message names the one that is
		// null.
		if (codicePtfModello == null)
			throw new NullPointerException("codicePtfModello is null");
		
		if (rischio == null)
			throw new NullPointerException("rischio is null");
		
		if (servizio == null)
			throw new NullPointerException("servizio is null");

		// The cast requires the configured singleton to be a GestoreAssetAllocationPPE13; any
		// other implementation raises ClassCastException.
		GestoreAssetAllocationPPE13 gestoreAssetAllocationPPE = 
				(GestoreAssetAllocationPPE13) GestoreAssetAllocationPPEAbstract.getInstance();
		
		// The key takes servizio before rischio, the reverse of this method's parameter order.
		String key = gestoreAssetAllocationPPE.createPtfTargetKey( codicePtfModello, servizio, rischio);

		// The result of the key lookup is returned as it comes, with no check here for a missing
		// entry.
		PortafoglioTarget portafoglioAC = gestoreAssetAllocationPPE.getPtfTargetAC(key);
		
		return portafoglioAC;
		
	}


	
}
