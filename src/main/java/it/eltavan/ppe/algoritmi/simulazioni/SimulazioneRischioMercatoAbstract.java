/*
 * Supplies the default market-risk threshold. It finds the client's bucket from their prevalent
 * holding period, then reads that bucket's VaR threshold from the bank's tolerance profile for the
 * client's risk level.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

public class SimulazioneRischioMercatoAbstract {

	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		BucketI bucketCliente = GestoreSuitability.getInstance().getBucketPerHPPrevalente(richiesta.getParametriMifid().getHpPrevalente());
		// No bucket matching the holding period is treated as invalid input.
		if (bucketCliente == null) {
			throw new IllegalArgumentException("impossibile trovare il bucket del cliente");
		}
		return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVarPerHP(bucketCliente);
	}
}
