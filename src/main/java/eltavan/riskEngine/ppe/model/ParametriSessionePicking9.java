/*
 * Builds the PPE9-specific session parameters from a Richiesta51: the adherence threshold, the
 * time-horizon weights, zeroed horizon costs and the liquidity, credit and market risk thresholds,
 * all stored in fields inherited from ParametriSessionePicking. initParametriPPE9 sets aderenza
 * first, then reads the horizon buckets, then takes the horizon array from GestorePPEUtils. The
 * threshold is the per-service-model lookup of getSogliaAderenza unless
 * MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA is on. In that case
 * getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva can lower it toward the adherence of the
 * existing portfolio, and it also stores the computed model portfolio into the request.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE9;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * Description: estende la classe ParametriSessionePicking e definisce i parametri specifici del ppe9. I parametri
 * comuni si trovano nella classe padre.
 * 
 * @see ParametriSessionePicking
 */
public class ParametriSessionePicking9 extends ParametriSessionePicking {

	/**
	 * Only used to log bucket codes that are not integers.
	 */
	private static final Logger LOGGER = Logger.getLogger(ParametriSessionePicking9.class);

	/**
	 * Description: inizializza i parametri con lo specifico della richiesta che passa
	 * 
	 * @param richiesta51
	 *            (Tipo: Richiesta51)
	 * @exception RiskEngineException
	 */
	public void initParametriPPE9(Richiesta51 richiesta51) throws RiskEngineException {

		// Sets the inherited aderenza field before any horizon or risk value is read.
		determinaSogliaAderenza9(richiesta51);

		// itero gli orizzonti temporali impostati nella richiesta
		
		Iterator<HPBucket> iter = richiesta51.getParametriMifid().getHpBucketList().iterator();
		while (iter.hasNext()) {
			
			HPBucket hpBucket = iter.next();
			String codiceBucket = hpBucket.getCodice();
			double percentuale = hpBucket.getPerc();
			
			try {
				// Bucket codes are 1-based positions, so code "3" writes its percentage at index
				// 2; a non-numeric code is logged and skipped, and only NumberFormatException is
				// caught here.
				int posizione = Integer.parseInt(codiceBucket);
				int indice = posizione - 1;
				// The write happens only when an array already exists from an earlier
				// initialisation.
				if (orizzontiTemporali != null) {
					orizzontiTemporali[indice] = percentuale;
				}
			} catch (NumberFormatException e) {
				LOGGER.error("Errore conversione bucket: " + e);
			}

		}

		// Replaces the field with the array GestorePPEUtils builds from the same request, so later
		// reads see that array rather than the values written in the loop above.
		orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
		
		if (orizzontiTemporali.length > 0) {
			costiOrizzontiTemporali = new double[orizzontiTemporali.length];
		}
		
		// Horizon costs always end as five zeros, whatever the number of horizons.
		costiOrizzontiTemporali = new double[] { 0d, 0d, 0d, 0d, 0d };
		// Client thresholds arrive as percentages: a value of 20 becomes 0.2.
		rischioLiquidita = ClientePPEUtils.getSogliaLiqPerCliente(richiesta51) / 100d;
		rischioCredito = 0d;			// sempre 0
		// Same percentage scaling, then multiplied by the CVaR normaliser; for example 5 gives
		// 0.05 times that constant.
		rischioMercato = ClientePPEUtils.getSogliaRMPerCliente(richiesta51) / 100d * PPEVariablesI.VALORE_NORMALIZZATORE_CVAR.doubleValue();

	}

	/**
	 * Description: determina la soglia di aderenza per la richiesta che passa
	 * 
	 * @param richiesta51
	 *            (Tipo: Richiesta51)
	 * @exception RiskEngineException
	 */
	@Override
	protected void determinaSogliaAderenza(Richiesta51 richiesta51) throws RiskEngineException {

		// When the flag is false the plain per-service threshold is used; otherwise the improving
		// variant runs, which still falls back to the plain threshold when its own conditions
		// fail.
		aderenza = (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() == false) ? 
						getSogliaAderenza(richiesta51.getParametriMifid().getServizio()) : 
							getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta51);
	}
	
	/**
	 * Description: determina la soglia di aderenza per la richiesta che passa
	 * 
	 * @param richiesta51
	 *            (Tipo: Richiesta51)
	 * @exception RiskEngineException
	 */
	private void determinaSogliaAderenza9(Richiesta51 richiesta51) throws RiskEngineException {

		// Same selection as determinaSogliaAderenza; initParametriPPE9 calls this private copy
		// directly.
		aderenza = (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() == false) ? 
						getSogliaAderenza(richiesta51.getParametriMifid().getServizio()) : 
							getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta51);
	}



	/**
	 * Description: restituisce la soglia di aderenza a seconda del servizio (modello di servizio)
	 * 
	 * @param modelloServizio
	 *            (Tipo: String)
	 * @return double
	 */
	public double getSogliaAderenza(String modelloServizio) {
		// MIN_ADERENZA is returned for a null, empty or unmatched service model; matching ignores
		// case and the first matching branch wins.
		double aderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();
		if ((modelloServizio != null) && (!("").equalsIgnoreCase(modelloServizio))) {
			if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue())) {
				aderenza = PPEVariablesI.MIN_ADERENZA_MS_AFFLUENT.doubleValue();
			} else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue())) {
				aderenza = PPEVariablesI.MIN_ADERENZA_MS_FAMIGLIE_E_PRIVATI.doubleValue();
			} else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue())) {
				aderenza = PPEVariablesI.MIN_ADERENZA_MS_PICCOLE_IMPRESE.doubleValue();
			} else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue())) {
				aderenza = PPEVariablesI.MIN_ADERENZA_MS_SME.doubleValue();
			} else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue())) {
				aderenza = PPEVariablesI.MIN_ADERENZA_MS_PRIVATE.doubleValue();
			} else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue())) {
				aderenza = PPEVariablesI.MIN_ADERENZA_MS_CORPORATE.doubleValue();
			} else if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue())) {
				aderenza = PPEVariablesI.MIN_ADERENZA_MS_ENTI.doubleValue();
			}
		}
		return aderenza;
	}

	/**
	 * Description: restituisce la soglia di aderenza a seconda del servizio (modello di servizio) migliorativa
	 * se PTF_OLD è attivo
	 * 
	 * @param richiesta51
	 *            (Tipo: Richiesta51)
	 * @return double
	 * @throws RiskEngineException 
	 */
	public double getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta51 richiesta51) throws RiskEngineException {
		double sogliaAderenza = getSogliaAderenza(richiesta51.getParametriMifid().getServizio());
		
		// Both flags must be true for the old portfolio to be considered.
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			PtfIsr ptfOld = richiesta51.getPtfInEssere();
			// Proceeds only when an existing portfolio is present and has at least one balance;
			// otherwise the plain threshold is returned.
			if (ptfOld != null && (ptfOld == null || ptfOld.getSaldi().size() != 0)) {
				double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
				// Maps the old portfolio to PAA items using its total countervalue; the cast needs
				// the shared instance to be a GestoreAssetAllocationPPE9.
				List<it.eltavan.paaengine.model.impl.AssetAllocationItem> mappaturaOld = ((GestoreAssetAllocationPPE9)GestoreAssetAllocationPPEAbstract.getInstance()).calcolaMappaturaPAA(ptfOld, ctvPtfOld);
				it.eltavan.paaengine.model.impl.AssetAllocation allocazioneAssetPftOld = new it.eltavan.paaengine.model.impl.AssetAllocation();
				allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);
				
				it.eltavan.paaengine.model.impl.AssetAllocation aaPtfAssetType = new it.eltavan.paaengine.model.impl.AssetAllocation();
				PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
				// Side effect: the request keeps this model portfolio for callers after the method
				// returns.
				richiesta51.setPtfModello(ptfModPPEAssetType);
				
				
				PtfIsr pftTargetAssetType = new PtfIsr();
				// Each model item becomes a balance carrying its code as both codice and
				// terzoCodice and its weight as value.
				for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
					SaldoSuitability s = new SaldoSuitability();
					s.setCodice(pi.getCodice());
					s.setTerzoCodice(pi.getCodice());
					s.setValore(pi.getPeso());
					pftTargetAssetType.add(s);
				}
				
				List<? extends PortafoglioItemType> lm;
				lm = ptfModPPEAssetType.getAssetAllocationItem();
				// The same model items are copied into an AssetAllocation, the form getAderenza51
				// compares against.
				for(PortafoglioItemType pit:lm){
					aaPtfAssetType.add(pit.getCodice(),pit.getPeso());
				}
				
				int limiteAderenza = ((GestoreAssetAllocationPPE9)GestoreAssetAllocationPPEAbstract.getInstance()).determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);
				// Adherence of the old allocation to the target, bounded by the limit computed
				// from old portfolio and target.
				double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza);
				
				if (Double.isNaN(aderenzaSenzaSensOld)) {
					// A NaN adherence counts as full adherence 1, so the result becomes
					// min(threshold, 1 + margin).
					aderenzaSenzaSensOld = 1d;	
				} 
				// The lower value wins: threshold 0.8, old adherence 0.6 and margin 0.05 give
				// 0.65; old adherence 0.9 keeps 0.8.
				return Math.min(
						sogliaAderenza,
						aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
			} else {
				return sogliaAderenza;
			}
		} else {
			return sogliaAderenza;
		}
	}
	
}
