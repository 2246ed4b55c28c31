package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Controllo di complessita' di un titolo: adeguato se l'esperienza minima della sua classe di
 * complessita' non supera l'indice di esperienza del cliente presso la banca. Titolo fuori
 * catalogo, classe sconosciuta o profilo di esperienza sconosciuto: non adeguato.
 */
public class CheckComplessitaDefault {

	public boolean isComplessitaOK(RichiestaSuitability richiesta, ParametriCatalogoSuitabilityI pc) {
		return isComplessitaOK(richiesta, pc, richiesta.getParametriMifid().getCodiceBanca());
	}

	public boolean isComplessitaOK(RichiestaSuitability richiesta, ParametriCatalogoSuitabilityI pc, String bancaRete) {
		return pc != null && isEsperienzaSufficiente(richiesta, GestoreSuitability.getInstance().getEsperienzaMinimaTitolo(pc, bancaRete), bancaRete);
	}

	/** Esperienza minima valida (&gt;= 0) e non oltre l'indice di esperienza del cliente. */
	protected boolean isEsperienzaSufficiente(RichiestaSuitability richiesta, double esperienzaMinima, String bancaRete) {
		int indice = GestoreSuitability.getInstance().getIndiceEsperienza(bancaRete, richiesta.getParametriMifid().getEspCon());
		return indice >= 0 && esperienzaMinima >= 0d && esperienzaMinima <= indice;
	}
}
