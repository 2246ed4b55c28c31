/*
 * Replaces the request-51 handling of SupplierPPE: the message goes to a new
 * AlgoritmoPickingEsperia, and the base method is not called.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingEsperia;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.utility.RiskEngineException;

public class SupplierPPEEsperia extends SupplierPPE {

	@Override
	protected void processaRichiesta51(Messaggio messaggio)
			throws RiskEngineException {
		
		// utilizzo una specializzazione dell'algoritmo di picking
		AlgoritmoPPEI algoritmoPicking = new AlgoritmoPickingEsperia();
		algoritmoPicking.execute(messaggio);
		
	}	
	
}
