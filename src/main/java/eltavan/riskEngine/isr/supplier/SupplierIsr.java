package eltavan.riskEngine.isr.supplier;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.Richiesta21;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Elabora le richieste 21: misure ISR e di mercato di un PtfIsr, per portafoglio e per
 * aggregazione.
 */
public class SupplierIsr extends SupplierVar
{
	@Override
	public void processRequest(Messaggio messaggio) throws RiskEngineException {
		if (messaggio.getRichiesta() instanceof Richiesta21) {
			processaRichiesta21((Richiesta21) messaggio.getRichiesta());
		} else {
			super.processRequest(messaggio);
		}
	}

	/**
	 * Sul portafoglio della richiesta, con i suoi parametri: misure ISR e raggruppamento di
	 * default, poi misure di mercato del portafoglio e di ogni aggregazione, marginali e
	 * statistiche.
	 */
	public void processaRichiesta21(Richiesta21 richiesta) {
		PtfIsr ptf = richiesta.getPtfIsr();
		ptf.calcolaTutteMisureIsr(richiesta.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		processaPtfVar(ptf, richiesta.getParametriCalcolo());
	}
}
