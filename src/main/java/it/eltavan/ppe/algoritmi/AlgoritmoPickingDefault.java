/*
 * Default PPE picking algorithm. execute runs pre-picking, then the picking and post-picking
 * stages inherited from AlgoritmoPicking, all on one Messaggio, whose Richiesta51 carries state
 * between stages. Pre-picking loads any preferential catalogue and derives the kept portfolio. It
 * also records the original investable amount, and stores the effective strategy and kept ctv
 * taken from the preliminary checks on the request for the later stages.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.logic.Util;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.InfoPrePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPickingDefault extends AlgoritmoPicking implements AlgoritmoPPEI {

	/**
	 * Classe logger
	 */
	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPickingDefault.class);

	/**
	 * Returns its own start time, which execute passes to every later stage so all elapsed times
	 * share one origin.
	 */
	protected long eseguiPrePicking(Messaggio messaggio)
			throws RiskEngineException {

		long start = System.currentTimeMillis();
		if (!Util.isCliente6()) {
			LOGGER.debug("INIZIO RISCHIESTA51 CON ID: " + messaggio.getTestata().getInfo2());
		}
		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();		

		// Product and suitability managers both receive the same catalogue; a null or empty
		// catalogue skips both loads.
		if ((richiesta.getCatalogoPreferenziale() != null) && !richiesta.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPE.getInstance().loadCatalogoPreferenziale(richiesta.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta.getCatalogoPreferenziale());
		}

		PtfIsr orig = richiesta.getPtfInEssere();
		PtfIsr delta = richiesta.getPtfInEssereDelta();
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		richiesta.setPtfMantengo(ptfMantengo);		
		
	
		double importoInvestibile = richiesta.getParametriPicking().getImportoInvestibile(); 
		// The amount read before the preliminary checks run is saved as the original investable
		// amount.
		richiesta.setImportoInvestibileOriginale(importoInvestibile);	

		//Esegue controlli preliminari sulla richiesta e ricava la strategia effettiva
		CheckRichiesta checkRichiesta = new CheckRichiesta();		
		checkRichiesta.eseguiControlliPreliminari(richiesta);
		InfoPrePicking infoPP = checkRichiesta.getInfoPrePicking();

		Strategia strategiaEffettiva = infoPP.getStrategiaEffettiva();

		if (!Util.isCliente6()) {
			LOGGER.debug("codice strategiaEffettiva: " + strategiaEffettiva.getCodice());
			LOGGER.debug("nome strategiaEffettiva: " + strategiaEffettiva.getNome());
		}

		Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
		
		richiesta.setStrategiaEffettiva(strategiaPerRichiesta);
		

		//Ctv Mantengo Complessivo calcolato in CheckRichiesta
		double ctvMantengo = infoPP.getCtvMantengoComplessivo();
		// The kept ctv is taken from the totals computed during the preliminary checks, not
		// recomputed here.
		richiesta.setCtvMantengo(ctvMantengo);
		
		// Carico la lista delle polizze in mantengo esattamente
		List<TitoloPPE> listaTitoliPolizzeInMantengoEsattamente =
				GestorePPEUtils.caricaListaTitoliPolizzeInMantengoEsattamente(richiesta);
		richiesta.setListaTitoliPolizzeInMantengoEsattamente(listaTitoliPolizzeInMantengoEsattamente);
		
		return start;
	}

	public void execute(Messaggio messaggio)
			throws RiskEngineException {
		
		LOGGER.debug("#######################################################");	
		long start = eseguiPrePicking(messaggio);
		LOGGER.debug("FINE CONTROLLI PRE-PICKING PER CHIAMATA: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start));
		
		eseguiPicking(messaggio, start);
		long t = (System.currentTimeMillis() - start);
		LOGGER.debug("FINE CONTROLLI PRE-PICKING PER CHIAMATA: " + messaggio.getTestata().getInfo2() + " IN: " + t);
		
		eseguiPostPicking(messaggio, start);
		// Subtracting t, the time up to the end of picking, isolates the post-picking stage. For
		// example, with start at 0, t = 800 and the clock now at 1000, the log shows 200.
		LOGGER.debug("FINE CONTROLLI POST-PICKING PER CHIAMATA E RISULTATO: " + messaggio.getTestata().getInfo2() + " IN: " + (System.currentTimeMillis() - start - t));
		// The XML dump is built only when debug is enabled, so its cost is skipped otherwise.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("RICHIESTA51: " + ((Richiesta51) messaggio.getRichiesta()).getXMLWriter().getXmlAsString(messaggio));
		}		
		LOGGER.debug("#######################################################");
	}
	
}
