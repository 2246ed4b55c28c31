/*
 * Complexity check for picking requests: it reads the bank network from the picking parameters and
 * passes it to the inherited three-argument isComplessitaOK, so the request must be a Richiesta51.
 */
package it.eltavan.ppe.check.impl;

import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaDefault;

public class CheckComplessitaPicking extends CheckComplessitaDefault {

	@Override
	public boolean isComplessitaOK(RichiestaSuitability r, ParametriCatalogoSuitabilityI p) {
		Richiesta51 r51 = (Richiesta51) r;
		String bancaRete = r51.getParametriPicking().getBancaRete();

		return isComplessitaOK(r, p, bancaRete);
	}
}
