package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEI;
import it.eltavan.utility.engines.StackGestori;

import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;

/**
 * Factory per la creazione di implementazioni del GestoreProdottiPPE retrocompatibili
 */
public class GestoreProdottiPPEFactoryRetrocompatibile
{
    private static GestoreProdottiPPEFactoryRetrocompatibile instance = new GestoreProdottiPPEFactoryRetrocompatibile();
    private static GestoreProdottiPPEI impl = null;
    
    /**
     * Implementa pattern Singleton con doppio check
     * @return Oggetto Singleton della classe
     */
    public static GestoreProdottiPPEFactoryRetrocompatibile getInstance() {
        if (instance == null) {
            // Locks GestoreProdottiPPEFactory.class rather than this class, so both factories
            // share one monitor.
            synchronized(GestoreProdottiPPEFactory.class) {
                if (instance == null) instance =  new GestoreProdottiPPEFactoryRetrocompatibile();
            }
            StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }
    
    /**
     * Recupera l'implementazione per il Gestore Prodotti PPE retrocompatibile
     * @return Implementazione Gestore Prodotti PPE
     */
    public GestoreProdottiPPEI getGestoreProdottiPPEImpl() {
        synchronized(GestoreProdottiPPEFactory.class) {
            if (impl != null) return impl;
            if (Util.isCliente21()) { 
            	// The called method takes the same monitor again, which Java allows. Only client
            	// 21 uses the new implementation; every other client gets the GestoreProdottiPPE
            	// singleton. An exception from this call leaves impl null.
            	impl = GestoreProdottiPPEFactory.getInstance().getGestoreProdottiPPEImpl();
            } else {
            	impl = GestoreProdottiPPE.getInstance();
            }
            
            return impl;
        }
    }

}
