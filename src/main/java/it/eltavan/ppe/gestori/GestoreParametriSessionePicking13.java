/*
 * Supplies picking-session parameters for a Richiesta51 with no lot or operation-frequency rule.
 * The product cap comes straight from the request or the strategy. Risk thresholds come from the
 * suitability tolerance profile, the client liquidity threshold and configured constants, with
 * percentages converted to fractions.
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

public class GestoreParametriSessionePicking13 extends
		GestoreParametriSessionePickingAbstract {

	/**
	 * Nothing is preloaded; values are read on each call from the message or from configuration.
	 */
	@Override
	public void caricaParametri() {
		return;
	}

	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		int numMassimoProdottiRichiesta = richiesta51
				.getNumMassimoProdotti();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		int numMassimoProdottiStrategia = richiesta51.getStrategiaEffettiva()
				.getMaxPosizioniAllocate();

		// A request limit of 0 or less means none was set, so the strategy's allocated positions
		// apply. For example, request 0, strategy 5 and 2 held give 7, while request 3 gives 5.
		int numMax = numMassimoProdottiRichiesta <= 0 ? numMassimoProdottiStrategia
				: numMassimoProdottiRichiesta;

		return numMax + numProdottiInMantengo;
	}

	@Override
	public double calcolaPercMinAllocazione() {
		return PAAEngineVariablesI.percInvestimentoMinimo
				.doubleValue();
	}

	@Override
	public String determinaIdChiamata(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio
				.getRichiesta();
		return richiesta51.getIdChiamata();
	}

	@Override
	public double determinaAderenza() {
		return PPEVariablesI.MIN_ADERENZA.doubleValue();
	}

	/**
	 * The variant without a message has no client data and returns 0; the message variant below
	 * reads the tolerance profile.
	 */
	@Override
	public double determinaRischioCredito() {
		return 0;
	}

	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio
				.getRichiesta();
		return GestoreSuitability
				.getInstance().getParametri(
						richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid()
						.getRischio())
				.getSogliaRC()/100d;
	}

	@Override
	public double determinaRischioMercato(Messaggio messaggio)
			throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio
				.getRichiesta();
		// Unlike the credit threshold, this one is keyed by the MiFID bank code; both are divided
		// by 100.
		return GestoreSuitability
				.getInstance().getParametri(
						richiesta51.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta51.getParametriMifid()
						.getRischio())
				.getSogliaVar()/100d;
	}

	@Override
	public double determinaRischioLiquidita(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio
				.getRichiesta();
		return ClientePPEUtils.getSogliaLiqPerCliente(richiesta51)/100d;
	}

	@Override
	public double[] determinaOrizzontiTemporali(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio
				.getRichiesta();
		return GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
	}
	
	/**
	 * Depends only on the MiFID service, whereas the no-argument variant returns the configured
	 * MIN_ADERENZA.
	 */
	@Override
	public double determinaAderenza(Richiesta51 richiesta51)throws RiskEngineException	{
		return GestorePPEUtils.detMinAderenza(richiesta51.getParametriMifid().getServizio());
	}

}
