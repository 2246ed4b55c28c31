package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

/**
 * Controllo di complessita' del cliente 9: con la logica a scatole la complessita' e' quella di
 * rischio del catalogo, altrimenti la classe numerica (assente = -1, non adeguato); la classe
 * (arrotondata per eccesso) deve essere alla portata dell'esperienza del cliente.
 */
public class CheckComplessita9 extends CheckComplessitaDefault {

	public boolean isComplessitaOK(RichiestaSuitability richiesta, ParametriCatalogoSuitabilityI pc) {
		return pc != null && isComplessitaOK(richiesta, pc, complessita(pc), richiesta.getParametriMifid().getCodiceBanca());
	}

	static double complessita(ParametriCatalogoSuitabilityI pc) {
		if (PAAEngineVariablesI.ATTIVA_LOGICA_SCATOLE && pc instanceof ParametriCatalogo9) {
			return ((ParametriCatalogo9) pc).getComplRischio();
		}
		try {
			return pc.getComplessita() == null ? -1d : Double.parseDouble(pc.getComplessita().trim());
		} catch (NumberFormatException e) {
			return -1d;
		}
	}

	public boolean isComplessitaOK(RichiestaSuitability richiesta, ParametriCatalogoSuitabilityI pc, double complessita, String bancaRete) {
		return complessita >= 0d && isEsperienzaSufficiente(richiesta,
				GestoreSuitability.getInstance().getEsperienzaMinima(String.valueOf((int) Math.ceil(complessita))), bancaRete);
	}
}
