/*
 * Candidate codes from a split value are kept only when GestoreProdottiPPEAbstract returns product
 * parameters for them, and the catalogue code equals the complete code. createCodiceCompletoAC
 * builds an asset-class code from its GestoreAssetType entry and the SaldoSuitability separator.
 * When the asset type or its risk engine code is missing, it reports X14 through the errors
 * singleton cast to GestoreErrori9.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;

import java.util.HashSet;
import java.util.Set;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreCodiciTitolo14 extends GestoreCodiciTitoloAbstract {

	@Override
	public String getCodiceCatalogo(String codiceCompleto) {
		return codiceCompleto;
	}

	@Override
	public Set<String> getCodiciCompletiFromValore(String codiciCatalogo) {
		// Empty or blank input is answered with a fresh empty set.
		if (codiciCatalogo == null || codiciCatalogo.trim().length()==0)
			return new HashSet<String>();
		
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		Set<String> ret = new HashSet<String>();
		
		// Each piece is used as-is as a complete code, so surrounding spaces stay part of the
		// lookup key.
		String[] codiciCatalogoSplitted = codiciCatalogo.split(PPEVariablesI.DISGIUNZIONE.getValue());
		for (int i = 0; i < codiciCatalogoSplitted.length; i++) {
			// Costruisce l'oggetto di ricerca
			String codiceCompleto = codiciCatalogoSplitted[i];
			ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
			ParametriProdotto pp = gpPPE.getParametriProdotto(ppk);
			if (pp!=null){
				// viene aggiunto solo se i codici prodotti risulta essere inserito nel gestore prodotti
				ret.add(codiceCompleto);
			}
		}
		return ret;
	}

	public String createCodiceCompletoAC(String codiceAC) throws RiskEngineException {
		AssetType at = GestoreAssetType.getInstance().getAssetType(codiceAC);
		
		if (at == null || at.getRiskEngineCode() == null)
			((GestoreErrori9) GestoreErroriAbstract.getInstance()).generaEccezione("X14", codiceAC);
		
		String rec = at.getRiskEngineCode();

		String sep = new SaldoSuitability().getSeparatore();

		// The result has eight separator-delimited fields: codiceAC, the risk engine code, then
		// six empty ones.
		String codice = codiceAC + sep + rec + sep + sep + sep + sep + sep + sep;
		return codice;	
	}
}
