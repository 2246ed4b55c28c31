/*
 * Validates a request's MiFID parameters and the consistency of its portfolios. Conditions are
 * tested in a fixed order and the first failure sets the message. Profile and service model are
 * looked up in the parameters of the request's bank code, and the prevailing horizon in the bucket
 * table of GestoreSuitability.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;

/**
 * Controllo preliminare dei parametri MiFID e dei portafogli: profilo di rischio, modello di
 * servizio e orizzonte prevalente devono essere configurati per la banca, e il portafoglio finale
 * deve valere quanto originale piu' delta. Esito 2 con errore 10 e la descrizione del dato errato.
 */
public class ControlloPreliminareSuitability543 extends ControlloSuitabilityAbstract {

	public static final int ERRORE = 10;

	public ControlloPreliminareSuitability543() {
		super("MIFID");
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		String errore = null;
		ParametriMifid m = richiesta.getParametriMifid();
		// The bank parameters are fetched only when MiFID data exist, and the null case is tested
		// first, so p is never dereferenced when m is null.
		ParametriSuitabilityI p = m == null ? null : GestoreSuitability.getInstance().getParametri(m.getCodiceBanca());
		if (m == null) {
			errore = "parametri Mifid mancanti";
		} else if (p.getProfiloTolleranza(m.getRischio()) == null) {
			errore = "profilo di rischio non valido: " + m.getRischio();
		} else if (p.getModelloServizio(m.getServizio()) == null) {
			errore = "modello di servizio non valido: " + m.getServizio();
		} else if (GestoreSuitability.getInstance().getBucketPerHPPrevalente(m.getHpPrevalente()) == null) {
			errore = "orizzonte temporale prevalente non valido: " + m.getHpPrevalente();
		} else if (richiesta.getPtf() != null && richiesta.getPtfOriginale() != null && richiesta.getPtfDelta() != null
				&& Math.abs(GestorePortafogliSE.getCtvPtf(richiesta.getPtf()) - GestorePortafogliSE.getCtvPtf(richiesta.getPtfOriginale())
						- GestorePortafogliSE.getCtvPtf(richiesta.getPtfDelta())) > 0.01d) {
			// The value comparison runs only when all three portfolios are present, and a gap up
			// to 0.01 is tolerated. Example: final 1000.00, original 900.00 and delta 99.995 leave
			// 0.005, which passes.
			errore = "portafoglio finale diverso da originale piu' delta";
		}
		// Measure and threshold are 0 whether the check passes or fails.
		RisultatoControlloCompleto ris = risultato(errore == null ? 0 : 2, 0d, 0d, errore);
		// The output error is 0 on success and ERRORE for every failing condition, so only the
		// message tells the failures apart.
		ris.setErroreOutput(errore == null ? 0 : ERRORE);
		return ris;
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		return 0d;
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return 0d;
	}
}
