package eltavan.riskEngine.ppe.supplier;

import java.util.Iterator;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;

/**
 * <p>
 * Classe responsabile della gestione di strutture relative ai portafogli. In
 * <code>riskEngine</code> PPE permette inoltre di arricchire il portafoglio di
 * partenza con il titolo fittizio.
 * </p>
 * 
 */
public class GestorePortafogli extends GestorePortafogliSE {

	/**
	 * Private constructor: the class is used only through its static method.
	 */
	private GestorePortafogli() {
		super();
	}

	/**
	 * Metodo da richiamare per ottenere il ptf di partenza arricchito con il
	 * titolo fittizio.
	 * 
	 * <p>
	 * Se il titolo fittizio e' gia' presente nel ptf selezionato, il suo ctv
	 * viene incrementato di <code>ctvFittizio</code>; altrimenti il titolo
	 * fittizio viene aggiunto con ctv pari a <code>ctvFittizio</code>.
	 * </p>
	 */
	public static PtfIsr determinaPtfSelezionatoConFittizio(
			final double ctvFittizio, final PtfIsr ptfSelezionato) {

		// il ptfSelezionatoConFittizio rappresenta un ptf nuovo uguale al
		// ptfSelezionato ma arricchito con un titolo fittizio
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();
		// A new portfolio is returned; ptfSelezionato itself never receives the fictitious
		// balance.
		PtfIsr ptfSelezionatoConFittizio = new PtfIsr();

		boolean titFitTrovato = false;

		Iterator iterator = ptfSelezionato.getSaldi().iterator();
		// Copio i saldi del ptfSelezionato; se trovo il titolo fittizio ne
		// aggiorno ctv, valore richiesta e quantita'
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			// The clone, not s, is updated and added, so the balances read from ptfSelezionato are
			// not the ones whose ctv is changed here.
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			// The match ignores case, so the fictitious code is found whatever case the catalog
			// code uses.
			if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
				titFitTrovato = true;
				// Example: an existing fictitious ctv of 1000 and ctvFittizio 250 give 1250, from
				// which the requested value is recomputed.
				double newCtv = s.getCtv() + ctvFittizio;
				newS.setCtv(newCtv);

				// valore richiesta
				double vr = GestorePPEUtils.getValoreRichiesta(codiceFittizio,
						newCtv, 0.0D);
				newS.setValoreRichiesta(vr);

				// aggiornamento della quantita' del titolo fittizio
				Double qtyDisinvestimento = null;
				GestorePPEUtils
						.updQty(ptfSelezionato, newS, qtyDisinvestimento);
			}
			ptfSelezionatoConFittizio.add(newS);
		}

		// il titolo fittizio non e' presente: va aggiunto
		if (!titFitTrovato) {
			// lo creo con il ctv indicato
			double vr;
			vr = GestorePPEUtils.getValoreRichiesta(codiceFittizio,
					ctvFittizio, 0.0D);
			SaldoSuitability s = new SaldoSuitability(codiceFittizio,
					ctvFittizio, 0.0D, vr, null, null);

			// Only the newly built balance goes through this lookup; the other balances come from
			// clones.
			s.trovaTitolo(); // ricerca il titolo associato al saldo
			ptfSelezionatoConFittizio.add(s);
		}

		return ptfSelezionatoConFittizio;
	}
}
