package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;

/**
 * Conoscenza del titolo: per un titolo di classe di complessita' non nulla il cliente deve avere
 * risposto "1" (conosce) alla domanda di conoscenza con il codice della classe.
 */
public class CheckConoscenza1 {

	public boolean isConoscenzaOK(RichiestaSuitability richiesta, ParametriCatalogoSuitabilityI pc) {
		if (pc == null) {
			return false;
		}
		String classe = pc.getComplessita();
		if (classe == null || "0".equals(classe.trim())) {
			return true;
		}
		if (richiesta.getParametriMifid().getRisposteConoscenza() != null) {
			for (RispostaConoscenza r : richiesta.getParametriMifid().getRisposteConoscenza()) {
				if (classe.trim().equals(r.getCodice())) {
					return "1".equals(r.getRisposta());
				}
			}
		}
		return false;
	}
}
