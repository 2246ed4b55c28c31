/*
 * Supplies picking-session parameters for strategy 16 requests: the product cap, the minimum
 * allocation, the call id, adherence and the credit, market and liquidity risk thresholds, and
 * time horizons. Each method that takes a Messaggio first casts its request to Richiesta51, so any
 * other request type fails with ClassCastException. Risk thresholds are read from the tolerance
 * profile that matches the request's MiFID risk level and are divided by 100. When CheckGestione16
 * reports professional management, the credit and market limits take a different path. No state is
 * kept between calls.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;

import java.util.Collections;
import java.util.List;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ProfiloTolleranzaComparator;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.utility.RiskEngineException;

/**
 * Implementazione particolare per la gestione dei parametri del gestore
 * sessione picking, per il caso della strategia 16.
 */
public class GestoreParametriSessionePicking16 extends GestoreParametriSessionePickingAbstract{
	
	
	@Override
	public void caricaParametri() {
		// Nulla da caricare
	}

	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		int numMassimoProdottiRichiesta = richiesta51.getNumMassimoProdotti();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		
		//Recupero i parametri dalla strategia effettiva
		int numMassimoProdottiStrategia = richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate();
		// A request value of zero or less falls back to the strategy's maximum; the int is
		// compared against 0.0 by widening. For example, request 0, strategy 10 and 3 kept
		// products give 13, while request 5 gives 8.
		int numMax = numMassimoProdottiRichiesta <= 0.0 ? numMassimoProdottiStrategia : numMassimoProdottiRichiesta;
		return numMax + numProdottiInMantengo;
		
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
		// Returns a fixed zero; the Messaggio overload below is the one that reads the profile.
		return 0.d;
	}

	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// For professional management, NaN is returned in place of a profile threshold.
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51))
			return Double.NaN;

		//resituisco la soglia del profilo di tolleranza:
		return GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC()/100;

	}
	
	@Override
	public double determinaRischioMercato(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51)){
			// The bank key here is the MiFID codiceBanca, while the credit threshold above uses
			// the picking bancaRete.
			ParametriSuitabilityI parametriSuitability = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca());
			List<ProfiloTolleranzaI> profiliTolleranza = parametriSuitability.getProfiliTolleranza();
			// Collections.sort reorders the returned list in place, and the last element after
			// sorting gives the VaR threshold. An empty list makes get(-1) throw
			// IndexOutOfBoundsException.
			Collections.sort(profiliTolleranza,new ProfiloTolleranzaComparator());
			return profiliTolleranza.get(profiliTolleranza.size()-1).getSogliaVar()/100;
		}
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
		// Unlike the no-argument version, the threshold depends on the request's MiFID service
		// code.
		return GestorePPEUtils.detMinAderenza(richiesta51.getParametriMifid().getServizio());
	}
}
