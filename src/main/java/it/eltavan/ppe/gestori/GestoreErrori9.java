/*
 * Error handler with a larger code table and optimizer-aware mapping of picking statuses. It uses
 * X-prefixed codes for request checks such as missing MiFID parameters or service model, and
 * two-digit codes whose texts carry step labels. checkStatusPostPicking casts the response to
 * Risposta to read the optimizer name. With that name, the two constraint-inconsistency statuses
 * split into Uryasev and non-Uryasev codes from the superclass. settaRisultatoKO works apart from
 * the status check: it marks a Richiesta51 as failed by writing a KO result for each control
 * configured in GestoreSuitability.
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

public class GestoreErrori9 extends GestoreErroriAbstract {
	// codici di errore
	public static final String VINCOLI_INCOERENTI = "X01";
	public static final String PERC_MIN_ALL_NON_COMPAT_CON_VINCOLI = "X02";
	public static final String MANCANO_PARAM_MIFID = "X03";
	public static final String MANCA_RISCHIO = "X04";
	public static final String MANCA_MOD_SERVIZIO = "X05";
	public static final String NESSUN_PORTAFOGLIO = "X06";
	public static final String MANTENGO_FUORI_SOGLIA_CONCENTRAZIONE = "X07";
	public static final String MOD_SERVIZIO_NON_VALIDO = "X08";
	public static final String MANCA_BANCARETE = "X09";
	public static final String MOD_SERVIZIO_NON_PRESENTI_PER_BANCARETE = "X10";
	public static final String BANCARETE_NON_VALIDA = "X11";
	public static final String ERRORE_CARICAMENTO_PTF_MODELLO = "X12";
	public static final String MANCA_COD_PTFMODELLO = "X13";
	public static final String ERRORE_ASSET_TYPE = "X14";

	/**
	 * This key is a plain string rather than an X-prefixed or two-digit code; its message is
	 * registered at the end of the constructor.
	 */
	public static final String ERRORE_IIGPMULTI = "54gpmulti";

	public static final String PERC = null;

	/**
	 * Each put replaces any entry already under the same key, so after construction messaggiMap
	 * holds the texts written here for these codes.
	 */
	public GestoreErrori9() {
		messaggiMap.put(ERRORE_ASSET_TYPE, "Codice rischio AssetType non censito: {0}");

		messaggiMap.put("00", "errore generico (1)");
		messaggiMap.put("04", "strategia richiesta non disponibile per le caratteristiche del cliente - (1.5)");
		messaggiMap.put(VINCOLI_INCOERENTI, "vincolo non ammissibile su un titolo (2.1)");
		messaggiMap.put("05", "vincoli non coerenti (2.2)");
		messaggiMap.put(MANCANO_PARAM_MIFID, "mancano i parametri Mifid");
		messaggiMap.put(MANCA_RISCHIO, "manca il profilo di rischio");
		messaggiMap.put(MANCA_MOD_SERVIZIO, "manca il modello di servizio");
		messaggiMap.put(MANCA_BANCARETE, "banca rete non valorizzata");
		messaggiMap.put(BANCARETE_NON_VALIDA, "banca rete non valida:{0}");
		messaggiMap.put(MANCA_COD_PTFMODELLO, "manca il codice del ptf modello");
		messaggiMap.put(MOD_SERVIZIO_NON_VALIDO, "modello di servizio non adeguato:{0}");
		messaggiMap.put(MOD_SERVIZIO_NON_PRESENTI_PER_BANCARETE, "Modelli di servizio non presenti per banca rete:{0}");
		// Expects three arguments, in the order portfolio code, service model and risk, as the
		// text labels them.
		messaggiMap.put(NESSUN_PORTAFOGLIO, "non e'' possibile individuare un portafoglio modello valido per il codice ({0}), modello di servizio({1}) e rischio({2})");
		messaggiMap.put("13", "Impossibile produrre una soluzione per coerenza MAF (4.5)");
		messaggiMap.put("14", "Controllo preliminare di frequenza fallito (2.4)");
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
		// The step 1 and step 2 entries come in Uryasev and QP pairs, the same way
		// checkStatusPostPicking separates Uryasev from the other optimizers.
		messaggiMap.put("26", "Vincoli non coerenti step 1 - Uryasev (3.2.2)");

		messaggiMap.put("27", "Vincoli non coerenti step 1 - QP (3.2.1)");

		messaggiMap.put("31", "Vincoli non coerenti step 2 - Uryasev (3.3.2)");

		messaggiMap.put("32", "Vincoli non coerenti step 2 - QP (3.3.1)");

		messaggiMap.put("33", "Vincoli non coerenti step 3 (3.4)");
		messaggiMap.put("34", "numero titoli vincolati uguale al numero massimo di titoli selezionabili (3.7)");
		messaggiMap.put("38", "Timeout elaborazione scaduto (3.9)");

		messaggiMap.put(ERRORE_IIGPMULTI, "Importo investibile per GPMulti non valorizzato correttamente");

	}

	@Override
	public void checkStatusPostPicking(RispostaType risposta)
			throws RiskEngineException {
		// Null response and null status both use RISPOSTA_KO_PICKING, raised through the shared
		// instance from getInstance.
		if (risposta == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}
		Status status = risposta.getStatus();
		if (status == null) {
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}

		// The response must be a concrete Risposta, since only that type exposes getOttimizzatore;
		// any other RispostaType implementation makes this cast throw ClassCastException.
		String ott = ((Risposta) risposta).getOttimizzatore();

		// The comparison ignores case, so "URYASEV" also counts. A null optimizer name counts as
		// not Uryasev and selects the non-Uryasev codes.
		boolean ottUryasev = ott != null && ott.equalsIgnoreCase("Uryasev");

		// Only VINCOLI_NON_COERENTI and VINCOLI_NON_COERENTI_2STEP depend on the optimizer; step 3
		// and the other statuses get one code each, and statuses not listed raise nothing.
		if ((status == Status.VINCOLI_NON_COERENTI) && ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_URYASEV);
		} else if ((status == Status.VINCOLI_NON_COERENTI) && !ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_NO_URYASEV);
		} else if (status == Status.NO_TITOLI) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_TITOLI);
		} else if (status == Status.NO_CONVERGENZA) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_CONVERGENZA);
		} else if (status == Status.NO_MINADERENZA) {
			GestoreErroriAbstract.getInstance().generaEccezione(NO_MINADERENZA);
		} else if ((status == Status.VINCOLI_NON_COERENTI_2STEP) && ottUryasev) {
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_2_URYASEV);
		} else if ((status == Status.VINCOLI_NON_COERENTI_2STEP) && !ottUryasev) {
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
	 * Setta il risultato dei controlli KO
	 */
	public void settaRisultatoKO(Richiesta51 richiesta51) {
		// Builds one result per control returned by GestoreSuitability, in list order. With an
		// empty control list the result list is empty, but the request is still marked KO below.
		List<ParametriControlloI> pControlli = GestoreSuitability.getInstance().getParametriControlli();

		List<RisultatoControlloCompleto> risultati = new ArrayList<RisultatoControlloCompleto>();
		for (ParametriControlloI pControllo : pControlli) {
			RisultatoControlloCompleto risControllo = new RisultatoControlloCompleto();
			// esito 2 = KO
			risControllo.setRisultatoComplessivo(new RisultatoControllo(pControllo.getCodice(), 2, 0.0, 0.0, null));
			risultati.add(risControllo);
		}
		// The new list replaces whatever results the request held before, rather than being merged
		// with them.
		richiesta51.setRisultatiControlli(risultati);
		// The overall esito takes the same KO value 2 as each single result, whatever the number
		// of controls.
		richiesta51.setEsito(2);
	}

}
