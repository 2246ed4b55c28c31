/*
 * Singleton registry that maps simulation codes to SimulazioneI classes and builds a fresh
 * instance per request. The map is filled once, in the private constructor, and only when
 * Util.isCliente21() is true; otherwise every lookup finds nothing. The aderenza simulation is
 * registered only if PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA is true at that moment. The lookup
 * keys are the SIMULAZIONE_* constants here, which differ from the CODICE values the simulation
 * classes return.
 */
package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

public class SimulazioneMaxPacFactory {

	private Map<String, Class> simulazioniMap;

	public final static String SIMULAZIONE_MAXPAC_ESP_CON_21 = "SIM_MAXPAC_ESP_CON_21";
	public final static String SIMULAZIONE_MAXPAC_RISCHIO_MERCATO_21 = "SIM_MAXPAC_RISCHIO_MKT_21";
	public final static String SIMULAZIONE_MAXPAC_RISCHIO_CREDITO_21 = "SIM_MAXPAC_RISCHIO_CRT_21";
	public final static String SIMULAZIONE_MAXPAC_TMD_21 = "SIM_MAXPAC_TMD_21";
	public final static String SIMULAZIONE_MAXPAC_ADERENZA_21 = "SIM_MAXPAC_ADERENZA_21";
	public final static String SIMULAZIONE_MAXPAC_CONCENTRAZIONE_COMPLESSI_21 = "SIM_MAXPAC_CONCENTRAZIONE_COMPLESSI_21";
	public final static String SIMULAZIONE_MAXPAC_ALLOCAZIONE_BISOGNI_21 = "SIM_MAXPAC_ALLOCAZIONE_BISOGNI_21";
	
	
	/**
	 * Created eagerly at class initialisation, so both flags read in the constructor are sampled
	 * once then.
	 */
	private static SimulazioneMaxPacFactory instance = new SimulazioneMaxPacFactory();

	private static final Logger LOGGER = Logger.getLogger(SimulazioneMaxPacFactory.class);

	private SimulazioneMaxPacFactory() {
		simulazioniMap = new HashMap<String, Class>();

		if (Util.isCliente21()) {
			simulazioniMap.put(SIMULAZIONE_MAXPAC_ESP_CON_21, SimulazioneMaxPacEspCon21.class);
			simulazioniMap.put(SIMULAZIONE_MAXPAC_RISCHIO_MERCATO_21, SimulazioneMaxPacRischioMercato21.class);
			simulazioniMap.put(SIMULAZIONE_MAXPAC_RISCHIO_CREDITO_21, SimulazioneMaxPacRischioCredito21.class);
			simulazioniMap.put(SIMULAZIONE_MAXPAC_TMD_21, SimulazioneMaxPacTMD21.class);
			simulazioniMap.put(SIMULAZIONE_MAXPAC_CONCENTRAZIONE_COMPLESSI_21, SimulazioneMaxPacConcentrazioneComplessi21.class);
			simulazioniMap.put(SIMULAZIONE_MAXPAC_ALLOCAZIONE_BISOGNI_21, SimulazioneMaxPacAllocazioneBisogni21.class);
			// Later changes to this flag do not alter the registry.
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()){
				simulazioniMap.put(SIMULAZIONE_MAXPAC_ADERENZA_21, SimulazioneMaxPacAderenza21.class);
			}
		}
		
		
	}

	public static SimulazioneMaxPacFactory getInstance() {
		return instance;
	}

	/**
	 * codiceSim must be a registered key: for any other code the map returns null, and calling
	 * newInstance on it throws NullPointerException to the caller.
	 */
	public SimulazioneI getSimulazione(String codiceSim) {
		try {
			// Reflection needs an accessible no-argument constructor; each call yields a separate
			// object, so esito state is never shared between callers.
			return (SimulazioneI) simulazioniMap.get(codiceSim).newInstance();
		} catch (InstantiationException e) {
			LOGGER.error(e);
		} catch (IllegalAccessException e) {
			LOGGER.error(e);
		}
		// Reached only after an instantiation or access failure has been logged.
		return null;
	}
	
}
