/*
 * Supplies picking-session parameters in the same shape as the other strategy classes, and casts
 * each Messaggio request to Richiesta51. It differs in three points. The market threshold is
 * chosen per holding-period bucket and is returned without dividing by 100. The product cap counts
 * the balances of the kept portfolio. Adherence is the configured minimum whatever the request.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreParametriSessionePicking2 extends GestoreParametriSessionePickingAbstract{
	
	@Override
	public void caricaParametri() {
		// Nulla da caricare
	}

	@Override
	public double determinaRischioMercato(Messaggio messaggio) throws RiskEngineException {
		// The MiFID prevailing holding period is first mapped to a bucket, and the profile's VaR
		// threshold for that bucket is returned as is. Credit and liquidity thresholds are divided
		// by 100.
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		//resituisco la soglia del profilo di tolleranza:
		return GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio())
					.getSogliaVarPerHP(GestoreSuitability.getInstance().getBucketPerHPPrevalente(richiesta51.getParametriMifid().getHpPrevalente()));

	}

	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		//resituisco la soglia del profilo di tolleranza:
		return GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC()/100;

	}

	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		Strategia strategia = richiesta51.getStrategiaEffettiva();

		//Numero massimo: posizioni in mantengo più il maggiore fra MIN_NUM_PZ_INDELTA
		//e il massimo di posizioni allocate previsto dalla strategia.
		
		int nMan = richiesta51.getPtfMantengo().getSaldi().size();
		int nMaxPtf = strategia.getMaxPosizioniAllocate();
		// Equivalent to nMan plus the larger of the two limits. For example, 2 kept balances,
		// MIN_NUM_PZ_INDELTA of 5 and a strategy maximum of 3 give 7.
		return Math.max(PPEVariablesI.MIN_NUM_PZ_INDELTA+nMan,nMaxPtf+nMan);
	}
	
	@Override
	public double calcolaPercMinAllocazione() {
		// utilizzo del default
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
		// Returns a fixed zero; the Messaggio overload reads the tolerance profile.
		return 0.d;
	}

	@Override
	public double determinaRischioLiquidita(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		return ClientePPEUtils.getSogliaLiqPerCliente(richiesta51) / 100;
	}
	
	@Override
	public double[] determinaOrizzontiTemporali(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		return GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
	}
	
	@Override
	public double determinaAderenza(Richiesta51 richiesta51) throws RiskEngineException {
		// The request is ignored, so this gives the same value as the no-argument version.
		return PPEVariablesI.MIN_ADERENZA.doubleValue();
	}
}
