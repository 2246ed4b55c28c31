package it.eltavan.ppe.gestori.model;

import it.eltavan.ppe.gestori.factory.GestoreParametriPPEFactory;
import it.eltavan.utility.engines.StackGestori;

import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;

/**
 * Astrazione della classe Abstract del gestore specializzato per i parametri PPE
 * 
 */
public abstract class GestoreParametriPPEAbstract {
	
	/** Istanza singleton */
	private static volatile GestoreParametriPPEAbstract instance = GestoreParametriPPEFactory.getInstance().getGestoreParametriPPEImpl();
	
	/**
	 * Procedura per l'ottenimento di un'istanza singleton del gestore
	 * @return Istanza se correttamente innizializzata altrimenti <code>null</code>
	 */
	public static GestoreParametriPPEAbstract getInstance() {
		// Only this lazy path registers with StackGestori; the instance created when the class
		// loads is not registered.
		if (instance == null) {
			synchronized (GestoreParametriPPEAbstract.class) {
				if (instance == null) {
					instance = GestoreParametriPPEFactory.getInstance().getGestoreParametriPPEImpl();
				}
			}
			// Runs outside the lock, on every call that found the instance null, including the
			// first call after cleanUp.
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	/**
	 * Ottiene i parametri PPE associati alla banca o rete indicata
	 * @param bancaRete Codice della banca o rete
	 * @return I parametri PPE della banca o rete
	 */
	public ParametriPPE getParametriPPE(String bancaRete) {
		return GestorePPE.getInstance().getParametriPPE(bancaRete);
	}

	/**
	 * Procedura di pulizia dello stato del gestore
	 */
	public static void cleanUp() {
		// The next getInstance builds a new instance from the factory and registers it again.
		instance = null;
	}
	
	
}
