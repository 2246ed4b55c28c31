/*
 * Runs the ISVAP check over every position of the final portfolio without using the base class's
 * threshold logic. For each position, isCompatibileComeAssicurativo gives pass (0) or fail (2),
 * and the per-code result is stored. The overall outcome is the worst of these. The check never
 * produces a migliorativo outcome, and a null portfolio passes with no per-position results.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Controllo assicurativo (ISVAP): un prodotto assicurativo (polizza nel catalogo) e' adeguato
 * solo se l'esperienza assicurativa del cliente (numero; S = piena, N o assente = nessuna) e'
 * almeno la classe di complessita' del prodotto, e comunque almeno 1. Un risultato per titolo
 * (per codice), esito complessivo il peggiore.
 */
public class ControlloComplessitaConoscenza9 extends ControlloSuitabilityAbstract {

	public ControlloComplessitaConoscenza9() {
		super("ISVAP");
	}

	/**
	 * The overriding eseguiCheck never calls misura or soglia; both return 0 only to satisfy the
	 * abstract base.
	 */
	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		return 0d;
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return 0d;
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		RisultatoControlloCompleto ris = risultato(0, 0d, 0d, null);
		int esito = 0;
		if (richiesta.getPtf() != null) {
			for (Saldo s : richiesta.getPtf().getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) s;
				boolean ok = isCompatibileComeAssicurativo(saldo.getCodiceCatalogo(), richiesta.getParametriMifid().getEspAssicurativi());
				esito = peggiore(esito, ok ? 0 : 2);
				ris.addRisultatoControllo(saldo.getCodice(), new RisultatoControllo(getCodice(), ok ? 0 : 2, 0d, 0d, null));
			}
		}
		ris.setRisultatoComplessivo(new RisultatoControllo(getCodice(), esito, 0d, 0d,
				esito == 0 ? null : getCodice() + ": prodotti assicurativi non compatibili con l'esperienza del cliente"));
		return ris;
	}

	public static boolean isCompatibileComeAssicurativo(String codiceCatalogo, String espAssicurativi) {
		// A product not flagged as a policy in the catalogue passes at once, whatever the client's
		// experience.
		if (!"S".equalsIgnoreCase(GestoreSuitability.getInstance().getAttributoCatalogo(codiceCatalogo, "polizza"))) {
			return true;
		}
		int esp;
		if ("S".equalsIgnoreCase(espAssicurativi)) {
			// "S" counts as unlimited experience. Any other value is parsed as a number, and null
			// or unparsable text counts as 0.
			esp = Integer.MAX_VALUE;
		} else {
			try {
				esp = espAssicurativi == null ? 0 : Integer.parseInt(espAssicurativi.trim());
			} catch (NumberFormatException e) {
				esp = 0;
			}
		}
		// The required level is the product's class, raised to at least 1. A class-0 policy
		// therefore still needs experience 1, and experience 3 passes classes up to 3.
		return esp >= Math.max(1, ControlloRischioConcentrazioneComplessi.getClasseTitolo(codiceCatalogo));
	}
}
