package it.eltavan.start;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.ambiente.InitializzationException;

import org.apache.log4j.Logger;

import eltavan.riskEngine.RiskEngineServer;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.suitabilityEngine.mbean.Suitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

public class RiskEngineServerAmbiente {
    private static final Logger LOGGER = Logger
	    .getLogger(RiskEngineServerAmbiente.class);
    private RiskEngineServerAmbiente() {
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
	    // The PPE environment is registered before the XML-RPC server starts, so incoming requests
	    // can use it. If initialization fails, the error is logged and startup continues anyway.
	    GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	    // Inizializzazione del riskengine terminata
	    Suitability mbean = GestoreSuitability.getInstance().getMbean();
	    mbean.setStatus(0);
	} catch (InitializzationException e) {
	    LOGGER.error("error inizialitizing riskengine: " + e);
	    Suitability mbean = GestoreSuitability.getInstance().getMbean();
	    mbean.setStatus(2);
	}
	RiskEngineServer.startRiskEngineXMLRPCServer();
    }
}
