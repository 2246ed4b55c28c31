/*
 * Overrides two steps of the asset-allocation chain it inherits. getAderenza chooses a weight
 * vector and turns it into a variance-style scalar using the real-returns var/cov matrix from
 * GestoreAderenza. It takes the adherence limit from a configured floor or from that scalar,
 * stores limit and tracking error on the request's extra info, and returns the corrected
 * adherence. calcolaMappaturaPAA expands each portfolio balance into its PAA asset-class items,
 * scales their weights by the balance's share of the investable amount and merges items that share
 * a code.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE10;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreAssetAllocationPPE10 extends GestoreAssetAllocationPPE9 {

	/**
	 * @see eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract#getAderenza(eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI, it.eltavan.paaengine.model.impl.AssetAllocation, it.eltavan.paaengine.model.impl.AssetAllocation, it.eltavan.paaengine.model.impl.AssetAllocation, int)
	 *	Restituisce l'aderenza ottenuta sull'allocazione in base alla matrice var/cov dei rendimenti reali
	 */
	@Override
	public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta, AssetAllocation assetAllocationPicking, AssetAllocation assetAllocationPtfModello, AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, int ptfModelloPerLimiteAderenza)
					throws RiskEngineException {
		
		double [] pesiPtfModello;
		// se presente l'allocazione originale, i pesi sono quelli del modello e il confronto avviene con l'originale
		if (assetAllocationPtfModelloOrigAderenzaMigl != null){
			// With an original allocation supplied, the limit comes from the current model
			// weights. After the swap below, TEV and adherence compare the picking against the
			// original allocation instead.
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;
		}
		else if (ptfModelloPerLimiteAderenza==PORTAFOGLIO1){
			
			// When the caller marks the picking portfolio as the one for the limit, its own
			// weights set the limit in place of the model's.
			pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
		}
		else{
			
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		}

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
				double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
			double limiteAderenza;
		// A non-zero FLOOR_ADERENZA overrides everything. Otherwise the limit is the quadratic
		// form w·Σ·w, raised to VARIANZA_PTF_MODELLO_FLOOR when smaller. Example: w=[0.5,0.5] and
		// Σ=[[0.04,0.01],[0.01,0.09]] give 0.0375, which is kept if the floor is below it.
		if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0)
			limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		else
			limiteAderenza = Math.max(PAAEngineVariablesI.VARIANZA_PTF_MODELLO_FLOOR.doubleValue(), prodottoPesiMatriceVarCovPesiTrasposto);

		/*** in ogni caso i parametri di aderenza li registro ***/
		extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
		// Limit and TEV are stored before the adherence is computed, so they are recorded even
		// though only the adherence is returned.
		extraInfoRichiesta.setTevMatriceVarCov(GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix));
		
		return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, null, limiteAderenza);
	}
	
	
	
	/**
	 * Vado a modificare i pesi degli AssetAllocationItems ricalcolandoli in base al CTV dei fondi nel portafoglio.
	 * @param ptf
	 * @param importoInvestibile 
	 * @return
	 */
	@Override
	public List<AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile) {
		
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
	    // Saldi are cast to SaldoSuitability, so every balance in the portfolio must be of that
	    // type or a ClassCastException ends the mapping.
	    for (Iterator iteratorSaldi = ptf.getSaldi().iterator(); iteratorSaldi.hasNext();) {
	    	SaldoSuitability saldo = (SaldoSuitability) iteratorSaldi.next();
	    	
	    	String codiceCompleto = saldo.getCodiceCompleto();
	    	// The product manager singleton is cast to GestoreProdottiPPE10. When its product
	    	// parameters are found they supply the mapping key; otherwise the balance's own
	    	// mapping code is used.
	    	ParametriProdotto pp = ((GestoreProdottiPPE10)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(codiceCompleto);

	    	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp != null ? pp.getChiavePerMappatura() : saldo.getCodiceMappatura(), false);
	    	// Balances with no PAA allocation contribute nothing and are skipped.
	    	if(aa == null)
	    		continue;
	    	
			Iterator iter = aa.getAssetAllocationItem().iterator();
			
			while (iter.hasNext()) {
				AssetAllocationItem aaiPAA = (AssetAllocationItem) iter.next();
				
				AssetAllocationItem aai = new AssetAllocationItem();
				
				String codice = aaiPAA.getCodice();
				String descrizione =aaiPAA.getDescrizione();
				String descrizioneBreve = aaiPAA.getDescrizioneBreve();
				// The new item gets an empty AssetType and copies only the code and descriptions
				// from the PAA item; its weight is set below.
				AssetType assetType = new AssetType();
				aai.setAssetType(assetType);
				aai.setCodice(codice);
				aai.setDescrizione(descrizione);
				aai.setDescrizioneBreve(descrizioneBreve);
				
				// peso moltiplicato per il CTV del saldo sull'investibile
				double peso = aaiPAA.getPeso() * (saldo.getCtv() / importoInvestibile);
				// Example: item weight 0.4, balance CTV 25,000 and investable 100,000 give 0.4 ×
				// 0.25 = 0.1. A zero investable amount makes the ratio Infinity or NaN under
				// floating-point division.
				aai.setPeso(peso);
				
				// If an item with the same code already exists, its weight is increased and this
				// copy is dropped. Only a false result appends it, so weights from several
				// balances accumulate under one code.
				if (!aggiornaAssetAllocationItemsPAA(aaiPAA, peso, assetAllocationItems))
					assetAllocationItems.add(aai);

			}
		}

		return assetAllocationItems;

	}


	

}
