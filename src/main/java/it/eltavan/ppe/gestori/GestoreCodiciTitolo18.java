/*
 * Complete-code manager that GestoreCodiciTitolo1 extends, in which catalogue codes equal complete
 * codes. getCodiciCompletiFromValore splits a value on the disjunction separator and keeps the
 * pieces for which the GestoreProdottiPPEAbstract singleton holds product parameters.
 * createCodiceCompletoAC turns an asset-class code into a complete code using its GestoreAssetType
 * entry, and routes errors through GestoreErrori18.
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

public class GestoreCodiciTitolo18 extends GestoreCodiciTitoloAbstract {

	@Override
	public String getCodiceCatalogo(String codiceCompleto) {
		return codiceCompleto;
	}

	@Override
	public Set<String> getCodiciCompletiFromValore(String codiciCatalogo) {
		// Null, empty or whitespace-only values yield a new empty set.
		if (codiciCatalogo == null || codiciCatalogo.trim().length()==0){
			return new HashSet<String>();
		}else{ 
			GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
			Set<String> ret = new HashSet<String>();
			// String.split applies the separator as a regex and discards trailing empty pieces.
			String[] codiciCatalogoSplitted = codiciCatalogo.split(PPEVariablesI.DISGIUNZIONE.getValue());
			for (int i = 0; i < codiciCatalogoSplitted.length; i++) {
				String codiceCompleto = codiciCatalogoSplitted[i];
				ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
				ParametriProdotto pp = gpPPE.getParametriProdotto(ppk);
				if (pp!=null){
					ret.add(codiceCompleto);
				}
			}
			return ret;
		}
	}

	public String createCodiceCompletoAC(String codiceAC) throws RiskEngineException {
		AssetType at = GestoreAssetType.getInstance().getAssetType(codiceAC);
		
		// A missing asset type or risk engine code is reported as X14, with the offending code as
		// argument.
		if (at == null || at.getRiskEngineCode() == null)
			((GestoreErrori18) GestoreErroriAbstract.getInstance()).generaEccezione("X14", codiceAC);
		
		String rec = at.getRiskEngineCode();

		String sep = new SaldoSuitability().getSeparatore();

		// The result is eight fields joined by the separator: codiceAC, the risk engine code and
		// six blanks.
		String codice = codiceAC + sep + rec + sep + sep + sep + sep + sep + sep;
		return codice;	
	}

}
