/*
 * Measures the share of portfolio value held in positions whose catalog parameters are
 * ParametriCatalogo1 with complessoConc "S". It compares that share with the ALL threshold found
 * for the client's risk and the final portfolio value. misura supplies the ratio for a given
 * portfolio and soglia supplies the limit.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Concentrazione in prodotti complessi del cliente 1 (RCONCCOMPL_1): quota del controvalore dei
 * titoli complessi per concentrazione non oltre la soglia ALL del profilo per la fascia d'importo.
 */
public class ControlloRischioConcentrazioneComplessi1 extends ControlloSuitabilityAbstract {

	public ControlloRischioConcentrazioneComplessi1() {
		super("RCONCCOMPL_1");
	}

	/**
	 * Searches the configured complex-concentration thresholds with the risk as key and class
	 * "ALL", and returns 1 when no key matches.
	 */
	public static double getSoglia(double ii, String rischio) {
		return ControlloRischioConcentrazioneComplessi.soglia(rischio, ii, "ALL");
	}

	public static boolean isTitoloComplesso(ParametriCatalogo1 pc) {
		return pc != null && "S".equalsIgnoreCase(pc.getComplessoConc());
	}

	/**
	 * Catalog parameters of any other type count as non-complex, as do null parameters, and a flag
	 * of "s" counts the same as "S".
	 */
	public static double calcolaCtvTotaleProdottiComplessi(List<Saldo> saldi) {
		double ctv = 0d;
		for (Saldo s : saldi) {
			ParametriCatalogoSuitabilityI pc = GestoreSuitability.getInstance().getParametroCatalogo(((SaldoSuitability) s).getCodiceCatalogo());
			if (pc instanceof ParametriCatalogo1 && isTitoloComplesso((ParametriCatalogo1) pc)) {
				ctv += s.getCtv();
			}
		}
		return ctv;
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		// The denominator is the total of the same portfolio passed in, so each portfolio's share
		// is measured against its own value. Example: 30000 complex out of 120000 gives 0.25.
		return calcolaCtvTotaleProdottiComplessi(ptf.getSaldi()) / GestorePortafogliSE.getCtvPtf(ptf);
	}

	protected double soglia(RichiestaSuitability richiesta) {
		// The threshold band is always chosen from the final portfolio value, even when misura is
		// evaluated on another portfolio.
		return getSoglia(GestorePortafogliSE.getCtvPtf(richiesta.getPtf()), richiesta.getParametriMifid().getRischio());
	}
}
