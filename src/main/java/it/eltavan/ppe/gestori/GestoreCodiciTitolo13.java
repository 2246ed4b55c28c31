/*
 * Resolves and builds complete product codes, and getCodiceCatalogo returns its input unchanged.
 * getCodiciCompletiFromValore splits a value into candidate codes and keeps those for which the
 * GestoreProdottiPPEAbstract singleton has product parameters. createCodiceCompletoAC reads the
 * asset type from the GestoreAssetType singleton and joins its codes with the SaldoSuitability
 * separator. Missing data is reported through the GestoreErrori13 error manager.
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

public class GestoreCodiciTitolo13 extends GestoreCodiciTitoloAbstract {

	@Override
	public String getCodiceCatalogo(String codiceCompleto) {
		return codiceCompleto;
	}

	@Override
	public Set<String> getCodiciCompletiFromValore(String codiciCatalogo) {
		// Null or blank input returns a new empty set before any singleton is touched.
		if (codiciCatalogo == null || codiciCatalogo.trim().length()==0){
			return new HashSet<String>();
		}
		else{
			
			GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
			Set<String> ret = new HashSet<String>();
			// String.split reads the disjunction value as a regular expression and drops trailing
			// empty pieces, and repeated codes collapse in the set.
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
		
		if (at == null || at.getRiskEngineCode() == null)
			((GestoreErrori13) GestoreErroriAbstract.getInstance()).generaEccezione("X14", codiceAC);
		
		String rec = at.getRiskEngineCode();

		String sep = new SaldoSuitability().getSeparatore();

		// Code A1, risk engine code R and separator ';' give A1;R;;;;;;, which ends in six empty
		// fields.
		String codice = codiceAC + sep + rec + sep + sep + sep + sep + sep + sep;
		return codice;	
	}
}
