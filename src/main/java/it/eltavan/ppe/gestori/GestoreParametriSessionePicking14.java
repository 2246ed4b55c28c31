/*
 * Supplies picking-session parameters for a Richiesta51 by reading, per message, the request, the
 * suitability tolerance profile and configured constants. New products are limited by the
 * strategy's allocated positions. They are also limited by how many operations the client still
 * has under the frequency threshold that suitability assigns to the client's risk and investible
 * amount. Held products are added on top.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaFrequenzaKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreParametriSessionePicking14 extends
		GestoreParametriSessionePickingAbstract {

	private static final Logger logger = Logger
			.getLogger(GestoreParametriSessionePicking14.class);

	@Override
	public void caricaParametri() {
		return;
	}

	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio)
			throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		int nMaxs = richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate();

		ParametriMifid mifid = richiesta51.getParametriMifid();
		// The frequency key combines the MiFID risk with the investible amount, so different
		// amounts can map to different thresholds.
		SogliaFrequenzaKey key = GestoreSuitability
				.getInstance()
				.getChiaveFrequenza(mifid.getRischio(),
						richiesta51.getParametriPicking().getImportoInvestibile());
		// A threshold must exist for this key, because the subtraction below unboxes it.
		Integer numOpRealiz = GestoreSuitability.getInstance()
				.getSogliaFrequenza(key);

		int opRealiz = mifid.getOpBreve();

		int opImp = richiesta51.getOpImp();
		logger.debug("Numero operazioni implicite: "+opImp);
		
		int nMan = richiesta51.getNumProdottiInMantengo();
		logger.debug("Numero prodotti in mantengo: "+nMan);
		
		// The remaining allowance is the threshold minus completed short-term operations minus
		// implicit ones, clamped at 0 and capped by the strategy. For example, threshold 10,
		// opBreve 6, opImp 1 and nMaxs 5 give 3.
		int nProp = Math.min(nMaxs, Math.max(numOpRealiz - opRealiz - opImp, 0));	
		logger.debug("Numero proponibili: "+nProp);

		
		
		// Having no proponible product, from an exhausted allowance or a strategy cap of 0 or
		// less, is reported to the error handler as NUM_MAX_LE0.
		if (nProp <= 0) {
			logger.debug("E' stato raggiunto il numero massimo di operazioni (2.6)");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.NUM_MAX_LE0);

		}

		// Held products come on top, so 2 held plus 3 proponible gives 5.
		int numMax = nMan + nProp; 
		logger.debug("Numero massimo: "+numMax);
		return numMax;
	}

	/**
	 * The minimum allocation share comes from the PAA engine configuration.
	 */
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

	@Override
	public double determinaRischioCredito() {
		return 0;
	}

	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio
				.getRichiesta();
		// Credit and market thresholds are profile percentages divided by 100, keyed by the bank
		// network and by the MiFID bank code respectively.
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
		// The per-client liquidity threshold is also turned from a percentage into a fraction.
		return ClientePPEUtils.getSogliaLiqPerCliente(richiesta51)/100d;
	}

	@Override
	public double[] determinaOrizzontiTemporali(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio
				.getRichiesta();
		return GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
	}
	
	/**
	 * Adherence depends only on the MiFID service; the no-argument variant returns MIN_ADERENZA.
	 */
	@Override
	public double determinaAderenza(Richiesta51 richiesta51)throws RiskEngineException	{
		return GestorePPEUtils.detMinAderenza(richiesta51.getParametriMifid().getServizio());
	}

}
