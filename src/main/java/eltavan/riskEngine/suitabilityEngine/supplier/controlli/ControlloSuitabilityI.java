package eltavan.riskEngine.suitabilityEngine.supplier.controlli;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;

/**
 * Un controllo di adeguatezza: confronta una misura del portafoglio della richiesta
 * con la soglia del profilo del cliente.
 */
public interface ControlloSuitabilityI {

	/** Esegue il controllo; esito 0 adeguato, 1 migliorativo, 2 inadeguato. */
	RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta);

	/** Parametri di governance del controllo (codice, migliorativo abilitato). */
	void setParametriControllo(ParametriControlloI parametri);
}
