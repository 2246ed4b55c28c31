/*
 * Picks and caches one substitute-products handler for the process, choosing the subclass from the
 * first Util client check that holds. getInstance hands out the shared factory.
 * getGestoreProdottiSostitutiviImpl builds the handler on its first successful call and returns
 * that same object to every later caller. Both methods lock on the factory's class object, so
 * concurrent first calls create at most one handler.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi1;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi13;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi14;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi18;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi21;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi3;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi52;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi8;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.utility.engines.StackGestori;

/**
 * Classe Factory per la creazione di implementazioni del GestoreProdottiSostitutivi
 */
public class GestoreProdottiSostitutiviFactory 
{
    private static GestoreProdottiSostitutiviFactory instance = new GestoreProdottiSostitutiviFactory();
    /**
     * Shared by all callers and read or written only while holding the class lock; stays null
     * until a client check matches.
     */
    private static GestoreProdottiSostitutiviAbstract impl = null;
    
    /**
     * Implementa pattern Singleton con doppio check
     * @return Oggetto Singleton della classe
     */
    public static GestoreProdottiSostitutiviFactory getInstance() {
        if (instance == null) {
            synchronized(GestoreProdottiSostitutiviFactory.class) {
                if (instance == null) instance =  new GestoreProdottiSostitutiviFactory();
            }
            // Registration happens only on the path where instance was found null, and it runs
            // outside the lock.
            StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }
    
    /**
     * Recupera l'implementazione per il Gestore Prodotti Sostitutivi
     * @return Implementazione Gestore Prodotti Sostitutivi
     */
    public GestoreProdottiSostitutiviAbstract getGestoreProdottiSostitutiviImpl() {
        synchronized(GestoreProdottiSostitutiviFactory.class) {
            // Once a handler is cached, later changes in what the Util checks return no longer
            // affect the result.
            if (impl != null) return impl;
            // The first check that holds wins: if isCliente1 and isCliente13 were both true,
            // GestoreProdottiSostitutivi1 would be built. Clients with no branch here, such as 2,
            // 9, 10 or 16, reach the exception, which leaves impl null, so the next call runs the
            // checks again.
            if (Util.isCliente1()) {
                impl = new GestoreProdottiSostitutivi1();
            } else if (Util.isCliente3()) {
                impl = new GestoreProdottiSostitutivi3();
            } else
                if (Util.isCliente8()) {
                    impl = new GestoreProdottiSostitutivi8();
                } else
                    if (Util.isClienteDemo52()) {
                        impl = new GestoreProdottiSostitutivi52();
                    } else
                        if (Util.isCliente13()) {
                            impl = new GestoreProdottiSostitutivi13();
                        } else
                            if (Util.isCliente14()) {
                                impl = new GestoreProdottiSostitutivi14();
                            } else
                                if (Util.isCliente18()) {
                                    impl = new GestoreProdottiSostitutivi18();
                                } else
                                    if (Util.isCliente21()) {
                                        impl = new GestoreProdottiSostitutivi21();
                                    } else
                                        throw new UnsupportedOperationException("implementation not yet implemented");
            
            // Reached only after one branch has assigned impl, so the value returned here is never
            // null.
            return impl;
        }
    }
}
