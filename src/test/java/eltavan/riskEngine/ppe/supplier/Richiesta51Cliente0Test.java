/*
 * Runs request 51 through XMLCallSupplier with NUMERO_CLIENTE set to 0 and checks three things: a
 * proposal that stays within the strategy's constraints, the picking algorithm chosen for an empty
 * strategy, and the KO errors for minimum adherence and for an unknown family. The environment is
 * registered once before all tests, after the client number is set, and every XML request uses
 * 150000 investable with target code 1,3,3,0,0.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPicking0;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 51 nel deployment del cliente 0: SupplierPPE con i rami del cliente 0 e
 * AlgoritmoPicking0 (la strategia nomina una classe che non esiste), cluster CL2.
 */
public class Richiesta51Cliente0Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		// The client number must be set before AmbientePPE is registered, so that the environment
		// starts up with client 0.
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("0");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	private static String richiesta(String famiglia) throws Exception {
		// Builds the shared request from Richiesta51Test for the given family and returns the raw
		// XML response, which the tests search as text.
		return new XMLCallSupplier().processRequest(Richiesta51Test.xml(famiglia, "150000", "1,3,3,0,0"));
	}

	@Test
	public void propostaNeiVincoliDellaStrategia() throws Exception {
		String risposta = richiesta("FAM03");
		// Both conditions are required: an OTTIMO outcome alone is not enough if an errore element
		// is also present.
		assertTrue(risposta, risposta.contains("<esito>OTTIMO</esito>") && !risposta.contains("<errore>"));
		// Picking total plus unallocated cash must add back to the 150000 investable, within 2 for
		// rounding.
		assertEquals(risposta, 150000, Richiesta51Test.sommaPicking(risposta, "") + Richiesta51Test.cash(risposta), 2);
		// LU positions must reach 30% of the investable, 0.3 * 150000 = 45000, less 1 of
		// tolerance.
		assertTrue(risposta, Richiesta51Test.sommaPicking(risposta, "LU") >= 0.3 * 150000 - 1);
	}

	/** Anche una strategia che non nomina alcun algoritmo usa l'algoritmo del cliente 0. */
	@Test
	public void strategiaSenzaAlgoritmoUsaAlgoritmoPicking0() {
		// A new Strategia with no fields set goes straight to the factory, so this covers the case
		// where the strategy names no algorithm.
		assertTrue(AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPicking(new Strategia()) instanceof AlgoritmoPicking0);
	}

	@Test
	public void koPerAderenzaMinimaEFamigliaSconosciuta() throws Exception {
		String risposta = richiesta("FAM01");
		// FAM01 fails with errnum 3 and code 3.5, which is the minimum adherence error, not a
		// constraint error.
		assertTrue(risposta, risposta.contains("<errnum>3</errnum><errstr><![CDATA[Non e' stato possibile produrre una proposta che"
				+ " rispetti l'aderenza minima del portafoglio target (3.5)]]>"));
		// The same helper with an unknown family code gives errnum 1 and code 1.5.
		risposta = richiesta("NOPE");
		assertTrue(risposta, risposta.contains("<errnum>1</errnum><errstr><![CDATA[Strategia non disponibile (1.5)]]>"));
	}
}
