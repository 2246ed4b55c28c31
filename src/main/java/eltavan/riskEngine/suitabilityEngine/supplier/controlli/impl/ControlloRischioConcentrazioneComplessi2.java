package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;

/** Concentrazione in complessi del cliente 2 (RCONCCOMPL_2): regola di base, soglie per profilo di rischio. */
public class ControlloRischioConcentrazioneComplessi2 extends ControlloRischioConcentrazioneComplessi {

	public ControlloRischioConcentrazioneComplessi2() {
		super("RCONCCOMPL_2");
	}

	protected String chiaveSoglie(RichiestaSuitability richiesta) {
		return richiesta.getParametriMifid().getRischio();
	}

	/** Macro classe: 0 non complesso, 1 complesso (classe numerica dalla CLASSE_COMPLESSA in su). */
	public static int getMacroClasseTitolo(String complessita) {
		try {
			return complessita != null && Integer.parseInt(complessita.trim()) >= CLASSE_COMPLESSA ? 1 : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isTitoliComplesso(String complessita) {
		return getMacroClasseTitolo(complessita) == 1;
	}
}
