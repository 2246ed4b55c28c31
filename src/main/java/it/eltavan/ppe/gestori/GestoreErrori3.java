/*
 * Keeps error codes and their Italian texts, maps the picking engine's outcome to an error code,
 * and fills a Richiesta51 with failed control results. The constructor loads messaggiMap.
 * checkStatusPostPicking derives a code from the response status and, for two statuses, from the
 * optimizer name, then hands it to generaEccezione on the instance from
 * GestoreErroriAbstract.getInstance() rather than on this object. settaRisultatoKO takes its list
 * of controls from the GestoreSuitability singleton.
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

public class GestoreErrori3 extends GestoreErroriAbstract {
	/**
	 * Among these codes, X02, X07 and X12 get no message in the constructor. The others are
	 * registered under literal strings, except X14, which uses its constant, so changing a
	 * literal-keyed value here leaves its text behind.
	 */
	public final static String VINCOLI_INCOERENTI = "X01";
	public final static String PERC_MIN_ALL_NON_COMPAT_CON_VINCOLI = "X02";
	public final static String MANCANO_PARAM_MIFID = "X03";
	public final static String MANCA_RISCHIO = "X04";
	public final static String MANCA_MOD_SERVIZIO = "X05";
	public final static String NESSUN_PORTAFOGLIO = "X06";
	public final static String MANTENGO_FUORI_SOGLIA_CONCENTRAZIONE = "X07";
	public final static String MOD_SERVIZIO_NON_VALIDO = "X08";
	public final static String MANCA_BANCARETE = "X09";
	public final static String MOD_SERVIZIO_NON_PRESENTI_PER_BANCARETE = "X10";
	public final static String BANCARETE_NON_VALIDA = "X11";
	public final static String ERRORE_CARICAMENTO_PTF_MODELLO = "X12";
	public final static String MANCA_COD_PTFMODELLO = "X13";
	public final static String ERRORE_ASSET_TYPE = "X14";
	public final static String PERC = null;

	/**
	 * Entries put here replace any same key already set by the superclass constructor, which runs
	 * first. X06 takes three positional values: {0} the portfolio code, {1} the service model and
	 * {2} the risk. X08, X10, X11, X14, 16 and 18 each take one.
	 */
	public GestoreErrori3() {
		messaggiMap.put(ERRORE_ASSET_TYPE, "Codice rischio AssetType non censito: {0}");
		messaggiMap.put("00", "errore generico (1)");
		messaggiMap.put("04", "strategia richiesta non disponibile per le caratteristiche del cliente - (1.5)");
		messaggiMap.put("X01", "vincolo non ammissibile su un titolo (2.1)");
		messaggiMap.put("05", "vincoli non coerenti (2.2)");
		messaggiMap.put("X03", "mancano i parametri Mifid");
		messaggiMap.put("X04", "manca il profilo di rischio");
		messaggiMap.put("X05", "manca il modello di servizio");
		
		messaggiMap.put("X09", "banca rete non valorizzata");
		messaggiMap.put("X11", "banca rete non valida:{0}");
		messaggiMap.put("X13", "manca il codice del ptf modello");
		messaggiMap.put("X08", "modello di servizio non adeguato:{0}");
		messaggiMap.put("X10", "Modelli di servizio non presenti per banca rete:{0}");
		
		messaggiMap.put("X06", "non e'' possibile individuare un portafoglio modello valido per il codice ({0}), modello di servizio({1}) e rischio({2})");
		
		messaggiMap.put("13", "Impossibile produrre una soluzione per coerenza MAF (4.5)");
		messaggiMap.put("14", "Controllo preliminare di frequenza fallito (2.4)");
		messaggiMap.put("36", "Impossibile produrre una soluzione (2.5)");
		messaggiMap.put("37", "E' stato raggiunto il numero massimo di operazioni (2.6)");
		
		messaggiMap.put("15", "presenti errori formali nella chiamata al motore di calcolo - (1.15)");
		messaggiMap.put("16",
				"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo {0} - (1.8)");
		messaggiMap.put("17", "Presenti in chiamata posizioni con controvalore complessivo inferiore a zero (1.4.1)");
		messaggiMap.put("18", "Parametri Mifid inconsistenti: {0} (1.4)");
		messaggiMap.put("07", "Fallimento check vincoli post ottimizzazione (4.6.1)");
		messaggiMap.put("08", "Fallimento check vincoli post elaborazione (4.6.2)");
		messaggiMap.put("19", "Numero massimo titoli non rispettato (3.8.1)");
		messaggiMap.put("20", "Somma dei pesi dell'ottimizzazione diversa da uno (3.8.3)");
		messaggiMap.put("21", "Percentuale minima di allocazione violata (3.8.2)");
		messaggiMap.put("22", "Errore nel motore di picking (3.1)");
		messaggiMap.put("09",
				"Controllo preliminare fallito: non e' possibile associare un portafoglio modello in AC (1.4.2)");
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

	/**
	 * Only the first branch of the chain whose condition holds calls generaEccezione. A status
	 * that matches none of them leaves the method normally.
	 */
	@Override
	public void checkStatusPostPicking(RispostaType risposta) throws RiskEngineException {
		// A missing response, and below a missing status, are both reported with
		// RISPOSTA_KO_PICKING before any field is used.
		if (risposta == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}

		Status status = risposta.getStatus();
		if (status == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}
		// The response must really be a Risposta, or the cast throws ClassCastException. Matching
		// ignores case, and a null optimizer counts as non-Uryasev.
		String ott = ((Risposta)risposta).getOttimizzatore();
		boolean ottUryasev = ott != null && ott.equalsIgnoreCase("Uryasev");

		// For example, VINCOLI_NON_COERENTI with a null optimizer gives ottUryasev false and so
		// STEP_1_NO_URYASEV. TROPPI_MANTENGO raises TROPPI_MANTENGO whatever the optimizer.
		if (status == Status.VINCOLI_NON_COERENTI && ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_URYASEV);
		} else if (status == Status.VINCOLI_NON_COERENTI && !ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_NO_URYASEV);
		} else if (status == Status.NO_TITOLI) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_TITOLI);
		} else if (status == Status.NO_CONVERGENZA) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_CONVERGENZA);
		} else if (status == Status.NO_MINADERENZA) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_MINADERENZA);
		} else if (status == Status.VINCOLI_NON_COERENTI_2STEP && ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_2_URYASEV);
		} else if (status == Status.VINCOLI_NON_COERENTI_2STEP && !ottUryasev) {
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
	 * Builds one RisultatoControlloCompleto for each control parameter, with the parameter code,
	 * the value 2 and two zero amounts. It then sets the list and esito 2 on the request, in that
	 * order. An empty parameter list still leaves esito at 2 with no results.
	 * getParametriControlli must not return null, or the loop throws NullPointerException.
	 */
	public void settaRisultatoKO(Richiesta51 richiesta51) {
		List<ParametriControlloI> pControlli = GestoreSuitability.getInstance().getParametriControlli();
		List<RisultatoControlloCompleto> risultati = new ArrayList<>();
		for (ParametriControlloI pControllo : pControlli) {
			RisultatoControlloCompleto risControllo = new RisultatoControlloCompleto();
			risControllo.setRisultatoComplessivo(new RisultatoControllo(pControllo.getCodice(), 2, 0.0, 0.0, null));
			risultati.add(risControllo);
		}
		richiesta51.setRisultatiControlli(risultati);
		richiesta51.setEsito(2);
	}
}
