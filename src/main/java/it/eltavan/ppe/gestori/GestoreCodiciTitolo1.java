/*
 * Inherits the code handling of GestoreCodiciTitolo18, except that value lookup is disabled. A
 * static helper composes complete codes through SaldoSuitability.
 */
package it.eltavan.ppe.gestori;

import java.util.Set;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class GestoreCodiciTitolo1 extends GestoreCodiciTitolo18 {

	@Override
	public Set<String> getCodiciCompletiFromValore(String codiciProdotto) {
		throw new RuntimeException("must not be used!");
	}
	
	
	

	/**
	 * The result is whatever SaldoSuitability assembles once valore and rapporto are set on a new
	 * instance.
	 */
	public static String creaCodiceCompletoGP(String valore,String rapporto){
		SaldoSuitability saldoCompleto = new SaldoSuitability();
		saldoCompleto.setCodice(valore);
		saldoCompleto.setQuintoCodice(rapporto);
		return saldoCompleto.getCodiceCompleto();
	}



}
