/*
 * Supplies the session-dependent picking parameters for service 8 from the Richiesta51 inside each
 * message. Product count is unlimited under the core-satellite algorithm and otherwise comes from
 * request and strategy limits. Credit risk is zero. Market risk is the request's own VaR target
 * after range checks, and the request-based adherence threshold is zero.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.utility.RiskEngineException;

/**
 * Implementa la classe gestore dei parametri dipendenti dalla sessione di operatività parametrizzati per il servizio 8.
 *
 */
public class GestoreParametriSessionePicking8 extends GestoreParametriSessionePickingAbstract {

	@Override
	public void caricaParametri() {
		// Non ci sono parametri da caricare
	}

	/**
	 * The returned count includes the products already kept.
	 */
	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// Con l'algoritmo core-satellite il numero di prodotti non viene limitato
		if(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue().equalsIgnoreCase(richiesta51.getStrategiaEffettiva().getAlgoritmoPPE()))
			return Integer.MAX_VALUE;

		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		int numMassimoProdotti = richiesta51.getNumMassimoProdotti();
		// Without the flag, a request value other than -1 replaces the strategy limit even when it
		// is larger.
		int numMassimoProdottiStrategia = richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate();
		
		// When the flag is on, the tighter of the request and strategy limits applies.
		// -1 in the request means no limit was given.
		if(PPEVariablesI.NUMERO_MASSIMO_MIN_RICHIESTA_STRATEGIA.booleanValue()){				
			numMassimoProdotti = (numMassimoProdotti == -1 ? Integer.MAX_VALUE :numMassimoProdotti);
			// Example: request -1 and strategy 15 give 15, plus 3 kept products for 18. Request 10
			// gives 10 plus 3, so 13.
			int numMassimoMin = Math.min(numMassimoProdotti,numMassimoProdottiStrategia);
			return numMassimoMin+numProdottiInMantengo;
		} else 
			return (numMassimoProdotti != -1) ? numMassimoProdotti + numProdottiInMantengo : numMassimoProdottiStrategia + numProdottiInMantengo;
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
	
	// Il rischio di credito vale sempre zero
	@Override
	public double determinaRischioCredito() {
		return 0D;
	}
	
	// Il rischio di credito vale sempre zero
	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		return 0D;	
	}
	
	@Override
	public double determinaRischioMercato(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// The target is expected as a fraction. 0 reports VAR_TARGET_ASSENTE and any value above 1
		// reports VAR_TARGET_NON_AMMISSIBILE.
		double varTarget = richiesta51.getVarTarget();										
		if (varTarget == 0D )	{
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VAR_TARGET_ASSENTE);
		} 
		
		if (varTarget > 1D )	{
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VAR_TARGET_NON_AMMISSIBILE);
		}
		// Returned as given, with no division by 100.
		return varTarget;
	}

	@Override
	public double determinaRischioLiquidita(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta(); 
		// The client's liquidity threshold is a percentage turned into a fraction.
		return ClientePPEUtils.getSogliaLiqPerCliente(richiesta51) / 100D;
	}

	@Override
	public double[] determinaOrizzontiTemporali(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		return GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
	}

	@Override
	public double determinaAderenza(Richiesta51 richiesta51) throws RiskEngineException {
		return 0D;
	}
}
