/*
 * Overrides only getParametriPPE, and only by delegating to the superclass.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;

import eltavan.riskEngine.ppe.supplier.ParametriPPE;

public class GestoreParametriPPE8 extends GestoreParametriPPEAbstract {

	/**
	 * Returns the superclass result for bancaRete without changing it.
	 */
	@Override
	public ParametriPPE getParametriPPE(String bancaRete){
		return super.getParametriPPE(bancaRete);
	}
	
}
