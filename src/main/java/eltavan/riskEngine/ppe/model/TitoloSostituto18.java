/*
 * Decides whether one candidate product can replace the product being sold (titoloSostituendo),
 * and adds it to that product's substitute list only if every check passes. The constructor
 * resolves the risk code through GestoreTitoli18, and init() then does the work. init() computes
 * market risk (VaR), credit risk (one-year unexpected loss as a percentage) and a liquidity
 * bucket, and compares each against the replaced product's values. It then runs the catalogue,
 * network, lot, blacklist, allocability and risk-profile checks. Every check's result is kept as a
 * flag, and the flags are combined in a single final condition, so a failed check does not stop
 * the later ones.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi18;
import it.eltavan.ppe.gestori.GestoreTitoli18;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita18;
import eltavan.utility.RiskEngineException;

public class TitoloSostituto18 extends TitoloSostituto {
	
	private static final Logger LOGGER = Logger.getLogger(TitoloSostituto18.class);
		
	/**
	 * codiceRischioTitoloSostituto is set here only when product parameters are given; with null
	 * it stays as the superclass left it.
	 */
	public TitoloSostituto18(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto) throws RiskEngineException {
		super(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);

		if (ppTitoloSostituto != null) {
			this.codiceRischioTitoloSostituto = GestoreTitoli18.getInstance().getIsin(ppTitoloSostituto);
		}
	}
			
	public void init() throws RiskEngineException {		
		// The catalogue code is the text before the separator, for example "ABC" from "ABC" +
		// separator + "X". A code without the separator makes indexOf return -1, and substring(0,
		// -1) then throws.
		int i = codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore());
		String cc = codiceTitoloSostituto.substring(0, i);
		ParametriCatalogoSuitabilityI ps = GestoreSuitability.getInstance().getParametroCatalogo(cc);		
		// Only records the complexity result; unlike the subclass for version 21, a failure here
		// does not end init().
		this.setComplessitaCommercialeCompatibile( new CheckComplessita18().isComplessitaOK(richiesta53, ps) );
					
		Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituto);
		// Measures must be computed with the request's calculation parameters before getMisure()
		// is read. If they stay null, rischioMercato keeps its previous value and no deviation is
		// stored.
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
		if(titolo.getMisure() != null){
			this.rischioMercato = titolo.getMisure().getVarp();
			this.setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato() - titoloSostituendo.getRischioMercato()));
		}
		
		// Exposure is fixed at 1 because only the percentage measure is read; multiplying by 100
		// turns 0.025 into 2.5, on the same scale as the replaced product's credit risk.
		SaldoIsr saldo = new SaldoIsr();
		saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituto));		
		saldo.setValoreEsp(1);
		saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
		if (saldo.getMisureIsrSaldo() != null ) {
			this.rischioCredito = saldo.getMisureIsrSaldo().getUl1y_perc() * 100.0;
			this.setScostamentoDaRischioCreditoTitoloSostituendo(Math.abs(getRischioCredito() - titoloSostituendo.getRischioCredito()));
		}
		
		LOGGER.debug("Rischio mercato sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioMercato());
		LOGGER.debug("Rischio mercato sostituto " + codiceTitoloSostituto + ": " + rischioMercato);
		LOGGER.debug("Rischio credito sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioCredito());
		LOGGER.debug("Rischio credito sostituto " + codiceTitoloSostituto + ": " + rischioCredito);
		LOGGER.debug("Priorita' sostituto " + codiceTitoloSostituto + ": " + priorita);
		
		// The candidate passes when its risk is at most the replaced product's risk scaled by the
		// coefficient: with 4.0 and a coefficient of 1.1 the limit is 4.4, so 4.2 passes. The flag
		// is only ever set to true here.
		if (this.getRischioMercato() <= titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST.doubleValue()) {						
			this.rischioMercatoCompatibileConTitoloSotituendo=true;
		}
		
		if (this.getRischioCredito() <= titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST.doubleValue()) {
			this.setRischioCreditoCompatibileConTitoloSotituendo(true);
		}
		
		// The bucket is computed from the replaced holding's countervalue and delta. The cast
		// requires the configured singleton to be GestoreProdottiSostitutivi18, otherwise it
		// throws ClassCastException.
		this.setBucketControlloLiquidabilita( ((GestoreProdottiSostitutivi18)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(richiesta53, parametriProdotto, titoloSostituendo.getTitoloInEssereSostitutivi().getCtv(), titoloSostituendo.getTitoloInEssereSostitutivi().getCtvDelta(), 0.0) );
		
		// A lower or equal bucket than the replaced product's counts as compatible.
		if (this.getBucketControlloLiquidabilita() <= titoloSostituendo.getBucketControlloLiquidabilita()) {
			this.setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(true);
		}
		
		it.eltavan.paaengine.model.impl.Titolo tSostituto = GestoreMappatura.getInstance().getTitolo(codiceRischioTitoloSostituto);
		// Without a mapping, init() returns before the mapping, identity, network, blacklist and
		// allocability checks run, and the candidate is never added.
		if (tSostituto == null){
			LOGGER.debug("Mappatura titolo " + codiceRischioTitoloSostituto + " non presente, skip");
			return;
		}
		// The share of allocation weight in "other" asset types must not exceed the configured
		// maximum; a null allocation list yields 1, which fails any maximum below 1.
		double perMappaturaAltro = calcolaPercentualeMappaturaAltro(tSostituto.getAssetAllocation().getAssetAllocationItem());
		if (perMappaturaAltro <= PPEVariablesI.MAX_PERC_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue()) {
			setMappaturaCompatibile(true);
		}		
		
		// A candidate with the same risk code as the replaced product, compared
		// case-insensitively, is marked as not different and so is excluded.
		if (codiceRischioTitoloSostituendo!=null && codiceRischioTitoloSostituto!=null && codiceRischioTitoloSostituendo.equalsIgnoreCase(codiceRischioTitoloSostituto)) {
			titoloSostitutoDiversoDaSostituendo=false;
		}
				
		verificaTitoloInVendita(richiesta53, parametriProdotto.getId().getCodiceInterno());
		
		verificaTitoloCompatibileConVincoliEsclusioneInRichiesta(richiesta53, codiceTitoloSostituto, parametriProdotto, false);
		
		determinaCompatibilitaLottiMinimi();	
		
		determinaCompatibilitaRete();
		
		// A product without parameters counts as blacklisted.
		setTitoloBlackList(parametriProdotto == null || parametriProdotto.isSelectable("ISBLACKLIST", "1"));
		// && binds tighter than ||: a product is allocable if its status is the allocable value,
		// or if manual allocation of substitutes is enabled and its status is the manual value.
		// Null parameters mean not allocable.
		boolean alloc = parametriProdotto == null ? false : (PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(parametriProdotto.getStatus()) || PPEVariablesI.SOST_ALLOC_MAN.booleanValue() && PAAEngineVariablesI.VALORE_ALLOCABILE_MANUALE.getValue().equalsIgnoreCase(parametriProdotto.getStatus()));
		boolean compatibileFiltroRischio = GestoreTitoli18.compatibilePerProfiloRischio(parametriProdotto, codiceTitoloSostituto, richiesta53.getParametriMifid().getRischio());

		LOGGER.debug("isRischioMercatoCompatibileConTitoloSotituendo: " + isRischioMercatoCompatibileConTitoloSotituendo());
		LOGGER.debug("isRischioCreditoCompatibileConTitoloSotituendo: " + isRischioCreditoCompatibileConTitoloSotituendo());
		LOGGER.debug("isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo: " + isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo());
		LOGGER.debug("isTitoloSostitutoDiversoDaSostituendo: " + isTitoloSostitutoDiversoDaSostituendo());
		LOGGER.debug("isLottiMinimiCompatibiliConTitoloSostituendo: " + isLottiMinimiCompatibiliConTitoloSostituendo());
		LOGGER.debug("isTitoloDaVendereParzialmente: " + isTitoloDaVendereParzialmente());
		LOGGER.debug("isTitoloDaVendereTotalmente: " + isTitoloDaVendereTotalmente());
		LOGGER.debug("isMappaturaCompatibile: " + isMappaturaCompatibile() + " (percentuale mappata su altro: " + perMappaturaAltro + ")");
		LOGGER.debug("isTitoloCompatibilePerRete: " + isTitoloCompatibilePerRete());
		LOGGER.debug("isTitoloInPtfInEssere: " + isTitoloInPtfInEssere());
		LOGGER.debug("isTitoloBlackList: " + isTitoloBlackList());
		LOGGER.debug("isTitoloAllocabile: " + alloc);
		LOGGER.debug("isTitoloCompatibileFiltroRischio: " + compatibileFiltroRischio);
		
		// Every flag must hold. Only then are adherence computed and the candidate appended, so
		// the list holds only fully compatible substitutes.
		if (compatibileFiltroRischio &&
				isComplessitaCommercialeCompatibile() &&
				isRischioMercatoCompatibileConTitoloSotituendo() &&
				isRischioCreditoCompatibileConTitoloSotituendo() &&
				isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo() &&	
				isTitoloSostitutoDiversoDaSostituendo() &&
				isLottiMinimiCompatibiliConTitoloSostituendo() &&			
				!isTitoloDaVendereParzialmente() &&
				!isTitoloDaVendereTotalmente() &&
				isTitoloCompatibileConVincoliEsclusioneInRichiesta() &&
				isTitoloCompatibilePerRete() &&
				!isTitoloInPtfInEssere() && 
				!isTitoloBlackList() &&
				isMappaturaCompatibile() &&
				alloc) {
			calcolaAderenza(richiesta53, titoloSostituendo, this);	
			titoloSostituendo.getListaTitoliSostituti().add(this);
		}
	}
	
	/**
	 * The candidate counts as available on the network when parameters exist for its catalogue
	 * code, the request's bank code, "1" and the request's service. The flag is only set to true,
	 * never reset.
	 */
	protected void determinaCompatibilitaRete() {
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		String ms = richiesta53.getParametriMifid().getServizio();
		
		GestoreProdottiPPEAbstract gp = GestoreProdottiPPEAbstract.getInstance();
		ParametriProdotto ppBrMds = gp.getParametriProdottoPerPerBrGbMds(codiceTitoloSostituto.substring(0, codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore())), codiceBanca, "1", ms);
			
		if (ppBrMds != null){
			titoloCompatibilePerRete = true;
		}
	}
	
	/**
	 * Sums the weights of items whose asset type is in the "other" list: weights 0.3 (other) and
	 * 0.7 (equity) give 0.3. An empty list gives 0. Each item must be an AssetAllocationItem for
	 * the cast to succeed.
	 */
	private double calcolaPercentualeMappaturaAltro(List<AssetAllocationItemType> assetAllocationList) {
		if (assetAllocationList==null){
			return 1;
		}
		
		double p = 0;
		for (AssetAllocationItemType aai : assetAllocationList){
			if (GestoreAssetType.getInstance().getAssetTypeAltroList().contains(((it.eltavan.paaengine.model.impl.AssetAllocationItem)aai).getAssetType())){
				p += aai.getPeso();
			}			
		}
		
		return p;
	}	
}
