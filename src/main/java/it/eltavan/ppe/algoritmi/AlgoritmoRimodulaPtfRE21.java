/*
 * Recomputes the risk measures of a request's portfolio and adds two extra views to the 99 result:
 * a 95 confidence level run and a credit-risk run on a sub-portfolio chosen by
 * ControlloRischioCredito12. Before the main calculation, execute() copies the portfolio twice: a
 * structural deep copy for the 95 run and a clone for the credit-risk run. It then sends three
 * Richiesta21 requests through the same SupplierIsr. The results are written back into the
 * original portfolio: the 95 VaR goes to MVarC at every aggregation level, and the sub-portfolio's
 * credit-risk measures go to the aggregate. The marginal credit risk of the FITD fund is shared
 * out pro rata over the catalogue-flagged holdings.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.utility.engines.EngineUtils;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.AggregazioneIsr;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.Richiesta21;
import eltavan.riskEngine.isr.supplier.SupplierIsr;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCredito12;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.ParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Aggregazione;
import eltavan.riskEngine.var.dataObject.Saldo;

public class AlgoritmoRimodulaPtfRE21 implements AlgoritmoPPEI {
	private final static Logger LOGGER = Logger.getLogger(AlgoritmoRimodulaPtfRE21.class);
	private Richiesta21 richiesta;
	
	public AlgoritmoRimodulaPtfRE21(Richiesta21 richiesta) {
		this.richiesta = richiesta;
	}

	@Override
	public void execute(Messaggio messaggio) {
		// esegue le richieste Risk Engine
		SupplierIsr supplierRiskEngine = new SupplierIsr();
		
		// determina il ptf da rimodulare
		PtfIsr ptf99 = richiesta.getPtfIsr();
		// The deep copy is taken before processaRichiesta21 runs, so it holds only the structure
		// and cloned holdings, with no 99 results. Its aggregations keep the original order, and
		// aggiornaMisura95 relies on that order.
		PtfIsr ptf95 = safeClonePtf(ptf99, true);
		// The sub-portfolio from determinaPtfRC is cloned shallowly. A null from safeClonePtf,
		// which happens when cloning fails, skips the whole FITD step below.
		PtfIsr ptfFIDT = safeClonePtf(new ControlloRischioCredito12().determinaPtfRC(ptf99), false);		
		
		// calcola varp99
		supplierRiskEngine.processaRichiesta21(richiesta);
		
		// determina e calcola misure per il 95 
		if (ptf95 != null) {
			// The 95 request carries only the copied portfolio and the reduced parameters from
			// creaPC95, so its results land in ptf95's own measure objects.
			Richiesta21 richiesta95 = new Richiesta21();
			richiesta95.setPtf(ptf95);
			richiesta95.setParametriCalcolo(creaPC95());
			
			supplierRiskEngine.processaRichiesta21(richiesta95);
			
			// The top level is copied here because aggiornaMisura95 only walks child aggregations.
			// The 95 VaR is stored as MVarC of the 99 portfolio.
			ptf99.getMisure().setMVarC(ptf95.getMisure().getVarp());
			aggiornaMisura95(ptf99.getAggregazioni(), ptf95.getAggregazioni());
		}
			
		// determina e calcola misure per il FITD (se presenti titoli)
		if (ptfFIDT != null) {
			// determina il saldo del fondo FITD
			SaldoSuitability saldoFITD2 = getSaldoFIDT2(ptfFIDT);
			// A missing FITD balance, or one whose ctv equals zero, ends execute() with the 99 and
			// 95 results already in place. In that case no credit-risk measures are copied.
			if(saldoFITD2 == null || EngineUtils.areEqual(saldoFITD2.getCtv(), 0d)) {
				LOGGER.debug("Chiamata no FITD");
				return;
			}
			
			Richiesta21 richiestaFIDT = new Richiesta21();
			richiestaFIDT.setPtf(ptfFIDT);
			// The FITD run reuses the caller's original calculation parameters, not the 95 ones.
			richiestaFIDT.setParametriCalcolo(richiesta.getParametriCalcolo());
			
			supplierRiskEngine.processaRichiesta21(richiestaFIDT);
			
			// These five aggregate measures exist only after the request above has been processed,
			// so they are read afterwards.
			double creditRisk = ptfFIDT.getMisureIsrAggregazione().getRischioCreditoTotale();
			double unexpectedLossPerc = ptfFIDT.getMisureIsrAggregazione().getUl1y_perc();
			double expectedLossPerc = ptfFIDT.getMisureIsrAggregazione().getEl1y_perc();
			double expectedLossEquivalentPerc = ptfFIDT.getMisureIsrAggregazione().getEl1y_perc_se();
			double marginalCreditRisk = ptfFIDT.getMisureIsrAggregazione().getContributoRischioCredito();
			
			LOGGER.debug("Ptf FITD");
			GestorePortafogliSE.stampa(ptfFIDT, false);
			LOGGER.debug("Misure ptf FITD");
			LOGGER.debug("\tcreditRisk: " + creditRisk);
			LOGGER.debug("\tunexpectedLossPerc: " + unexpectedLossPerc);
			LOGGER.debug("\texpectedLossPerc: " + expectedLossPerc);
			LOGGER.debug("\texpectedLossEquivalentPerc: " + expectedLossEquivalentPerc);
			LOGGER.debug("\tmarginalCreditRisk: " + marginalCreditRisk);
			
			ptf99.getMisureIsrAggregazione().setRischioCreditoTotale(creditRisk);
			ptf99.getMisureIsrAggregazione().setUl1y_perc(unexpectedLossPerc);
			ptf99.getMisureIsrAggregazione().setEl1y_perc(expectedLossPerc);
			ptf99.getMisureIsrAggregazione().setEl1y_perc_se(expectedLossEquivalentPerc);
			ptf99.getMisureIsrAggregazione().setContributoRischioCredito(marginalCreditRisk);
			
			// per ogni titolo del ptf99 aggiorna il contributo marginale avuto sul fondo fitd
			aggiornaMisureSingoloTitoloFITD(ptf99, saldoFITD2);
		}
		
	}

	/**
	 * Looks for the balance whose full code comes from the configured INTERNO_FIDT2 value, among
	 * the holdings of the given sub-portfolio.
	 */
	private SaldoSuitability getSaldoFIDT2(PtfIsr ptfFITD) {
		return GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(GestoreTitoli.getCodiceCompleto(SEVariablesI.INTERNO_FIDT2.getValue()), 
				ptfFITD.getSaldi());
	}
	
	/**
	 * Shares the FITD balance's marginal credit risk over every holding of ptfOut whose catalogue
	 * parameters are flagged isFIDT. The first pass sums their ctv and the second pass assigns
	 * each one its share. Holdings with no catalogue entry are left untouched.
	 */
	private boolean aggiornaMisureSingoloTitoloFITD(PtfIsr ptfOut, SaldoSuitability saldoFITD2) {
		double marginalCreditRiskFITD = saldoFITD2.getMisureIsrSaldo().getContributoRischioCredito();
		
		// determina totale ctv titoli FITD
		double ctvFIDT = 0d;
		for (Saldo s : ptfOut.getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability)s;
			ParametriCatalogo21 pc = (ParametriCatalogo21)GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if(pc != null && pc.isFIDT()) { 
				ctvFIDT += ss.getCtv();
			}
		}
		
		LOGGER.debug("CtvTotale titoli FITD: " + ctvFIDT);
		LOGGER.debug("Misure singolo titolo FITD");
		// aggiorna misure singolo titolo
		for (Saldo s : ptfOut.getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability)s;
			ParametriCatalogo21 pc = (ParametriCatalogo21)GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if(pc != null && pc.isFIDT()) {
				// A holding receives its ctv fraction of the total. For example, with a marginal
				// risk of 10 and two flagged holdings of ctv 300 and 700, they get 3 and 7.
				double marginalTitolo = marginalCreditRiskFITD * (ss.getCtv() / ctvFIDT);
				LOGGER.debug("\t" + ss.getCodiceCompleto() + " marginalCreditRisk: " + marginalTitolo);
				ss.getMisureIsrSaldo().setContributoRischioCredito(marginalTitolo);
			}
		}
		return true;
	}

	/**
	 * Walks both trees in parallel by index, copying each 95 aggregation's VaR into the matching
	 * 99 aggregation's MVarC. This needs the 95 tree to mirror the 99 tree, which deepClonePtf
	 * guarantees for copies made before processing.
	 */
	private void aggiornaMisura95(List<Aggregazione> aggregazioni99, List<Aggregazione> aggregazioni95) {
		for (int i = 0; i<aggregazioni99.size(); i++) {
			Aggregazione a99 = aggregazioni99.get(i);
			Aggregazione a95 = aggregazioni95.get(i);
			
			a99.getMisure().setMVarC(a95.getMisure().getVarp());
			
			aggiornaMisura95(a99.getAggregazioni(), a95.getAggregazioni());
		}
	}

	/**
	 * Builds parameters with alfa set to 95. The horizon and scenario count are copied from the
	 * original request, and any other field keeps the ParametriCalcolo default.
	 */
	private IParametriCalcolo creaPC95() {
		IParametriCalcolo pc = new ParametriCalcolo();
		pc.setAlfa(95.0);
		pc.setHp(richiesta.getParametriCalcolo().getHp());
		pc.setNumScenari(richiesta.getParametriCalcolo().getNumScenari());
		return pc;
	}

	/**
	 * With deepClone set, the PtfIsr created here is filled by deepClonePtf. Otherwise it is
	 * replaced by ptfIn.clone(). A CloneNotSupportedException is logged and turned into a null
	 * return.
	 */
	private PtfIsr safeClonePtf(PtfIsr ptfIn, boolean deepClone) {
		PtfIsr out = new PtfIsr();
		try {
			if(deepClone) {
				deepClonePtf(ptfIn, out);
			}else {
				out = (PtfIsr)ptfIn.clone();
			}
			
			return out;
		} catch (CloneNotSupportedException e) {
			LOGGER.error(e);
			return null;
		}
	}
	
	/**
	 * Rebuilds the aggregation tree recursively. Each child becomes a fresh AggregazioneIsr that
	 * is attached before being filled, and every holding is cloned. Only the description, children
	 * and holdings are copied, so measures start empty.
	 */
	private void deepClonePtf(Aggregazione in, Aggregazione out) throws CloneNotSupportedException {
		out.setDescrizione(in.getDescrizione());
		for (Aggregazione a : in.getAggregazioni()) {
			Aggregazione copiaAggr = new AggregazioneIsr();
			out.add(copiaAggr);
			deepClonePtf(a, copiaAggr);
		}
		for (Saldo s : in.getSaldi()) {
			Saldo copiaSaldo = (Saldo) s.clone();
			out.add(copiaSaldo);
		}
	}
}
