/*
 * Runs request 21 for client 21 once through the deployment supplier and compares its measures
 * with reference runs made directly on SupplierIsr. The reference runs use the same portfolio at
 * alfa 99 and at 95, and a portfolio where the deposit certificate is replaced by FIDT1 and FIDT2
 * lines. Each run gets its own PtfIsr, since the measures are read back from the portfolio passed
 * in.
 */
package it.eltavan.ppe.algoritmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.supplierImpl.SupplierFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.Richiesta21;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.SupplierIsr;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.ParametriCalcolo;

/**
 * Richiesta 21 del cliente 21 con la chiamata Java sul supplier del deployment: le misure ISR del
 * portafoglio rimodulate con il VaR al 95% e con il rischio credito del sotto-portafoglio FITD
 * (il certificato di deposito IT0000000015, 150.000 euro: 100.000 garantiti, 50.000 di eccedenza).
 */
public class AlgoritmoRimodulaPtfRE21Test {

	/**
	 * Pairs of code and value, split by ptf; the deposit certificate is appended in the test.
	 */
	private static final String TITOLI = "IT0000000001:50000,IT0000000005:30000,LU0000000010:20000";

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		// Set before the AmbientePPE is registered, so the environment is built for client 21.
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("21");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	private static PtfIsr ptf(String titoli) {
		PtfIsr ptf = new PtfIsr();
		for (String t : titoli.split(",")) {
			double ctv = Double.parseDouble(t.split(":")[1]);
			// For "IT0000000015:150000" the code is IT0000000015, and 150000.0 is passed as all
			// three amounts.
			ptf.add(new SaldoSuitability(t.split(":")[0], ctv, ctv, ctv, null, null));
		}
		return ptf;
	}

	private static Richiesta21 richiesta(PtfIsr ptf, double alfa) {
		ParametriCalcolo p = new ParametriCalcolo();
		p.setAlfa(alfa);
		// Horizon and scenario count are the same in every run; only alfa changes, so VaR
		// differences come from the confidence level.
		p.setHp(20);
		p.setNumScenari(60);
		Richiesta21 r = new Richiesta21();
		r.setPtf(ptf);
		r.setParametriCalcolo(p);
		return r;
	}

	@Test
	public void misureAl95EDiCreditoDelFitd() throws Exception {
		PtfIsr ptf = ptf(TITOLI + ",IT0000000015:150000");
		Messaggio m = new Messaggio();
		// The deployment call uses alfa 99; its varp must match the 99 reference and its MVarC the
		// 95 reference.
		m.setRichiesta(richiesta(ptf, 99d));
		SupplierFactory.getSupplierImpl().processRequest(m);

		PtfIsr al99 = ptf(TITOLI + ",IT0000000015:150000");
		new SupplierIsr().processaRichiesta21(richiesta(al99, 99d));
		PtfIsr al95 = ptf(TITOLI + ",IT0000000015:150000");
		new SupplierIsr().processaRichiesta21(richiesta(al95, 95d));
		// rischio credito: la parte garantita su FIDT1 (senza rischio controparte), l'eccedenza su FIDT2
		PtfIsr fitd = ptf(TITOLI + ",FIDT1:100000,FIDT2:50000");
		new SupplierIsr().processaRichiesta21(richiesta(fitd, 99d));

		assertEquals(al99.getMisure().getVarp(), ptf.getMisure().getVarp(), 1e-9);
		assertEquals(al95.getMisure().getVarp(), ptf.getMisure().getMVarC(), 1e-9);
		assertTrue(ptf.getMisure().getMVarC() < ptf.getMisure().getVarp());
		assertEquals(al95.getAggregazioni().get(0).getMisure().getVarp(), ptf.getAggregazioni().get(0).getMisure().getMVarC(), 1e-9);
		assertEquals(fitd.getMisureIsrAggregazione().getUl1y_perc(), ptf.getMisureIsrAggregazione().getUl1y_perc(), 1e-12);
		assertEquals(fitd.getMisureIsrAggregazione().getEl1y_perc(), ptf.getMisureIsrAggregazione().getEl1y_perc(), 1e-12);
		// The split run's 1-year unexpected loss percentage must sit below the plain 99 run, where
		// the certificate is a single position.
		assertTrue(ptf.getMisureIsrAggregazione().getUl1y_perc() < al99.getMisureIsrAggregazione().getUl1y_perc());
		// il contributo dell'eccedenza FIDT2 va all'unico titolo FITD
		SaldoIsr cd = ptf.<SaldoIsr>getSaldi().get(3);
		SaldoIsr fidt2 = fitd.<SaldoIsr>getSaldi().get(4);
		assertEquals(fidt2.getMisureIsrSaldo().getContributoRischioCredito(), cd.getMisureIsrSaldo().getContributoRischioCredito(), 1e-9);
	}
}
