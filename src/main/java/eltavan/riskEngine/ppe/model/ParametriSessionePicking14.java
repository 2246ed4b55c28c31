/*
 * Computes the improved adherence threshold from the service's standard threshold. When both
 * improvement flags are on and an existing portfolio has balances, it lowers that threshold toward
 * the old portfolio's adherence to the target model plus a tolerance margin. The old-portfolio
 * adherence is computed as in ParametriSessionePicking13, using GestoreAssetAllocationPPE14 for
 * the asset-class mapping and the adherence limit.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE14;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class ParametriSessionePicking14 extends ParametriSessionePicking9 {

	@Override
	public double getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta51 richiesta51)
			throws RiskEngineException {
		double sogliaAderenza = getSogliaAderenza(
				richiesta51.getParametriMifid().getServizio());
		// Both flags must be true; otherwise the service threshold is returned unchanged.
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() &&
				PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			double aderenzaSenzaSensOld = 0d;
			int limiteAderenza;

			PtfIsr ptfOld = richiesta51.getPtfInEssere();
			if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0)) {
				return sogliaAderenza;
			}
			
			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
			List<it.eltavan.paaengine.model.impl.AssetAllocationItem> mappaturaOld = ((GestoreAssetAllocationPPE14) GestoreAssetAllocationPPEAbstract.
					getInstance()).calcolaMappaturaPAA(ptfOld, ctvPtfOld);
			it.eltavan.paaengine.model.impl.AssetAllocation allocazioneAssetPftOld = new it.eltavan.paaengine.model.impl.
					AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);
			it.eltavan.paaengine.model.impl.AssetAllocation aaPtfAssetType = new it.eltavan.paaengine.model.impl.AssetAllocation();
			PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().
					determinaPtfTargetAC(richiesta51);
			// As in ParametriSessionePicking13, the target model is stored on the request.
			richiesta51.setPtfModello(ptfModPPEAssetType);
			PtfIsr pftTargetAssetType = new PtfIsr();
			// Each model item becomes a balance whose code and third code are the item code and
			// whose value is its weight, the form passed to determinaPtfModelloPerLimiteAderenza.
			for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(pi.getCodice());
				s.setTerzoCodice(pi.getCodice());
				s.setValore(pi.getPeso());
				pftTargetAssetType.add(s);
			}
			List<? extends PortafoglioItemType> lm = (List) ptfModPPEAssetType.getAssetAllocationItem();
			for (PortafoglioItemType pit : lm) {
				aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
			}

			limiteAderenza = ((GestoreAssetAllocationPPE14) GestoreAssetAllocationPPEAbstract.getInstance()).
					determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);

			aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(
					richiesta51, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza);
			if (Double.isNaN(aderenzaSenzaSensOld)) {
				aderenzaSenzaSensOld = 1d;
			}
			// Keeps the lower value: service threshold 0.8, old adherence 0.5 and margin 0.1 give
			// 0.6, while an old adherence of 0.9 leaves 0.8; a NaN adherence, set to 1, also
			// leaves the service threshold.
			sogliaAderenza = Math.min(sogliaAderenza, aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
		}
		
		return sogliaAderenza;
	}

}
