/*
 * Computes a picking session's adherence threshold, lowering the service-model threshold toward
 * the adherence that the existing portfolio already has with the model portfolio. The base
 * threshold comes from getSogliaAderenza. When both improvement flags are on and the request holds
 * a non-empty old portfolio, the method maps that portfolio to an asset allocation. It then picks
 * the model portfolio, stores it on the request and scores the two with the version-16 allocation
 * manager.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE16;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class ParametriSessionePicking16 extends ParametriSessionePicking9
{
	/**
	 * Determina la soglia di aderenza 
	 * (se la migliorativa è attiva e la migliorativa con ptf old attiva allora verrà utilizzata anche l'aderenza tra ptf old e modello)
	 * 
	 * @param richiesta51
	 * @return
	 * @throws RiskEngineException
	 */
	@Override
	public double getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta51 richiesta51) throws RiskEngineException
	{
		// Base threshold for the client's service model, returned unchanged on every early exit.
		double sogliaAderenza = this.getSogliaAderenza(richiesta51.getParametriMifid().getServizio());

		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue())
		{
			PtfIsr ptfOld = richiesta51.getPtfInEssere();
			// A null portfolio, or one with no balances, leaves nothing to compare, so the base
			// threshold stands.
			if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0))
			{
				return sogliaAderenza;
			}

			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);

			// The cast requires the shared manager instance to be a GestoreAssetAllocationPPE16,
			// otherwise a ClassCastException is thrown.
			List<AssetAllocationItem> mappaturaOld = ((GestoreAssetAllocationPPE16) GestoreAssetAllocationPPEAbstract.getInstance()).calcolaMappaturaPAA(ptfOld,
					ctvPtfOld);

			AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

			AssetAllocation aaPtfAssetType = new AssetAllocation();

			// Data la richiesta per il suitability determina il
			// portafoglio modello migliore
			PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
			// Side effect: the chosen model portfolio is stored on the request, so later steps
			// that read it see this one.
			richiesta51.setPtfModello(ptfModPPEAssetType);
			PtfIsr pftTargetAssetType = new PtfIsr();
			// The same model items are built twice: as balances whose codice and terzoCodice both
			// hold the item code, for the limit lookup, and as code/weight pairs for the adherence
			// score.
			for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem())
			{
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(pi.getCodice());
				s.setTerzoCodice(pi.getCodice());
				s.setValore(pi.getPeso());
				pftTargetAssetType.add(s);
			}

			List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
			for (PortafoglioItemType pit : lm)
			{
				aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
			}

			int limiteAderenza = ((GestoreAssetAllocationPPE16) GestoreAssetAllocationPPEAbstract.getInstance()).determinaPtfModelloPerLimiteAderenza(ptfOld,
					pftTargetAssetType);

			double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, allocazioneAssetPftOld, aaPtfAssetType,
					limiteAderenza);

			if (Double.isNaN(aderenzaSenzaSensOld))
			{
				// A NaN score counts as full adherence, so the minimum below falls back to the
				// base threshold unless that exceeds 1 plus the margin.
				aderenzaSenzaSensOld = 1;
			}

			// Example: base 0.70, old adherence 0.50, margin 0.05 gives 0.55; adherence 0.80 gives
			// 0.70. The result is never above the base.
			return Math.min(sogliaAderenza, aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
		}

		return sogliaAderenza;
	}
}
