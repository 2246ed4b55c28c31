/*
 * Selects one securities handler per process by asking Util which client configuration is active,
 * then caches it in a static field. getInstance returns the shared factory. getGestoreTitoliImpl
 * does the selection once and returns the cached object afterwards. The class object serves as the
 * lock for both the singleton check and the handler cache, so a handler is built at most once even
 * when first calls overlap.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreTitoli1;
import it.eltavan.ppe.gestori.GestoreTitoli10;
import it.eltavan.ppe.gestori.GestoreTitoli12;
import it.eltavan.ppe.gestori.GestoreTitoli13;
import it.eltavan.ppe.gestori.GestoreTitoli14;
import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.GestoreTitoli18;
import it.eltavan.ppe.gestori.GestoreTitoli2;
import it.eltavan.ppe.gestori.GestoreTitoli21;
import it.eltavan.ppe.gestori.GestoreTitoli3;
import it.eltavan.ppe.gestori.GestoreTitoli52;
import it.eltavan.ppe.gestori.GestoreTitoli8;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.StackGestori;

/**
 * Classe Factory per la creazione di implementazioni del GestoreTitoli
 */
public class GestoreTitoliFactory
{
    private static GestoreTitoliFactory instance = new GestoreTitoliFactory();
    /**
     * Process-wide cache of the chosen handler; guarded by the class lock and null until a client
     * check succeeds.
     */
    private static GestoreTitoliAbstract impl = null;
    
    /**
     * Implementa pattern Singleton con doppio check
     * @return Oggetto Singleton della classe
     */
    public static GestoreTitoliFactory getInstance() {
        if (instance == null) {
            synchronized(GestoreTitoliFactory.class) {
                if (instance == null) instance =  new GestoreTitoliFactory();
            }
            // Called outside the synchronized block and only when instance was null on entry; when
            // the static initializer has already set the field, this call is skipped.
            StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }
    
    /**
     * Recupera l'implementazione per il Gestore Titoli
     * @return Implementazione Gestore Titoli
     */
    public GestoreTitoliAbstract getGestoreTitoliImpl() {
        synchronized(GestoreTitoliFactory.class) {
            // After the first success every call returns here, and later changes in the Util
            // checks no longer matter.
            if (impl != null) return impl;
            // Checks run top to bottom and stop at the first true one. For example, with
            // isCliente2 and isCliente3 both true, GestoreTitoli2 is chosen because client 2 is
            // tested before client 3.
            if (Util.isCliente1()) {
                impl = new GestoreTitoli1();
            } else if (Util.isCliente8()) {
                impl = new GestoreTitoli8();
            } else
                if (Util.isCliente9()) {
                    impl = new GestoreTitoli9();
                } else
                    if (Util.isCliente10()) {
                        impl = new GestoreTitoli10();
                    } else
                        if (Util.isClienteDemo52()) {
                            impl = new GestoreTitoli52();
                        } else
                            if (Util.isCliente2()) {
                                impl = new GestoreTitoli2();
                            } else
                                if (Util.isCliente3()) {
                                    impl = new GestoreTitoli3();
                                } else
                                    if (Util.isCliente12()) {
                                        // Client 12 has a securities handler here, unlike the
                                        // constraint and substitute-product factories.
                                        impl = new GestoreTitoli12();
                                    } else
                                        if (Util.isCliente13()) {
                                            impl = new GestoreTitoli13();
                                        } else
                                            if (Util.isCliente14()) {
                                                impl = new GestoreTitoli14();
                                            } else
                                                if (Util.isCliente16()) {
                                                    impl = new GestoreTitoli16();
                                                } else
                                                    if (Util.isCliente18()) {
                                                        impl = new GestoreTitoli18();
                                                    } else
                                                        if (Util.isCliente21()) {
                                                            impl = new GestoreTitoli21();
                                                        } else
                                                            throw new UnsupportedOperationException("implementation not yet implemented");
            
            // When no check matches, the exception is thrown before this line and impl stays null,
            // so a later call starts the selection over.
            return impl;
        }
    }
}
