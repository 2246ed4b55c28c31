/*
 * Sets a picking session's adherence threshold from the service model, optionally lowered toward
 * the old portfolio's adherence to the model portfolio. determinaSogliaAderenza picks one of two
 * paths and stores the value in the inherited field aderenza. The lowering path maps the old
 * portfolio and computes the adherence limit through the version-18 allocation manager. It also
 * chooses and scores the model portfolio through GestoreAssetAllocationPPE and writes that model
 * onto the request.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE18;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class ParametriSessionePicking18 extends ParametriSessionePicking9
{
	@Override
	protected void determinaSogliaAderenza(Richiesta51 richiesta51) throws RiskEngineException
	{
		// With the flag off, only the service-model threshold is used. With it on, the base is
		// still returned unless MIGLIORATIVA_ADERENZA_ATTIVA is also on.
		aderenza = (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()) ? getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta51) : getSogliaAderenza(richiesta51.getParametriMifid().getServizio());
    }	
	
	@Override
	public double getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta51 richiesta51) throws RiskEngineException
	{
		// Base threshold; it is also the upper bound of the result.
		double sogliaAderenza = getSogliaAderenza(richiesta51.getParametriMifid().getServizio());

		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue())
		{
			PtfIsr ptfOld = richiesta51.getPtfInEssere();
			// Without old balances there is no adherence to measure, so the base threshold is
			// returned.
			if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0))
			{
				return sogliaAderenza;
			}

			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);

			// Both casts need the shared instance to be a GestoreAssetAllocationPPE18; another
			// type throws ClassCastException.
			List<AssetAllocationItem> mappaturaOld = ((GestoreAssetAllocationPPE18) GestoreAssetAllocationPPEAbstract.getInstance()).calcolaMappaturaPAA(ptfOld, ctvPtfOld);

			AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

			AssetAllocation aaPtfAssetType = new AssetAllocation();

			// Data la richiesta per il suitability determina il
			// portafoglio modello migliore
			PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
			// The model portfolio is saved on the request as a side effect, even though only the
			// threshold is returned.
			richiesta51.setPtfModello(ptfModPPEAssetType);
			PtfIsr pftTargetAssetType = new PtfIsr();
			// Each model item becomes a balance with its code in codice and terzoCodice and its
			// weight as value; this portfolio feeds the limit lookup.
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

			int limiteAderenza = ((GestoreAssetAllocationPPE18) GestoreAssetAllocationPPEAbstract.getInstance()).determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);

			double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza);

			if (Double.isNaN(aderenzaSenzaSensOld))
			{
				// NaN is replaced by full adherence 1, so the minimum below then yields the base
				// threshold when it is at most 1 plus the margin.
				aderenzaSenzaSensOld = 1;
			}

			// Example: base 0.60, adherence 0.40, margin 0.10 gives 0.50; adherence 0.90 gives
			// 0.60.
			return Math.min(sogliaAderenza, aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
		}

		return sogliaAderenza;
	}
}
