/*
 * Extends the switch-conversion manager, so construction still calls loadProdotti and loads the
 * switch file. This class adds a key built from an internal code alone and keeps key creation from
 * a SaldoSuitability on createParametriProdottoKeyCorretta.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class GestoreProdottiPPE21 extends GestoreProdottiPPE18 implements PPEVariablesI {

	public static final String LIVELLO_INTEGRAZIONE = "LIVELLO_INTEGRAZIONE";
	public static final String LIVELLO_VIEW = "LIVELLO_VIEW";
	public static final String CODICE_PADRE = "CODICE_PADRE";
	public static final String LOTTOMINIMOPADRE = "LOTTOMINIMOPADRE";
	public static final String LOTTOSUCCESSIVOPADRE = "LOTTOSUCCESSIVOPADRE";
	public static final String MODVERSPADRE = "MODVERSPADRE";
	
	public ParametriProdottoKey createParametriProdottoKeyByCodiceInterno(String codiceInterno){
		// Only the second slot carries the code, and every other slot is an empty string.
		return createParametriProdottoKey("", codiceInterno, "", "", "");
	}

	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		return createParametriProdottoKeyCorretta(saldo);
	}
	

}
