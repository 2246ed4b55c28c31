package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.GestoreTitoli8;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta51Tracciato;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Estende il Supplier già presente nel Suitability Engine. Rispetto a
 * quest'ultimo può gestire le richieste 53 e 51 previste dal motore Ppe.
 */
public class SupplierPPE8 extends SupplierSuitability {
    /**
     * Logger di classe.
     */
    private static final Logger LOGGER = org.apache.log4j.Logger
	    .getLogger(SupplierPPE8.class);
    /**
     * Metodo principale per l'esecuzione delle richieste supportate.
     * 
     * @param messaggio
     *            il messaggio contenente la richiesta che deve essere elaborata
     *            dal supplier.
     */
    public void processRequest(Messaggio messaggio) throws RiskEngineException {
	// Prima esegue tutti i calcoli di competenza del server di Suitability
	// standard.
	try {

	    // The standard Suitability processing runs first for every request code. Its
	    // RiskEngineException is only logged at debug level, so the 51, 53 and 60 steps below
	    // still run and the Suitability results already in the message are kept.
	    super.processRequest(messaggio);
	} catch (RiskEngineException e) {
	    NullLogger.getLogger("").debug(null,e);
	}
	// Se c'era una richiesta 51 allora deve effettuare il picking.
	RequestObject ro = messaggio.getRichiesta();
	// The request and its code must be non-null. Codes are compared as plain strings, e.g. "51".
	if (ro.getCod().equals("51")) {
	    // Se è stata lanciate una eccezione si cattura in modo da tornare
	    // ugualmente i risultati della Suitability
	    try {
		processaRichiesta51(messaggio);
	    } catch (PickingException pe) {
		// A picking failure is only logged at debug level and never reaches the caller. The
		// message keeps whatever state the picking had reached.
		NullLogger.getLogger("").debug(null,pe);
	    } catch (RiskEngineException e) {
		// Per le richieste da tracciato l'errore viene impostato nel messaggio
		if (messaggio.getRichiesta() instanceof Richiesta51Tracciato) {
		    messaggio.setErrore(e.getCodice(), e.getDescrizione());
		} else {
		    // Rilancio l'eccezione solo per le richieste non da tracciato
		    throw e;
		}
	    }
	}

	// A request has a single code, so at most one of the 51, 53 and 60 branches runs. Errors from
	// 53 and 60 propagate unchanged, unlike those from 51.
	if (ro.getCod().equals("53")) {
	    processaRichiesta53(messaggio);
	}
	if (ro.getCod().equals("60")) {
	    processaRichiesta60(messaggio);
	}
    }
    /**
     * Processa la richiesta 51 di picking.
     * 
     * @param messaggio
     *            il messaggio contenente la richiesta che deve essere processa,
     *            al suo interno contiene i dati richiesti come risultato.
     * @throws RiskEngineException
     */
    protected void processaRichiesta51(Messaggio messaggio)
	    throws RiskEngineException {
	// The singleton must be a GestoreTitoli8, or the cast throws ClassCastException. When it
	// handles the message as picking of recommended portfolios, every step below is skipped,
	// including setting esito globale to KO.
	if (((GestoreTitoli8) GestoreTitoliAbstract.getInstance())
		.gestisciPickingPtfConsigliati(messaggio)) {
	    return;
	}
	/*
	 * Fase 1: determinazione della strategia effettiva.
	 */
	Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
	//Impostazione iniziale dell'esito globale a KO
	richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
	//Settaggio dell'importo investibile originale passato come request param
	richiesta51.setImportoInvestibileOriginale(
		richiesta51.getParametriPicking().getImportoInvestibile());
	// bancaRete must be non-null. It is split on the DISGIUNZIONE separator, and only the first
	// token is used, both for the PPE parameter lookup and for the constraint check.
	String bancaRete = richiesta51.getParametriPicking().getBancaRete();
	String[] bancaReteSplitted = bancaRete.split(
		PPEVariablesI.DISGIUNZIONE.getValue());
	// String.split never returns null elements and always returns at least one. In practice this
	// check rejects an empty first token, e.g. an empty bancaRete, with error 11.
	if (bancaReteSplitted[0] == null 
		|| "".equalsIgnoreCase(bancaReteSplitted[0])) {
	    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
	}
	if (GestoreParametriPPEAbstract.getInstance()
	    .getParametriPPE(bancaReteSplitted[0]) == null) {
	    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
	}
	//Recupero dell'oggetto Parametri PPE per l'ABI corrente, per poi
	//determinare la strategia effettiva
	Strategia strategiaEffettiva 
	    = GestoreParametriPPEAbstract.getInstance()
	    .getParametriPPE(bancaReteSplitted[0]).getStrategiaEffettiva(
		    (ExtraInfoRichiesta2I) richiesta51);
	// Both the constraint check and the picking need a strategy, so a missing one is reported as
	// error 04 before either step.
	if (strategiaEffettiva == null) {
	    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.STRATEGIA_NON_TROVATA);
	}
	// Fase 2: controllo sui valori delle soglie della strategia.
	GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, bancaReteSplitted[0]);
	// Fase 3: ora posso fare il piking vero e proprio con la strategia
	// effettiva
	richiesta51.setStrategiaEffettiva(strategiaEffettiva);
	
	// The strategy must be stored on the request before execute, because the algorithm receives
	// only the message. The concrete algorithm is chosen by the factory at run time.
	AlgoritmoPickingAbstract algoritmoPicking =
	    AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
	algoritmoPicking.execute(messaggio);
    }
    /**
     * Processa la richiesta di determinazione dei titoli sostitutivi.
     * 
     * @param messaggio
     *            il messaggio ricevuto completo, al suo interno contiene i
     *            dati richiesti come risultato.
     * @throws RiskEngineException
     */
    protected void processaRichiesta53(Messaggio messaggio)
	    throws RiskEngineException {
	// Request 53 is handled entirely by the substitute-products manager, which writes its results
	// into the message.
	GestoreProdottiSostitutiviAbstract.getInstance()
		.determinaProdottiSostitutivi(messaggio);
    }
    /**
     * Processa la richiesta 60.
     * 
     * @param messaggio
     * @throws RiskEngineException
     */
    private void processaRichiesta60(Messaggio messaggio) 
	    throws RiskEngineException {
	Richiesta60 richiesta;
	richiesta = (Richiesta60)messaggio.getRichiesta();
	String servizio;
	// With a null servizio nothing is set and no error is raised, so the request's strategy list
	// stays as it was.
	if (richiesta.getServizio() != null) {
            servizio = richiesta.getServizio();
            String bancaRete = richiesta.getBancaRete();
            // Lista dove memorizzare le strategie che ritornano
            StrategiaRichiesta60 strategiaRichiesta60;
            List<StrategiaRichiesta60> listaStrategieRichiesta60 =
        	    new ArrayList<StrategiaRichiesta60>();
            FamigliaStrategie famigliaStrategie;
            // Lista dove memorizzare le FamigliaStrategie ritornate da GestorePPE
            Collection<FamigliaStrategie> famiglieStrategie;
            Iterator<FamigliaStrategie> iteratorFamiglieStrategie;
         
            // Determinazione delle strategie associate al servizio passato
            famiglieStrategie =
        	    GestorePPE.getInstance().getListaFamiglieStrategiaPerModelloDiServizio(servizio, bancaRete);
            
            // A null or empty result leaves the strategies unset rather than setting an empty
            // list. The output keeps the collection's iteration order; priorita is copied, not
            // used for sorting.
            if (famiglieStrategie != null && ! famiglieStrategie.isEmpty()) {
        	iteratorFamiglieStrategie = famiglieStrategie.iterator();
                // Riempio la lista di ritorno con le strategie ottenute
                while (iteratorFamiglieStrategie.hasNext()) {
                    famigliaStrategie = iteratorFamiglieStrategie.next();
                    // Each family becomes one StrategiaRichiesta60 with its codice, descrizione
                    // and priorita copied.
                    strategiaRichiesta60 = new StrategiaRichiesta60();

                    LOGGER.debug("processaRichiesta60 - codice: " + 
                	    famigliaStrategie.getCodiceFamigliaStrategie());
                    strategiaRichiesta60.setCodice(
                	    famigliaStrategie.getCodiceFamigliaStrategie());
                    LOGGER.debug("processaRichiesta60 - descrizione: " + 
                	    famigliaStrategie.getDescrizioneFamigliaStrategie());
                    strategiaRichiesta60.setDescrizione(
                	    famigliaStrategie.getDescrizioneFamigliaStrategie());

                    LOGGER.debug("processaRichiesta60 - priorita': " + 
                	    famigliaStrategie.getPriorita());
                    strategiaRichiesta60.setPriorita(famigliaStrategie.getPriorita());
                    
                    LOGGER.debug("processaRichiesta60 - strategia: " + 
                	    strategiaRichiesta60);
                    listaStrategieRichiesta60.add(strategiaRichiesta60);
                }
                // Inserimento della lista di strategie nella richiesta 60
                richiesta.setStrategie(listaStrategieRichiesta60);
            }
        }
    }
}
