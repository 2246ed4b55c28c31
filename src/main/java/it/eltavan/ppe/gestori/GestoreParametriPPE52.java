/*
 * Keeps everything inherited from GestoreParametriPPE9 except session creation, which builds a
 * ParametriSessionePicking52 instead.
 */
package it.eltavan.ppe.gestori;

import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking52;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.utility.RiskEngineException;

public class GestoreParametriPPE52 extends GestoreParametriPPE9{
	
	@Override
	public ParametriSessionePicking caricaParametri(Richiesta51 richiesta51) throws RiskEngineException{		
		// A new instance per request, filled from richiesta51; initialisation errors propagate as
		// RiskEngineException.
		ParametriSessionePicking52 parametriPPE=new ParametriSessionePicking52();
		parametriPPE.initParametriPPE(richiesta51);
		return parametriPPE;
	}

}
