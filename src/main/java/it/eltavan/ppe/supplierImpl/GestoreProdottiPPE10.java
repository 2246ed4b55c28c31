/*
 * Builds a ParametriProdottoKey from a SaldoSuitability. It strips the configured fictitious
 * suffixes from the catalogue code, puts the risk code in both the first and third slots, and
 * leaves the last two slots empty.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Utilizzo il codice interno senza suffisso RC; il codice rischio viene utilizzato sia come codice adeguatezza sia come codice ISIN
 */
public class GestoreProdottiPPE10 extends GestoreProdottiPPE9 implements PPEVariablesI {

	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		
		String codiceInterno = saldo.getCodiceCatalogo();
		if(codiceInterno!=null){
			List<String> suffissiFittizzi = PPEVariablesI.ISIN_FITTIZIO_SUFFISSO_RC.getListValues();
			// Suffixes are tried in list order on the already shortened code. With suffixes
			// ["S1","S2"], "XS2S1" becomes "XS2" and then "X". A null catalogue code is passed
			// through as null.
			for (String post : suffissiFittizzi) {
				if(codiceInterno.endsWith(post)){
					codiceInterno = codiceInterno.substring(0, codiceInterno.length()-post.length());
				}
			}
		}
		
		String codiceAdeguatezza = saldo.getCodiceRischio();
		String codiceIsin=saldo.getCodiceRischio();
		
		return createParametriProdottoKey(codiceAdeguatezza, codiceInterno, codiceIsin, "", "");
	}


}
