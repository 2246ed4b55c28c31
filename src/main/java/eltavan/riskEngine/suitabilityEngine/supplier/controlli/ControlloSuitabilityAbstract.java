package eltavan.riskEngine.suitabilityEngine.supplier.controlli;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.ParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;

/**
 * Base dei controlli a soglia: la misura del portafoglio finale e' confrontata con la soglia;
 * fuori soglia il controllo e' migliorativo (esito 1) se abilitato e se la misura non peggiora
 * quella del portafoglio originale, altrimenti inadeguato (esito 2).
 */
public abstract class ControlloSuitabilityAbstract implements ControlloSuitabilityI {

	private static final Logger LOGGER = Logger.getLogger(ControlloSuitabilityAbstract.class);

	protected static final double EPS = 1e-8;

	private final String codice;

	private ParametriControlloI parametriControllo;

	protected ControlloSuitabilityAbstract(String codice) {
		this.codice = codice;
	}

	public String getCodice() {
		return codice;
	}

	public void setParametriControllo(ParametriControlloI parametriControllo) {
		this.parametriControllo = parametriControllo;
	}

	protected boolean isMigliorativoAbilitato() {
		return parametriControllo != null && parametriControllo.isMigliorativoAbilitato();
	}

	/**
	 * Migliorativo abilitato e confronto possibile: un portafoglio originale non vuoto e distinto
	 * da quello finale.
	 */
	protected boolean isMigliorativoPossibile(RichiestaSuitability richiesta) {
		PtfIsr orig = richiesta.getPtfOriginale();
		return isMigliorativoAbilitato() && orig != null && orig != richiesta.getPtf() && GestorePortafogliSE.getCtvPtf(orig) > 0d;
	}

	/** La misura del controllo sul portafoglio dato. */
	protected abstract double misura(RichiestaSuitability richiesta, PtfIsr ptf);

	/** La soglia del controllo per il cliente della richiesta, nell'unita' della misura. */
	protected abstract double soglia(RichiestaSuitability richiesta);

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		double soglia = soglia(richiesta);
		PtfIsr ptf = richiesta.getPtf();
		// disinvestimento totale: nulla da controllare
		if (ptf == null || GestorePortafogliSE.getCtvPtf(ptf) <= 0d) {
			return risultato(0, 0d, soglia, null);
		}
		double valore = misura(richiesta, ptf);
		int esito = 0;
		if (valore > soglia + EPS) {
			esito = 2;
			if (isMigliorativoPossibile(richiesta) && valore <= misura(richiesta, richiesta.getPtfOriginale()) + EPS) {
				esito = 1;
			}
		}
		LOGGER.debug(codice + ": valore " + valore + " soglia " + soglia + " esito " + esito);
		return risultato(esito, valore, soglia, esito == 0 ? null : codice + ": valore " + valore + " oltre la soglia " + soglia);
	}

	protected RisultatoControlloCompleto risultato(int esito, double valore, double soglia, String descrizione) {
		RisultatoControlloCompleto ris = new RisultatoControlloCompleto();
		ris.setRisultatoComplessivo(new RisultatoControllo(codice, esito, valore, soglia, descrizione));
		return ris;
	}

	/** Esito peggiore tra due esiti. */
	protected static int peggiore(int a, int b) {
		return Math.max(a, b);
	}

	public static IParametriCalcolo getParametriCalcolo(RichiestaSuitability richiesta) {
		IParametriCalcolo p = richiesta.getParametriCalcolo();
		return p != null ? p : new ParametriCalcolo();
	}

	/** Calcola sul portafoglio le misure di mercato (VaR) e le misure ISR (credito, liquidita'). */
	public static void calcolaMisure(RichiestaSuitability richiesta, PtfIsr ptf) {
		IParametriCalcolo p = getParametriCalcolo(richiesta);
		new SupplierVar().processaPtfVar(ptf, p);
		ptf.calcolaTutteMisureIsr(p, GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
	}

	/** Profilo di tolleranza del cliente presso la sua banca. */
	public static ProfiloTolleranzaI getProfilo(RichiestaSuitability richiesta) {
		return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta.getParametriMifid().getRischio());
	}
}
