package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.List;

import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo16;

/**
 * Conoscenza del cliente 16: ogni strumento appartiene a una categoria di conoscenza del
 * catalogo ("-1" = categoria non valida); il cliente lo conosce se la sua risposta per quella
 * categoria e' "1". Conta solo per gli strumenti acquistati.
 */
public class ControlloConoscenza16 {

	public static final String CATEGORIA_NON_VALIDA = "-1";

	public static final String RISPOSTA_CONOSCE = "1";

	/** Risposta del cliente per la categoria dello strumento, null se assente. */
	public String loadRispostaForStrumento(ParametriCatalogo16 pc, List<RispostaConoscenza> risposte) {
		if (pc == null || pc.getConoscenza() == null || risposte == null) {
			return null;
		}
		for (RispostaConoscenza r : risposte) {
			if (pc.getConoscenza().equals(r.getCodice())) {
				return r.getRisposta();
			}
		}
		return null;
	}

	public boolean isCompatibileConoscenza(ParametriCatalogo16 pc, List<RispostaConoscenza> risposte, boolean movimentatoDeltaAcq) {
		if (!movimentatoDeltaAcq) {
			return true;
		}
		if (pc == null || CATEGORIA_NON_VALIDA.equals(pc.getConoscenza())) {
			return false;
		}
		return RISPOSTA_CONOSCE.equals(loadRispostaForStrumento(pc, risposte));
	}
}
