package eltavan.riskEngine.supplier;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.utility.RiskEngineException;

/**
 * Elabora una richiesta: legge la richiesta del messaggio e vi scrive il risultato (o l'errore).
 */
public abstract class Supplier {

	public abstract void processRequest(Messaggio messaggio) throws RiskEngineException;
}
