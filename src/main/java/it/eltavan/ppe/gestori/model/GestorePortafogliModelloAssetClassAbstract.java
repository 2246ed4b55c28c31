package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.ppe.gestori.factory.GestorePortafogliModelloAssetClassFactory;
import it.eltavan.utility.engines.StackGestori;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.utility.RiskEngineException;

/**
 * Astrazione della classe Abstract del gestore specializzato per i portafogli modello per asset class
 * 
 */
public abstract class GestorePortafogliModelloAssetClassAbstract {
	
	/**
	 * Protected and static, so all subclasses log under this class's name.
	 */
	protected final static Logger logger = Logger.getLogger(GestorePortafogliModelloAssetClassAbstract.class);	
	
	/** Istanza singleton */
	private static volatile GestorePortafogliModelloAssetClassAbstract instance = GestorePortafogliModelloAssetClassFactory.getInstance().getGestoreGestorePortafogliModelloAssetClassImpl();
	
	/**
	 * The two overloads differ only by request type, so the static type of the argument picks the
	 * one that is called.
	 */
	public abstract PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta) throws RiskEngineException;
	
	public abstract PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta54 richiesta) throws RiskEngineException;
	
	/**
	 * Calcola il limite di aderenza del portafoglio di modello applicato alla singola strategia
	 * @param richiesta51 Richiesta
	 * @return Limite di aderenza corrente
	 * @throws RiskEngineException 
	 */
	public abstract double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException;

	/**
	 * Calcola il limite di aderenza del portafoglio prima dell'ottimizzazione
	 * @return Limite di aderenza del portafoglio di modello
	 */
	public abstract double calcolaLimiteAderenzaPreOttimizzazione();
	
	/**
	 * Mappatura dei dati di mercato alla classificazione.<br>
	 * Tale mappatura avviene in parallelo alla mappatura dei dati di riferimento.
	 * 
	 * @param input Richiesta da cui estrarre la richiesta di dettaglio e
	 *              dove aggiornare le mappature del portafoglio di modello
	 */
	public abstract void calcolaMappatura(Richiesta51 input);

	/**
	 * Calcola i diagnostici di rischiosita', liquidita' e aderenza sulle mappature PTF e PRC
	 * @param input Richiesta che contiene il PTF e PRC
	 * @throws RiskEngineException 
	 */
	public abstract void calcolaDiagnostici(Richiesta51 input) throws RiskEngineException;

	/**
	 * Returns the paaengine AssetAllocation, not the riskEngine.ppe.model type used by the bisogni
	 * manager.
	 */
	public abstract AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE modello) throws RiskEngineException;
	
	
	/**
	 * Procedura per l'ottenimento di un'istanza singleton del gestore
	 * @return Istanza se correttamente innizializzata altrimenti <code>null</code>
	 */
	public static GestorePortafogliModelloAssetClassAbstract getInstance() {
		// Only this lazy path registers with StackGestori; the instance created when the class
		// loads is not registered.
		if (instance == null) {
			synchronized (GestorePortafogliModelloAssetClassAbstract.class) {
				if (instance == null) {
					instance = GestorePortafogliModelloAssetClassFactory.getInstance().getGestoreGestorePortafogliModelloAssetClassImpl();
				}
			}
			// Runs outside the lock, on every call that found the instance null, including the
			// first call after cleanUp.
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	/**
	 * Procedura di pulizia dello stato del gestore
	 */
	public static void cleanUp() {
		// The next getInstance builds a new instance from the factory and registers it again.
		instance = null;
	}

}
