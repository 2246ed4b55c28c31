/*
 * Runs request 55 in deployment 10 with the static helpers of Richiesta55Test. posizioniCritiche
 * builds and processes a request from titolo fragments and returns the Richiesta55 model. critici
 * renders the critical positions as a string. NUMERO_CLIENTE is set to 10 before the environment
 * is registered.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
 * Richiesta 55 nel deployment 10 (SupplierPPE10, AlgoritmoPosizioniCritiche10): posizioni critiche per
 * il solo controllo di rischio credito RCS_10.
 */
public class Richiesta55Cliente10Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("10");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	@Test
	public void posizioniCriticheConIlControllo() throws Exception {
		// Four positions go in. Only XS0000000007 is reported, as "XS0000000007:;". It is also
		// first in the credit-risk report list.
		Richiesta55 r = posizioniCritiche(titolo("IT0000000001", "0") + titolo("XS0000000007", "NaN") + titolo("LU0000000013", "NaN")
				+ titolo("LU0000000011", "NaN"));
		assertEquals(4, r.getPortafoglioPosizioniCritiche().size());
		assertEquals("XS0000000007:;", critici(r));
		assertEquals("XS0000000007", r.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito().get(0).getCodiceCompleto());
	}

	@Test
	public void portafoglioVuotoSenzaPosizioniCritiche() throws Exception {
		// An empty fragment gives a request with no positions, so both the position list and the
		// final report list must be empty.
		Richiesta55 r = posizioniCritiche("");
		assertTrue(r.getPortafoglioPosizioniCritiche().isEmpty());
		assertTrue(r.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().isEmpty());
	}
}
