/*
 * Contract for classes SimulazioneFactory instantiates: a code, an int esito, and
 * eseguiSimulazione mapping a Messaggio to TitoloMassimoAllocabileI values by key.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.Map;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.utility.RiskEngineException;

public interface SimulazioneI {

	String getCodice();

	int getEsito();

	Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException;
}
