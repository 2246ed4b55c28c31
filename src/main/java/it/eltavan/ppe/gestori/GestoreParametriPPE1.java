package it.eltavan.ppe.gestori;

import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;

import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking1;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.utility.RiskEngineException;

public class GestoreParametriPPE1 extends GestoreParametriPPEAbstract{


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
		// Each call builds a new ParametriSessionePicking1, filled from the request, so sessions
		// never share state.
		ParametriSessionePicking1 parametriPPE=new ParametriSessionePicking1();
		parametriPPE.initParametriPPE(richiesta51);
		return parametriPPE;
	}
	

	
}
