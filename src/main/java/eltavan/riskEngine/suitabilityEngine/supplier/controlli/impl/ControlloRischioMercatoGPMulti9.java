/*
 * Evaluates market risk separately for each multi-line managed portfolio the client holds.
 * Positions whose catalogue type is GPMULTILINEA are cloned into sub-portfolios grouped by
 * aggregating code, falling back to the catalogue code. The CVaR of each group is compared with
 * the profile's generic VaR threshold. eseguiCheck records one result per group plus an overall
 * result carrying the largest CVaR, and turns a calculation exception into a failure.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Rischio mercato delle GP multilinea del cliente 9 (RMMIGL_GP_MULTI_9): le posizioni in GP
 * multilinea (tipo GPMULTILINEA in catalogo) sono raggruppate per codice aggregante; il CVaR di
 * ogni sotto-portafoglio non deve superare la soglia VaR del profilo.
 */
public class ControlloRischioMercatoGPMulti9 extends ControlloSuitabilityAbstract {

	public static final String TIPO_GP_MULTI = "GPMULTILINEA";

	public ControlloRischioMercatoGPMulti9() {
		super("RMMIGL_GP_MULTI_9");
	}

	public Map<String, PtfIsr> estraiMappaGPMulti(List<SaldoSuitability> saldi) throws RiskEngineException {
		Map<String, PtfIsr> map = new LinkedHashMap<String, PtfIsr>();
		for (SaldoSuitability s : saldi) {
			// The type comparison ignores case; all other positions are dropped, so a portfolio
			// with none gives an empty map and a passing result with value 0.
			if (!TIPO_GP_MULTI.equalsIgnoreCase(GestoreSuitability.getInstance().getAttributoCatalogo(s.getCodiceCatalogo(), "tipo"))) {
				continue;
			}
			// When a position has no aggregating code, positions are grouped by catalogue code.
			String codAggr = s.getCodiceAggregante() != null ? s.getCodiceAggregante() : s.getCodiceCatalogo();
			if (!map.containsKey(codAggr)) {
				map.put(codAggr, new PtfIsr());
			}
			map.get(codAggr).add((SaldoSuitability) s.clone());
		}
		return map;
	}

	public double getSogliaGPMulti(RichiestaSuitability richiesta) {
		// Uses the profile's generic VaR threshold, not the per-horizon one that the base
		// market-risk check picks from the prevalent holding period.
		return getProfilo(richiesta).getSogliaVar();
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getSogliaGPMulti(richiesta);
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		calcolaMisure(richiesta, ptf);
		return ptf.getMisure().getCVarp();
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		List<SaldoSuitability> saldi = new ArrayList<SaldoSuitability>();
		for (Saldo s : richiesta.getPtf().getSaldi()) {
			saldi.add((SaldoSuitability) s);
		}
		double soglia = soglia(richiesta);
		int esito = 0;
		double peggiore = 0d;
		RisultatoControlloCompleto ris = risultato(0, 0d, soglia, null);
		String errore = null;
		try {
			for (Map.Entry<String, PtfIsr> e : estraiMappaGPMulti(saldi).entrySet()) {
				double valore = misura(richiesta, e.getValue());
				// A group fails with 2 only when its CVaR exceeds the threshold plus EPS; e.g.
				// CVaR 0.12 against a threshold of 0.10 fails.
				int esitoGp = valore > soglia + EPS ? 2 : 0;
				esito = peggiore(esito, esitoGp);
				// The overall value is the largest CVaR among groups, whether or not that group
				// failed.
				peggiore = Math.max(peggiore, valore);
				ris.addRisultatoControllo(e.getKey(), new RisultatoControllo(getCodice(), esitoGp, valore, soglia, null));
			}
		} catch (RiskEngineException e) {
			// A RiskEngineException in extraction or measurement fails the whole check; results
			// already added for earlier groups stay in ris.
			esito = 2;
			errore = getCodice() + ": errore nel calcolo del controllo - " + e.getMessage();
		}
		// An error message takes precedence over the threshold message, and a passing check
		// carries no message.
		ris.setRisultatoComplessivo(new RisultatoControllo(getCodice(), esito, peggiore, soglia,
				errore != null ? errore : esito == 0 ? null : getCodice() + ": GP multilinea oltre la soglia di rischio"));
		return ris;
	}
}
