/*
 * In this code manager a value is never split, and the whole string counts as one code. Before the
 * product-parameter lookup the code is expanded through the GestoreTitoli16 singleton, but the
 * returned set holds the unexpanded value. Callers therefore get back exactly what they passed in
 * when the catalogue knows it. createCodiceCompletoAC builds an asset-class code from its
 * GestoreAssetType entry and the SaldoSuitability separator.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.HashSet;
import java.util.Set;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreCodiciTitolo16 extends GestoreCodiciTitoloAbstract  {

	@Override
	public String getCodiceCatalogo(String codiceCompleto) {
		return codiceCompleto;
	}

	@Override
	public Set<String> getCodiciCompletiFromValore(String codiciCatalogo) {
		// Null or blank input returns an empty set and skips both singletons.
		if (codiciCatalogo == null || codiciCatalogo.trim().length()==0)
			return new HashSet<String>();
		
		
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		Set<String> ret = new HashSet<String>();
		// il valore non viene suddiviso: e' trattato come un unico codice
		String[] codiciCatalogoSplitted;
			codiciCatalogoSplitted = new String[]{codiciCatalogo};
		
		// The cast requires the titles singleton to be a GestoreTitoli16; any other implementation
		// ends in a ClassCastException.
		GestoreTitoli16 gt = (GestoreTitoli16)GestoreTitoliAbstract.getInstance(); 
		for (int i = 0; i < codiciCatalogoSplitted.length; i++) {
			// Costruisce l'oggetto di ricerca
			String codice = codiciCatalogoSplitted[i];
			// The lookup uses the expanded complete code, yet ret receives codice itself.
			ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(gt.getCodiceCompleto(codice));
			ParametriProdotto pp = gpPPE.getParametriProdotto(ppk);
			if (pp!=null){
				// viene aggiunto solo se i codici prodotti risulta essere inserito nel gestore prodotti
				ret.add(codice);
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

		// With separator ';', codiceAC A1 and risk engine code R become A1;R;;;;;;.
		String codice = codiceAC + sep + rec + sep + sep + sep + sep + sep + sep;
		return codice;	
	}

}
