/*
 * Chooses the constraints handler for the active client and keeps it for the life of the process.
 * getInstance supplies the shared factory. getGestoreVincoliImpl runs the Util client checks once,
 * stores the matching subclass in a static field and hands that field back on every later call.
 * Both methods synchronize on the class object, so the lookup and its cache update run as one
 * step.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreVincoli1;
import it.eltavan.ppe.gestori.GestoreVincoli10;
import it.eltavan.ppe.gestori.GestoreVincoli13;
import it.eltavan.ppe.gestori.GestoreVincoli14;
import it.eltavan.ppe.gestori.GestoreVincoli16;
import it.eltavan.ppe.gestori.GestoreVincoli18;
import it.eltavan.ppe.gestori.GestoreVincoli2;
import it.eltavan.ppe.gestori.GestoreVincoli3;
import it.eltavan.ppe.gestori.GestoreVincoli21;
import it.eltavan.ppe.gestori.GestoreVincoli52;
import it.eltavan.ppe.gestori.GestoreVincoli8;
import it.eltavan.ppe.gestori.GestoreVincoli9;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.engines.StackGestori;

/**
 * Classe Factory per la creazione di implementazioni del GestoreVincoli
 */
public class GestoreVincoliFactory 
{
    private static GestoreVincoliFactory instance = new GestoreVincoliFactory();
    /**
     * Cached handler shared by every caller; read and written only inside the class lock.
     */
    private static GestoreVincoliAbstract impl = null;
    
    /**
     * Implementa pattern Singleton con doppio check
     * @return Oggetto Singleton della classe
     */
    public static GestoreVincoliFactory getInstance() {
        if (instance == null) {
            synchronized(GestoreVincoliFactory.class) {
                if (instance == null) instance =  new GestoreVincoliFactory();
            }
            // This runs outside the lock and only when instance was null on entry, so a normal
            // call after class loading does not register the factory again.
            StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }
    
    /**
     * Recupera l'implementazione per il Gestore Vincoli
     * @return Implementazione Gestore Vincoli
     */
    public GestoreVincoliAbstract getGestoreVincoliImpl() {
        synchronized(GestoreVincoliFactory.class) {
            // A cached handler is returned without re-checking the client, even if the Util checks
            // would now give another answer.
            if (impl != null) return impl;
            // Order matters: the first client check that holds decides the implementation. Client
            // 12 has no branch here, although GestoreTitoliFactory serves it. It reaches the
            // exception, which leaves impl null so the checks are repeated on the next call.
            if (Util.isCliente3()) {
                // Client 3 is tested before client 1 here, the reverse of GestoreTitoliFactory.
                // With isCliente1 and isCliente3 both true, this factory builds GestoreVincoli3,
                // while the securities factory would build GestoreTitoli1.
                impl = new GestoreVincoli3();
            } else if (Util.isCliente1()) {
                impl = new GestoreVincoli1();
            } else if (Util.isCliente8()) {
                impl = new GestoreVincoli8();
            } else
                if (Util.isCliente9()) {
                    impl = new GestoreVincoli9();
                } else
                    if (Util.isCliente10()) {
                        impl = new GestoreVincoli10();
                    } else
                        if (Util.isClienteDemo52()) {
                            impl = new GestoreVincoli52();
                        } else
                            if (Util.isCliente2()) {
                                // Client 2 is tested before 13, so if both checks held,
                                // GestoreVincoli2 would be chosen.
                                impl = new GestoreVincoli2();
                            } else
                                if (Util.isCliente13()) {
                                    impl = new GestoreVincoli13();
                                } else
                                    if (Util.isCliente14()) {
                                        impl = new GestoreVincoli14();
                                    } else
                                        if (Util.isCliente16()) {
                                            impl = new GestoreVincoli16();
                                        } else
                                            if (Util.isCliente18()) {
                                                impl = new GestoreVincoli18();
                                            } else
                                                if (Util.isCliente21()) {
                                                    impl = new GestoreVincoli21();
                                                } else
                                                    throw new UnsupportedOperationException("implementation not yet implemented");
            
            // Only reached after a branch has assigned impl, so the returned value is never null.
            return impl;
        }
    }
}
