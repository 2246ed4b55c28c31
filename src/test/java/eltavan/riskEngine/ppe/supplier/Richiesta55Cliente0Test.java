package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static eltavan.riskEngine.ppe.supplier.Richiesta55Test.attributi;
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
 * Richiesta 55 nel deployment 0 (SupplierPPE, AlgoritmoPosizioniCritiche0): InfoCritiche0 mette ogni
 * titolo in white list, quindi ogni posizione e' da mantenere e nessuna e' critica, anche quando le
 * vendite dei titoli prudenti fanno fallire i controlli negli altri deployment.
 */
public class Richiesta55Cliente0Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("0");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	@Test
	public void posizioniInWhiteListMaiCritiche() throws Exception {
		Richiesta55 r = posizioniCritiche(titolo("IT0000000001", "-30000") + titolo("XS0000000007", "NaN")
				+ titolo("LU0000000013", "NaN") + titolo("LU0000000011", "-30000"));
		assertEquals(4, r.getPortafoglioPosizioniCritiche().size());
		assertEquals("1", attributi(r, "XS0000000007").get("FlagWhiteList"));
		assertEquals("", critici(r));
	}
}
