/*
 * Builds the picking-session parameters for a request as a ParametriSessionePicking21 initialised
 * from that request; the parameter lookup by bank network is inherited as is.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;

import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking21;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.utility.RiskEngineException;

public class GestoreParametriPPE21 extends GestoreParametriPPEAbstract{
	
	/**
	 * Only calls the superclass, so behaviour for any bancaRete matches the inherited lookup.
	 */
	@Override
	public ParametriPPE getParametriPPE(String bancaRete){
		return super.getParametriPPE(bancaRete);
	}
		
	
	/**
	 * Metodo per caricare la sessione picking
	 *  
	 * @param richiesta51,la richiesta xml deserializzata
	 * 
	 * @return un oggetto ParametriSessionePicking
	 * 
	 * @throws RiskEngineException 
	 */
	public ParametriSessionePicking caricaParametri(Richiesta51 richiesta51) throws RiskEngineException{		
		// Each request gets its own instance, populated by initParametriPPE before returning; a
		// RiskEngineException thrown there is passed on to the caller.
		ParametriSessionePicking21 parametriPPE=new ParametriSessionePicking21();
		parametriPPE.initParametriPPE(richiesta51);
		return parametriPPE;
	}

}
