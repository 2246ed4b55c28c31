package it.eltavan.ppe.gestori;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.utility.RiskEngineException;

/**
 * Implementa la classe gestore dei parametri dipendenti dalla sessione di operatività parametrizzati per il servizio 52.
 *
 */
public class GestoreParametriSessionePicking52 extends GestoreParametriSessionePicking9 {
	
	/**
	 * Same lot-based limit as service 21, but the request's maximum is ignored. Everything else is
	 * inherited from service 9.
	 */
	@Override
	public int calcolaNumeroMaxProdotti(Messaggio messaggio) throws  RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		double componenteLibera = richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo();


		double lottoRicchezzaAggiuntivaInvestibile = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numeroMassimoPosizioni = strategia.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		int maxCap = strategia.getMaxPosizioniAllocate();
		
		// For example, a free share of 150000 with lots of 100000 gives 2 lots; at 3 positions per
		// lot that is 6, capped by maxCap.
		int nMax = (int)Math.min(Math.ceil(componenteLibera/lottoRicchezzaAggiuntivaInvestibile) * numeroMassimoPosizioni,maxCap);

		// Il numero massimo di prodotti indicato nella richiesta non viene considerato
		return nMax+numProdottiInMantengo;
	}

}
