/*
 * Filters candidate codes against the product parameters held by the GestoreProdottiPPEAbstract
 * singleton, and returns any complete code unchanged as its catalogue code. createCodiceCompletoAC
 * combines an asset-class code with the risk engine code of its GestoreAssetType entry, separated
 * by the SaldoSuitability separator. When either is missing it reports X14 through GestoreErrori2.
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

public class GestoreCodiciTitolo2 extends GestoreCodiciTitoloAbstract {

	@Override
	public String getCodiceCatalogo(String codiceCompleto) {
		return codiceCompleto;
	}

	@Override
	public Set<String> getCodiciCompletiFromValore(String codiciProdotto) {
		// Null or whitespace-only input gets a new empty set rather than null.
		if (codiciProdotto == null || codiciProdotto.trim().length()==0)
			return new HashSet<String>();

		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		Set<String> ret = new HashSet<String>();

		// String.split takes the disjunction value as a regex and removes trailing empty pieces,
		// and duplicates merge in the HashSet.
		String[] codiciCatalogoSplitted = codiciProdotto.split(PPEVariablesI.DISGIUNZIONE.getValue());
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
			((GestoreErrori2) GestoreErroriAbstract.getInstance()).generaEccezione("X14", codiceAC);
		
		String rec = at.getRiskEngineCode();

		String sep = new SaldoSuitability().getSeparatore();

		// Yields codiceAC, the risk engine code and six empty fields, for example A1;R;;;;;; with
		// separator ';'.
		String codice = codiceAC + sep + rec + sep + sep + sep + sep + sep + sep;
		return codice;	
	}

}
