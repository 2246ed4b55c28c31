/*
 * Runs the shared four-holding scenario and an empty portfolio under client number 3, checking
 * which holdings the critical-positions request flags. Setup registers the deployment once; the
 * request and the flag summary come from Richiesta55Test.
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
 * Richiesta 55 nel deployment 3 (SupplierPPE3, AlgoritmoPosizioniCritiche3): posizioni critiche per
 * i controlli di mercato, credito e credito a breve dell'algoritmo 3.
 */
public class Richiesta55Cliente3Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("3");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	@Test
	public void posizioniCriticheConIlControllo() throws Exception {
		Richiesta55 r = posizioniCritiche(titolo("IT0000000001", "0") + titolo("XS0000000007", "NaN") + titolo("LU0000000013", "NaN")
				+ titolo("LU0000000011", "NaN"));
		assertEquals(4, r.getPortafoglioPosizioniCritiche().size());
		// The order in the expected string follows getPortafoglioPosizioniCritiche; XS0000000007
		// fails three controls, LU0000000013 only the market one.
		assertEquals("XS0000000007:Mercato Credito CreditoST;LU0000000013:Mercato;", critici(r));
	}

	@Test
	public void portafoglioVuotoSenzaPosizioniCritiche() throws Exception {
		// With no holdings the request yields empty lists, not the error 5 raised in deployment 6.
		Richiesta55 r = posizioniCritiche("");
		assertTrue(r.getPortafoglioPosizioniCritiche().isEmpty());
		assertTrue(r.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().isEmpty());
	}
}
