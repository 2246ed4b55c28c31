/*
 * Catalogue-9 complexity and risk-profile check for picking requests. It takes the bank network
 * from the Richiesta51 picking parameters, and the ATTIVA_LOGICA_SCATOLE flag decides whether
 * complRischio or the parsed complexity text goes to the inherited four-argument check.
 */
package it.eltavan.ppe.check.impl;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaProfiloRischio9;

public class CheckComplessitaProfiloRischioPicking9 extends CheckComplessitaProfiloRischio9 {

	public boolean isComplessitaProfiloRischioOK(RichiestaSuitability r, ParametriCatalogo9 pc) {
		Richiesta51 r51 = (Richiesta51) r;
		String bancaRete = r51.getParametriPicking().getBancaRete();
		ParametriCatalogo9 pc9 = pc; 
		
		if(PPEVariablesI.ATTIVA_LOGICA_SCATOLE) {
			double complRischio = pc9.getComplRischio(); 
			return isComplessitaProfiloRischioOK(r,pc,complRischio,bancaRete);
		} else {
			// An empty complexity string becomes -1, and non-numeric text makes Double.valueOf
			// throw.
			double complessita = !pc9.getComplessita().isEmpty() ? Double.valueOf(pc9.getComplessita()) : -1; 
			return isComplessitaProfiloRischioOK(r,pc,complessita,bancaRete);
		}			
	}
}
