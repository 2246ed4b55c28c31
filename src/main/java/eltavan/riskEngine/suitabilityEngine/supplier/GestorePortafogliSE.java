package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Utilita' sui portafogli della suitability: controvalori, esposizioni, ricerca e somma di
 * posizioni.
 */
public class GestorePortafogliSE {

	private static final Logger LOGGER = Logger.getLogger(GestorePortafogliSE.class);

	protected GestorePortafogliSE() {
	}

	/** Somma dei controvalori delle posizioni; 0 per portafoglio nullo o vuoto. */
	public static double getCtvPtf(PtfIsr ptf) {
		return ptf == null ? 0d : calcolaCtvTotale(ptf.getSaldi());
	}

	public static double calcolaCtvTotale(PtfIsr ptf) {
		return getCtvPtf(ptf);
	}

	public static double calcolaCtvTotale(List<Saldo> saldi) {
		double ctv = 0d;
		if (saldi != null) {
			for (Saldo s : saldi) {
				ctv += s.getCtv();
			}
		}
		return ctv;
	}

	/** Somma delle esposizioni ISR delle posizioni. */
	public static double getEspIsrPtf(PtfIsr ptf) {
		double esp = 0d;
		if (ptf != null) {
			for (Saldo s : ptf.getSaldi()) {
				esp += ((SaldoSuitability) s).getEspIsr();
			}
		}
		return esp;
	}

	/** La prima posizione con il codice completo dato, null se assente. */
	public static SaldoSuitability saldoDaPtfPerCodiceCompleto(String codiceCompleto, List<Saldo> saldi) {
		if (saldi != null && codiceCompleto != null) {
			for (Saldo s : saldi) {
				if (codiceCompleto.equals(((SaldoSuitability) s).getCodiceCompleto())) {
					return (SaldoSuitability) s;
				}
			}
		}
		return null;
	}

	/**
	 * Posizioni risultanti applicando il delta al portafoglio originale (copie): controvalore e
	 * quantita' sommati per codice completo; le posizioni a controvalore nullo sono escluse.
	 */
	public static List<SaldoSuitability> determinaSaldiPerConcentrazione(PtfIsr ptfOriginale, PtfIsr ptfDelta) {
		List<Saldo> saldi = new ArrayList<Saldo>();
		for (PtfIsr ptf : new PtfIsr[] { ptfOriginale, ptfDelta }) {
			if (ptf == null) {
				continue;
			}
			for (Saldo s : ptf.getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) s;
				SaldoSuitability gia = saldoDaPtfPerCodiceCompleto(saldo.getCodiceCompleto(), saldi);
				if (gia == null) {
					saldi.add((SaldoSuitability) saldo.clone());
				} else {
					gia.setCtv(gia.getCtv() + saldo.getCtv());
					gia.setQuantita(gia.getQuantita() + saldo.getQuantita());
				}
			}
		}
		List<SaldoSuitability> ret = new ArrayList<SaldoSuitability>();
		for (Saldo s : saldi) {
			if (s.getCtv() > 0d) {
				ret.add((SaldoSuitability) s);
			}
		}
		return ret;
	}

	public static void stampa(PtfIsr ptf) {
		stampa(ptf, false);
	}

	/** Log di debug delle posizioni (con dettaglio le quantita'). */
	public static void stampa(PtfIsr ptf, boolean dettaglio) {
		if (!LOGGER.isDebugEnabled() || ptf == null) {
			return;
		}
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			LOGGER.debug(saldo.getCodiceCompleto() + " ctv=" + saldo.getCtv() + (dettaglio ? " qta=" + saldo.getQuantita() : ""));
		}
	}
}
