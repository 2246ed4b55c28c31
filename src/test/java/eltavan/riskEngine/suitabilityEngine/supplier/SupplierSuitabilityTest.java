/*
 * Builds small portfolios from "ISIN:ctv" strings and wraps them in a Richiesta31 with bank 03069
 * and service 1. It runs named controls from ControlloSuitabilityFactory against the governance
 * parameters that InizializzazioneSuitabilityDaFile loads once before any test. Each control
 * family gets one case that fails (esito 2) and one that passes (esito 0). A final portfolio that
 * is beyond the threshold but differs from a worse original gives esito 1. CalcolatoreTMD's
 * remaining years are checked to stop at zero rather than go negative.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;

/** Controlli di adeguatezza (richiesta 31 in Richiesta31ClientiTest) con i parametri di governance spediti in ini/. */
public class SupplierSuitabilityTest {

	/**
	 * Each portfolio totals 100000, e.g. 50000 + 30000 + 20000 for the equity funds, so the
	 * constituents' weights are 0.5, 0.3 and 0.2.
	 */
	private static final String AZIONARIO = "LU0000000010:50000,LU0000000011:30000,LU0000000013:20000";
	private static final String GOVERNATIVO = "DE0000000003:40000,LU0000000008:30000,US0000000004:30000";
	private static final String CORPORATE = "XS0000000007:40000,IT0000000005:30000,US0000000006:30000";

	@BeforeClass
	public static void carica() {
		// Runs once for the class; every control below reads the parameters it loads.
		new InizializzazioneSuitabilityDaFile().init();
	}

	/**
	 * A comma-separated list of ISIN:ctv pairs; the same ctv fills all three amounts of each
	 * SaldoSuitability. An entry without a colon throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric amount throws NumberFormatException.
	 */
	private static PtfIsr ptf(String titoli) {
		PtfIsr ptf = new PtfIsr();
		for (String t : titoli.split(",")) {
			double ctv = Double.parseDouble(t.split(":")[1]);
			ptf.add(new SaldoSuitability(t.split(":")[0], ctv, ctv, ctv, null, null));
		}
		return ptf;
	}

	private static Richiesta31 richiesta(PtfIsr originale, PtfIsr finale, String rischio, String espCon, double hp) {
		Richiesta31 r = new Richiesta31();
		r.setPtfOriginale(originale);
		// The delta portfolio is left empty; only the original and final portfolios and the client
		// profile vary.
		r.setPtfDelta(new PtfIsr());
		r.setPtf(finale);
		ParametriMifid m = new ParametriMifid();
		m.setCodiceBanca("03069");
		m.setServizio("1");
		m.setRischio(rischio);
		m.setEspCon(espCon);
		m.setHpPrevalente(hp);
		r.setParametriMifid(m);
		return r;
	}

	private static int esito(String controllo, String titoli, String rischio, String espCon, double hp) {
		PtfIsr p = ptf(titoli);
		// The same portfolio is passed as both original and final, unlike the test that expects
		// esito 1, where they differ.
		return ControlloSuitabilityFactory.getInstance().getControllo(controllo).eseguiCheck(richiesta(p, p, rischio, espCon, hp))
				.getRisultatoComplessivo().getEsito();
	}

	@Test
	public void ogniFamigliaPassaSottoSogliaEFallisceSopra() {
		// rischio mercato: VaR azionario oltre la soglia prudente, entro quella dinamica
		assertEquals(2, esito("RMMIGL", AZIONARIO, "1", "3", 5d));
		assertEquals(0, esito("RMMIGL", AZIONARIO, "3", "3", 5d));
		// rischio credito: corporate oltre la soglia aggressiva, governativi entro la prudente
		assertEquals(2, esito("RCMIGL", CORPORATE, "4", "4", 5d));
		assertEquals(0, esito("RCMIGL", GOVERNATIVO, "1", "1", 5d));
		// liquidita'
		assertEquals(2, esito("LIQMIGL", CORPORATE, "1", "1", 5d));
		assertEquals(0, esito("LIQMIGL", CORPORATE, "4", "4", 5d));
		// TMD: il fondo emergenti (9 anni) supera l'orizzonte medio del cliente
		assertEquals(2, esito("TMDMIGL", AZIONARIO, "3", "3", 5d));
		assertEquals(0, esito("TMDMIGL", GOVERNATIVO, "3", "3", 5d));
		// distribuzione per complessita' rispetto all'esperienza
		assertEquals(2, esito("COMPL", AZIONARIO, "4", "1", 5d));
		assertEquals(0, esito("COMPL", GOVERNATIVO, "4", "1", 5d));
		// concentrazione per emittente
		assertEquals(2, esito("RCONC", CORPORATE, "4", "4", 5d));
		assertEquals(0, esito("RCONC", GOVERNATIVO, "1", "1", 5d));
	}

	@Test
	public void fuoriSogliaMaMiglioreDellOriginaleEMigliorativo() {
		// The original is all equity; the final portfolio moves to 60000 in one equity fund plus
		// 40000 in a government bond. With rischio 1 it is expected to stay beyond the threshold
		// yet be rated as an improvement.
		Richiesta31 r = richiesta(ptf(AZIONARIO), ptf("LU0000000010:60000,DE0000000003:40000"), "1", "1", 5d);
		assertEquals(1, ControlloSuitabilityFactory.getInstance().getControllo("RMMIGL").eseguiCheck(r).getRisultatoComplessivo().getEsito());
	}

	@Test
	public void tmdResiduoInAnniNonNegativo() {
		Calendar c = Calendar.getInstance();
		// Encodes today as yyyymmdd with the day capped at 28, so subtracting 10000 (one year) or
		// 50000 (five years) always gives a real date: 20240229 becomes 20240228, then 20230228.
		int oggi = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + Math.min(28, c.get(Calendar.DAY_OF_MONTH));
		// Fondo Azioni Europa: costo 0.03 / costo massimo annuo 0.01 del servizio 1 = 3 anni
		SaldoSuitability saldo = new SaldoSuitability("LU0000000010", 1000d, 1000d, 1000d, null, oggi - 10000);
		assertEquals(2d, new CalcolatoreTMD().calcolaTMD(saldo, "1"), 0.01d);
		saldo.setDataInizio(oggi - 50000);
		// Five years held against a three-year horizon would give -2; the expected 0 shows the
		// result is floored.
		assertEquals(0d, new CalcolatoreTMD().calcolaTMD(saldo, "1"), 0d);
	}
}
