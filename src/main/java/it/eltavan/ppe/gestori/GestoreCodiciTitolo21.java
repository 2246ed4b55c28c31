/*
 * Builds asset-class complete codes but rejects value lookups: getCodiciCompletiFromValore always
 * throws a RuntimeException, and getCodiceCatalogo returns its input unchanged.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;

import java.util.Set;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreCodiciTitolo21 extends GestoreCodiciTitoloAbstract {

	@Override
	public String getCodiceCatalogo(String codiceCompleto) {
		return codiceCompleto;
	}

	@Override
	public Set<String> getCodiciCompletiFromValore(String codiciProdotto) {
		throw new RuntimeException("must not be used!");
	}

	public String createCodiceCompletoAC(String codiceAC) throws RiskEngineException {
		AssetType at = GestoreAssetType.getInstance().getAssetType(codiceAC);
		
		// Asset types that are absent or lack a risk engine code are reported as X14 through the
		// GestoreErrori21 singleton, with codiceAC as argument.
		if (at == null || at.getRiskEngineCode() == null)
			((GestoreErrori21) GestoreErroriAbstract.getInstance()).generaEccezione("X14", codiceAC);
		
		String rec = at.getRiskEngineCode();

		String sep = new SaldoSuitability().getSeparatore();

		// For A1, R and separator ';' this returns A1;R;;;;;;, which has eight fields.
		String codice = codiceAC + sep + rec + sep + sep + sep + sep + sep + sep;
		return codice;	
	}
}
