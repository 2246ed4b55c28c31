/*
 * Creates picking-session parameters as a ParametriSessionePicking2 and fills them through
 * initParametriPPE2, not initParametriPPE, while keeping the inherited parameter lookup by bank
 * network.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;

import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking2;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.utility.RiskEngineException;

public class GestoreParametriPPE2 extends GestoreParametriPPEAbstract {

	/**
	 * Delegates unchanged to the superclass for the given bancaRete.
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
		// The initialiser here is initParametriPPE2, so renaming or unifying it with the others
		// changes how this session is populated; any RiskEngineException it raises propagates.
		ParametriSessionePicking2 parametriPPE=new ParametriSessionePicking2();
		parametriPPE.initParametriPPE2(richiesta51);
		return parametriPPE;
	}
}
