/*
 * Overrides the market and credit risk thresholds with values read from the suitability tolerance
 * profile that matches the client's MiFID risk.
 */
package it.eltavan.ppe.gestori;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreParametriSessionePicking10 extends GestoreParametriSessionePicking9 {


	@Override
	public double determinaRischioMercato(Messaggio messaggio)
			throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// The profile is looked up by the MiFID bank code, and the VaR threshold is returned as it
		// is, without the division by 100 applied to the credit threshold.
		return GestoreSuitability
				.getInstance().getParametri(
						richiesta51.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta51.getParametriMifid()
						.getRischio())
				.getSogliaVar();
	}
	
	@Override
	public double determinaRischioCredito(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// The profile is keyed by the picking bank network, and the percentage is turned into a
		// fraction, so 5 becomes 0.05.
		return GestoreSuitability
				.getInstance().getParametri(
						richiesta51.getParametriPicking().getBancaRete())
				.getProfiloTolleranza(richiesta51.getParametriMifid()
						.getRischio())
				.getSogliaRC()/100d;
	}

	

}
