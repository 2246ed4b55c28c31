package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;

import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoCritiche0;
import eltavan.riskEngine.ppe.model.InfoCritiche10;
import eltavan.riskEngine.ppe.model.InfoCritiche13;
import eltavan.riskEngine.ppe.model.InfoCritiche14;
import eltavan.riskEngine.ppe.model.InfoCritiche18;
import eltavan.riskEngine.ppe.model.InfoCritiche21;
import eltavan.riskEngine.ppe.model.InfoCritiche3;
import eltavan.riskEngine.ppe.model.InfoCritiche52;
import eltavan.riskEngine.ppe.model.RichiestaPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Classe Factory per la creazione di implementazioni del InfoCritiche.
 * Singleton.
 */
public class InfoCriticheFactory {

    // ATTRIBUTES
    private static  InfoCriticheFactory instance = new InfoCriticheFactory();

    /**
     * Costruttore di default
     */
    private InfoCriticheFactory() {
        super();
    }

    /**
     * Implementa pattern Singleton con doppio check
     * @return Oggetto Singleton della classe
     */
    public static InfoCriticheFactory getInstance() {
        // The field is set eagerly, so this null check only matters if it has been cleared. Unlike
        // the other factories, this one does not register with StackGestori.
        if (instance == null) {
            synchronized(InfoCriticheFactory.class) {
                if (instance == null) {
                    instance = new InfoCriticheFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Genera l'info critiche
     * @param richiesta Richiesta
     * @param pp Prodotto per cui ho l'infoCritiche
     * @param saldo Saldo di suitability
     * @return L'info critiche per il prodotto e il saldo in ingresso
     */
    public InfoCritiche getInfoCritichePPE(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldo) {
        // Nothing is cached: each call builds a new object from its arguments, so no lock is
        // needed. This is the only factory with a client 0 branch, and it is checked first.
        if (Util.isCliente0()) {
            return new InfoCritiche0(richiesta, pp, saldo);
        } else if (Util.isCliente3()) {
            return new InfoCritiche3(richiesta, pp, saldo);
        } else if (Util.isCliente10()) {
            return new InfoCritiche10(richiesta, pp, saldo);
        } else if (Util.isCliente13()) {
            return new InfoCritiche13(richiesta, pp, saldo);
        } else if (Util.isCliente14()) {
            return new InfoCritiche14(richiesta, pp, saldo);
        } else if (Util.isCliente18()) {
            return new InfoCritiche18(richiesta, pp, saldo);
        } else if (Util.isCliente21()) {
            return new InfoCritiche21(richiesta, pp, saldo);
        } else if (Util.isClienteDemo52()) {
            return new InfoCritiche52(richiesta, pp, saldo);
        }
        
        // Any client without its own branch, such as 1, 2, 8, 9, 12 or 16, gets the base
        // InfoCritiche instead of an exception.
        return new InfoCritiche(richiesta, pp, saldo);
    }
}
