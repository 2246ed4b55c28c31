/*
 * Checks, for client 9 catalogue entries, whether a security's complexity stays within the index
 * of the client's risk tolerance profile. The first method accepts only ParametriCatalogo9
 * entries. It derives the complexity through CheckComplessita9.complessita and delegates to the
 * second method, which looks the profile up by bank code and MiFID risk code.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Complessita' rispetto al profilo di rischio (cliente 9): la complessita' del titolo non deve
 * superare l'indice del profilo di tolleranza del cliente.
 */
public class CheckComplessitaProfiloRischio9 {

	public boolean isComplessitaProfiloRischioOK(RichiestaSuitability richiesta, ParametriCatalogoSuitabilityI pc, String codiceBanca) {
		// Any catalogue entry that is not a ParametriCatalogo9, including null, fails the check.
		return pc instanceof ParametriCatalogo9
				&& isComplessitaProfiloRischioOK(richiesta, (ParametriCatalogo9) pc, CheckComplessita9.complessita(pc), codiceBanca);
	}

	public boolean isComplessitaProfiloRischioOK(RichiestaSuitability richiesta, ParametriCatalogo9 pc, double complessita, String codiceBanca) {
		ProfiloTolleranzaI profilo = GestoreSuitability.getInstance().getParametri(codiceBanca)
				.getProfiloTolleranza(richiesta.getParametriMifid().getRischio());
		// A missing profile or a negative complexity fails; -1 is what complessita returns for an
		// absent or unparsable class. For example, complexity 2.5 against index 3 passes, and 3.2
		// fails.
		return profilo != null && complessita >= 0d && complessita <= profilo.getIndice();
	}
}
