/*
 * Runs request 51 with client Esperia. Each request sends FAM03 with 50000 investable, target code
 * 1,3,3,0,0, limiteAderenza 0 and situazioneFinanziaria 2, and varies only the algoritmoPicking
 * element.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 51 nel deployment Esperia (SupplierPPEEsperia, AlgoritmoPickingEsperia): catalogo per
 * codice interno, titoli della lista CATALOGUE_TYPE della famiglia, soglie di SoglieAdeguatezza.txt.
 */
public class Richiesta51EsperiaTest {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		// The client name must be set before the environment is registered, so that the Esperia
		// deployment is the one loaded.
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("Esperia");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	private static String richiesta(String algoritmo) throws Exception {
		// The algorithm fragment is inserted as raw XML after importoInvestibile; an empty string
		// leaves the element out entirely.
		return new XMLCallSupplier().processRequest(Richiesta51Test.xml("FAM03", "50000", "1,3,3,0,0")
				.replace("</importoInvestibile>", "</importoInvestibile>" + algoritmo + "<limiteAderenza>0</limiteAderenza>")
				.replace("<rischio>3</rischio>", "<rischio>3</rischio><situazioneFinanziaria>2</situazioneFinanziaria>"));
	}

	/** FAM03: i 45000 in essere restano, i 5000 nuovi vanno ai fondi azionari della lista FAM03. */
	@Test
	public void propostaSullaListaDellaFamiglia() throws Exception {
		String risposta = richiesta("<algoritmoPicking>QP</algoritmoPicking>");
		assertTrue(risposta, risposta.contains("<esito>OTTIMO</esito>"));
		assertEquals(risposta, 50000, Richiesta51Test.sommaPicking(risposta, ""), 2);
		// The lower bound is 25000 + 5000 - 2 = 29998 on all LU positions in the picking.
		assertTrue(risposta, Richiesta51Test.sommaPicking(risposta, "LU") >= 25000 + 5000 - 2);
	}

	@Test
	public void algoritmoNonSpecificato() throws Exception {
		String risposta = richiesta("");
		// Without algoritmoPicking the response carries errnum 0 and the unspecified-algorithm
		// message instead of a proposal.
		assertTrue(risposta, risposta.contains("<errnum>0</errnum><errstr><![CDATA[Algoritmo picking non specificato]]>"));
	}
}
