/*
 * Decides whether one candidate security may replace a given security and, if every check passes,
 * computes its adherence and adds it to that security's list of substitutes. The constructor takes
 * the candidate's risk code from its product parameters, and init fills in inherited risk figures
 * and flags before a final conjunction reads them. Market risk here is VaRp and complexity is
 * judged by GestoreTitoli. A mapping check requires both securities to map to exactly one
 * asset-allocation item with the same code. The candidate's product status must also be allocable,
 * and there is no single-security credit threshold, complexity-class comparison, GP check or
 * product-type check.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi14;
import it.eltavan.ppe.gestori.GestoreTitoli14;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import java.util.Arrays;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * The Class TitoloSostituto14.
 */
public class TitoloSostituto14 extends TitoloSostituto {
	
	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(TitoloSostituto14.class);
	
	/**
	 * Instantiates a new titolo sostituto14.
	 * 
	 * @param richiesta53
	 *            the richiesta53
	 * @param titoloSostituendo
	 *            the titolo sostituendo
	 * @param codiceTitoloSostituto
	 *            the codice titolo sostituto
	 * @param ppTitoloSostituto
	 *            the pp titolo sostituto
	 * @throws RiskEngineException
	 *             the risk engine exception
	 */
	public TitoloSostituto14 ( Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto ) throws RiskEngineException {
		super(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
		if (ppTitoloSostituto != null) {
			// When no product parameters are given, the risk code keeps whatever the superclass
			// constructor set.
			codiceRischioTitoloSostituto = GestoreTitoli14.getInstance().getIsin(ppTitoloSostituto);
		}
	}
	
	/**
	 * Inits the titolo sostituto.
	 * 
	 * @throws RiskEngineException
	 *             the risk engine exception
	 */
	@Override
	public void init () throws RiskEngineException {
		// Calcolo exante
		int i = codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore());
		// The catalogue code is the part before the separator. If the separator is missing,
		// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		String cc = codiceTitoloSostituto.substring(0, i);
		// Complexity compatibility comes from the request and the catalogue code through
		// GestoreTitoli, with no comparison against the replaced security's class.
		setComplessitaCommercialeCompatibile(GestoreTitoli.getInstance().isComplessitaCommercialeCompatibile(richiesta53, cc));
		Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituto);
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
		if (titolo.getMisure() != null) {
			// The VaRp measure is used here, and the deviation is an absolute difference, so 3.0
			// against 4.5 gives 1.5. With no measures, rischioMercato keeps its inherited value.
			rischioMercato = titolo.getMisure().getVarp();
			setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato() - titoloSostituendo.getRischioMercato()));
		}
		SaldoIsr saldo = new SaldoIsr();
		saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituto));
		saldo.setValoreEsp(1);
		saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
		if (saldo.getMisureIsrSaldo() != null) {
			// The credit measure is multiplied by 100 for a unit exposure, so 0.02 becomes 2.0.
			// With no measures, the credit risk and its deviation keep their inherited values.
			rischioCredito = saldo.getMisureIsrSaldo().getUl1y_perc() * 100;
			setScostamentoDaRischioCreditoTitoloSostituendo(Math.abs(getRischioCredito() - titoloSostituendo.getRischioCredito()));
		}
		// MASSIMA COMPATIBILITA': il titolo sostituto deve avere una classificazione Ai uguale al titolo sostituendo.
		// In caso di MC non compatibile, il titolo sostituto viene scartato
		it.eltavan.paaengine.model.impl.Titolo tSostituendo = GestoreMappatura.getInstance().getTitolo(titoloSostituendo.getCodiceRischioTitoloSostituendo()); // ottengo il titolo completo dalla mappatura con l'ISIN del titolo sostituendo
		// esattamente un alloc item
		if (tSostituendo == null) {
			// A sostituendo with no mapping is a mapping mismatch, which rejects the candidate.
			setMappaturaCompatibile(false);
		} else if (tSostituendo.getAssetAllocation().getAssetAllocationItem().size() != 1) {
			// Zero or several items both count as a mapping mismatch, which rejects the candidate.
			logger.debug("ATTENZIONE: Errore nella mappatura del titolo sostituendo " + codiceTitoloSostituendo + ": " + Arrays.toString(tSostituendo.getAssetAllocation().getAssetAllocationItem().toArray()));
			setMappaturaCompatibile(false);
		} else {
			// The size check above guarantees exactly one item, so index 0 is the only one.
			AssetAllocationItem aaiSostituendo = (AssetAllocationItem) tSostituendo.getAssetAllocation().getAssetAllocationItem().get(0); // HP: un alloc item
			it.eltavan.paaengine.model.impl.Titolo tSostituto = GestoreMappatura.getInstance().getTitolo(codiceRischioTitoloSostituto); // ottengo il titolo completo dalla mappatura con l'ISIN del titolo sostituto
			// A substitute with no mapping is a mismatch too, which rejects the candidate.
			if (tSostituto == null) {
				setMappaturaCompatibile(false);
			} else if (tSostituto.getAssetAllocation().getAssetAllocationItem().size() != 1) {
				logger.debug("ATTENZIONE: Errore nella mappatura del titolo sostituto " + codiceTitoloSostituto + ": " + Arrays.toString(tSostituto.getAssetAllocation().getAssetAllocationItem().toArray()));
				setMappaturaCompatibile(false);
			} else {
				AssetAllocationItem aaiSostituto = (AssetAllocationItem) tSostituto.getAssetAllocation().getAssetAllocationItem().get(0);
				// The two codes must be equal, and unlike the risk-code comparison below this one
				// is case-sensitive.
				setMappaturaCompatibile(aaiSostituto.getCodice().equals(aaiSostituendo.getCodice()));
				logger.debug("Mappatura titolo sostituendo " + codiceTitoloSostituendo + ": " + aaiSostituendo.getCodice());
				logger.debug("Mappatura titolo sostituto " + codiceTitoloSostituto + ": " + aaiSostituto.getCodice());
			}
		}
		logger.debug("Rischio mercato sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioMercato());
		logger.debug("Rischio mercato sostituto " + codiceTitoloSostituto + ": " + rischioMercato);
		logger.debug("Rischio credito sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioCredito());
		logger.debug("Rischio credito sostituto " + codiceTitoloSostituto + ": " + rischioCredito);
		logger.debug("Priorita' sostituto " + codiceTitoloSostituto + ": " + priorita);
		// The market-risk limit is the replaced security's risk times a coefficient. For example,
		// 5.0 × 1.2 gives 6.0, so 5.8 passes. The flag is only ever set to true here.
		if (getRischioMercato() <= titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST.doubleValue()) {
			rischioMercatoCompatibileConTitoloSotituendo = true;
		}
		if (getRischioCredito() <= titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST.doubleValue()) {
			// Credit risk uses its own coefficient in the same way, and an equal value passes.
			setRischioCreditoCompatibileConTitoloSotituendo(true);
		}
		// The bucket is computed from the replaced position's countervalue and delta, and one
		// lower than or equal to the replaced bucket is compatible.
		setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi14) GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(richiesta53, parametriProdotto, titoloSostituendo.getTitoloInEssereSostitutivi().getCtv(),
				titoloSostituendo.getTitoloInEssereSostitutivi().getCtvDelta(), 0.0));
		if (getBucketControlloLiquidabilita() <= titoloSostituendo.getBucketControlloLiquidabilita()) {
			setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(true);
		}
		// Risk codes are compared ignoring case. If either code is null, the flag keeps its
		// previous value.
		if (codiceRischioTitoloSostituendo != null && codiceRischioTitoloSostituto != null && codiceRischioTitoloSostituendo.equalsIgnoreCase(codiceRischioTitoloSostituto)) {
			titoloSostitutoDiversoDaSostituendo = false;
		}
		// Controllo per verificare se un titolo e' in vendita
		verificaTitoloInVendita(richiesta53, parametriProdotto.getId().getCodiceInterno());
		// Controllo dei vincoli di esclusione inseriti nella richiesta
		verificaTitoloCompatibileConVincoliEsclusioneInRichiesta(richiesta53, codiceTitoloSostituto, parametriProdotto, false);
		// These helpers set inherited flags read by the final test, so they must run first.
		determinaCompatibilitaLottiMinimi();
		determinaCompatibilitaRete();
		// Controllo titolo in black list
		setTitoloBlackList(parametriProdotto == null || parametriProdotto.isSelectable("ISBLACKLIST", "1"));
		// Recupero lo stato di allocabile del titolo sostitutivo
		boolean alloc = (parametriProdotto != null && (PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(parametriProdotto.getStatus()) || (PPEVariablesI.SOST_ALLOC_MAN.booleanValue() && PAAEngineVariablesI.VALORE_ALLOCABILE_MANUALE.getValue().equalsIgnoreCase(parametriProdotto
				.getStatus()))));
		logger.debug("isRischioMercatoCompatibileConTitoloSotituendo: " + isRischioMercatoCompatibileConTitoloSotituendo());
		logger.debug("isRischioCreditoCompatibileConTitoloSotituendo: " + isRischioCreditoCompatibileConTitoloSotituendo());
		logger.debug("isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo: " + isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo());
		logger.debug("isTitoloSostitutoDiversoDaSostituendo: " + isTitoloSostitutoDiversoDaSostituendo());
		logger.debug("isLottiMinimiCompatibiliConTitoloSostituendo: " + isLottiMinimiCompatibiliConTitoloSostituendo());
		logger.debug("isTitoloDaVendereParzialmente: " + isTitoloDaVendereParzialmente());
		logger.debug("isTitoloDaVendereTotalmente: " + isTitoloDaVendereTotalmente());
		logger.debug("isTitoloCompatibileConVincoliEsclusioneInRichiesta: " + isTitoloCompatibileConVincoliEsclusioneInRichiesta());
		logger.debug("isTitoloCompatibilePerRete: " + isTitoloCompatibilePerRete());
		logger.debug("isTitoloInPtfInEssere: " + isTitoloInPtfInEssere());
		logger.debug("isTitoloBlackList: " + isTitoloBlackList());
		logger.debug("isTitoloAllocabile: " + alloc);
		// All fourteen conditions must hold. The product is allocable when its status matches the
		// allocable value, or the manual-allocable value when SOST_ALLOC_MAN is on. Null product
		// parameters make it not allocable.
		if (isComplessitaCommercialeCompatibile() && isRischioMercatoCompatibileConTitoloSotituendo() && isRischioCreditoCompatibileConTitoloSotituendo() && isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo()
				&& isTitoloSostitutoDiversoDaSostituendo() && isLottiMinimiCompatibiliConTitoloSostituendo() && !isTitoloDaVendereParzialmente() && !isTitoloDaVendereTotalmente()
				&& isTitoloCompatibileConVincoliEsclusioneInRichiesta() && isTitoloCompatibilePerRete() && !isTitoloInPtfInEssere() && !isTitoloBlackList() && isMappaturaCompatibile() && alloc) {
			// Adherence is computed only for accepted candidates, and the candidate is appended
			// without any check for duplicates.
			calcolaAderenza(richiesta53, titoloSostituendo, this);
			titoloSostituendo.getListaTitoliSostituti().add(this);
		}
	}
}
