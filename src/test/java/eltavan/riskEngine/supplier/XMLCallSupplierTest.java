/*
 * Sends raw XML strings through XMLCallSupplier.processRequest, the entry point used for XML-RPC
 * requests, after AmbientePPE is registered once for the class. The tests check only the returned
 * XML text. A type 60 request for bank 03069 and service 1 must echo info2 in CDATA and list
 * strategy families FAM01 and FAM03. A message whose request element is unknown must come back
 * with an error block carrying errnum 10, not an exception.
 */
package eltavan.riskEngine.supplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;

/**
 * Richieste XML attraverso XMLCallSupplier, come le riceve il server XML-RPC, con l'ambiente
 * registrato dagli ini/ della distribuzione.
 */
public class XMLCallSupplierTest {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	@Test
	public void richiesta60RestituisceLeFamiglieDiStrategieDellaBanca() throws Exception {
		String risposta = new XMLCallSupplier().processRequest("<messaggio><testata><versione>1.0</versione>"
				+ "<info2>T60</info2><cliente>TEST</cliente><tipoRichiesta>60</tipoRichiesta></testata>"
				+ "<richiesta60><servizio>1</servizio><bancaRete>03069</bancaRete></richiesta60></messaggio>");

		assertFalse(risposta, risposta.contains("<errore>"));
		assertTrue(risposta, risposta.contains("<info2><![CDATA[T60]]></info2>"));
		assertTrue(risposta, risposta.contains("<codiceStrategia>FAM01</codiceStrategia>"));
		assertTrue(risposta, risposta.contains("<codiceStrategia>FAM03</codiceStrategia>"));
	}

	@Test
	public void richiestaSconosciutaRiceveIlBloccoErrore() throws Exception {
		// The message has no testata and an unknown richiesta99, yet a response string is still
		// expected.
		String risposta = new XMLCallSupplier().processRequest("<messaggio><richiesta99/></messaggio>");

		assertTrue(risposta, risposta.contains("<errore><errnum>10</errnum>"));
	}
}
