package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Utilizza codice interno e codice ISIN come parte variabile per il ParametriProdottoKey
 */
public class GestoreProdottiPPE52 extends GestoreProdottiPPE9 {

	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		// Adeguatezza is empty, the codice catalogo is used as is for the codice interno, and the
		// codice rischio becomes the ISIN.
		String codiceInterno = saldo.getCodiceCatalogo();
		String codiceIsin=saldo.getCodiceRischio();
		return createParametriProdottoKey("", codiceInterno, codiceIsin, "", "");
	}


}
