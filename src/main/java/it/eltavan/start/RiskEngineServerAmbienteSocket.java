package it.eltavan.start;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.ambiente.InitializzationException;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.socket.SocketService;

public class RiskEngineServerAmbienteSocket {
    private static final Logger LOGGER = Logger
	    .getLogger(RiskEngineServerAmbienteSocket.class);
    private RiskEngineServerAmbienteSocket() {
    }
    /**
     * Apre una porta in ascolto e rimane in attesa di richieste di connessione.
     * A questo punto, se si ricevono richieste dall'esterno, verranno
     * soddisfatte
     *
     * @param args
     */
    public static void main(String[] args) {
	try {
	    // This is the same registration as in the XML-RPC launcher. A failed initialization is
	    // only logged, and the socket server is started anyway.
	    GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	} catch (InitializzationException e) {
	    LOGGER.error("error inizialitizing riskengine: " + e);
	}
	SocketService.startServer();
    }
}
