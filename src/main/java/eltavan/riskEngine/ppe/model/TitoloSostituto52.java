/*
 * Evaluates a candidate replacement for a held security under model 5.2 and, if it is accepted,
 * computes its adherence and adds it to the sold security's substitute list. Unlike the model-3
 * flow, init() runs every check without stopping early. These checks cover complexity, market and
 * credit risk, liquidity bucket, identity with the sold security, sale status, request exclusions,
 * minimum lots and network, and each one sets a flag. A single conjunction of all these flags then
 * decides acceptance. Network compatibility is always true in this model.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi52;
import it.eltavan.ppe.gestori.GestoreTitoli52;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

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
 * 
 * Classe utilizzata per rappresentare un titolo sostituto nel contesto del procedimento di calcolo PPE con misure calcolate
 * con il modello 5.2.
 * La classe si occupa di raccogliere e gestire tutte le informazioni necessarie ad analizzare la compatibilita'
 * di un prodotto candidato come sostituto di un certo titolo in esere.
 * 
 */
public class TitoloSostituto52 extends TitoloSostituto {
	
	private static final Logger logger = Logger.getLogger(TitoloSostituto52.class);
	
	/**
	 * The risk code is resolved through GestoreTitoli52 only when product parameters are present.
	 */
	public TitoloSostituto52(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto) throws RiskEngineException {
		super(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
		
		if(ppTitoloSostituto != null)
			this.codiceRischioTitoloSostituto = GestoreTitoli52.getInstance().getIsin(ppTitoloSostituto);
	}
	
	@Override
	protected void determinaCompatibilitaRete() {
		//il titolo sostituto e' sempre considerato compatibile per rete
		this.titoloCompatibilePerRete = true;
	}
	
	/**
	 * Crea il titolo sostituto,ne imposta le informazioni, ne esegue il controllo liquidabilita' 
	 * rispetto al titolo sostituendo, calcola l'aderenza
	 */
	@Override
	public void init() throws RiskEngineException {
		// The text before the first separator is passed as the code for the commercial-complexity
		// check against the request.
		int i = codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore());
		String cc = codiceTitoloSostituto.substring(0, i);
		setComplessitaCommercialeCompatibile(GestoreTitoli.getInstance().isComplessitaCommercialeCompatibile(richiesta53, cc));
		
		final Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituto);
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
		if(titolo.getMisure() != null) {
			// Market risk here comes from getCVarp, and the deviation from the sold security is an
			// absolute difference, so it is never negative.
			rischioMercato = titolo.getMisure().getCVarp();
			
			setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato() - titoloSostituendo.getRischioMercato()));
		}
		
		SaldoIsr saldo = new SaldoIsr();
		saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituto));			
		// Credit measures are computed on a unit exposure, and getEl1y_perc is then multiplied by
		// 100; for example, 0.02 becomes 2.
		saldo.setValoreEsp(1);
		saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
		if(saldo.getMisureIsrSaldo()!=null){
			rischioCredito = saldo.getMisureIsrSaldo().getEl1y_perc() * 1e2;
			
			setScostamentoDaRischioCreditoTitoloSostituendo(Math.abs(getRischioCredito() - titoloSostituendo.getRischioCredito()));
		}
		
		logger.debug("Rischio mercato sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioMercato());
		logger.debug("Rischio mercato sostituto " +codiceTitoloSostituto + ": " +rischioMercato);
		logger.debug("Rischio credito sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioCredito());
		logger.debug("Rischio credito sostituto " +codiceTitoloSostituto + ": " +rischioCredito);
		logger.debug("Priorita' sostituto " +codiceTitoloSostituto + ": " +priorita);

		// Each risk and bucket flag is only ever set to true here, so a candidate that fails a
		// check keeps the flag's inherited value.
		if(getRischioMercato() <= titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST.doubleValue()) {
			rischioMercatoCompatibileConTitoloSotituendo = true;
		}
		if(getRischioCredito() <= titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST.doubleValue()) {
			setRischioCreditoCompatibileConTitoloSotituendo(true);
		}
		
		// The bucket is computed with the sold holding's counter-value and delta, and a candidate
		// passes when its bucket is not greater than the sold security's bucket.
		setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi52)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(richiesta53, parametriProdotto, titoloSostituendo.getTitoloInEssereSostitutivi().getCtv(), titoloSostituendo.getTitoloInEssereSostitutivi().getCtvDelta(), 0));
		if(getBucketControlloLiquidabilita() <= titoloSostituendo.getBucketControlloLiquidabilita()) {
			setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(true);
		}
		
		//Controllo se effettivamente il titolo che si sta analizzando come sostituto corrisponde al titolo sostituendo, nel qual caso lo escludo
		if(codiceTitoloSostituto!= null && codiceTitoloSostituendo!= null && 
		   codiceTitoloSostituto.startsWith(codiceTitoloSostituendo + new SaldoSuitability().getSeparatore() + codiceRischioTitoloSostituto)) {
			titoloSostitutoDiversoDaSostituendo = false;
		}
		
		// It must run before the final condition, which reads isTitoloDaVendereParzialmente and
		// isTitoloDaVendereTotalmente.
		verificaTitoloInVendita(richiesta53, parametriProdotto.getId().getCodiceInterno());
		
		verificaTitoloCompatibileConVincoliEsclusioneInRichiesta(richiesta53, codiceTitoloSostituto, parametriProdotto, false);
		
		// Lot and network checks run last so that their flags are set before they are logged and
		// combined below.
		determinaCompatibilitaLottiMinimi();
		determinaCompatibilitaRete();
		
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
		
		// All ten conditions must hold; the candidate must also not be partially or totally for
		// sale and not already in the current portfolio.
		if(isComplessitaCommercialeCompatibile() &&
		   isRischioMercatoCompatibileConTitoloSotituendo() &&
		   isRischioCreditoCompatibileConTitoloSotituendo() &&
		   isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo() &&
		   isTitoloSostitutoDiversoDaSostituendo() && 
		   isLottiMinimiCompatibiliConTitoloSostituendo() &&
		   !isTitoloDaVendereParzialmente() && !isTitoloDaVendereTotalmente() &&
		   isTitoloCompatibileConVincoliEsclusioneInRichiesta() && 
		   isTitoloCompatibilePerRete() &&
		   !isTitoloInPtfInEssere()) {
			// Adherence is computed only for accepted candidates and, unlike model 3, is not
			// compared with a minimum before the candidate is added.
			calcolaAderenza(richiesta53, titoloSostituendo, this);
			titoloSostituendo.getListaTitoliSostituti().add(this);
		}
	}
	
}
