/*
 * Runs the shared four-holding scenario under client number 18, where the expected critical
 * holding becomes LU0000000013 and the reason the market control. Setup runs once per class,
 * before any test.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static eltavan.riskEngine.ppe.supplier.Richiesta55Test.critici;
import static eltavan.riskEngine.ppe.supplier.Richiesta55Test.posizioniCritiche;
import static eltavan.riskEngine.ppe.supplier.Richiesta55Test.titolo;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.model.Richiesta55;

/**
 * Richiesta 55 nel deployment 18 (SupplierPPE18, AlgoritmoPosizioniCritiche18): posizioni critiche per
 * il rischio di mercato.
 */
public class Richiesta55Cliente18Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("18");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	@Test
	public void posizioniCriticheConIlControllo() throws Exception {
		Richiesta55 r = posizioniCritiche(titolo("IT0000000001", "0") + titolo("XS0000000007", "NaN") + titolo("LU0000000013", "NaN")
				+ titolo("LU0000000011", "NaN"));
		assertEquals(4, r.getPortafoglioPosizioniCritiche().size());
		// Only the market flag is at 1, and it falls on a different holding than in deployments 13
		// and 14 with identical input.
		assertEquals("LU0000000013:Mercato;", critici(r));
	}
}
