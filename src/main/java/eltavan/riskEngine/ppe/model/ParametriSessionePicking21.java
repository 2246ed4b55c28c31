/*
 * Supplies the adherence-threshold calculation for this session version while leaving the stored
 * threshold untouched, since determinaSogliaAderenza does nothing.
 * getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva starts from the service-model threshold. When
 * both improvement flags are on and an old portfolio with balances exists, it lowers that
 * threshold toward the old portfolio's adherence to the model portfolio. It uses the version-21
 * manager for mapping and limits and GestoreAssetAllocationPPE for the model choice and score.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE21;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class ParametriSessionePicking21 extends ParametriSessionePicking9
{
	// La soglia di aderenza non viene determinata in questa versione
	@Override
	protected void determinaSogliaAderenza(Richiesta51 richiesta51) throws RiskEngineException
	{
	}
	
	@Override
	public double getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta51 richiesta51) throws RiskEngineException
	{
		// Base threshold, returned as is on every early exit and the cap on the result.
		double sogliaAderenza = getSogliaAderenza(richiesta51.getParametriMifid().getServizio());

		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue())
		{
			PtfIsr ptfOld = richiesta51.getPtfInEssere();
			// No old portfolio or no balances means nothing to compare, so the base is returned.
			if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0))
			{
				return sogliaAderenza;
			}

			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);

			// The shared manager instance must be a GestoreAssetAllocationPPE21 for this cast and
			// the later one to succeed.
			List<AssetAllocationItem> mappaturaOld = ((GestoreAssetAllocationPPE21) GestoreAssetAllocationPPEAbstract.getInstance()).calcolaMappaturaPAA(ptfOld, ctvPtfOld);

			AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

			AssetAllocation aaPtfAssetType = new AssetAllocation();

			// Data la richiesta per il suitability determina il
			// portafoglio modello migliore
			PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
			// The selected model is stored on the request as a side effect.
			richiesta51.setPtfModello(ptfModPPEAssetType);
			PtfIsr pftTargetAssetType = new PtfIsr();
			for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem())
			{
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(pi.getCodice());
				s.setTerzoCodice(pi.getCodice());
				s.setValore(pi.getPeso());
				pftTargetAssetType.add(s);
			}
			// The model items are added again as code/weight pairs, the allocation scored against
			// the old portfolio's mapping.
			List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
			for (PortafoglioItemType pit : lm)
			{
				aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
			}

			int limiteAderenza = ((GestoreAssetAllocationPPE21) GestoreAssetAllocationPPEAbstract.getInstance()).determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);

			double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza);

			if (Double.isNaN(aderenzaSenzaSensOld))
			{
				// NaN counts as full adherence 1, so the base threshold wins unless it exceeds 1
				// plus the margin.
				aderenzaSenzaSensOld = 1;
			}

			// Example: base 0.70, adherence 0.45, margin 0.05 gives 0.50; adherence 0.90 gives
			// 0.70.
			return Math.min(sogliaAderenza, aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
		}

		return sogliaAderenza;
	}
}
