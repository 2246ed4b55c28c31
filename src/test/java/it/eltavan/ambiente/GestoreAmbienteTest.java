/*
 * Registers a test environment with GestoreAmbiente and checks two things. With a valid file,
 * PPEVariablesI must be filled from that properties file and then init must be called. When the
 * file is missing, InitializzationException is expected and init must not have run. The variables
 * are interface constants whose values outlive each test, so the fields capture the three values
 * the tests change and the @After method puts them back.
 */
package it.eltavan.ambiente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

public class GestoreAmbienteTest {

	/** Ambiente di prova sulle costanti di PPEVariablesI; il log usa la configurazione spedita. */
	private static class AmbienteProva implements AmbienteApplicativoI {
		private final String fileNameProperties;
		/**
		 * Set only by init; it is how the tests see whether, and when, GestoreAmbiente called it.
		 */
		private boolean inizializzato;

		AmbienteProva(String fileNameProperties) {
			this.fileNameProperties = fileNameProperties;
		}

		public Class<? extends PromVariablesI> getDefaultPromVariables() {
			return PPEVariablesI.class;
		}

		public String getDirProperties() {
			return "";
		}

		public String getFileNameProperties() {
			return fileNameProperties;
		}

		public String getFileNamePropertiesLog() {
			return "ini/PPEEngineLog.ini";
		}

		public void init() {
			inizializzato = true;
		}
	}

	/**
	 * JUnit creates a new instance for each test, so these are read before that test changes them.
	 */
	private final String infoCritiche = PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.getValue();
	private final String minAderenza = PPEVariablesI.MIN_ADERENZA.getValue();
	private final String importPath = PPEVariablesI.importPath.getValue();

	@After
	public void ripristina() {
		PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.setValue(infoCritiche);
		PPEVariablesI.MIN_ADERENZA.setValue(minAderenza);
		PPEVariablesI.importPath.setValue(importPath);
	}

	@Test
	public void impostaLeVariabiliDalFileEInizializza() throws Exception {
		AmbienteProva ambiente = new AmbienteProva("src/test/resources/ambiente/PPEEngineTest.ini");

		GestoreAmbiente.addAmbienteApplicativo(ambiente);

		assertTrue(PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue());
		// The expected values come from src/test/resources/ambiente/PPEEngineTest.ini.
		assertEquals(0.75, PPEVariablesI.MIN_ADERENZA.doubleValue(), 0);
		// importPath e' dichiarata nella super interfaccia PAAEngineVariablesI
		assertEquals("dati/import/", PPEVariablesI.importPath.getValue());
		assertTrue(ambiente.inizializzato);
	}

	@Test
	public void fileMancanteDaInitializzationException() {
		AmbienteProva ambiente = new AmbienteProva("src/test/resources/ambiente/assente.ini");
		try {
			GestoreAmbiente.addAmbienteApplicativo(ambiente);
			// Reached only if registration did not throw.
			fail("atteso InitializzationException");
		} catch (InitializzationException e) {
			// The exception must be thrown before init is called.
			assertFalse(ambiente.inizializzato);
		}
	}
}
