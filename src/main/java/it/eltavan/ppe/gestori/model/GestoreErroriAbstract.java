/*
 * Maps error codes to message texts and turns them into RiskEngineException throws; the concrete
 * subclass comes from GestoreErroriFactory and must implement checkStatusPostPicking. This class
 * never fills messaggiMap, so every lookup depends on the entries a subclass adds, with code "00"
 * as the fallback message. The single instance is created on the first getInstance call and
 * registered with StackGestori. cleanUp drops it, so the next call builds and registers a fresh
 * one.
 */
package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.ppe.gestori.factory.GestoreErroriFactory;
import it.eltavan.utility.engines.StackGestori;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.utility.RiskEngineException;

public abstract class GestoreErroriAbstract {

	private static volatile GestoreErroriAbstract instance;
	protected static final Logger logger = Logger.getLogger(GestoreErroriAbstract.class);
	/**
	 * These codes are the keys of messaggiMap; all are two-digit strings except
	 * KO_FINALE_SUITABILITY.
	 */
	public static final			String ERRORE_DEFAULT									= "00";
	public static final 		String NO_RISPOSTA_POSTPICKING							= "01";
	public static final 		String NO_OTTIMO_POSTPICKING							= "02";
	public static final 		String VARP_FUORI_LIMITE								= "03";
	public static final 		String STRATEGIA_NON_TROVATA							= "04";
	public static final 		String VINCOLO_INCOERENTE								= "05";
	public static final			String TITOLO_NON_PRESENTE								= "06";
	public static final			String VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE		= "07";
	public static final			String VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE			= "08";
	public static final			String PTF_MODELLO_ASSENTE								= "09";
	public static final			String VAR_TARGET_ASSENTE								= "10";
	public static final			String BANCARETE_ASSENTE								= "11";
	public static final			String VAR_TARGET_NON_AMMISSIBILE						= "12";
	public static final			String ADERENZA_VIOLATA									= "13";
	public static final			String CONTR_PREL_FREQ_FALLITO							= "14";
	public static final			String MODELLO_SERVIZIO_NON_VALIDO						= "15";
	public static final			String TITOLO_NON_IN_CATALOGO_IN_PTF					= "16";
	public static final			String OPERAZIONI_IN_CHIAMATA_INCONSISTENTI				= "17";
	public static final			String PARAMETRI_MIFID_INCONSISTENTI					= "18";
	public static final			String MAX_NUM_TITOLI_NON_RISPETTATO					= "19";
	public static final			String SOMMA_PESI_TITOLI_NON_COERENTE					= "20";
	public static final			String PERC_MINIMA_ALLOCAZIONE_VIOLATA					= "21";
	public static final			String RISPOSTA_KO_PICKING								= "22";
	public static final			String TITOLO_MAN_NO_RISK								= "23";
	public static final			String CTV_MAN_GEQ_II									= "24";
	public static final			String PERC_MAN_NO_RISK_OUTOFRANGE						= "25";
	public static final			String STEP_1_URYASEV									= "26";
	public static final			String STEP_1_NO_URYASEV								= "27";
	public static final			String NO_TITOLI										= "28";
	public static final			String NO_CONVERGENZA									= "29";
	public static final			String NO_MINADERENZA									= "30";
	public static final			String STEP_2_URYASEV									= "31";
	public static final			String STEP_2_NO_URYASEV								= "32";
	public static final			String STEP_3 											= "33";
	public static final			String TROPPI_MANTENGO 									= "34";
	public static final 		String ERRORE												= "35";
	public static final 		String VINC_MIN_MAX_ERR										= "36";
	public static final 		String NUM_MAX_LE0											= "37";
	public static final 		String TIMEOUT_OTTIMIZZATORE								= "38";
	public static final 		String KO_FINALE_SUITABILITY								= "S43";

	/**
	 * Keyed by the code constants above; it is a mutable HashMap that subclasses can populate.
	 */
	protected Map<String, String> messaggiMap = new HashMap<String, String>();
	
	protected GestoreErroriAbstract() {
		
	}
	
	public static GestoreErroriAbstract getInstance() {
		if (instance == null) {
			synchronized (GestoreErroriAbstract.class) {
				if (instance == null) {
					instance = GestoreErroriFactory.getInstance().getGestoreErroriImpl();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	/**
	 * A missing or empty message falls back to the "00" text, which is null if that entry is
	 * absent too.
	 */
	public String getErrore(String codice) {
		String messaggio = messaggiMap.get(codice);
		if (messaggio == null || "".equals(messaggio)) {
			messaggio = messaggiMap.get(ERRORE_DEFAULT);
		}
		return messaggio;
	}
	
	/**
	 * Always throws. A call with only a code binds to this overload rather than the varargs one,
	 * so its message is never passed through MessageFormat.
	 */
	public void generaEccezione(String codice) throws RiskEngineException {
		throw new RiskEngineException(logger, 1,getErrore(codice));
	}

	public void generaEccezione(String codice, Object...params) throws RiskEngineException {
		throw new RiskEngineException(logger, 1,getErrore(codice, params));
	}
	
	/**
	 * Only a found message is formatted: the text "Titolo {0} assente" with param "X" gives
	 * "Titolo X assente", while the default message is returned unformatted. MessageFormat treats
	 * single quotes as quoting, so an unpaired apostrophe in a message hides the placeholders
	 * after it.
	 */
	public String getErrore(String codice, Object... params) {
		String messaggio = messaggiMap.get(codice);
		if (messaggio == null || "".equals(messaggio)) {
			messaggio = messaggiMap.get(ERRORE_DEFAULT);
		} else {
			 messaggio = MessageFormat.format(messaggio, params);
		}
		return messaggio;
	}
	
	public abstract void checkStatusPostPicking(RispostaType risposta) throws RiskEngineException;
	
	public static void cleanUp() {
		instance = null;
	}
}
