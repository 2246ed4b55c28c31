package eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * "Portafoglio doppio" del cliente 21: gli acquisti in piano di accumulo (PAC) del delta valgono
 * per l'intero piano (rata per durata del piano, proprieta' durataPiano); il nuovo portafoglio
 * e' l'originale piu' il delta cosi' gonfiato.
 */
public class LogicaTrasformazionePtf21 {

	public static final String DURATA_PIANO = "durataPiano";

	private PtfElaborati ptfElaborati;

	public PtfElaborati getPtfElaborati() {
		return ptfElaborati;
	}

	/** Trasforma i portafogli della richiesta e li rimette sulla richiesta. */
	public void eseguiAlgoritmo(RichiestaSuitability richiesta) {
		eseguiAlgoritmo(richiesta, richiesta.getPtfOriginale(), richiesta.getPtfDelta(), richiesta.getPtf());
		richiesta.setPtfOriginale(ptfElaborati.getO());
		richiesta.setPtfDelta(ptfElaborati.getD());
		richiesta.setPtf(ptfElaborati.getN());
	}

	public void eseguiAlgoritmo(RichiestaSuitability richiesta, PtfIsr o, PtfIsr d, PtfIsr n) {
		PtfIsr o2 = new PtfIsr();
		if (o != null) {
			for (Saldo s : o.getSaldi()) {
				o2.add((SaldoSuitability) ((SaldoSuitability) s).clone());
			}
		}
		PtfIsr d2 = new PtfIsr();
		if (d != null) {
			for (Saldo s : d.getSaldi()) {
				SaldoSuitability c = (SaldoSuitability) ((SaldoSuitability) s).clone();
				c.setCtv(calcolaCtvDeltaGonfiatoPac(c));
				d2.add(c);
			}
		}
		PtfIsr n2 = new PtfIsr();
		for (SaldoSuitability s : GestorePortafogliSE.determinaSaldiPerConcentrazione(o2, d2)) {
			n2.add(s);
		}
		ptfElaborati = new PtfElaborati(o2, d2, n2);
	}

	/** Un delta NaN (rata da calcolare, richiesta 56) vale la rata massima del piano (maxRataPac). */
	private static double gonfia(SaldoSuitability delta, boolean pac) {
		Double durata = delta.getPropertyAsDouble(DURATA_PIANO);
		Double maxRata = delta.getPropertyAsDouble("maxRataPac");
		double rata = Double.isNaN(delta.getCtv()) && maxRata != null ? maxRata.doubleValue() : delta.getCtv();
		return pac && durata != null && durata.doubleValue() > 0d ? rata * durata.doubleValue() : rata;
	}

	/** Controvalore del delta PAC per l'intero piano (rata per durata), il controvalore altrimenti. */
	public static double calcolaCtvDeltaGonfiatoPac(SaldoSuitability delta) {
		return gonfia(delta, delta.applicaLogicaOMD_Pac());
	}

	/** Come calcolaCtvDeltaGonfiatoPac, per le proposte di operazione. */
	public static double calcolaCtvDeltaGonfiatoPacPO(SaldoSuitability delta) {
		return gonfia(delta, delta.applicaLogicaOMD_PacPO());
	}

	/** Portafogli elaborati: originale, delta e nuovo. */
	public static class PtfElaborati {

		private final PtfIsr o;

		private final PtfIsr d;

		private final PtfIsr n;

		public PtfElaborati(PtfIsr o, PtfIsr d, PtfIsr n) {
			this.o = o;
			this.d = d;
			this.n = n;
		}

		public PtfIsr getO() {
			return o;
		}

		public PtfIsr getD() {
			return d;
		}

		public PtfIsr getN() {
			return n;
		}
	}
}
