/*
 * Maps picking error codes to Italian user messages, and turns a picking response status into an
 * error carrying a code and a step label. The constructor fills the inherited messaggiMap.
 * getErrore prefers the GestoreBundle text and falls back to that map. checkStatusPostPicking
 * reads the response status and calls generaEccezione with code "36" plus the label, such as
 * "(3.2)", that belongs to that status.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.utility.GestoreBundle;

import eltavan.utility.RiskEngineException;

public class GestoreErrori8 extends GestoreErroriAbstract {

	/**
	 * Code raised for every status-specific failure in checkStatusPostPicking; its message ends
	 * with {0}, the slot for the step label passed with it.
	 */
	public static final String ERRORE_DEFAULT_PARAM = "36";

	public GestoreErrori8() {
		/*
		 * NB: i messaggi con id corto verranno sostituiti con quelli del
		 * GestoreBundle
		 */
		messaggiMap
		.put("00",
				"Non e' stato possibile trovare soluzioni in quanto le selezioni impostate non consentono di rispettare alcuni vincoli di costruzione del portafoglio. Per proseguire e' necessario modificare tali selezioni.");
		// Same text as "00" plus a {0} placeholder, so the status label can be appended to it.
		messaggiMap
		.put("36",
				"Non e' stato possibile trovare soluzioni in quanto le selezioni impostate non consentono di rispettare alcuni vincoli di costruzione del portafoglio. Per proseguire e' necessario modificare tali selezioni. {0}");
		messaggiMap.put("01", "Risposta picking nulla");
		messaggiMap.put("02", "La risposta non ha prodotto una soluzione ottima");
		messaggiMap
		.put("03",
				"Non e' stato possibile trovare soluzioni che rispettino il VaR selezionato in fase di Pianificazione Orizzontale. Per proseguire e' necessario modificare le scelte effettuate negli step precedenti.");
		messaggiMap.put("04", "Non e' stato possibile trovare una strategia");
		messaggiMap
		.put("05",
				"Non e' stato possibile trovare soluzioni sulla base delle selezioni impostate negli step precedenti. Per proseguire e' necessario modificare tali selezioni.");
		messaggiMap.put("06", "Titolo non presente in catalogo");
		messaggiMap.put("07", "Vincolo non rispettato post ottimizzazione");
		messaggiMap.put("08", "Vincolo non rispettato post elaborazione");
		messaggiMap.put("09", "Portafoglio modello assente");
		messaggiMap.put("10", "varTarget assente");
		messaggiMap.put("11", "bancaRete assente");
		messaggiMap.put("12", "varTarget non ammissibile");
		messaggiMap.put("23", "Titolo in mantengo non gestito lato rischio");

		// Unlike entry "36", this text already carries its step label and has no placeholder.
		messaggiMap.put("38", "Timeout elaborazione scaduto (3.9)");

	}

	/**
	 * Resolution order is bundle message, then the map entry for the code, then the map entry for
	 * "00". For example, a code "99" unknown to both the bundle and the map yields the "00" text,
	 * and code "06" with no bundle text yields "Titolo non presente in catalogo".
	 */
	@Override
	public String getErrore(String codiceErrore) {

		String error = null;

		try {
			// Lancia un'eccezione se il GestoreBundle non e' stato inizializzato
			error = GestoreBundle.getInstance().getMessage(codiceErrore);

			// se il messaggio del GestoreBundle e' nullo lo sostituisco con il messaggio standard in messaggiMap
			if (error == null) {
				error = messaggiMap.get(codiceErrore) != null ? messaggiMap
						.get(codiceErrore) : messaggiMap.get("00");
			}
		} catch (IllegalStateException e) {
			// ritorno il messaggio standard messaggiMap
			error = messaggiMap.get(codiceErrore) != null ? messaggiMap
					.get(codiceErrore) : messaggiMap.get("00");
		}

		return error;
	}

	@Override
	public void checkStatusPostPicking(RispostaType risposta)
			throws RiskEngineException {
		// A null response and a null status are both reported with the generic "00" code, through
		// the shared instance from getInstance rather than this object.
		if (risposta == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
		Status status = risposta.getStatus();
		if (status == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
		// Each listed status gets its own label after the common code; statuses not listed here
		// pass without any call to generaEccezione.
		if (status == Status.VINCOLI_NON_COERENTI) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3.2)");
		} else if (status == Status.NO_TITOLI) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3.0)");
		} else if (status == Status.NO_CONVERGENZA) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3.6)");
		} else if (status == Status.NO_MINADERENZA) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3.5)");
		} else if (status == Status.VINCOLI_NON_COERENTI_2STEP) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3.3)");
		} else if (status == Status.VINCOLI_NON_COERENTI_3STEP) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3.4)");
		} else if (status == Status.TROPPI_MANTENGO) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3.7)");
		} else if (status == Status.ERRORE) {
			generaEccezione(ERRORE_DEFAULT_PARAM, "(3)");
		}
	}
}
