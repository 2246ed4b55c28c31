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
 * Implementazione particolare per la gestione dei parametri del gestore
 * sessione picking, per il caso della strategia 18.
 */
public class GestoreParametriSessionePicking18 extends GestoreParametriSessionePickingAbstract{
	
	/**
	 * Failures in the adherence calculation are logged here and then replaced by fallback values.
	 */
	private static final Logger logger = Logger.getLogger(GestoreParametriSessionePicking18.class);

	
	@Override
	public void caricaParametri() {
		// Nulla da caricare
	}

	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		// Componente libera: importo investibile originale meno il controvalore in mantengo, arrotondata al centesimo
		double componenteLibera = Math.round((richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo())*100d)/100d;
	
		//Recupero i parametri dalla strategia effettiva
		double lottoRicchezzaAggiuntivaInvestibile = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numeroMassimoPosizioni = strategia.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		int maxCap = strategia.getMaxPosizioniAllocate();
		// New positions scale with the number of lots (rounded up) in the free component and are
		// capped by the strategy maximum. For example, a free component of 250000 with lot 100000,
		// 3 positions per lot and cap 10 gives ceil(2.5)*3 = 9. A free component of zero or less
		// gives no new positions.
		int globale = (int) Math.min(Math.ceil(componenteLibera / lottoRicchezzaAggiuntivaInvestibile) * numeroMassimoPosizioni, maxCap);
	
		return globale + numProdottiInMantengo;
		
	}
	
	@Override
	public double calcolaPercMinAllocazione() {
		return PAAEngineVariablesI.percInvestimentoMinimo;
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

	@Override
	public double determinaRischioCredito() {
		return 0.d;
	}
	
	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		//resituisco la soglia del profilo di tolleranza:
		return GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC()/100;
	}
	
	@Override
	public double determinaRischioMercato(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		//resituisco la soglia del profilo di tolleranza:
		return GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar()/100;
	}

	@Override
	public double determinaRischioLiquidita(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		return ClientePPEUtils.getSogliaLiqPerCliente(richiesta51)/100;
	}
	
	@Override
	public double[] determinaOrizzontiTemporali(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		return GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
	}
	
	@Override
	public double determinaAderenza(Richiesta51 richiesta51) throws RiskEngineException {
		//Determinazione della soglia minima di aderenza:
		double sogliaMinAderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();		
		
			//Calcolo l'aderenza del portafoglio in essere rispetto al portafoglio target dell'investitore
			PtfIsr ptfOld = richiesta51.getPtfInEssere();
			//Senza portafoglio in essere si usa la soglia minima
			if(ptfOld == null || ptfOld.getSaldi().isEmpty())
				return sogliaMinAderenza;
			
			// The current portfolio is mapped to asset classes using its own countervalue, so it
			// can be compared with the target weights.
			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
			List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfOld, ctvPtfOld);
			AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);
			
			AssetAllocation aaPtfAssetType = new AssetAllocation();
			//Determino il portafoglio target a livello di asset type
			PortafoglioModelloPPE ptfModPPEAssetType = richiesta51.getPtfModello();
			// If the request has no model portfolio, one is derived from the target asset classes.
			// A failure is only logged, and a still-missing target falls back to the minimum
			// threshold.
			if(ptfModPPEAssetType == null){
				try {
					ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
	            } catch (RiskEngineException e) {
	                logger.error(e);
	            }
				if(ptfModPPEAssetType == null)
					return sogliaMinAderenza;
			}
			//Costruisco il portafoglio target selezionato in formato PtfIsr (che ha il saldo)
			PtfIsr pftTargetAssetType = new PtfIsr();
			// The codice fills both codice and terzo codice, and the weight becomes the saldo
			// value, because the adherence limit is computed on a PtfIsr.
			for(PortafoglioItem pi:ptfModPPEAssetType.getAssetAllocationItem()){
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(pi.getCodice());
				s.setTerzoCodice(pi.getCodice());
				s.setValore(pi.getPeso());
				pftTargetAssetType.add(s);
			}
			
			
			// The same model items are also loaded as an AssetAllocation, which is the form
			// getAderenza51 compares against.
			List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
			for(PortafoglioItemType pit: lm)
				aaPtfAssetType.add(pit.getCodice(),pit.getPeso());			
			
			int limiteAderenza = GestoreAssetAllocationPPE.getInstance().determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);
			double aderenzaSenzaSensOld=Double.NaN;
			try{
				aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza);	
			}catch (RiskEngineException e) {
				logger.error(e);
			}
			// If the adherence cannot be computed, the current portfolio is treated as fully
			// adherent (1).
			if(Double.isNaN(aderenzaSenzaSensOld)){
				aderenzaSenzaSensOld=1.d;
			}
				
			// If the improving mode is off or the current adherence already exceeds the
			// minimum, the minimum is kept. Otherwise the threshold is the current adherence plus
			// the tolerance margin, capped at the minimum. For example, minimum 0.8, current 0.6
			// and margin 0.05 give 0.65.
			if(!PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue() || aderenzaSenzaSensOld>sogliaMinAderenza){
				logger.debug("aderenza usata (in soglia): "+sogliaMinAderenza);
				return sogliaMinAderenza;
			}else{
				logger.debug("aderenza usata (migl): "+Math.min(sogliaMinAderenza,aderenzaSenzaSensOld+PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()));
				return Math.min(sogliaMinAderenza,aderenzaSenzaSensOld+PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
			}
	}
}
