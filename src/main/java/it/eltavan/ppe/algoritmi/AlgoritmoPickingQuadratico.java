/*
 * Default picking variant that replaces session preparation and the adherence-improving rerun with
 * a portfolio optimizer chosen from configuration. preparaSessionePicking builds a new
 * SessionePicking, runs the optimizer on it and stores it on the request.
 * eseguiPickingMigliorativaAderenza reads that stored session back, so it needs
 * preparaSessionePicking to have run first on the same message. In both methods the configured
 * value "uryasev" (any case) selects PickingUryasev, or PickingAssetAllocation6 for client 6. Any
 * other value is handed to PickingQuadratico as its optimization type.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation6;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.logic.PickingUryasev;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;

public class AlgoritmoPickingQuadratico extends AlgoritmoPickingDefault implements AlgoritmoPPEI {

	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPickingQuadratico.class);


	@Override
	public boolean preparaSessionePicking(Messaggio messaggio, long start) throws Exception {

		SessionePicking sp = new SessionePicking();

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// The renewal flag on the request picks which initialization runs; if it fails the method
		// returns false before any optimizer is built, and no session is stored on the request.
		if (!richiesta51.isRichiestaRinnovoPO()) {
			// CHIAMATA NORMALE
			if (!sp.initSessione(messaggio))
				return false;
		} else {
			// CHIAMATA PER IL RINNOVO PO
			if (!sp.initSessioneRinnovoPO(messaggio))
				return false;
		}

		LOGGER.debug("\t  FINE INIZIALIZZAZIONE SESSIONE PICKING: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start));

		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		PickingEngineInterface ottim;

		// The comparison is written with the literal first, so a null configured value falls to
		// the quadratic branch without a NullPointerException and reaches setTipoOttimizzazione as
		// null.
		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			if (Util.isCliente6())
				ottim = new PickingAssetAllocation6();
			else
				ottim = new PickingUryasev();
		} else {
			ottim = new PickingQuadratico();
			((PickingQuadratico) ottim).setTipoOttimizzazione(algoritmo);
		}

		// The optimizer writes its result into the session; the status logged next is read from
		// the session's response.
		ottim.ottimizza(sp);
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sp.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		// Storing the session here is what lets eseguiPickingMigliorativaAderenza rerun the
		// optimizer on the same data.
		richiesta51.setParametriPPE(sp);

		return true;
	}

	@Override
	public boolean eseguiPickingMigliorativaAderenza(Messaggio messaggio, long start) throws Exception {
		Richiesta51 requestService = (Richiesta51) messaggio.getRichiesta();
		// Reuses the session left by preparaSessionePicking rather than building a new one.
		SessionePicking sp = requestService.getParametriPPE();

		sp.setPTFModello(requestService.getPtfModello());
		// Before the rerun the model portfolio, an adherence floor derived from the improving
		// model's asset allocation, and the configured minimum adherence are written into the
		// existing session, replacing the values from the first run.
		sp.setFloorAderenza(GestoreAssetAllocationPPE.getInstance().calcolaLimiteAderenzaPreOttimizzazioneMigliorativaAderenza(requestService.getAssetAllocationPAApftModelloMiglorativo()));
		((ParametriSessionePicking) sp.getParam()).setAderenza(PPEVariablesI.ADERENZA_MINIMA_PER_MIGLIORATIVA_ADERENZA.doubleValue());
		LOGGER.debug("\t  INIZIO OTTIMIZZAZIONE DI PORTAFOGLIO MIGLIORATIVA ADERENZA: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start));
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		PickingEngineInterface ottim;

		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			if (Util.isCliente6())
				ottim = new PickingAssetAllocation6();
			else
				ottim = new PickingUryasev();
		} else {
			ottim = new PickingQuadratico();
			((PickingQuadratico) ottim).setTipoOttimizzazione(algoritmo);
		}

		// The method returns true whatever status the optimizer reports; callers have to inspect
		// the session's response for the outcome.
		ottim.ottimizza(sp);
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO MIGLIORATIVA ADERENZA: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sp.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		return true;
	}

}
