/*
 * Computes picking-session limits for the Richiesta51 carried in a Messaggio. The maximum number
 * of products is capped both by the strategy's lot-based position rules and by the remaining
 * no-load operation allowance. The minimum number of products uses the same lot rules. The
 * adherence threshold compares the client's existing portfolio with the target model portfolio.
 * Products already held under mantengo are added on top of the new-position counts, and other
 * session parameters come from GestoreParametriSessionePicking18.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE1;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloFrequenza1;
import eltavan.utility.RiskEngineException;

public class GestoreParametriSessionePicking1 extends
		GestoreParametriSessionePicking18 {

	private static final Logger logger = Logger
			.getLogger(GestoreParametriSessionePicking1.class);

	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio)
			throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		Strategia strategia = richiesta51.getStrategiaEffettiva();

		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();

		int maxStrategia;
		// A zero lot size means no per-lot rule applies, so the cap is the strategy's allocated
		// positions plus the held ones, and any request limit is ignored.
		if (strategia.getLottoRicchezzaAggiuntivaInvestibile() == 0d) {
			int maxPtf = strategia.getMaxPosizioniAllocate();
			maxStrategia = (maxPtf + richiesta51.getNumProdottiInMantengo());
		} else {
			double componenteLibera = richiesta51.getImportoInvestibileOriginale()
					- richiesta51.getCtvMantengo();
			double lottoRicchezzaAggiuntivaInvestibile = strategia.getLottoRicchezzaAggiuntivaInvestibile();
			int numeroMassimoPosizioni = strategia.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
			int maxCap = strategia.getMaxPosizioniAllocate();
			// Positions scale with the number of lots in the free amount, rounded up. For example,
			// free 25000, lot 10000 and 2 positions per lot give ceil(2.5)*2 = 6, which is then
			// capped by maxCap.
			int nMax = (int) Math.min(
					Math.ceil(componenteLibera / lottoRicchezzaAggiuntivaInvestibile)
							* numeroMassimoPosizioni, maxCap);
			int numMassimoProdottiRichiesta = richiesta51.getNumMassimoProdotti();
			// A request limit of -1 means none was given; otherwise the smaller of the lot cap and
			// the request limit is used.
			if (numMassimoProdottiRichiesta == -1)
				maxStrategia = nMax + numProdottiInMantengo;
			else
				maxStrategia = Math.min(nMax, numMassimoProdottiRichiesta)
						+ numProdottiInMantengo;
		}

		int sogliaOperazioniFrequenzaMMNoLoad = ControlloFrequenza1
				.getSogliaOperazioniFrequenzaMMNoLoad(richiesta51);
		int numOperazioniFrequenzaMMNoLoad = ControlloFrequenza1
				.getNumOperazioniFrequenzaMMNoLoad(richiesta51);
		int opNoLoad = ControlloFrequenza1.getNumOperazioniNoLoad(richiesta51);

		// Monthly headroom is the threshold minus the monthly no-load operations already counted
		// minus opNoLoad; the yearly headroom below subtracts opNoLoad the same way.
		int residuoMensile = sogliaOperazioniFrequenzaMMNoLoad
				- numOperazioniFrequenzaMMNoLoad - opNoLoad;

		int sogliaOperazioniFrequenzaYYYYNoLoad = ControlloFrequenza1
				.getSogliaOperazioniFrequenzaYYYYNoLoad(richiesta51);
		int numOperazioniFrequenzaYYYYNoLoad = ControlloFrequenza1
				.getNumOperazioniFrequenzaYYYYNoLoad(richiesta51);

		int residuoAnnuale = sogliaOperazioniFrequenzaYYYYNoLoad
				- numOperazioniFrequenzaYYYYNoLoad - opNoLoad;
		
		// Negative headroom is clamped to 0 before the held products are added, and then the
		// strategy cap applies. For example, monthly 3, yearly 5, held 2 and maxStrategia 8 give
		// min(8, 3 + 2) = 5; with no headroom the result drops to at most the held count.
		int ret = Math.min(maxStrategia, Math.max(0,
				Math.min(residuoAnnuale, residuoMensile))
				+ numProdottiInMantengo);
		
		logger.debug("Operazioni residuali mensili totali: "+residuoMensile);
		logger.debug("Operazioni residuali annuali totali: "+residuoAnnuale);
		logger.debug("maxStrategia: "+ maxStrategia);
		logger.debug("numMinProdotti strategia (incluso mantengo): "+ret);
		
		// Zero results when nothing is held and either the headroom or the strategy cap is
		// exhausted; that case goes to the error handler with code R51_PFER.
		if (ret == 0) {
			GestoreErroriAbstract.getInstance().generaEccezione("R51_PFER");
		}
	
		return ret;
	}

	@Override
	public int calcolaNumeroMinProdotti(Messaggio messaggio) {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		Strategia strategia = richiesta51.getStrategiaEffettiva();

		// Without a lot size the minimum is one new product plus the held ones, unless the
		// strategy allows no allocated positions at all.
		if (strategia.getLottoRicchezzaAggiuntivaInvestibile() == 0d) {
			int maxPtf = strategia.getMaxPosizioniAllocate();
			int nMantengo = richiesta51.getNumProdottiInMantengo();
			int maxProdotti = maxPtf + nMantengo;
			return Math.min(maxProdotti, 1 + nMantengo);
		}

		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();

		// The free amount is rounded to cents so that floating-point residue from the subtraction
		// cannot push the ceiling below up by a whole lot.
		double componenteLibera = Math.round((richiesta51.getImportoInvestibileOriginale()
				- richiesta51.getCtvMantengo()) * 100d) / 100d;
		double lottoRicchezzaAggiuntivaInvestibile = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numeroMinimoPosizioni = strategia.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		int maxCap = strategia.getMaxPosizioniAllocate();
		// For example, free 20000, lot 10000 and 1 minimum position per lot give ceil(2)*1 = 2 new
		// positions, never more than maxCap.
		int nMin = (int) Math.min(Math.ceil(componenteLibera
				/ lottoRicchezzaAggiuntivaInvestibile)
				* numeroMinimoPosizioni, maxCap);
		return nMin + numProdottiInMantengo;
	}

	
	
	
	
	/**
	 * Returns MIN_ADERENZA unless the improving-adherence switch is on and the existing
	 * portfolio's adherence to the model is at or below that threshold.
	 */
	@Override
	public double determinaAderenza(Richiesta51 richiesta51)
			throws RiskEngineException {

		double sogliaMinAderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();

		PtfIsr ptfOld = richiesta51.getPtfInEssere();
		// No existing portfolio, or one without balances, leaves nothing to compare, so the
		// configured minimum is returned.
		if (ptfOld == null) {
			return sogliaMinAderenza;
		} else if (ptfOld != null) {
			if (ptfOld.getSaldi().size() == 0) {
				return sogliaMinAderenza;
			}

			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
			List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE1.getInstance()
					.calcolaMappaturaPAA(ptfOld, ctvPtfOld);

			AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

			// calcolo allocazioneAssetPft (Equivalente a richiesta51.getPtfModello)
			AssetAllocation aaPtfAssetType = new AssetAllocation();

			PortafoglioModelloPPE ptfModPPEAssetType = richiesta51.getPtfModello();
			// When the request carries no model portfolio, the target is derived from the
			// asset-class strategy. A failure is logged and, like a null result, yields the
			// minimum threshold.
			if (ptfModPPEAssetType == null) {

				try {
					ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
				} catch (RiskEngineException e) {
					logger.error(e);
				}

				// portafoglio modello target non determinabile =>
				// ritorno la soglia minima di aderenza
				if (ptfModPPEAssetType == null) {
					return sogliaMinAderenza;
				}
			}

			// Conversione portafoglio modello PPE in portafoglio target
			PtfIsr pftTargetAssetType = new PtfIsr();
			// Each model item becomes a balance whose code serves as both codice and terzo codice
			// and whose weight is the value; the same items also fill the target asset allocation.
			for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(pi.getCodice());
				s.setTerzoCodice(pi.getCodice());
				s.setValore(pi.getPeso());
				pftTargetAssetType.add(s);
			}

			List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
			for (PortafoglioItemType pit : lm) {
				aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
			}
			// END conversione

			int limiteAderenza = GestoreAssetAllocationPPE.getInstance()
					.determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);

			double aderenzaSenzaSensOld = Double.NaN;
			try {
				aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance()
						.getAderenza51(richiesta51, allocazioneAssetPftOld,
								aaPtfAssetType, limiteAderenza);
			} catch (RiskEngineException e) {
				logger.error(e);
			}

			// A failed or NaN adherence is treated as 1, which returns the threshold whenever the
			// threshold is below 1.
			if (Double.isNaN(aderenzaSenzaSensOld)) {
				aderenzaSenzaSensOld = 1d;
			}

			// aderenza usata effettivamente nel modello

			if (!PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue() || 
					(aderenzaSenzaSensOld > sogliaMinAderenza)) {
				
				logger.debug("aderenza usata (in soglia): "+sogliaMinAderenza);
				return sogliaMinAderenza;
			}

			else {
				// In the improving case the result is the existing adherence plus the tolerance
				// margin, never above the threshold. For example, threshold 0.8, adherence 0.6 and
				// margin 0.05 give 0.65.
				logger.debug("aderenza usata (migl): "+Math.min(sogliaMinAderenza,
						aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()));

				return Math.min(sogliaMinAderenza,
						aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
			}
		}

		return sogliaMinAderenza;
	}

}
