/*
 * Gives subclasses the credit-risk threshold for a request. Under Cliente4 it is the request's own
 * credit risk, capped at 100.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.logic.Util;

import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

public abstract class SimulazioneRichioCreditoAbstract {

	protected double getSogliaRischioCredito(Richiesta54 richiesta54) {
		if (Util.isCliente4()) {
			// soglia del rischio di credito limitata a 100
			return Math.min(100.0, richiesta54.getParametriMifid().getRischioCredito());
		} else {
			String codiceProfilo=richiesta54.getParametriMifid().getRischio();
			double rischioCredito = 0;
			// Otherwise the threshold comes from the tolerance profile for the risk code and bank
			// network; 0 if no profile exists.
			ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete()).getProfiloTolleranza(codiceProfilo);
			if (profiloTolleranza!=null) {
				rischioCredito= profiloTolleranza.getSogliaRC();
			}
			return rischioCredito;
		}
	}
}
