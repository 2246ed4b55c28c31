/*
 * Runs a picking request in two stages: preparing the request, then optimizing it.
 * eseguiPrePicking loads the preferred catalog, derives the kept portfolio and runs the
 * preliminary checks. It stores their outcome on the Richiesta51: the effective strategy, the kept
 * value and the exactly-kept policy titles. preparaSessionePicking then builds a SessionePicking
 * from the message, optimizes it with PickingAssetAllocation0 and attaches the session to the
 * request.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation0;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingDefault;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.InfoPrePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking0 extends AlgoritmoPickingDefault {


	private final static Logger LOGGER = Logger.getLogger(AlgoritmoPicking0.class) ;

	@Override
	public boolean preparaSessionePicking(Messaggio messaggio, long richiestaInizio) throws Exception{

		SessionePicking sp = new SessionePicking();

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// Renewal requests use a separate initializer. If either initializer returns false, the
		// method returns false before any optimization.
		if(!richiesta51.isRichiestaRinnovoPO()) {
			
			if(!sp.initSessione(messaggio))
				return false;
		
		}else {
			if(!sp.initSessioneRinnovoPO(messaggio))

				return false;
		}

		// Elapsed milliseconds are measured from richiestaInizio, a timestamp supplied by the
		// caller, such as the one eseguiPrePicking returns.
		LOGGER.debug("\t  FINE INIZIALIZZAZIONE SESSIONE PICKING: "
				+ messaggio.getTestata().getInfo2() + " IN: "
						+ (System.currentTimeMillis() - richiestaInizio));

		PickingEngineInterface pq = new PickingAssetAllocation0();
		// ottimizza fills the session's risposta, whose status is logged next.
		pq.ottimizza(sp);

		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: "
				+ messaggio.getTestata().getInfo2()
				+ " CON STATUS: " + sp.getRisposta().getStatus().toString() + " IN: "
						+ (System.currentTimeMillis() - richiestaInizio));

		// The optimized session is stored on the request. A true result means only that
		// initialization succeeded, whatever the optimization status.
		richiesta51.setParametriPPE(sp);

		return true;
	}

	@Override
	protected long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {
		long start = System.currentTimeMillis();

		LOGGER.debug("INIZIO RISCHIESTA51 CON ID: "
				+ messaggio.getTestata().getInfo2());
		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

		// Carico il catalogo preferenziale
		if(richiesta.getCatalogoPreferenziale() != null && !richiesta.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPE.getInstance().loadCatalogoPreferenziale(richiesta.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta.getCatalogoPreferenziale());
		}

		// Genero il portafoglio mantenuto da quello originale e dal delta
		PtfIsr orig = richiesta.getPtfInEssere();
		PtfIsr delta = richiesta.getPtfInEssereDelta();
		// The kept portfolio is derived from the current holdings and the delta, and it is set on
		// the request before the checks run.
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		richiesta.setPtfMantengo(ptfMantengo);

		// Salvo nella richiesta l'importo disponibile originale
		double importoInvestibile = richiesta.getParametriPicking().getImportoInvestibile();
		// The investable amount is recorded as the original value before the preliminary checks
		// and the picking stage run.
		richiesta.setImportoInvestibileOriginale(importoInvestibile);

		//CONTROLLI PRELIMINARI PRE PICKING

		CheckRichiesta checkRichiesta = new CheckRichiesta();
		checkRichiesta.eseguiControlliPreliminari(richiesta);

		InfoPrePicking infoPP = checkRichiesta.getInfoPrePicking();

		//Setto strategia effettiva
		Strategia strategiaEffettiva = infoPP.getStrategiaEffettiva();
		
		LOGGER.debug("codice strategiaEffettiva: " + strategiaEffettiva.getCodice());
		LOGGER.debug("nome strategiaEffettiva: " + strategiaEffettiva.getNome());

		Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
		richiesta.setStrategiaEffettiva(strategiaPerRichiesta);

		// The kept value comes from the preliminary checks and is applied to the whole request.
		double ctvMantengo = infoPP.getCtvMantengoComplessivo();
		//Setta il CtvMantengo per tutta la richiesta
		richiesta.setCtvMantengo(ctvMantengo);

		// Loaded only after the effective strategy and the kept value are set on the request,
		// since it receives the request as a whole.
		List<TitoloPPE> listaTitoliPolizzeInMantengoEsattamente = GestorePPEUtils.caricaListaTitoliPolizzeInMantengoEsattamente(richiesta);
		richiesta.setListaTitoliPolizzeInMantengoEsattamente(listaTitoliPolizzeInMantengoEsattamente);

		// Returns the timestamp taken on entry, not an elapsed time.
		return start;
	}

}
