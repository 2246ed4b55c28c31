package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE1;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE10;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE14;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE16;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE2;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE21;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE3;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE52;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE8;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;
import it.eltavan.utility.engines.StackGestori;

/**
 * Factory per la creazione di implementazioni del GestoreProdottiPPE
 */
public class GestoreProdottiPPEFactory
{
    /**
     * Created eagerly when the class loads, so getInstance normally returns it at once and skips
     * the StackGestori registration in its null branch.
     */
    private static GestoreProdottiPPEFactory instance = new GestoreProdottiPPEFactory();
    /**
     * Static, so every caller shares one implementation, and once it is set the client checks
     * below are not run again.
     */
    private static GestoreProdottiPPEAbstract impl = null;

    /**
     * Implementa pattern Singleton con doppio check
     * @return Oggetto Singleton della classe
     */
    public static GestoreProdottiPPEFactory getInstance() {
    	if (instance == null) {
    	    synchronized(GestoreProdottiPPEFactory.class) {
    	        if (instance == null) instance =  new GestoreProdottiPPEFactory();
    	    }
    	    StackGestori.getInstance().inserisciGestore(instance);
    	}
    	return instance;
    }

    /**
     * Recupera l'implementazione per il Gestore Prodotti PPE
     * @return Implementazione Gestore Prodotti PPE
     */
	public GestoreProdottiPPEAbstract getGestoreProdottiPPEImpl() {
		// Locking on the class makes check-and-build atomic, so concurrent first calls receive the
		// same object.
		synchronized(GestoreProdottiPPEFactory.class) {
			if (impl != null) return impl;
			// Checks run in order and the first match wins. If none matches, the exception leaves
			// impl null, so the next call runs the checks again.
			if (Util.isCliente1()) {
				impl = new GestoreProdottiPPE1();
			} else if (Util.isCliente3()) {
				impl = new GestoreProdottiPPE3();
			} else
			if (Util.isCliente8()) {
				impl = new GestoreProdottiPPE8();
			} else
			if (Util.isCliente9()) {
				impl = new GestoreProdottiPPE9();
			} else
			if (Util.isCliente10()) {
				impl = new GestoreProdottiPPE10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestoreProdottiPPE52();
			} else if (Util.isCliente2()) {
				impl = new GestoreProdottiPPE2();
			} else if (Util.isCliente13()||Util.isCliente0()) {
				impl = new GestoreProdottiPPE13();
			} else if (Util.isCliente14()) {
				impl = new GestoreProdottiPPE14();
			} else if (Util.isCliente16()) {
				impl = new GestoreProdottiPPE16();
			} else if (Util.isCliente18()) {
				impl = new GestoreProdottiPPE18();
			} else if (Util.isCliente21()) {
				impl = new GestoreProdottiPPE21();
			} else
			throw new UnsupportedOperationException("implementation not yet implemented");
			return impl;
		}
	}
	
}
