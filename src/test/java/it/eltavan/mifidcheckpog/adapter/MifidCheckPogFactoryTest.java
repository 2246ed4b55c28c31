package it.eltavan.mifidcheckpog.adapter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import it.eltavan.mifidcheckpog.adapter.CheckPogReturnHolder.MifidCheckPogReturn;

/**
 * Chiamata per riflessione alla classe di MIFID_CHECK_POG_IMPL (il sostituto in stubs/), con i
 * portafogli convertiti da MifidCheckParamsAdapter e la risposta riletta.
 */
public class MifidCheckPogFactoryTest {

	private static PtfIsr ptf(String... codici) {
		PtfIsr ptf = new PtfIsr();
		for (String codice : codici) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(codice);
			s.setCtv(10000);
			ptf.add(s);
		}
		return ptf;
	}

	@Test
	public void esitoETicketDelPortafoglioNuovo() {
		CheckPogRequestHolder richiesta = new CheckPogRequestHolder("N1", "N1", "C1", "T0", null, null);
		CheckPogReturnHolder ok = MifidCheckPogFactory.eseguiAlgoritmo(richiesta, "", "", ptf("IT0000000001"),
				ptf("IT0000000001", "LU0000000010"));
		assertEquals(MifidCheckPogReturn.OK, ok.getEsito());
		// ndg, idChiamata e i due portafogli arrivano al servizio nelle loro posizioni
		assertEquals("N1-C1-1-2", ok.getTicketNew());
	}
}
