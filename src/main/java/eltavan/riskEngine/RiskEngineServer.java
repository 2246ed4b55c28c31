package eltavan.riskEngine;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.supplier.XMLCallSupplier;
import eltavan.utility.RiskEngineException;

/**
 * Server XML-RPC del Risk Engine, in ascolto su questa macchina (loopback) alla porta
 * PORTA_SERVER_XMLRPC. Espone il metodo "RiskEngine.processRequest": riceve il testo XML della
 * richiesta e restituisce il testo XML della risposta.
 */
public class RiskEngineServer {

	private static final Logger LOGGER = Logger.getLogger(RiskEngineServer.class);

	private static final String NOME_HANDLER = "RiskEngine";

	/**
	 * Avvia il server; il thread in ascolto tiene attiva la JVM.
	 */
	public static void startRiskEngineXMLRPCServer() {
		int porta = PPEVariablesI.PORTA_SERVER_XMLRPC.intValue();
		try {
			WebServer webServer = new WebServer(porta, InetAddress.getLoopbackAddress());
			PropertyHandlerMapping mapping = new PropertyHandlerMapping();
			mapping.addHandler(NOME_HANDLER, RiskEngineServer.class);
			webServer.getXmlRpcServer().setHandlerMapping(mapping);
			webServer.start();
			LOGGER.info("server XML-RPC in ascolto sulla porta " + porta + ", metodo " + NOME_HANDLER + ".processRequest");
		} catch (IOException | XmlRpcException e) {
			LOGGER.error("impossibile avviare il server XML-RPC sulla porta " + porta, e);
		}
	}

	/**
	 * Metodo XML-RPC: elabora la richiesta XML e restituisce la risposta XML.
	 */
	public String processRequest(String xml) throws RiskEngineException {
		return new XMLCallSupplier().processRequest(xml);
	}
}
