/*
 * Supplies the session-dependent picking parameters for service 9 from the Richiesta51 inside each
 * message. The product cap is the request's limit when positive, else the strategy's, plus the
 * kept products. Credit and market thresholds come from the suitability parameters of the bank and
 * the MiFID risk level. Adherence is the configured minimum whether or not a request is given.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Implementa la classe gestore dei parametri dipendenti dalla sessione di operatività parametrizzati per il servizio 9.
 *
 */
public class GestoreParametriSessionePicking9 extends GestoreParametriSessionePickingAbstract {

	@Override
	public void caricaParametri() {
		// Non ci sono parametri da caricare
	}
	

	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) throws  RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		int numMassimoProdottiRichiesta = richiesta51.getNumMassimoProdotti();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		int numMassimoProdottiStrategia = richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate();
		// Any request value not above zero, such as -1 or 0, falls back to the strategy. Example:
		// request 0, strategy 12 and 2 kept products give 14.
		int numMax = (numMassimoProdottiRichiesta <= 0D) ? numMassimoProdottiStrategia : numMassimoProdottiRichiesta;
		return numMax+numProdottiInMantengo;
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
		
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		
		// Keyed by banca rete and MiFID risk level. The percentage is divided by 100, so 25
		// becomes 0.25.
		return GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100D;	
	}
	
	@Override
	public double determinaRischioMercato(Messaggio messaggio) throws RiskEngineException {
		
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		
		// Keyed by the MiFID bank code; the value is returned as read, with no division by 100.
		return GestoreSuitability.getInstance()
				.getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio())
				.getSogliaVar();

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
	
	@Override
	public double determinaAderenza(Richiesta51 richiesta51) throws RiskEngineException {
		// Ignores the request and returns the same constant as the no-argument variant.
		return PPEVariablesI.MIN_ADERENZA.doubleValue();
	}
	
	
}
