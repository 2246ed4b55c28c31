package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import eltavan.riskEngine.rischio.Titolo;

/**
 * Links a PAA product to the risk engine.
 */
public class GestorePortafoglioRiskEngine {

	/**
	 * Risk reference value of a product: the quantity for titles the risk engine values by
	 * quantity (tipoVal "N"), derived as ctv / valorePv when the quantity is 0 or NaN (0 if not
	 * finite); otherwise the countervalue (0 if NaN). The risk title is looked up by the
	 * product's risk code, or by its ISIN when the catalogue does not have the product.
	 */
	public static double getValoreRichiesta(ParametriProdottoKey ppk, double ctv, double qta) {
		ParametriProdotto pp = GestoreProdotti.getInstance().getParametriProdotto(ppk);
		String codiceRischio = pp != null && pp.getCodiceRischio1().length() > 0 ? pp.getCodiceRischio1() : ppk.getCodiceIsin();
		Titolo titolo = codiceRischio != null ? GestoreFeed.getInstance().getRischio().getTitolo(codiceRischio) : null;
		if (titolo == null || titolo.getDatiTitolo() == null || titolo.getDatiTitolo().isNonCopertoConosciuto()
				|| !"N".equals(titolo.getDatiTitolo().getTipoVal())) {
			return Double.isNaN(ctv) ? 0d : ctv;
		}
		double vr = qta;
		if (qta == 0d || Double.isNaN(qta)) {
			vr = ctv / titolo.getValorePv();
			if (Double.isNaN(vr) || Double.isInfinite(vr)) {
				vr = 0d;
			}
		}
		return vr;
	}
}
