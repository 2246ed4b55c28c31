/*
 * Registers five numbered texts for risk-profile and questionnaire errors and does no check at all
 * on the picking response.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;

import eltavan.utility.RiskEngineException;

/**
* Gestore degli errori significativi per il questionario 24.
*/

public  class  GestoreErrori24 extends GestoreErroriAbstract {

	
	/**
	 * Each message text ends with its own code, so a changed value must also be changed in the
	 * matching text.
	 */
	public static final String PTF_BISOGNI_NULL = "001";
	public static final String CALCOLO_PROF_KO = "002";
	public static final String ILLEGAL_ARGUMENT = "003";
	public static final String NO_PROF_RISCHIO="004";
	public static final String VALORE_FUORI="005";
	
	public GestoreErrori24() {
		messaggiMap.put(PTF_BISOGNI_NULL, "Errore: Impossibile calcolare portafoglio in bisogni. - 001");
		messaggiMap.put(CALCOLO_PROF_KO, "Errore: Impossibile calcolare il profilo rischio. - 002");
		messaggiMap.put(ILLEGAL_ARGUMENT, "Errore: Informazioni questionario mancanti o in formato non corretto. - 003");
		messaggiMap.put(NO_PROF_RISCHIO, "Errore:  Informazione sul profilo rischio assente o in formato non corretto. - 004");
		messaggiMap.put(VALORE_FUORI, "Errore: Valore fuori dominio. - 005");
	}

	/**
	 * Returns at once, even for a null response, so no picking status raises an error through this
	 * class.
	 */
	@Override
	public void checkStatusPostPicking(RispostaType risposta) throws RiskEngineException {
		// nessun controllo post picking per questo gestore
	}
	
}
