/*
 * Renewal picking variant that replaces session preparation and the adherence-improving rerun with
 * a configured portfolio optimizer. It keeps the renewal pre-picking of its parent.
 * preparaSessionePicking builds and optimizes a new SessionePicking and stores it on the request;
 * eseguiPickingMigliorativaAderenza reads that session back, so the first must have run on the
 * same message. The configured value "uryasev" (any case) selects PickingUryasev; any other value
 * goes to PickingQuadratico as its optimization type. Unlike AlgoritmoPickingQuadratico there is
 * no client-specific optimizer here.
 */
package it.eltavan.ppe.algoritmi;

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

public class AlgoritmoPickingRinnovoPOQuadratico extends AlgoritmoPickingRinnovoPO {

	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPickingRinnovoPOQuadratico.class);

	@Override
	public boolean preparaSessionePicking(Messaggio messaggio, long start) throws Exception {

		SessionePicking sp = new SessionePicking();

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// When reached through the parent's execute, pre-picking has already set the renewal flag,
		// so initSessioneRinnovoPO is the branch normally taken; a false result returns before
		// optimizing and stores no session.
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

		// A null configured value is not "uryasev" and goes to the quadratic branch.
		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			ottim = new PickingUryasev();
		} else {
			ottim = new PickingQuadratico();
			((PickingQuadratico) ottim).setTipoOttimizzazione(algoritmo);
		}

		ottim.ottimizza(sp);
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sp.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		// Stored so the adherence-improving rerun can reuse this session.
		richiesta51.setParametriPPE(sp);

		return true;
	}

	@Override
	public boolean eseguiPickingMigliorativaAderenza(Messaggio messaggio, long start) throws Exception {
		Richiesta51 requestService = (Richiesta51) messaggio.getRichiesta();
		SessionePicking sp = requestService.getParametriPPE();

		sp.setPTFModello(requestService.getPtfModello());
		// The model portfolio, the adherence floor computed from the improving model's asset
		// allocation and the configured minimum adherence replace the session's values before the
		// optimizer runs again.
		sp.setFloorAderenza(GestoreAssetAllocationPPE.getInstance().calcolaLimiteAderenzaPreOttimizzazioneMigliorativaAderenza(requestService.getAssetAllocationPAApftModelloMiglorativo()));
		((ParametriSessionePicking) sp.getParam()).setAderenza(PPEVariablesI.ADERENZA_MINIMA_PER_MIGLIORATIVA_ADERENZA.doubleValue());
		LOGGER.debug("\t  INIZIO OTTIMIZZAZIONE DI PORTAFOGLIO MIGLIORATIVA ADERENZA: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start));
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		PickingEngineInterface ottim;

		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			ottim = new PickingUryasev();
		} else {
			ottim = new PickingQuadratico();
			((PickingQuadratico) ottim).setTipoOttimizzazione(algoritmo);
		}

		ottim.ottimizza(sp);
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO MIGLIORATIVA ADERENZA: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sp.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		// True is returned whatever the optimizer's status; the outcome stays in the session's
		// response.
		return true;
	}

}
