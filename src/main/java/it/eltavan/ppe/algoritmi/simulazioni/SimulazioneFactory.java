/*
 * Maps simulation codes to implementation classes and builds a new simulation object on each
 * request. The one instance is created when the class loads. Its constructor asks Util which
 * client check is true and registers only that branch's classes. It adds the aderenza (and, for
 * some branches, MAF) classes only when PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA is true. Callers
 * use getInstance and then getSimulazione, which looks up the code and instantiates the class
 * through reflection. An unregistered code, or a class that cannot be instantiated, yields null
 * rather than an exception.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.logic.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

/**
 * Has a private constructor and one static instance, so every caller of getInstance shares the
 * same code-to-class table.
 */
public class SimulazioneFactory {

	/**
	 * Used only to record reflective instantiation failures in getSimulazione.
	 */
	private static final Logger LOGGER = Logger.getLogger(SimulazioneFactory.class);

	/**
	 * Keys are the code constants below and values are raw Class objects, later cast to
	 * SimulazioneI. In the shown code it is filled only in the constructor and never changed
	 * afterwards, so its contents reflect the client checks and flag at class-load time.
	 */
	private Map<String, Class> simulazioniMap = new HashMap<String, Class>();


	/**
	 * Each constant's value is the lookup key for getSimulazione. Declaring a code does not make
	 * it available: a code registered only in another client's branch gives null. For example,
	 * asking for SIMULAZIONE_COMPL_PR_9 returns null unless the cliente9 branch ran.
	 */
	public static final String SIMULAZIONE_COMPL_PR_9 = "SIM_COMPL_PR_9";

	public static final String SIMULAZIONE_ESP_CON = "SIM_ESP_CON";
	public static final String SIMULAZIONE_ESP_CON_2 = "SIM_ESP_CON_2";
	public static final String SIMULAZIONE_ESP_CON_6 = "SIM_ESP_CON_6";
	public static final String SIMULAZIONE_ESP_CON_9 = "SIM_ESP_CON_9";
	public static final String SIMULAZIONE_ESP_CON_10 = "SIM_ESP_CON_10";
	public static final String SIMULAZIONE_ESP_CON_12 = "SIM_ESP_CON_12";
	public static final String SIMULAZIONE_ESP_CON_13 = "SIM_ESP_CON_13";
	public static final String SIMULAZIONE_ESP_CON_14 = "SIM_ESP_CON_14";
	public static final String SIMULAZIONE_ESP_CON_16 = "SIM_ESP_CON_16";
	public static final String SIMULAZIONE_ESP_CON_18 = "SIM_ESP_CON_18";
	public static final String SIMULAZIONE_ESP_CON_21 = "SIM_ESP_CON_21";
	public static final String SIMULAZIONE_ESP_CON_52 = "SIM_ESP_CON_52";

	/**
	 * The unsuffixed codes in each group (here SIMULAZIONE_RISCHIO_MERCATO) are registered only in
	 * the default branch, reached when no client check matches.
	 */
	public static final String SIMULAZIONE_RISCHIO_MERCATO = "SIM_RISCHIO_MKT";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_2 = "SIM_RISCHIO_MKT_2";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_6 = "SIM_RISCHIO_MKT_6";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_9 = "SIM_RISCHIO_MKT_9";
	/**
	 * Registered only in the cliente9 branch, next to the plain SIMULAZIONE_RISCHIO_MERCATO_9.
	 */
	public static final String SIMULAZIONE_RISCHIO_MERCATO_GP_MULTI_9 = "SIM_RISCHIO_MKT_GP_MULTI_9";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_10 = "SIM_RISCHIO_MKT_10";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_12 = "SIM_RISCHIO_MKT_12";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_21 = "SIM_RISCHIO_MKT_21";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_13 = "SIM_RISCHIO_MKT_13";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_14 = "SIM_RISCHIO_MKT_14";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_16 = "SIM_RISCHIO_MKT_16";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_18 = "SIM_RISCHIO_MKT_18";
	public static final String SIMULAZIONE_RISCHIO_MERCATO_52 = "SIM_RISCHIO_MKT_52";

	public static final String SIMULAZIONE_RISCHIO_CREDITO = "SIM_RISCHIO_CRT";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_2 = "SIM_RISCHIO_CRT_2";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_9 = "SIM_RISCHIO_CRT_9";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_10 = "SIM_RISCHIO_CRT_10";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_12 = "SIM_RISCHIO_CRT_12";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_13 = "SIM_RISCHIO_CRT_13";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_14 = "SIM_RISCHIO_CRT_14";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_16 = "SIM_RISCHIO_CRT_16";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_18 = "SIM_RISCHIO_CRT_18";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_21 = "SIM_RISCHIO_CRT_21";
	public static final String SIMULAZIONE_RISCHIO_CREDITO_52 = "SIM_RISCHIO_CRT_52";

	public static final String SIMULAZIONE_TMD = "SIM_TMD";
	public static final String SIMULAZIONE_TMD_2 = "SIM_TMD_2";
	public static final String SIMULAZIONE_TMD_6 = "SIM_TMD_6";
	public static final String SIMULAZIONE_TMD_9 = "SIM_TMD_9";
	public static final String SIMULAZIONE_TMD_10 = "SIM_TMD_10";
	public static final String SIMULAZIONE_TMD_12 = "SIM_TMD_12";
	public static final String SIMULAZIONE_TMD_13 = "SIM_TMD_13";
	public static final String SIMULAZIONE_TMD_14 = "SIM_TMD_14";
	public static final String SIMULAZIONE_TMD_16 = "SIM_TMD_16";
	public static final String SIMULAZIONE_TMD_18 = "SIM_TMD_18";
	public static final String SIMULAZIONE_TMD_21 = "SIM_TMD_21";

	/**
	 * These constants lack the SIMULAZIONE_ prefix, and their string values keep the full
	 * CONCENTRAZIONE word. Callers must pass exactly these strings.
	 */
	public static final String SIM_RISCHIO_CONCENTRAZIONE_13 = "SIM_RISCHIO_CONCENTRAZIONE_13";
	public static final String SIM_RISCHIO_CONCENTRAZIONE_14 = "SIM_RISCHIO_CONCENTRAZIONE_14";
	public static final String SIM_RISCHIO_CONCENTRAZIONE_16 = "SIM_RISCHIO_CONCENTRAZIONE_16";
	public static final String SIM_RISCHIO_CONCENTRAZIONE_18 = "SIM_RISCHIO_CONCENTRAZIONE_18";

	/**
	 * Only the cliente13 branch registers this code.
	 */
	public static final String SIM_RISCHIO_LIQUIDITA_13 = "SIM_RISCHIO_LIQUIDITA_13";

	/**
	 * Belongs with the TMD group although declared here; registered only in the Demo52 branch.
	 */
	public static final String SIMULAZIONE_TMD_52 = "SIM_TMD_52";
	public static final String SIMULAZIONE_ADERENZA = "SIM_ADERENZA";
	public static final String SIMULAZIONE_ADERENZA_2 = "SIM_ADERENZA_2";
	public static final String SIMULAZIONE_ADERENZA_6 = "SIM_ADERENZA_6";
	public static final String SIMULAZIONE_ADERENZA_9 = "SIM_ADERENZA_9";
	public static final String SIMULAZIONE_ADERENZA_10 = "SIM_ADERENZA_10";
	public static final String SIMULAZIONE_ADERENZA_13 = "SIM_ADERENZA_13";
	public static final String SIMULAZIONE_ADERENZA_14 = "SIM_ADERENZA_14";
	public static final String SIMULAZIONE_ADERENZA_16 = "SIM_ADERENZA_16";
	public static final String SIMULAZIONE_ADERENZA_18 = "SIM_ADERENZA_18";
	public static final String SIMULAZIONE_ADERENZA_21 = "SIM_ADERENZA_21";
	public static final String SIMULAZIONE_ADERENZA_52 = "SIM_ADERENZA_52";
	/**
	 * The _6 and _9 variants are registered in the cliente6 and cliente9 branches, where they sit
	 * next to the _13, _14 and _16 variants declared above under the shorter SIM_ names.
	 */
	public static final String SIMULAZIONE_RISCHIO_CONCENTRAZIONE_6 = "SIM_RISCHIO_CONCENTRAZIONE_6";
	public static final String SIMULAZIONE_RISCHIO_CONCENTRAZIONE_9 = "SIM_RISCHIO_CONCENTRAZIONE_9";

	/**
	 * Registered only in the cliente9 branch, next to SIMULAZIONE_RISCHIO_CONCENTRAZIONE_9.
	 */
	public static final String SIMULAZIONE_RISCHIO_CONCENTRAZIONE_PO_9 = "SIM_RISCHIO_CONCENTRAZIONE_PO_9";

	// CLIENTE 6 ADERENZA
	public static final String SIMULAZIONE_MAF_6 = "SIM_MAF_6";

	// CLIENTE 9 ADERENZA
	public static final String SIMULAZIONE_MAF_9 = "SIM_MAF_9";

	// CLIENTE 52 ADERENZA
	public static final String SIMULAZIONE_MAF_52 = "SIM_MAF_52";

	/**
	 * No _9, _14 or _52 variant is declared here, so those branches register no concentrazione
	 * complessi simulation.
	 */
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_2 = "SIM_CONCENTRAZIONE_COMPLESSI_2";
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_6 = "SIM_CONCENTRAZIONE_COMPLESSI_6";
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_10 = "SIM_CONCENTRAZIONE_COMPLESSI_10";
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_12 = "SIM_CONCENTRAZIONE_COMPLESSI_12";
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_13 = "SIM_CONCENTRAZIONE_COMPLESSI_13";
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_16 = "SIM_CONCENTRAZIONE_COMPLESSI_16";
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_18 = "SIM_CONCENTRAZIONE_COMPLESSI_18";
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_21 = "SIM_CONCENTRAZIONE_COMPLESSI_21";

	/**
	 * Registered only in the default branch.
	 */
	public static final String SIMULAZIONE_CONCENTRAZIONE_COMPLESSI = "SIM_CONCENTRAZIONE_COMPLESSI";

	/**
	 * Registered only in the cliente21 branch.
	 */
	public static final String SIMULAZIONE_ALLOCAZIONE_BISOGNI_21 = "SIM_ALLOCAZIONE_BISOGNI_21";

	/**
	 * Registered only in the cliente6 branch.
	 */
	public static final String SIMULAZIONE_CONCENTRAZIONE_OBBLIGAZIONI_6 = "SIM_CONCENTRAZIONE_OBBLIGAZIONI_6";

	/**
	 * Eager static initialisation runs the constructor once, when the class is first used. The
	 * Util client checks and the aderenza flag are read at that moment, and later changes to them
	 * do not alter the table.
	 */
	private static SimulazioneFactory instance = new SimulazioneFactory();

	/**
	 * Crea ed inizializza la mappa
	 */
	private SimulazioneFactory() {
		// The branches are tested in order and only the first true check registers classes. If two
		// client checks were true at once, only the earlier branch's simulations would be
		// available. Cliente6 is tested last, inside the final else.
		if (Util.isCliente2()) {
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_2, SimulazioneEspCon2.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_2, SimulazioneRischioMercato2.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_2, SimulazioneRischioCredito2.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_2, SimulazioneTMD2.class);
			this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_2, SimulazioneConcentrazioneComplessi2.class);
			// For cliente2 the flag adds only the aderenza code, not a MAF code.
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_2, SimulazioneAderenza2.class);
		} else if (Util.isCliente9()) {
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_9, SimulazioneEspCon9.class);
			// Only the cliente9 branch registers a complessita profilo rischio simulation.
			this.simulazioniMap.put(SIMULAZIONE_COMPL_PR_9, SimulazioneComplessitaProfiloRischio9.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_9, SimulazioneRischioMercato9.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_GP_MULTI_9, SimulazioneRischioMercatoGPmulti9.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_9, SimulazioneRischioCredito9.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CONCENTRAZIONE_9,
					SimulazioneRischioConcentrazione9.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CONCENTRAZIONE_PO_9,
					SimulazioneRischioConcentrazionePO9.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_9, SimulazioneTMD9.class);
			// With the flag on, cliente9 gets both an aderenza and a MAF simulation. With it off,
			// neither code resolves.
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_9, SimulazioneAderenza9.class);
				this.simulazioniMap.put(SIMULAZIONE_MAF_9, SimulazioneMAF9.class);
			}
		} else if (Util.isCliente10()) {
			// Cliente10 gets the same five base codes as cliente2, plus aderenza when the flag is
			// on.
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_10, SimulazioneEspCon10.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_10, SimulazioneRischioMercato10.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_10, SimulazioneRischioCredito10.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_10, SimulazioneTMD10.class);
			this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_10,
					SimulazioneConcentrazioneComplessi10.class);
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_10, SimulazioneAderenza10.class);
		} else if (Util.isCliente12()) {
			// The cliente12 branch never registers an aderenza code, so SIMULAZIONE_ADERENZA_12 is
			// not declared and no aderenza lookup succeeds for this client.
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_12, SimulazioneEspCon12.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_12, SimulazioneRischioMercato12.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_12, SimulazioneRischioCredito12.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_12, SimulazioneTMD12.class);
			this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_12,
					SimulazioneConcentrazioneComplessi12.class);
		} else if (Util.isCliente13()) {
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_13, SimulazioneEspCon13.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_13, SimulazioneRischioMercato13.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_13, SimulazioneRischioCredito13.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_13, SimulazioneTMD13.class);
			this.simulazioniMap.put(SIM_RISCHIO_CONCENTRAZIONE_13,
					SimulazioneRischioConcentrazione13.class);
			// The only branch with a liquidita simulation; it also has both a rischio
			// concentrazione and a concentrazione complessi entry.
			this.simulazioniMap.put(SIM_RISCHIO_LIQUIDITA_13, SimulazioneRischioLiquidita13.class);
			this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_13,
					SimulazioneConcentrazioneComplessi13.class);
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_13, SimulazioneAderenza13.class);
		} else if (Util.isCliente14()) {
			// Cliente14 gets a rischio concentrazione entry but no concentrazione complessi entry.
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_14, SimulazioneEspCon14.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_14, SimulazioneRischioMercato14.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_14, SimulazioneRischioCredito14.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_14, SimulazioneTMD14.class);
			this.simulazioniMap.put(SIM_RISCHIO_CONCENTRAZIONE_14,
					SimulazioneRischioConcentrazione14.class);
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_14, SimulazioneAderenza14.class);
		} else if (Util.isCliente16()) {
			// Cliente16 registers both concentrazione codes, plus aderenza under the flag.
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_16, SimulazioneEspCon16.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_16, SimulazioneRischioMercato16.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_16, SimulazioneRischioCredito16.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_16, SimulazioneTMD16.class);
			this.simulazioniMap.put(SIM_RISCHIO_CONCENTRAZIONE_16,
					SimulazioneRischioConcentrazione16.class);
			this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_16,
					SimulazioneConcentrazioneComplessi16.class);
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_16, SimulazioneAderenza16.class);
		} else if (Util.isCliente18()) {
			// Cliente18 has a concentrazione complessi entry but no rischio concentrazione entry,
			// although SIM_RISCHIO_CONCENTRAZIONE_18 is declared above.
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_18, SimulazioneEspCon18.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_18, SimulazioneRischioMercato18.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_18, SimulazioneRischioCredito18.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_18, SimulazioneTMD18.class);
			this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_18,
					SimulazioneConcentrazioneComplessi18.class);
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_18, SimulazioneAderenza18.class);
		} else if (Util.isCliente21()) {
			// Cliente21 adds the allocazione bisogni simulation on top of the usual base set.
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_21, SimulazioneEspCon21.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_21, SimulazioneRischioMercato21.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_21, SimulazioneRischioCredito21.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_21, SimulazioneTMD21.class);
			this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_21,
					SimulazioneConcentrazioneComplessi21.class);
			this.simulazioniMap.put(SIMULAZIONE_ALLOCAZIONE_BISOGNI_21,
					SimulazioneAllocazioneBisogni21.class);
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_21, SimulazioneAderenza21.class);
		} else if (Util.isClienteDemo52()) {
			// Demo52 has no concentrazione code, and gets aderenza and MAF together when the flag
			// is on.
			this.simulazioniMap.put(SIMULAZIONE_ESP_CON_52, SimulazioneEspCon52.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_52, SimulazioneRischioMercato52.class);
			this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO_52, SimulazioneRischioCredito52.class);
			this.simulazioniMap.put(SIMULAZIONE_TMD_52, SimulazioneTMD52.class);
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
				this.simulazioniMap.put(SIMULAZIONE_ADERENZA_52, SimulazioneAderenza52.class);
				this.simulazioniMap.put(SIMULAZIONE_MAF_52, SimulazioneMAF52.class);
			}
		} else {

			// Reached only when none of the client checks above matched. Util.isCliente6 is called
			// again at the aderenza step below, so that step must agree with this one.
			if (Util.isCliente6()) {
				// Cliente6 has no rischio credito entry, but has two concentrazione entries and an
				// obbligazioni entry.
				this.simulazioniMap.put(SIMULAZIONE_ESP_CON_6, SimulazioneEspCon6.class);
				this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO_6, SimulazioneRischioMercato6.class);
				this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CONCENTRAZIONE_6,
						SimulazioneRischioConcentrazione6.class);
				this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI_6,
						SimulazioneConcentrazioneComplessi6.class);
				this.simulazioniMap.put(SIMULAZIONE_TMD_6, SimulazioneTMD6.class);
				this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_OBBLIGAZIONI_6,
						SimulazioneConcentrazioneObbligazioni6.class);
			} else {
				// simulazioni di default
				this.simulazioniMap.put(SIMULAZIONE_RISCHIO_MERCATO, SimulazioneRischioMercato.class);
				// The default set registers mercato, credito, concentrazione complessi and TMD,
				// but no ESP_CON code.
				this.simulazioniMap.put(SIMULAZIONE_RISCHIO_CREDITO, SimulazioneRischioCredito.class);
				this.simulazioniMap.put(SIMULAZIONE_CONCENTRAZIONE_COMPLESSI,
						SimulazioneConcentrazioneComplessi.class);
				this.simulazioniMap.put(SIMULAZIONE_TMD, SimulazioneTMD.class);
			}

			// One aderenza step serves both cliente6 and the default case, so it re-checks
			// cliente6 to choose between the suffixed pair and the plain code.
			if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
				if (Util.isCliente6()) {
					this.simulazioniMap.put(SIMULAZIONE_ADERENZA_6, SimulazioneAderenza6.class);
					this.simulazioniMap.put(SIMULAZIONE_MAF_6, SimulazioneMAF6.class);
				} else {
					// In the default case only the plain aderenza code is added; SIMULAZIONE_MAF_*
					// has no default variant.
					this.simulazioniMap.put(SIMULAZIONE_ADERENZA, SimulazioneAderenza.class);
				}
			}
		}
	}

	/**
	 * ritorna l'istanza del SimulazioneFactory
	 *
	 * @return l'istanza del SimulazioneFactory
	 */
	public static SimulazioneFactory getInstance() {
		// Always returns the instance built at class load; the table is never rebuilt.
		return instance;
	}

	/**
	 * Restituisce una simulazione in base al codice passato
	 *
	 * @param codiceSim il codice della simulazione
	 * @return l'istanza di una simulazione che implementa SimulazioneI, null se non disponibile
	 */
	@SuppressWarnings("unchecked")
	public SimulazioneI getSimulazione(String codiceSim) {
		// Lookup is exact and case-sensitive. A null codiceSim finds nothing, because no null key
		// is ever stored, and also returns null.
		Class simulazioneClass = simulazioniMap.get(codiceSim);
		if (simulazioneClass == null) {
			return null;
		}
		try {
			// Each call builds a new object through the no-argument constructor, so a returned
			// simulation carries no state from earlier requests. The cast relies on every
			// registered class implementing SimulazioneI.
			return (SimulazioneI) simulazioneClass.newInstance();
		} catch (InstantiationException e) {
			// Failures are logged, and control falls through to the final return.
			LOGGER.error(e);
		} catch (IllegalAccessException e) {
			LOGGER.error(e);
		}
		// Callers get the same null for an unknown code and for a failed instantiation, so they
		// cannot tell the two apart from the result.
		return null;
	}
}
