/*
 * Single entry point through which a PPE algorithm processes one Messaggio.
 */
package it.eltavan.ppe.algoritmi;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.utility.RiskEngineException;

public interface AlgoritmoPPEI {

	public void execute(Messaggio messaggio) throws RiskEngineException;

}
