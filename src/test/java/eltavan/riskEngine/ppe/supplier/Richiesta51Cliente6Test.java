/*
 * Sends request 51 with client 6 through XMLCallSupplier. Each request is built from a target
 * asset-allocation string and an in-place portfolio that is empty or filled in by text
 * replacement. The tests cover three cases: a proposal that keeps the existing holdings, a
 * proposal withdrawn as KO with no picking portfolio, and the error returned when the check-POG
 * implementation variable names another class. That variable is restored in finally so later tests
 * see the original value.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 51 nel deployment del cliente 6 attraverso XMLCallSupplier: il controllo finale sul
 * servizio MiFID check-POG (il sostituto in stubs/ segna XS0000000007 fuori target market).
 */
public class Richiesta51Cliente6Test {

	/** Target prudente: la proposta non usa l'high yield. */
	static final String PRUDENTE = aa("MNEU", 0.4) + aa("OBGVEUBR", 0.4) + aa("OBGVEUML", 0.15) + aa("AZEU", 0.05);

	/** Target bilanciato con high yield: la proposta contiene XS0000000007. */
	static final String BILANCIATO = aa("MNEU", 0.05) + aa("OBGVEUML", 0.2) + aa("OBCPEU", 0.15) + aa("OBGLHGYDH", 0.1)
			+ aa("AZEU", 0.25) + aa("AZUS", 0.2) + aa("AZEM", 0.05);

	/**
	 * The client number is set before AmbientePPE is registered, once for the whole class.
	 */
	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("6");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/**
	 * Builds one asset-allocation item, with the weight written through string concatenation:
	 * aa("AZEU", 0.05) gives <peso>0.05</peso>. The weights in both targets add up to 1.0.
	 */
	static String aa(String codice, double peso) {
		return "<assetAllocationItem><codice>" + codice + "</codice><peso>" + peso + "</peso></assetAllocationItem>";
	}

	/**
	 * Fixed request: strategy FAM01, 50000 investable, date 20251231, target code T6 holding the
	 * given items. The empty portafoglioInEssere element is the exact text that tests replace.
	 */
	static String xml(String target) {
		return "<messaggio><testata><versione>1.0</versione><info2>T51</info2><cliente>TEST</cliente>"
				+ "<tipoRichiesta>51</tipoRichiesta></testata><richiesta51><idChiamata>C6</idChiamata>"
				+ "<parametriPicking><codiceStrategia>FAM01</codiceStrategia><bancaRete>03069</bancaRete>"
				+ "<data>20251231</data><importoInvestibile>50000</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N006</ndg><codiceBanca>03069</codiceBanca><servizio>1</servizio>"
				+ "<rischio>3</rischio><espCon>4</espCon><hpPrevalente>10.0</hpPrevalente></parametriMifid>"
				+ "<portafoglioTarget><codice>T6</codice>" + target + "</portafoglioTarget>"
				+ "<portafoglioInEssere></portafoglioInEssere></richiesta51></messaggio>";
	}

	/**
	 * Le posizioni in essere (codice titolo.codice titolo) restano; la proposta investe i 15000
	 * liberi senza l'high yield e il check-POG la conferma.
	 */
	@Test
	public void propostaConPortafoglioInEssere() throws Exception {
		// Holdings use the code.code form; 20000 + 15000 = 35000 already held, which leaves 15000
		// of the 50000 free.
		String risposta = new XMLCallSupplier().processRequest(xml(PRUDENTE).replace("<portafoglioInEssere></portafoglioInEssere>", "<portafoglioInEssere>"
				+ "<titolo><codice>IT0000000001.IT0000000001</codice><ctv>20000.0</ctv><qta>20000.0</qta></titolo>"
				+ "<titolo><codice>LU0000000008.LU0000000008</codice><ctv>15000.0</ctv><qta>150.0</qta></titolo></portafoglioInEssere>"));
		assertFalse(risposta, risposta.contains("<errore>"));
		assertTrue(risposta, risposta.contains("<esito>OK</esito>"));
		// Picking plus cash is checked against the 15000 of free money, within 2.
		assertEquals(risposta, 15000, Richiesta51Test.sommaPicking(risposta, "") + Richiesta51Test.cash(risposta), 2);
		assertFalse(risposta, risposta.contains("XS0000000007"));
	}

	@Test
	public void titoloFuoriTargetMarketRitiraLaProposta() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(xml(BILANCIATO));
		// A withdrawn proposal is not reported as an error: no errore element, a KO outcome, and
		// no picking portfolio at all.
		assertFalse(risposta, risposta.contains("<errore>"));
		assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
		assertFalse(risposta, risposta.contains("<portafoglioPicking>"));
	}

	@Test
	public void servizioCheckPogNonDisponibile() throws Exception {
		// Saves the configured implementation so that the finally block can put it back even when
		// the assertion fails.
		String impl = PPEVariablesI.MIFID_CHECK_POG_IMPL.getValue();
		PPEVariablesI.MIFID_CHECK_POG_IMPL.setValue("it.eltavan.mifidcheckpog.util.Assente");
		try {
			String risposta = new XMLCallSupplier().processRequest(xml(PRUDENTE));
			// The unavailable service shows up as errnum 2000 with the MifidCheckPog message.
			assertTrue(risposta, risposta.contains("<errnum>2000</errnum><errstr><![CDATA[problemi in chiamata al servizio MifidCheckPog]]>"));
		} finally {
			PPEVariablesI.MIFID_CHECK_POG_IMPL.setValue(impl);
		}
	}
}
