/*
 * Checks that the LOAD and NO LOAD operations of a request fit within the monthly and yearly
 * allowances left after operations already counted. Every threshold and counter is read as an
 * integer from the request's additional info map. eseguiCheck adds the excess of the two kinds and
 * maps any positive total to outcome 2. misura and soglia return 0, and eseguiCheck calls neither.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;

/**
 * Controllo di frequenza (FREQ): le operazioni LOAD e NO LOAD della richiesta non devono
 * superare le residue del mese e dell'anno (soglia meno operazioni gia' consumate). Soglie e
 * contatori vengono dalle info aggiuntive della richiesta; -1 = dato mancante (quel limite non si
 * applica nel controllo).
 */
public class ControlloFrequenza1 extends ControlloSuitabilityAbstract {

	public ControlloFrequenza1() {
		super("FREQ");
	}

	/**
	 * A missing map, a missing key or text that is not an integer all give -1. Surrounding spaces
	 * are trimmed first, so " 5 " gives 5.
	 */
	private static int info(RichiestaSuitability r, String chiave) {
		String v = r.getInfoAggiuntive() == null ? null : r.getInfoAggiuntive().get(chiave);
		try {
			return v == null ? -1 : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static int getSogliaOperazioniFrequenzaMMLoad(RichiestaSuitability r) { return info(r, "SOGLIA_FREQ_MM_LOAD"); }
	public static int getSogliaOperazioniFrequenzaMMNoLoad(RichiestaSuitability r) { return info(r, "SOGLIA_FREQ_MM_NOLOAD"); }
	public static int getSogliaOperazioniFrequenzaYYYYLoad(RichiestaSuitability r) { return info(r, "SOGLIA_FREQ_YYYY_LOAD"); }
	public static int getSogliaOperazioniFrequenzaYYYYNoLoad(RichiestaSuitability r) { return info(r, "SOGLIA_FREQ_YYYY_NOLOAD"); }
	public static int getNumOperazioniFrequenzaMMLoad(RichiestaSuitability r) { return info(r, "NUM_FREQ_MM_LOAD"); }
	public static int getNumOperazioniFrequenzaMMNoLoad(RichiestaSuitability r) { return info(r, "NUM_FREQ_MM_NOLOAD"); }
	public static int getNumOperazioniFrequenzaYYYYLoad(RichiestaSuitability r) { return info(r, "NUM_FREQ_YYYY_LOAD"); }
	public static int getNumOperazioniFrequenzaYYYYNoLoad(RichiestaSuitability r) { return info(r, "NUM_FREQ_YYYY_NOLOAD"); }
	public static int getNumOperazioniLoad(RichiestaSuitability r) { return info(r, "NUM_OP_LOAD"); }
	public static int getNumOperazioniNoLoad(RichiestaSuitability r) { return info(r, "NUM_OP_NOLOAD"); }

	/** Operazioni oltre il residuo (mensile o annuale), 0 se nei limiti. */
	private static int eccesso(int op, int sogliaMM, int numMM, int sogliaYYYY, int numYYYY) {
		// A period's limit applies only when the operation count, its threshold and its consumed
		// counter are all non-negative, so any -1 switches that period off. Example: op 4,
		// sogliaMM 10 and numMM 8 give 4 - 2 = 2; yearly 100 and 50 give a negative value, so 2 is
		// kept. If the counter already exceeds the threshold, the overrun adds to the excess.
		int ecc = 0;
		if (op >= 0 && sogliaMM >= 0 && numMM >= 0) {
			ecc = Math.max(ecc, op - (sogliaMM - numMM));
		}
		if (op >= 0 && sogliaYYYY >= 0 && numYYYY >= 0) {
			ecc = Math.max(ecc, op - (sogliaYYYY - numYYYY));
		}
		return ecc;
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability r) {
		// The LOAD and NO LOAD excesses are added, not maxed, so 2 over for LOAD and 1 over for NO
		// LOAD report 3.
		int ecc = eccesso(getNumOperazioniLoad(r), getSogliaOperazioniFrequenzaMMLoad(r), getNumOperazioniFrequenzaMMLoad(r),
				getSogliaOperazioniFrequenzaYYYYLoad(r), getNumOperazioniFrequenzaYYYYLoad(r))
				+ eccesso(getNumOperazioniNoLoad(r), getSogliaOperazioniFrequenzaMMNoLoad(r), getNumOperazioniFrequenzaMMNoLoad(r),
						getSogliaOperazioniFrequenzaYYYYNoLoad(r), getNumOperazioniFrequenzaYYYYNoLoad(r));
		// Any excess gives outcome 2, with the excess count as the measure and 0 as the threshold.
		// Within limits the outcome is 0 with no message.
		return risultato(ecc > 0 ? 2 : 0, ecc, 0d, ecc > 0 ? getCodice() + ": " + ecc + " operazioni oltre la frequenza ammessa" : null);
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		return 0d;
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return 0d;
	}
}
