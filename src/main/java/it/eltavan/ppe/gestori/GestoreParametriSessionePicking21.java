/*
 * Supplies the session-dependent picking parameters for service 21, reading each value from the
 * Richiesta51 carried by a Messaggio, or from engine configuration constants. Every method that
 * takes a message casts its request to Richiesta51, so callers must pass a message holding that
 * type. Risk thresholds come from the suitability parameters of the bank and the client's MiFID
 * risk level; credit and liquidity are divided by 100, and market risk is too. The adherence
 * threshold first maps the current portfolio and the model portfolio into asset allocations. It
 * then measures how closely they match, looks up an adherence band and applies that band's
 * algorithm.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Implementa la classe gestore dei parametri dipendenti dalla sessione di operatività parametrizzati per il servizio 21.
 *
 */
public class GestoreParametriSessionePicking21 extends GestoreParametriSessionePickingAbstract {

	/**
	 * Used only to trace which adherence branch was taken.
	 */
	private static final Logger	logger	= Logger.getLogger(GestoreParametriSessionePicking21.class);
	
	@Override
	public void caricaParametri() {
		// Non ci sono parametri da caricare.
		
	}

	/**
	 * The product cap grows with the free investable amount and is bounded by the strategy and the
	 * request. Example: original amount 100000 with 20000 kept gives 80000; a lot of 25000 gives
	 * ceil(3.2)=4 lots; 3 positions per lot gives 12; a strategy cap of 10 gives nMax 10. A
	 * request limit of 8 then gives 8, and 2 kept products make the result 10.
	 */
	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) throws  RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		
		// Only the part of the investable amount not already covered by the kept positions can
		// open new positions.
		double componenteLibera = richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo();

		double lottoRicchezzaAggiuntivaInvestibile = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numeroMassimoPosizioni = strategia.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		int maxCap = strategia.getMaxPosizioniAllocate();
		
		// A partly used lot counts as a whole one because of the ceil. The cast to int happens
		// after the strategy cap is applied.
		int nMax = (int)Math.min(Math.ceil(componenteLibera/lottoRicchezzaAggiuntivaInvestibile) * numeroMassimoPosizioni,maxCap);
		
		int numMassimoProdottiRichiesta = richiesta51.getNumMassimoProdotti();
		// -1 means the request sets no limit, so only the strategy-derived cap applies. Any other
		// value, 0 included, is compared with nMax.
		if(numMassimoProdottiRichiesta==-1) {
			return nMax+numProdottiInMantengo;
		}
		else {
			return Math.min(nMax, numMassimoProdottiRichiesta)+numProdottiInMantengo;
		}
	}

	@Override
	public double calcolaPercMinAllocazione() {
		return PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
	}

	@Override
	public String determinaIdChiamata(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		return richiesta51.getIdChiamata();
	}

	@Override
	public double determinaAderenza() {
		return PPEVariablesI.MIN_ADERENZA.doubleValue();
	}
	
	// Senza messaggio il rischio di credito vale sempre zero
	@Override
	public double determinaRischioCredito() {
		return 0D;
	}
	
	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		
		// Credit thresholds are keyed by the picking parameters' banca rete and the MiFID risk
		// level. The stored percentage is divided by 100, so 30 becomes 0.30.
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		
		return GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100D;	
	}
	
	@Override
	public double determinaRischioMercato(Messaggio messaggio) throws RiskEngineException {
		
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// Unlike credit risk, the parameters here are looked up by the MiFID bank code.
		return GestoreSuitability.getInstance()
				.getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio())
				.getSogliaVar() / 100D;
	}

	@Override
	public double determinaRischioLiquidita(Messaggio messaggio) {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta(); 
		return ClientePPEUtils.getSogliaLiqPerCliente(richiesta51) / 100D;
		
	}

	@Override
	public double[] determinaOrizzontiTemporali(Messaggio messaggio) {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();			
		return GestorePPEUtils.settaOrizzontiTemporali(richiesta51);

	}	
	
	/**
	 * Returns the minimum adherence that a proposed portfolio must reach, derived from how closely
	 * the current portfolio already matches the model portfolio.
	 */
	@Override
	public double determinaAderenza(Richiesta51 richiesta51) throws RiskEngineException {
		// Asset type old
		PtfIsr ptfOld = richiesta51.getPtfInEssere();
		// An empty current portfolio is looked up as adherence 0 with the default band code, and
		// that band's red threshold is returned directly.
		boolean pftOldVuotoOcc=GestorePPEUtils.isPtfVuotoOcc(ptfOld);
		
		if(pftOldVuotoOcc){
			//Portafoglio vuoto
			FasciaAderenza fasciaAd = GestoreAssetAllocationPPE.getInstance().detFasciaAd(richiesta51, 0D,PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue(), -1D);
			if (fasciaAd == null)
				GestoreErrori21.getInstance().generaEccezione("R43_3");
			logger.debug("Algoritmo Aderenza 0");
			return fasciaAd.getSogliaRossa();
		}
		
		//Portafoglio NON vuoto
		double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
		
		// The current portfolio is mapped onto PAA asset allocation items weighted by its total
		// countervalue.
		List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfOld, ctvPtfOld);
		AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
		allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);
		
		// Asset type target
		PtfIsr pftTargetAssetType = new PtfIsr();
		AssetAllocation aaPtfAssetType= new AssetAllocation();
				
		PortafoglioModelloPPE ptfModPPEAssetType =  richiesta51.getPtfModello();
		for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(pi.getCodice());
			s.setTerzoCodice(pi.getCodice());
			s.setValore(pi.getPeso());
			pftTargetAssetType.add(s);
		}		
		
		// Each model item's code and weight feed the target allocation used in the comparison.
		List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
		for (PortafoglioItemType pit : lm) {
			aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
		}
					
		// Calcola l'aderenza del portafoglio in essere rispetto al modello e la relativa fascia di aderenza
		int limiteAderenza = 2;
		// Compares current and target allocations with limit 2.
		double aderenzaOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza);
		// No band code is passed here, so the band is chosen from the measured adherence alone.
		FasciaAderenza fasciaAd = GestoreAssetAllocationPPE.getInstance().detFasciaAd(richiesta51, aderenzaOld,null, -1D);	
		if (fasciaAd == null)
			GestoreErrori21.getInstance().generaEccezione("R43_3");
		String algoritmo = fasciaAd.getAlgoritmoAderenza();
		
		// Algorithm codes are matched case-insensitively. Codes outside the four known ones report
		// R43_4.
		boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);	
		boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		
		double sogliaMinAderenza=0D;
		
		if (alg1) {
			logger.debug("Algoritmo Aderenza 1");
			sogliaMinAderenza=aderenzaOld;
		} else if (alg2) {
			logger.debug("Algoritmo Aderenza 2");
			// The threshold drops by the band's decrement but never below the band floor. Example:
			// adherence 0.80, decrement 0.10 and floor 0.75 give max(0.70, 0.75)=0.75.
			sogliaMinAderenza=Math.max(aderenzaOld - fasciaAd.getDecremento(),fasciaAd.getSogliaAderenza());
		} else if (alg3) {
			logger.debug("Algoritmo Aderenza 3");
			// As in algorithm 2, but also capped at the current adherence. Example: adherence
			// 0.60, decrement 0.10 and floor 0.70 give max(0.50, 0.70)=0.70, then min(0.60,
			// 0.70)=0.60.
			sogliaMinAderenza=Math.min(aderenzaOld, Math.max(aderenzaOld - fasciaAd.getDecremento(),fasciaAd.getSogliaAderenza()));
		} else if (alg4) {
			logger.debug("Algoritmo Aderenza 4");
			sogliaMinAderenza = Math.max(aderenzaOld - fasciaAd.getDecremento(),fasciaAd.getSogliaAderenza());
		} else
			GestoreErrori21.getInstance().generaEccezione("R43_4");
	
		// A tolerance margin is added and the result is capped at 1. Example: 0.98 plus a 0.05
		// margin gives 1.
		return Math.min(sogliaMinAderenza + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue(),1D);
	}
}
