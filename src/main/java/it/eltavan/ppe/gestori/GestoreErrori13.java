/*
 * Keeps the error-message catalogue for the picking flow and two helpers that report a failed run.
 * The constructor fills the inherited messaggiMap with code-to-text pairs, some of them templates
 * with positional placeholders. checkStatusPostPicking reads the picking engine's reply and
 * chooses an error code from its Status. For the constraint-inconsistency statuses it also looks
 * at the optimizer name. It passes that code to generaEccezione on the object
 * GestoreErroriAbstract.getInstance() returns, not on this object. settaRisultatoKO marks a
 * Richiesta51 as failed by giving each configured suitability control a result with outcome 2.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.Risposta;
import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Classe per la gestione degli errori -- versione 13.
 */
public class GestoreErrori13 extends GestoreErroriAbstract {

	/** The vincoli incoerenti. */
	public static final String VINCOLI_INCOERENTI= "X01";

	/** The perc min all non compat con vincoli. */
	public static final String PERC_MIN_ALL_NON_COMPAT_CON_VINCOLI= "X02";

	/** The mancano param mifid. */
	public static final String MANCANO_PARAM_MIFID= "X03";

	/** The manca rischio. */
	public static final String MANCA_RISCHIO = "X04";

	/** The manca mod servizio. */
	public static final String MANCA_MOD_SERVIZIO= "X05";

	/** The nessun portafoglio. */
	public static final String NESSUN_PORTAFOGLIO= "X06";

	/** The mantengo fuori soglia concentrazione. */
	public static final String MANTENGO_FUORI_SOGLIA_CONCENTRAZIONE= "X07";

	/** The mod servizio non valido. */
	public static final String MOD_SERVIZIO_NON_VALIDO= "X08";

	/** The manca bancarete. */
	public static final String MANCA_BANCARETE= "X09";

	/** The mod servizio non presenti per bancarete. */
	public static final String MOD_SERVIZIO_NON_PRESENTI_PER_BANCARETE= "X10";

	/** The bancarete non valida. */
	public static final String BANCARETE_NON_VALIDA= "X11";

	/** The errore caricamento ptf modello. */
	public static final String ERRORE_CARICAMENTO_PTF_MODELLO= "X12";

	/** The manca cod ptfmodello. */
	public static final String MANCA_COD_PTFMODELLO= "X13";

	/** The errore asset type. */
	public static final String ERRORE_ASSET_TYPE= "X14";

	/** The perc. */
	public static final String PERC= null;

	/**
	 * Instantiates a new gestore errori13.
	 */
	public GestoreErrori13() {

		// Keys are either the X-prefixed constants above or bare two-digit literals. Texts
		// containing {0}, {1} or {2} carry positional placeholders that need matching values when
		// the message is built.
		messaggiMap.put(ERRORE_ASSET_TYPE, "Codice rischio AssetType non censito: {0}");

		messaggiMap.put("00", "errore generico (1)");
		messaggiMap.put("04", "strategia richiesta non disponibile per le caratteristiche del cliente - (1.5)");

		messaggiMap.put(VINCOLI_INCOERENTI, "vincolo non ammissibile su un titolo (2.1)");
		messaggiMap.put("05", "vincoli non coerenti (2.2)");
		// X03 to X13 are registered by literal rather than by constant, so a literal and its
		// matching constant (for example MANCANO_PARAM_MIFID = "X03") must be changed together.
		// X02, X07 and X12 get no message in this constructor.
		messaggiMap.put("X03", "mancano i parametri Mifid");

		messaggiMap.put("X04", "manca il profilo di rischio");
		messaggiMap.put("X05", "manca il modello di servizio");
		messaggiMap.put("X09", "banca rete non valorizzata");
		messaggiMap.put("X11", "banca rete non valida:{0}");

		messaggiMap.put("X13", "manca il codice del ptf modello");
		messaggiMap.put("X08", "modello di servizio non adeguato:{0}");
		messaggiMap.put("X10", "Modelli di servizio non presenti per banca rete:{0}");

		// X06 is the one template with three placeholders, filled in order with the portfolio
		// code, the service model and the risk.
		messaggiMap.put("X06", "non e'' possibile individuare un portafoglio modello valido per il codice ({0}), modello di servizio({1}) e rischio({2})");

		messaggiMap.put("13", "Impossibile produrre una soluzione per coerenza MAF (4.5)");
		messaggiMap.put("14", "Controllo preliminare di frequenza fallito (2.4)");
		messaggiMap.put("36", "Impossibile produrre una soluzione (2.5)");

		messaggiMap.put("15", "presenti errori formali nella chiamata al motore di calcolo - (1.15)");
		messaggiMap.put("16", "presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo {0} - (1.8)");
		messaggiMap.put("17", "Presenti in chiamata posizioni con controvalore complessivo inferiore a zero (1.4.1)");
		messaggiMap.put("18", "Parametri Mifid inconsistenti: {0} (1.4)");

		messaggiMap.put("07", "Fallimento check vincoli post ottimizzazione (4.6.1)");

		messaggiMap.put("08", "Fallimento check vincoli post elaborazione (4.6.2)");

		messaggiMap.put("19", "Numero massimo titoli non rispettato (3.8.1)");
		messaggiMap.put("20", "Somma dei pesi dell'ottimizzazione diversa da uno (3.8.3)");
		messaggiMap.put("21", "Percentuale minima di allocazione violata (3.8.2)");
		messaggiMap.put("22", "Errore nel motore di picking (3.1)");
		messaggiMap.put("09", "Controllo preliminare fallito: non e' possibile associare un portafoglio modello in AC (1.4.2)");

		messaggiMap.put("24", "Controvalore ptf mantengo maggiore o uguale di importo investibile (1.1)");

		messaggiMap.put("35", "Impossibile produrre una soluzione: Errore generico nel motore di picking (3)");
		messaggiMap.put("29", "raggiunto numero massimo iterazioni (3.6)");
		messaggiMap.put("30", "impossibile raggiungere aderenza minima (3.5)");
		messaggiMap.put("28", "Impossibile produrre una soluzione: Lista titoli per picking vuota (2)");

		messaggiMap.put("25", "Percentuale titoli in mantengo non gestiti lato rischio maggiore della soglia prevista (1.2)");

		messaggiMap.put("26", "Vincoli non coerenti step 1 - Uryasev (3.2.2)");
		messaggiMap.put("27", "Vincoli non coerenti step 1 - QP (3.2.1)");

		messaggiMap.put("31", "Vincoli non coerenti step 2 - Uryasev (3.3.2)");
		messaggiMap.put("32", "Vincoli non coerenti step 2 - QP (3.3.1)");

		messaggiMap.put("33", "Vincoli non coerenti step 3 (3.4)");
		messaggiMap.put("34", "numero titoli vincolati uguale al numero massimo di titoli selezionabili (3.7)");

		messaggiMap.put("38", "Timeout elaborazione scaduto (3.9)");
	}

	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.model.GestoreErroriAbstract#checkStatusPostPicking(it.eltavan.paaengine.pickingEngine.model.RispostaType)
	 */
	@Override
	public void checkStatusPostPicking(RispostaType risposta) throws RiskEngineException {
		// A null reply and a reply without a Status are handled the same way: a debug log line,
		// then the RISPOSTA_KO_PICKING code.
		if (risposta == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}
		Status status = risposta.getStatus();
		if (status == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}
		// The cast requires the reply to be a Risposta at runtime; any other RispostaType
		// implementation raises ClassCastException here. A null optimizer name counts as
		// non-Uryasev.
		String ott = ((Risposta)risposta).getOttimizzatore();
		// The comparison ignores case, so "uryasev" and "URYASEV" both select the Uryasev codes.
		// For example, VINCOLI_NON_COERENTI_2STEP with optimizer "URYASEV" goes to STEP_2_URYASEV,
		// while the same status with "QP" or null goes to STEP_2_NO_URYASEV.
		boolean ottUryasev = (ott != null && (ott.equalsIgnoreCase("Uryasev")));
		// Only the step-1 and step-2 inconsistency statuses are split by the optimizer flag; the
		// other branches depend on the status alone. Any Status value not tested in this chain
		// leads to no generaEccezione call, and the method returns normally.
		if (status == Status.VINCOLI_NON_COERENTI && ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_URYASEV);
		} else if (status == Status.VINCOLI_NON_COERENTI && !ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_NO_URYASEV);
		} else if (status == Status.NO_TITOLI) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_TITOLI);
		}  else if (status == Status.NO_CONVERGENZA) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_CONVERGENZA);
		}   else if (status == Status.NO_MINADERENZA) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_MINADERENZA);
		}  else if (status == Status.VINCOLI_NON_COERENTI_2STEP && ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_2_URYASEV);
		}  else if (status == Status.VINCOLI_NON_COERENTI_2STEP && !ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_2_NO_URYASEV);
		} else if (status == Status.VINCOLI_NON_COERENTI_3STEP) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_3);
		} else if (status == Status.TROPPI_MANTENGO) {
			GestoreErroriAbstract.getInstance().generaEccezione(TROPPI_MANTENGO);
		} else if (status == Status.ERRORE) {
			GestoreErroriAbstract.getInstance().generaEccezione(ERRORE);
		}
	}

	/**
	 * Imposta per ogni controllo di suitability un risultato con esito 2 e la richiesta con esito 2.
	 */
	public void settaRisultatoKO(Richiesta51 richiesta51) {
		// The control list comes from the GestoreSuitability singleton, so the results built here
		// follow its current configuration. With an empty list the request still ends with esito 2
		// but holds no control results.
		List<ParametriControlloI> pControlli = GestoreSuitability.getInstance().getParametriControlli();
		List<RisultatoControlloCompleto> risultati = new ArrayList<RisultatoControlloCompleto>();
		// One result is built per control. For example, three configured controls yield three
		// RisultatoControlloCompleto, and each overall RisultatoControllo carries that control's
		// code, outcome 2, two zero values and null.
		for (ParametriControlloI pControllo : pControlli) {
			RisultatoControlloCompleto risControllo = new RisultatoControlloCompleto();
			risControllo
					.setRisultatoComplessivo(new RisultatoControllo(pControllo.getCodice(), 2, 0d, 0d, null));
			risultati.add(risControllo);
		}
		// The new list replaces whatever results the request held, and esito 2 on the request
		// matches the outcome given to every control.
		richiesta51.setRisultatiControlli(risultati);
		richiesta51.setEsito(2);
	}
}
