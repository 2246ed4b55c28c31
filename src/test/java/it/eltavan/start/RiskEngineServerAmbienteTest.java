/*
 * Starts the XML-RPC server in-process, checks that the suitability manager's MBean reports status
 * 0, then talks to it on port 8090 through an Apache XML-RPC client. The test sends the parameter
 * file's contents first, then a type-60 request for bank 05034 that must yield strategy FAM01.
 */
package it.eltavan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Il server XML-RPC come lo avvia il README: parte con gli ini/ della distribuzione, risponde a una
 * richiesta59 (elencando i parametri caricati) e a una seconda richiesta e resta in servizio.
 */
public class RiskEngineServerAmbienteTest {

	/**
	 * Wraps the XML as the only argument of RiskEngine.processRequest; any non-string reply fails
	 * with a ClassCastException.
	 */
	private static String invia(XmlRpcClient client, String xml) throws Exception {
		return (String) client.execute("RiskEngine.processRequest", new Object[] { xml });
	}

	@Test
	public void avviaEServeLeRichieste() throws Exception {
		// main must return for the test to continue, so the server has to keep listening after it.
		RiskEngineServerAmbiente.main(new String[0]);
		assertEquals(0, GestoreSuitability.getInstance().getMbean().getStatus());

		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:8090"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);

		// The path is resolved against the working directory, so the test must run from the
		// distribution root.
		String parametri = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("ini/parametriPPE.xml")), "UTF-8");
		String risposta59 = invia(client, parametri);
		// The whole reply is the assertion message, so a failure shows what the server sent back.
		assertTrue(risposta59, risposta59.contains("<richiesta59>") && !risposta59.contains("<errore>"));
		// la risposta elenca quanto caricato
		assertTrue(risposta59, risposta59.contains("<gruppoBancario><codiceGruppoBancario>1</codiceGruppoBancario><parametriPPE>"
				+ "<bancheReti><bancaRete><![CDATA[03069]]></bancaRete><bancaRete><![CDATA[05034]]></bancaRete></bancheReti>"));

		String risposta60 = invia(client, "<messaggio><testata><info2>T60</info2><tipoRichiesta>60</tipoRichiesta></testata>"
				+ "<richiesta60><servizio>1</servizio><bancaRete>05034</bancaRete></richiesta60></messaggio>");
		assertTrue(risposta60, risposta60.contains("<codiceStrategia>FAM01</codiceStrategia>"));
	}
}
