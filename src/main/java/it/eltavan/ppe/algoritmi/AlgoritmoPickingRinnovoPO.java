/*
 * Picking flow for renewal requests, built on AlgoritmoPicking0 with its own pre-picking and
 * execute. Pre-picking marks the request as a renewal, backs up countervalues and loads any
 * preferred catalogue. It derives the kept portfolio from the current holdings and their delta and
 * records the original investable amount. It then runs first-phase renewal checks and loads
 * constraint items for the resulting effective strategy. It also stores on the request a clone of
 * that strategy, the overall kept countervalue and the policy securities kept exactly. execute
 * runs pre-picking, picking and post-picking in that order, passing the start time returned by
 * pre-picking for elapsed-time logs. A separate method runs suitability request 31 and reports
 * whether the outcome counts as adequate.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.ppe.algoritmi.impl.AlgoritmoPicking0;
import it.eltavan.utility.NullLogger;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.InfoPrePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPickingRinnovoPO extends AlgoritmoPicking0 implements AlgoritmoPPEI {

	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPickingRinnovoPO.class);

	@Override
	protected long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {

		long start = System.currentTimeMillis();

		LOGGER.debug("INIZIO RISCHIESTA51 CON ID: " + messaggio.getTestata().getInfo2());

		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
		// Set first, so that a preparaSessionePicking checking isRichiestaRinnovoPO, such as the
		// one in AlgoritmoPickingRinnovoPOQuadratico, takes the renewal initialization branch.
		richiesta.setRichiestaRinnovoPO(true);

		richiesta.backupCTV();

		// Both the product and the suitability managers load the preferred catalogue, and only
		// when the request carries a non-empty one.
		if (richiesta.getCatalogoPreferenziale() != null && !richiesta.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPE.getInstance().loadCatalogoPreferenziale(richiesta.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta.getCatalogoPreferenziale());
		}

		PtfIsr orig = richiesta.getPtfInEssere();
		PtfIsr delta = richiesta.getPtfInEssereDelta();

		// The kept portfolio is computed from the current portfolio and its delta and saved on the
		// request before the checks run.
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		richiesta.setPtfMantengo(ptfMantengo);

		double importoInvestibile = richiesta.getParametriPicking().getImportoInvestibile();
		// The investable amount as received is saved before the checks, keeping the incoming
		// figure on the request.
		richiesta.setImportoInvestibileOriginale(importoInvestibile);

		CheckRichiesta checkRichiesta = new CheckRichiesta();
		checkRichiesta.eseguiControlliPreliminariRinnovoPOfase1(richiesta);

		// The pre-picking information, including the effective strategy, is read from the checker
		// after the first-phase checks have run.
		InfoPrePicking infoPP = checkRichiesta.getInfoPrePicking();

		Strategia strategiaEffettiva = infoPP.getStrategiaEffettiva();

		String bancaRete = richiesta.getParametriPicking().getBancaRete();
		// Constraint items are loaded for the effective strategy and the request's bank network
		// before picking starts.
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);

		LOGGER.debug("codice strategiaEffettiva: " + strategiaEffettiva.getCodice());
		LOGGER.debug("nome strategiaEffettiva: " + strategiaEffettiva.getNome());
		LOGGER.debug("nome algoritmo picking: " + strategiaEffettiva.getAlgoritmoPPE());

		// The request receives a clone, not the strategy instance held by the pre-picking
		// information.
		Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
		richiesta.setStrategiaEffettiva(strategiaPerRichiesta);
		double ctvMantengo = infoPP.getCtvMantengoComplessivo();
		richiesta.setCtvMantengo(ctvMantengo);

		List<TitoloPPE> listaTitoliPolizzeInMantengoEsattamente = GestorePPEUtils.caricaListaTitoliPolizzeInMantengoEsattamente(richiesta);
		richiesta.setListaTitoliPolizzeInMantengoEsattamente(listaTitoliPolizzeInMantengoEsattamente);
		return start;
	}

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		// Esecuzione Richiesta51 da parte di Paa Engine
		long start = 0;
		// The order matters: picking and post-picking read what pre-picking stored on the request.
		start = eseguiPrePicking(messaggio);
		LOGGER.debug("FINE CONTROLLI PRE-PICKING PER CHIAMATA: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start));

		eseguiPicking(messaggio, start);
		LOGGER.debug("FINE CONTROLLI PRE-PICKING PER CHIAMATA: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start));

		eseguiPostPicking(messaggio, start);
		LOGGER.debug("FINE CONTROLLI POST-PICKING PER CHIAMATA E RISULTATO: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start));

		LOGGER.debug("RICHIESTA51: " + ((Richiesta51) messaggio.getRichiesta()).getXMLWriter().getXmlAsString(messaggio));

		LOGGER.debug("#######################################################");

	}
	
	/**
	 * A RiskEngineException from processaRichiesta31 is only logged at debug level. The request
	 * is then reported as not adequate.
	 */
	public boolean isAdeguatoControlloSuitabilityRinnovoPO(Messaggio messaggio) {
		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

		try {
			// After the call, adequacy is judged from the outcome code on the same request.
			processaRichiesta31(messaggio);
		} catch (RiskEngineException e) {
			NullLogger.getLogger("").debug(null, e);
			return false;
		}
		// adeguato solo con esito 0 o 1
		if (richiesta.getEsito() == 0 || richiesta.getEsito() == 1)
			return true;
		else
			return false;
	}
}
