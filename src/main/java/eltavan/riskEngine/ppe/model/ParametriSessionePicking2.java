/*
 * Prepares a picking session's parameters from a request: adherence threshold, time-horizon
 * weights, and liquidity, credit and market risk limits. initParametriPPE2 sets the adherence
 * first, which may run the lowering path and store a model portfolio on the request. After that it
 * fills the horizon arrays and the risk values. The threshold starts from a per-service-model
 * minimum and is lowered toward the adherence between the existing portfolio and the model
 * portfolio only when both improvement flags are on.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class ParametriSessionePicking2 extends ParametriSessionePicking
{
	public void initParametriPPE2(Richiesta51 richiesta51) throws RiskEngineException
	{
		// Runs first, so the model portfolio chosen by the lowering path is already on the request
		// before the other parameters are read.
		determinaSogliaAderenza2(richiesta51);

		Iterator<HPBucket> iter = richiesta51.getParametriMifid().getHpBucketList().iterator();
		while (iter.hasNext())
		{
			HPBucket hpBucket = iter.next();

			String codiceBucket = hpBucket.getCodice();
			double percentuale = hpBucket.getPerc();

			int posizione;
			try
			{
				// Bucket codes are 1-based positions, e.g. code "3" writes slot 2; a non-numeric
				// code is skipped after its stack trace is printed.
				posizione = Integer.parseInt(codiceBucket);
				int indice = posizione - 1;

				if (orizzontiTemporali != null)
				{
					// Writes go into whatever array the field held before this method; a position
					// outside its length throws ArrayIndexOutOfBoundsException.
					orizzontiTemporali[indice] = percentuale;
				}
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		// Replaces the array written by the loop with the one GestorePPEUtils builds from the
		// request.
		orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
		if (orizzontiTemporali.length > 0)
		{
			costiOrizzontiTemporali = new double[orizzontiTemporali.length];
		}
		// After this line the costs array always holds exactly five zeros.
		costiOrizzontiTemporali = new double[] { 0, 0, 0, 0, 0 };

		// The per-client liquidity threshold is a percentage, e.g. 20 becomes 0.20.
		rischioLiquidita = ClientePPEUtils.getSogliaLiqPerCliente(richiesta51) / 100.0;

		rischioCredito = 0;
		// Market risk is the per-client percentage as a fraction times the CVaR normalizer, e.g. 5
		// gives 0.05 times VALORE_NORMALIZZATORE_CVAR.
		rischioMercato = (ClientePPEUtils.getSogliaRMPerCliente(richiesta51) / 100.0) * PPEVariablesI.VALORE_NORMALIZZATORE_CVAR.doubleValue();

	}

	/**
	 * Determina la soglia di aderenza 
	 * (se la migliorativa è attiva e la migliorativa con ptf old attiva allora verrà utilizzata anche l'aderenza tra ptf old e modello)
	 * 
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	private void determinaSogliaAderenza2(Richiesta51 richiesta51) throws RiskEngineException
	{
        // Result stored in the inherited field aderenza; with the flag on, the lowering still
        // needs MIGLIORATIVA_ADERENZA_ATTIVA to have any effect.
        aderenza = (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()) ? getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta51) : getSogliaAderenza(richiesta51.getParametriMifid().getServizio());
    }	
	
	
	/**
	 * Ritorna la soglia di aderenza in base al modello di servizio
	 * del cliente. Se il modello di servizio dovesse mancare o non essere uno dei seguenti
	 * allora verrà sempre ritornata la soglia di aderenza MIN_ADERENZA
	 * 
	 * AFFLUENT
	 * FAMIGLIE E PRIVATI
	 * PICCOLE IMPRESE
	 * SME
	 * PRIVATE
	 * CORPORATE
	 * ENTI
	 * 
	 * @param modelloServizio
	 * @return
	 */
	public double getSogliaAderenza(String modelloServizio)
	{
		// This local shadows the aderenza field; it holds the default returned for null, empty or
		// unknown service models.
		double aderenza = (PPEVariablesI.MIN_ADERENZA.doubleValue());
		if (null == modelloServizio || modelloServizio.equalsIgnoreCase(""))
		{
			return aderenza;
		}

		// Matches ignore case, and the first equal value among the seven decides the threshold.
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()))
		{
			return (PPEVariablesI.MIN_ADERENZA_MS_AFFLUENT.doubleValue());
		}
		else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()))
		{
			return (PPEVariablesI.MIN_ADERENZA_MS_FAMIGLIE_E_PRIVATI.doubleValue());
		}
		else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()))
		{
			return (PPEVariablesI.MIN_ADERENZA_MS_PICCOLE_IMPRESE.doubleValue());
		}
		else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()))
		{
			return (PPEVariablesI.MIN_ADERENZA_MS_SME.doubleValue());
		}
		else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()))
		{
			return (PPEVariablesI.MIN_ADERENZA_MS_PRIVATE.doubleValue());
		}
		else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))
		{
			return (PPEVariablesI.MIN_ADERENZA_MS_CORPORATE.doubleValue());
		}
		else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()))
		{
			return (PPEVariablesI.MIN_ADERENZA_MS_ENTI.doubleValue());
		}

		return aderenza;
	}

	/**
	 * Determina la soglia di aderenza 
	 * (se la migliorativa è attiva e la migliorativa con ptf old attiva allora verrà utilizzata anche l'aderenza tra ptf old e modello)
	 * 
	 * @param richiesta51
	 * @return
	 * @throws RiskEngineException
	 */
	public double getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta51 richiesta51) throws RiskEngineException
	{
		// Base threshold for the service model; the returned value never exceeds it.
		double sogliaAderenza = getSogliaAderenza(richiesta51.getParametriMifid().getServizio());

		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue())
		{
			PtfIsr ptfOld = richiesta51.getPtfInEssere();
			// A null or balance-less old portfolio returns the base threshold with no further
			// calls and no model set on the request.
			if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0))
			{
				return sogliaAderenza;
			}

			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);

			// The old portfolio's countervalue lets the manager turn its balances into asset
			// allocation items.
			List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfOld, ctvPtfOld);

			AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

			AssetAllocation aaPtfAssetType = new AssetAllocation();

			// Data la richiesta per il suitability determina il
			// portafoglio modello migliore
			PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
			// The chosen model is written onto the request before any score is computed, so it
			// stays there even if a later step throws.
			richiesta51.setPtfModello(ptfModPPEAssetType);
			PtfIsr pftTargetAssetType = new PtfIsr();
			// Model items become balances carrying the code in both codice and terzoCodice and the
			// weight as value, the form the limit lookup takes.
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

			// The limit is computed from the old portfolio against the model balances and passed
			// on to the adherence score.
			int limiteAderenza = GestoreAssetAllocationPPE.getInstance().determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);

			double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza);

			if (Double.isNaN(aderenzaSenzaSensOld))
			{
				// NaN becomes full adherence, which keeps the base threshold unless it exceeds 1
				// plus the margin.
				aderenzaSenzaSensOld = 1;
			}

			// Example: base 0.75, adherence 0.50, margin 0.05 gives 0.55; adherence 0.80 gives
			// 0.75.
			return Math.min(sogliaAderenza, aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
		}

		return sogliaAderenza;
	}
}
