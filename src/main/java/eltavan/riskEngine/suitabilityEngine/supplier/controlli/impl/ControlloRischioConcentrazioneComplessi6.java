/*
 * Checks concentration in complex securities. The share of total portfolio value held in complex
 * positions must not exceed the ALL threshold. Each complex position's share must not exceed the
 * larger of the SINGLE threshold and the share it already held in the original portfolio.
 * Thresholds come from the GestoreSuitability singleton, through a key found by scanning its
 * configured keys for risk profile, total value and type. The core method fills one result per
 * complex position and an overall result whose esito is 0 or 2.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.List;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Concentrazione in titoli complessi del cliente 6 (RCONCCOMPL_6): la somma dei titoli complessi
 * non oltre la soglia ALL per il controvalore totale, e ogni titolo complesso non oltre la
 * maggiore tra la soglia SINGLE e la sua quota gia' in essere.
 */
public class ControlloRischioConcentrazioneComplessi6 extends ControlloRischioConcentrazioneComplessi {

	public ControlloRischioConcentrazioneComplessi6() {
		super("RCONCCOMPL_6");
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		// The total comes from getCtvPtf on the whole request portfolio, whereas the
		// three-argument overload sums the given list instead.
		return controlloConcentrazioneComplessi(richiesta.getPtf().getSaldi(), richiesta.getPtfDelta() == null ? null : richiesta.getPtfDelta().getSaldi(),
				richiesta, GestorePortafogliSE.getCtvPtf(richiesta.getPtf()));
	}

	public RisultatoControlloCompleto controlloConcentrazioneComplessi(List<Saldo> saldi, List<Saldo> delta, RichiestaSuitability richiesta) {
		return controlloConcentrazioneComplessi(saldi, delta, richiesta, GestorePortafogliSE.calcolaCtvTotale(saldi));
	}

	public RisultatoControlloCompleto controlloConcentrazioneComplessi(List<Saldo> saldi, List<Saldo> delta, RichiestaSuitability richiesta,
			double ctvTotale) {
		String rischio = richiesta.getParametriMifid().getRischio();
		GestoreSuitability gs = GestoreSuitability.getInstance();
		double sogliaTot = gs.getSogliaConcentrazioneComplessi(getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotale, "ALL"));
		double sogliaSingolo = gs.getSogliaConcentrazioneComplessi(getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotale, "SINGLE"));
		// A zero or negative total gives a share of 0 instead of a division by zero; e.g. complex
		// value 30 over a total of 100 gives 0.30, which fails against an ALL threshold of 0.25.
		double quotaTot = ctvTotale <= 0d ? 0d : calcolaCtvTotaleTitoliComplessi(saldi) / ctvTotale;
		// The EPS margin keeps rounding noise from failing a share that sits exactly on the
		// threshold.
		int esito = quotaTot > sogliaTot + EPS ? 2 : 0;
		RisultatoControlloCompleto ris = risultato(0, quotaTot, sogliaTot, null);
		List<Saldo> inEssere = richiesta.getPtfOriginale() == null ? null : richiesta.getPtfOriginale().getSaldi();
		for (Saldo s : saldi) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			// The aggregate sum uses isTitoloComplessoInPtf (complessoConc flag or class), but
			// this per-position test uses class only. A position flagged only complessoConc
			// therefore raises the total without getting its own result.
			if (ctvTotale <= 0d || !isTitoloComplesso(saldo.getCodiceCatalogo())) {
				continue;
			}
			SaldoSuitability old = GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(saldo.getCodiceCompleto(), inEssere);
			// Existing holdings keep their level: a position that was worth 8 out of the current
			// total of 100, with SINGLE at 0.05, gets the threshold 0.08 and fails only above
			// that.
			double soglia = Math.max(sogliaSingolo, old == null ? 0d : old.getCtv() / ctvTotale);
			double quota = saldo.getCtv() / ctvTotale;
			int esitoTitolo = quota > soglia + EPS ? 2 : 0;
			// The overall esito is the worse of the aggregate outcome and every per-position
			// outcome.
			esito = Math.max(esito, esitoTitolo);
			ris.addRisultatoControllo(saldo.getCodiceCompleto(), new RisultatoControllo(getCodice(), esitoTitolo, quota, soglia, null));
		}
		ris.setRisultatoComplessivo(new RisultatoControllo(getCodice(), esito, quotaTot, sogliaTot,
				esito == 0 ? null : getCodice() + ": concentrazione in titoli complessi oltre la soglia"));
		return ris;
	}

	/** Chiave della soglia ALL o SINGLE per rischio e controvalore totale, null se non configurata. */
	public static SogliaConcentrazioneComplessiKeyI getSogliaConcentrazioneComplessiKeyI(String rischio, double ctvTotale, String tipo) {
		// The first key whose match accepts the risk profile, total and type wins, in the map's
		// key iteration order.
		for (SogliaConcentrazioneComplessiKeyI k : GestoreSuitability.getInstance().getSoglieConcentrazioneComplessiMap().keySet()) {
			if (k.match(rischio, ctvTotale, null, tipo)) {
				return k;
			}
		}
		return null;
	}

	/** Complesso per la concentrazione in portafoglio: flag complessoConc del catalogo o classe complessa. */
	public static boolean isTitoloComplessoInPtf(String codCatalogo) {
		// The flag is compared ignoring case, so "s" also marks a security as complex for the sum.
		return "S".equalsIgnoreCase(GestoreSuitability.getInstance().getAttributoCatalogo(codCatalogo, "complessoConc")) || isTitoloComplesso(codCatalogo);
	}

	/** Complesso per classe di complessita'. */
	public static boolean isTitoloComplesso(String codCatalogo) {
		return isComplesso(codCatalogo);
	}

	public static double calcolaCtvTotaleTitoliComplessi(List<Saldo> saldi) {
		double ctv = 0d;
		for (Saldo s : saldi) {
			if (isTitoloComplessoInPtf(((SaldoSuitability) s).getCodiceCatalogo())) {
				ctv += s.getCtv();
			}
		}
		return ctv;
	}

	public static boolean ptfDeltaAcquistoContieneTitoliComplessi(List<Saldo> delta) {
		if (delta != null) {
			for (Saldo s : delta) {
				// Only strictly positive deltas count, so sales and zero rows never report complex
				// purchases; a null list gives false.
				if (s.getCtv() > 0d && isTitoloComplessoInPtf(((SaldoSuitability) s).getCodiceCatalogo())) {
					return true;
				}
			}
		}
		return false;
	}
}
