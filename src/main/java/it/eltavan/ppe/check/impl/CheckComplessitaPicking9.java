/*
 * Catalogue-9 complexity check for picking requests. It casts the request to Richiesta51 and the
 * parameters to ParametriCatalogo9, then takes the bank network from the picking parameters. The
 * PPEVariablesI.ATTIVA_LOGICA_SCATOLE flag chooses which complexity value goes to the inherited
 * four-argument check.
 */
package it.eltavan.ppe.check.impl;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita9;

public class CheckComplessitaPicking9 extends CheckComplessita9 {

	@Override
	public boolean isComplessitaOK(RichiestaSuitability r, ParametriCatalogoSuitabilityI pc) {
		Richiesta51 r51 = (Richiesta51) r;
		String bancaRete = r51.getParametriPicking().getBancaRete();
		ParametriCatalogo9 pc9 = (ParametriCatalogo9) pc;
		
		if(PPEVariablesI.ATTIVA_LOGICA_SCATOLE) {
			double complRischio = pc9.getComplRischio();
			return isComplessitaOK(r,pc,complRischio,bancaRete);
		} else {
			// With the flag off, the complexity text is parsed as a double and an empty string
			// becomes -1; non-numeric text makes Double.valueOf throw.
			double complessita = !pc9.getComplessita().isEmpty() ? Double.valueOf(pc9.getComplessita()) : -1; 
			return isComplessitaOK(r,pc,complessita,bancaRete);
		}
	}

}
