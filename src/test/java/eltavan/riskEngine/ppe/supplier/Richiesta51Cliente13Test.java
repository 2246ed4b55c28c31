package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ppe.gestori.GestorePostPicking13;

import org.junit.Test;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/** Richiesta 51 nel deployment del cliente 13. */
public class Richiesta51Cliente13Test extends Richiesta51Deployment {

	protected String cliente() {
		return "13";
	}

	/**
	 * Il target con i pesi in richiesta: il deployment 13 cerca il portafoglio modello per codice
	 * nella mappa del GestoreAssetAllocationPPE, caricata per il solo cliente 6.
	 */
	protected String xml(String famiglia) {
		return Richiesta51Test.xml(famiglia, "50000", "1,3,3,0,0");
	}

	/**
	 * Il saldo fittizio del cash non allocato serve solo al test finale: i portafogli originale e
	 * delta salvati sulla richiesta restano appaiati al finale, senza il saldo fittizio.
	 */
	@Test
	public void saldoFittizioToltoDaiTrePortafogli() throws Exception {
		final Richiesta51 r = new Richiesta51();
		r.setPtfFmod(true);
		r.setCashNonAllocato(Double.valueOf(500));
		final PtfIsr f = new PtfIsr();
		f.add(new SaldoSuitability("IT0000000001", 20000, 0, 0, null, null));
		final PtfIsr o = new PtfIsr();
		o.add(new SaldoSuitability("IT0000000001", 20000, 0, 0, null, null));
		final PtfIsr d = new PtfIsr();
		d.add(new SaldoSuitability("IT0000000001", 0, 0, 0, null, null));
		new GestorePostPicking13() {
			{
				assertTrue(inspF(r, o, d, f));
			}
		};
		assertEquals(1, f.getSaldi().size());
		assertEquals(1, o.getSaldi().size());
		assertEquals(1, d.getSaldi().size());
	}

	@Test
	public void targetSenzaAllocazioneOttimale() throws Exception {
		assertPortafoglioModelloAssente();
	}
}
