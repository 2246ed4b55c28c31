/*
 * Handles request code "54" by running the manual-proposal algorithm from the factory with a null
 * strategy, so no bank/network parameters or checks are resolved first. Every other code goes to
 * SupplierSuitability. A RiskEngineException passes to the caller unchanged.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

public class SupplierPPE12 extends SupplierSuitability {
	
	@Override
	public void processRequest(Messaggio messaggio) throws RiskEngineException{
		try{
			RequestObject ro = messaggio.getRichiesta();

			// A request with a null code throws NullPointerException here.
			if(ro.getCod().equals("54")){ 
				processaRichiesta54(messaggio); 
			}else{
				super.processRequest(messaggio);
			}
		} catch (RiskEngineException ree){
			throw ree;
		}
	
	}
	protected void processaRichiesta54(Messaggio messaggio) throws RiskEngineException {
		// l'algoritmo della proposta manuale viene richiesto senza strategia
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPropostaManuale(null);
		algoritmoPicking.execute(messaggio);
	}

}
