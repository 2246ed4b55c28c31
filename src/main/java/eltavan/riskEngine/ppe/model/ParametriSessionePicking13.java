/*
 * Sets the adherence threshold from how closely the client's existing portfolio matches the target
 * model. getAderenzaPtfOld maps the old portfolio to asset classes and builds the target model
 * twice: as a PtfIsr for the adherence-limit lookup and as an AssetAllocation for the comparison.
 * It then asks GestoreAssetAllocationPPE for the adherence, which determinaSogliaAderenza raises
 * by a fixed increment and caps at the configured minimum.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE13;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class ParametriSessionePicking13 extends ParametriSessionePicking9 {

	private double getAderenzaPtfOld(Richiesta51 richiesta51) throws RiskEngineException {
		double aderenzaSenzaSensOld = 0d;
		int limiteAderenza;

		PtfIsr ptfOld = richiesta51.getPtfInEssere();
		// No existing portfolio, or one without balances, counts as zero adherence.
		if(ptfOld==null || (ptfOld!=null && ptfOld.getSaldi().size()==0)){
			return 0d;
		}
		
		double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> mappaturaOld = ((GestoreAssetAllocationPPE13)GestoreAssetAllocationPPEAbstract.getInstance()).calcolaMappaturaPAA(ptfOld,ctvPtfOld);
		it.eltavan.paaengine.model.impl.AssetAllocation allocazioneAssetPftOld = new it.eltavan.paaengine.model.impl.AssetAllocation();
		allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);		
		it.eltavan.paaengine.model.impl.AssetAllocation aaPtfAssetType =  new it.eltavan.paaengine.model.impl.AssetAllocation();
		PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
		// Stores the target model on the request as a side effect, so later steps reading the
		// request's model see this one.
		richiesta51.setPtfModello(ptfModPPEAssetType);
		PtfIsr pftTargetAssetType = new PtfIsr();
		for (PortafoglioItem pi:ptfModPPEAssetType.getAssetAllocationItem()) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(pi.getCodice());
			s.setTerzoCodice(pi.getCodice());
			s.setValore(pi.getPeso());
			pftTargetAssetType.add(s);
		}
		List<? extends PortafoglioItemType> lm = (List)ptfModPPEAssetType.getAssetAllocationItem();
		for (PortafoglioItemType pit:lm) {
			aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
		}			
		
		limiteAderenza = ((GestoreAssetAllocationPPE13)GestoreAssetAllocationPPEAbstract.getInstance())
			.determinaPtfModelloPerLimiteAderenza(ptfOld,pftTargetAssetType);
	
		aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(
			richiesta51, allocazioneAssetPftOld, aaPtfAssetType,limiteAderenza);
		// A NaN adherence is treated as full adherence, 1.
		if(Double.isNaN(aderenzaSenzaSensOld)){
			aderenzaSenzaSensOld = 1d;
		}
		
		return aderenzaSenzaSensOld;

	}
	@Override
	protected void determinaSogliaAderenza(Richiesta51 richiesta51) throws RiskEngineException {
		double aderenzaPtfOld = getAderenzaPtfOld(richiesta51);
		// Example: minimum 0.7, increment 0.1, old adherence 0.5 gives min(0.7, 0.6) = 0.6; an
		// empty old portfolio gives min(0.7, 0.1) = 0.1; a NaN result, turned into 1, gives 0.7.
		this.aderenza = Math.min(PPEVariablesI.MIN_ADERENZA.doubleValue(), aderenzaPtfOld + PPEVariablesI.INCREMENTO_ADERENZA_MIGLIORATIVA.doubleValue());
	}

}
