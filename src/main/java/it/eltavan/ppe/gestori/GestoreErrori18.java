/*
 * Registers the message text for every error and warning code the engine can report, and
 * translates a picking-engine response status into one of those errors. The constructor fills the
 * inherited messaggiMap with code-to-template pairs; templates with {n} placeholders expect the
 * caller to supply values in position order. checkStatusPostPicking reads the response Status and
 * the optimiser name, then reports the matching code through the shared GestoreErroriAbstract
 * instance. settaRisultatoKO stamps a Richiesta51 as failed, writing an identical result for each
 * configured suitability control.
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
 * X-prefixed codes and R533_NC are declared as constants here, while numeric and S-prefixed codes
 * appear only as literals. Identifiers such as STEP_1_URYASEV, ERRORE or TROPPI_MANTENGO used in
 * checkStatusPostPicking are not declared in this class, so they are inherited from
 * GestoreErroriAbstract.
 */
public class GestoreErrori18 extends GestoreErroriAbstract {
	

// ERRORI BLOCCANTI (prima fase controlli preliminari)
    
	public static final String VINCOLI_INCOERENTI = "X01";

	public static final String PERC = null;
	
	// ERRORI BLOCCANTI VINCOLI INCOERENTI
	public static final String PERC_MIN_ALL_NON_COMPAT_CON_VINCOLI = "X02";
	
	// Custom error messages
	public static final String MANCANO_PARAM_MIFID 			= "X03";
	public static final String MANCA_RISCHIO 	   			= "X04";
	public static final String MANCA_MOD_SERVIZIO 			= "X05";
	public static final String NESSUN_PORTAFOGLIO 			= "X06";
	public static final String MANTENGO_FUORI_SOGLIA_CONCENTRAZIONE = "X07";
	public static final String MOD_SERVIZIO_NON_VALIDO 		= "X08";
	public static final String MANCA_BANCARETE				= "X09";
	public static final String MOD_SERVIZIO_NON_PRESENTI_PER_BANCARETE	= "X10";
	public static final String BANCARETE_NON_VALIDA			= "X11";
	public static final String ERRORE_CARICAMENTO_PTF_MODELLO = "X12";
	public static final String MANCA_COD_PTFMODELLO		   = "X13";
	public static final String ERRORE_ASSET_TYPE 			= "X14";
	/**
	 * Unlike the other custom codes, this key has no X prefix. Lookups must use this exact string,
	 * since keys are matched as plain strings.
	 */
	public static final String SOSTITUENDO_NON_COPERTO = "R533_NC";
	
	/**
	 * Every put replaces any text already held under the same key, so the last registration of a
	 * code wins. Numeric keys keep their leading zero ("04", "07"), and a caller passing "4" would
	 * not find the entry.
	 */
	public GestoreErrori18(){
		
		messaggiMap.put(ERRORE_ASSET_TYPE,"Codice rischio AssetType non censito: {0}");
		
		// ERRORI BLOCCANTI MIFID
		messaggiMap.put("00","errore generico (1)");
		messaggiMap.put("04","strategia richiesta non disponibile per le caratteristiche del cliente - (1.5)");
		
		// ERRORI BLOCCANTI VINCOLI INCOERENTI
		messaggiMap.put(VINCOLI_INCOERENTI,"vincolo non ammissibile su un titolo (2.1)");
		messaggiMap.put("05","vincoli non coerenti (2.2)");
				

		messaggiMap.put(MANCANO_PARAM_MIFID, "mancano i parametri Mifid");
		messaggiMap.put(MANCA_RISCHIO, "manca il profilo di rischio");
		messaggiMap.put(MANCA_MOD_SERVIZIO, "manca il modello di servizio");
		messaggiMap.put(MANCA_BANCARETE, "banca rete non valorizzata");
		messaggiMap.put(BANCARETE_NON_VALIDA, "banca rete non valida:{0}");
		messaggiMap.put(MANCA_COD_PTFMODELLO, "manca il codice del ptf modello");
		
		
		messaggiMap.put(MOD_SERVIZIO_NON_VALIDO, "modello di servizio non adeguato:{0}");
		messaggiMap.put(MOD_SERVIZIO_NON_PRESENTI_PER_BANCARETE, "Modelli di servizio non presenti per banca rete:{0}");

		// Placeholders are filled by position: {0} the portfolio code, {1} the service model and
		// {2} the risk level. Callers must pass three arguments in that order.
		messaggiMap.put(NESSUN_PORTAFOGLIO,"non e'' possibile individuare un portafoglio modello valido per il codice ({0}), modello di servizio({1}) e rischio({2})");
		
		messaggiMap.put("13","Impossibile produrre una soluzione per coerenza MAF (4.5)");
		messaggiMap.put("14","Controllo preliminare di frequenza fallito (2.4)");
		messaggiMap.put("36","Impossibile produrre una soluzione (2.5)");
		messaggiMap.put("37","E' stato raggiunto il numero massimo di operazioni (2.6)");
		
		// ERRORI BLOCCANTI RESPINTI TRAMITE RISPOSTA KO MOTORE DI CALCOLO
		messaggiMap.put("15","presenti errori formali nella chiamata al motore di calcolo - (1.15)");
		messaggiMap.put("16","presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo {0} - (1.8)");
		messaggiMap.put("17","Presenti in chiamata posizioni con controvalore complessivo inferiore a zero (1.4.1)");
		messaggiMap.put("18","Parametri Mifid inconsistenti: {0} (1.4)");
		messaggiMap.put("07","Fallimento check vincoli post ottimizzazione (4.6.1)");
		messaggiMap.put("08","Fallimento check vincoli post elaborazione (4.6.2)");
		messaggiMap.put("19","Numero massimo titoli non rispettato (3.8.1)");
		messaggiMap.put("20","Somma dei pesi dell'ottimizzazione diversa da uno (3.8.3)");
		messaggiMap.put("21","Percentuale minima di allocazione violata (3.8.2)");
		
		// ERRORE DI SISTEMA - NON BLOCCANTE PER IL PROSEGUIMENTO DEL PROCESSO
		messaggiMap.put("22","Errore nel motore di picking (3.1)");	
		
		// ERRORI FORMALI DA GESTORE UTENTE
		messaggiMap.put("09","Controllo preliminare fallito: non e' possibile associare un portafoglio modello in AC (1.4.2)");
		messaggiMap.put("24","Controvalore ptf mantengo maggiore o uguale di importo investibile (1.1)");
		
		// ERRORE FORMALE DI SISTEMA
		messaggiMap.put("35","Impossibile produrre una soluzione: Errore generico nel motore di picking (3)");
		
		// Errori specifici da presentare su videata ___________________________________________________
		
		// Errori che richiedono quindi una risposta tecnologica (KO) in quanto non specificati nel 
		// tracciato presentato secondo il formato APP-P
		messaggiMap.put("29","raggiunto numero massimo iterazioni (3.6)");
		messaggiMap.put("30","impossibile raggiungere aderenza minima (3.5)");
		messaggiMap.put("28","Impossibile produrre una soluzione: Lista titoli per picking vuota (2)");
		messaggiMap.put("25","Percentuale titoli in mantengo non gestiti lato rischio maggiore della soglia prevista (1.2)");
		messaggiMap.put("26","Vincoli non coerenti step 1 - Uryasev (3.2.2)");
		messaggiMap.put("27","Vincoli non coerenti step 1 - QP (3.2.1)");
		messaggiMap.put("31","Vincoli non coerenti step 2 - Uryasev (3.3.2)");
		messaggiMap.put("32","Vincoli non coerenti step 2 - QP (3.3.1)");
		messaggiMap.put("33","Vincoli non coerenti step 3 (3.4)");
		messaggiMap.put("34","numero titoli vincolati uguale al numero massimo di titoli selezionabili (3.7)");
		messaggiMap.put("38","Timeout elaborazione scaduto (3.9)");
		// SOSTITUZIONE FUORI SOGLIA CONCENTRAZIONE RISCHIO
		messaggiMap.put(SOSTITUENDO_NON_COPERTO,"Titolo sostituendo {0} non coperto lato rischio");
		
		// Messaggio avvisi
		messaggiMap.put("S43","la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (4.3)");
	}
	 


	/**
	 * Converts the picking outcome into at most one reported error. A null response or null status
	 * is first reported as RISPOSTA_KO_PICKING. After that, each failing status selects its code,
	 * and a status matching no branch returns without reporting anything.
	 */
	@Override
	public void checkStatusPostPicking(RispostaType risposta) throws RiskEngineException{
		if(risposta == null){
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}
        Status status = risposta.getStatus();
		if(status == null){
			logger.debug("Processo di picking non riuscito");
			GestoreErroriAbstract.getInstance().generaEccezione(RISPOSTA_KO_PICKING);
		}

		// The cast requires the response to be a Risposta; any other RispostaType implementation
		// raises ClassCastException here.
		String ott = ((Risposta)risposta).getOttimizzatore();
		// The comparison ignores case, and a missing name counts as not Uryasev. For example,
		// status VINCOLI_NON_COERENTI_2STEP with optimiser "uryasev" gives STEP_2_URYASEV, while
		// the same status with a null optimiser gives STEP_2_NO_URYASEV.
		boolean ottUryasev = ott != null && ott.equalsIgnoreCase("Uryasev");
		// The optimiser only affects the first- and second-step incoherence statuses; the third
		// step and the other statuses each have one fixed code regardless of which optimiser ran.
		if(status == Status.VINCOLI_NON_COERENTI && (ottUryasev))
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_URYASEV);
		else if(status == Status.VINCOLI_NON_COERENTI && !ottUryasev)
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_1_NO_URYASEV);
		else if(status == Status.NO_TITOLI)
			GestoreErroriAbstract.getInstance().generaEccezione(NO_TITOLI);
		else if(status == Status.NO_CONVERGENZA)
			GestoreErroriAbstract.getInstance().generaEccezione(NO_CONVERGENZA);		
		else if (status == Status.NO_MINADERENZA)
			GestoreErroriAbstract.getInstance().generaEccezione(NO_MINADERENZA);
		else if(status == Status.VINCOLI_NON_COERENTI_2STEP && (ottUryasev))
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_2_URYASEV);
		else if(status == Status.VINCOLI_NON_COERENTI_2STEP && !ottUryasev)
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_2_NO_URYASEV);
		else if(status == Status.VINCOLI_NON_COERENTI_3STEP)
			GestoreErroriAbstract.getInstance().generaEccezione(STEP_3);
		else if(status == Status.TROPPI_MANTENGO)
			GestoreErroriAbstract.getInstance().generaEccezione(TROPPI_MANTENGO);
		else if(status == Status.ERRORE)
			GestoreErroriAbstract.getInstance().generaEccezione(ERRORE);
		
	}


	/**
	 * Builds one result per control parameter, each holding that control's code, the value 2, two
	 * zero numbers and a null final argument, and collects them in a fresh list. The list is
	 * attached to the request and esito is set to 2. If the parameter list is empty, the request
	 * ends with an empty result list but still gets esito 2.
	 */
	public void settaRisultatoKO(Richiesta51 richiesta51) {
		// The parameters are read from the GestoreSuitability singleton at call time, so the
		// request gets one entry per control that instance currently holds.
		List<ParametriControlloI> pControlli = GestoreSuitability.getInstance().getParametriControlli();
		List<RisultatoControlloCompleto> risultati = new ArrayList<RisultatoControlloCompleto>();
		
		
		for (ParametriControlloI pControllo : pControlli) {
			RisultatoControlloCompleto risControllo = new RisultatoControlloCompleto();
			risControllo.setRisultatoComplessivo(new RisultatoControllo(pControllo.getCodice(), 2, 
					0.0, 0.0, null));
			
			risultati.add(risControllo);
		}
		richiesta51.setRisultatiControlli(risultati);
		richiesta51.setEsito(2);
	}


	
}
