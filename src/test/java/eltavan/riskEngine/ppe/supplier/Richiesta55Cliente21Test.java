/*
 * Checks the critical-positions request under client number 21 with a portfolio in which two
 * holdings are sold, and with an empty portfolio. The holdings are built and the flags summarised
 * by the helpers of Richiesta55Test, after the once-per-class setup registers deployment 21.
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
 * Richiesta 55 nel deployment 21 (SupplierPPE21, AlgoritmoPosizioniCritiche21): posizioni critiche per
 * i controlli RMMIGL_21 e RCMIGL_21, che falliscono perche' le vendite dei titoli prudenti peggiorano
 * il portafoglio (a portafoglio invariato il migliorativo abilitato li supera).
 */
public class Richiesta55Cliente21Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("21");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	@Test
	public void posizioniCriticheConIlControllo() throws Exception {
		// Deltas of -30000 equal the whole 30000 countervalue that titolo gives each holding, so
		// IT0000000001 and LU0000000011 are sold entirely while the two NaN holdings are
		// evaluated.
		Richiesta55 r = posizioniCritiche(titolo("IT0000000001", "-30000") + titolo("XS0000000007", "NaN")
				+ titolo("LU0000000013", "NaN") + titolo("LU0000000011", "-30000"));
		assertEquals(4, r.getPortafoglioPosizioniCritiche().size());
		assertEquals("XS0000000007:Mercato Credito;LU0000000013:Mercato;", critici(r));
	}

	@Test
	public void portafoglioVuotoSenzaPosizioniCritiche() throws Exception {
		// An empty holding list is expected to give empty results rather than an error.
		Richiesta55 r = posizioniCritiche("");
		assertTrue(r.getPortafoglioPosizioniCritiche().isEmpty());
		assertTrue(r.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().isEmpty());
	}
}
