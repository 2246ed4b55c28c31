/*
 * Supplies PPE parameters through the inherited per-bank lookup, and turns a Richiesta51 into
 * picking-session parameters by filling a ParametriSessionePicking9 from the request fields.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;

import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking9;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.utility.RiskEngineException;

public class GestoreParametriPPE9 extends GestoreParametriPPEAbstract {

	@Override
	public ParametriPPE getParametriPPE(String bancaRete) {
		return super.getParametriPPE(bancaRete);
	}

	public ParametriSessionePicking caricaParametri(Richiesta51 richiesta51)
			throws RiskEngineException {
		// A new instance is built on every call.
		ParametriSessionePicking9 parametriPPE = new ParametriSessionePicking9();

		// leggo i campi dalla richiesta
		parametriPPE.initParametriPPE9(richiesta51);

		return parametriPPE;
	}

}
