/*
 * Holds the shared constraint-manager singleton, declares the abstract steps a concrete
 * implementation supplies to build constraint lists, and implements generic clean-up passes over
 * lists of VincoloPPE. The passes compveq, compvgeleNonComm, evdup, evcoeff01 and
 * evNonCommSintUpdMinMax change the list they receive in place and skip constraints whose
 * tipoVincolo is 8 or 9. compveq, compvgeleNonComm and evcoeff01 also return that same list. In
 * these passes tipoConfronto 0 acts as an equality, 1 as an upper bound and 2 as a lower bound, as
 * evNonCommSintUpdMinMax shows when it maps them onto a security's min and max. lvPMinMax reads
 * the request's strategy and current holdings, appends per-security constraints tagged percMinMax
 * and raises each security's minimum allocation through updPma.
 */
package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.factory.GestoreVincoliFactory;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.engines.EngineUtils;
import it.eltavan.utility.engines.StackGestori;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.utility.RiskEngineException;

/**
 * Gestore per tutto ciò che riguarda la manipolazione dei
 * Vincoli
 */
public abstract class GestoreVincoliAbstract {
    
    private static final Logger LOGGER = Logger.getLogger( GestoreVincoliAbstract.class );
    
    /**
     * Created eagerly from the factory when the class is loaded. It is volatile so that the
     * double-checked read in getInstance sees a fully published value after cleanUp has cleared it
     * and a thread has re-created it.
     */
    private static volatile GestoreVincoliAbstract instance = GestoreVincoliFactory.getInstance().getGestoreVincoliImpl();
    
//    ridimensiona vincoli di O
    public abstract void lver(Richiesta51 request, List<VincoloPPE> vincoliO, Map<String, Integer> mappaTitoliPicking) throws RiskEngineException;
    
//    traduzione esclusioni da DA
    public abstract void lves(Richiesta51 request, List<VincoloPPE> vincoliO, Map<String, Integer> mappaTitoliPicking) throws RiskEngineException;
    
    public abstract void lvpmbis();
    
//    funzione che permette di unire concentrazioni complessive su IP e relativi sottoinsiemi quando tra essi
//    vi e' un'unione insiemistica oppure una somma dei sottoinsiemi
    public abstract void lvconcCompl(Richiesta51 request, List<VincoloPPE> vincoliO, Map<Integer, TitoloType> mappaIndiciTitoliPicking, Map<String, Integer> mappaTitoliPicking) throws RiskEngineException;
    
//    estende lo stesso vincolo di concentrazione agli altri IP presenti in mappaIppsPptf in quando i prodotti sono esposizioni verso
//    lo stesso emittente
    public abstract void lvconc(Richiesta51 request, List<VincoloPPE> vincoliO, Map<Integer, TitoloType> mappaIndiciTitoliPicking, Map<String, Integer> mappaTitoliPicking) throws RiskEngineException;
    
    public abstract void lvsupo();
    
    public abstract void lvnomanatal();
    
    public abstract void lvtvincesclacr();

    public abstract void lvcuniliqcos();
    
    public abstract void lvLiquiditaLiquidabilita();
    
    public abstract void lvsintLiqCosti();
    
    // costruisce vcvarMax e aggiunge i vincoli di gestore alla lista VincoloPPE
    public abstract void lvcvar(Richiesta51 request, List<VincoloPPE> vincoliO, Map<Integer, TitoloType> mappaIndiciTitoliPicking);
    
    public abstract void lvcvar(Richiesta51 request, List<VincoloPPE> vincoliO, ParametriSessionePicking parametriSessione, Map<Integer, TitoloType> mappaIndiciTitoliPicking);
    
//    costruisce vcaddc e aggiunge i vincoli di gestore alla lista VincoloPPE
    public abstract void lvc(Richiesta51 request, List<VincoloPPE> vincoliO, ParametriSessionePicking parametriSessione, Map<Integer, TitoloType> mappaIndiciTitoliPicking); 
    
//    controllo con cvar addizionale per costruzione listaImTfo
    public abstract void lvac(Richiesta51 request, List<VincoloPPE> vincoliO, ParametriSessionePicking parametriSessione, Map<Integer, TitoloType> mappaIndiciTitoliPicking);

//    Liquidita' tutte le nuove valutate al valore di acquisto
    public abstract void lvliq(Richiesta51 request, List<VincoloPPE> vincoliO, Map<Integer, TitoloType> mappaIndiciTitoliPicking, Map<String, Integer> mappaTitoliPicking);
    
//    Portafoglio Obiettivo minimo di liquidita
    public abstract void lvRiskliq(Richiesta51 request, List<VincoloPPE> vincoliO, Map<Integer, TitoloType> mappaIndiciTitoliPicking, Map<String, Integer> mappaTitoliPicking);
    
//    Controlli di gestori su strategia effettiva
    public abstract void livs(Strategia strategia, String livelloSegnalazione);
 
//    aggiorna MvPtfO in base al valore passato per il titolo del portafoglio O
    public abstract void updMapVptfo(Richiesta51 request, String key, double valore);
   
//    aggiorna MvPtfO in base al valore passato per il titolo del portafoglio O, tiene conto del nozionale di un titolo
    public abstract void updMapVptfo(Richiesta51 request, String key, double valore, double nozionaleResiduo);
    
//    costruisce i dPTFO_i & dPTFO_i_inf
    public abstract void lvptfo(Richiesta51 request, List<VincoloPPE> vincoliO, Map<String, Integer> mappaTitoliPicking) throws RiskEngineException;

//    funzione che aggiunge una entry nella mappa mvPtfO
    public abstract void updMapVptfo(Richiesta51 request, String key);
    
//    determina se il vincolo e' un vincolo di esclusione
    public abstract boolean isVEscl(Vincolo vincolo);
    
    public abstract void mnginfov(Richiesta51 request) throws RiskEngineException;
    
    public static GestoreVincoliAbstract getInstance() {
        // The field is null only after cleanUp. The second check inside the lock stops two threads
        // that both saw null from each asking the factory. Registration with StackGestori happens
        // only on this lazy path, not for the instance built when the class loads.
        if (instance == null) {
            synchronized (GestoreVincoliAbstract.class) {
                if (instance == null) {
                    instance = GestoreVincoliFactory.getInstance().getGestoreVincoliImpl();
                }
            }
            StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }
    
    public boolean isVincoloEsclusioneDelta(Vincolo vincolo) {
    	CodeUtility.fakeParamsUsage( vincolo );
        // The argument goes to CodeUtility.fakeParamsUsage and is otherwise ignored. The result is
        // always false unless an implementation overrides this method.
        return false;
    }
    
    public static void cleanUp(){
        // Clears the singleton, so the next getInstance call obtains a fresh implementation from
        // the factory and registers it with StackGestori.
        instance = null;
    }
    
//  compveq : trattamento vincoli uguaglianze ridondanti

//  dato un array di valori per titoli ritorna TRUE se c'e' esattamente ed un solo
//  valore uguale ad 1
    protected boolean isExactlyOneElementOneEqual(double [] a) {
        // Counts entries equal to 1 through EngineUtils.areEqual and stops once a second one is
        // found; other entries may hold any value. Example: {0,1,0.5} gives true, {1,0,1} gives
        // false, and an empty array gives false.
        int c = 0;
        for (int i = 0; i < a.length; i++) {
            if (EngineUtils.areEqual(a[i], (double) 1)) {
                if (++c > 1) {
                    break;
                }
            }
        }
        return c == 1;
    }
    
//  dati due array di valori per titoli ritorna TRUE se sono uguali
    protected boolean areEqual(double []a, double []b) {
        boolean aUgualeB = true;
        // Arrays of different length, or empty arrays, are never considered equal. Otherwise each
        // position is compared with EngineUtils.areEqual, and the first mismatch ends the loop.
        if (a.length == b.length && a.length > 0 && b.length > 0) {
//          si suppone che i titoli siano nello stesso ordine nei due array
            for (int i = 0; i < a.length; i++) {
                if (!EngineUtils.areEqual(a[i], b[i])) {
                    aUgualeB = false;
                    break;
                }
            }
        } else {
            aUgualeB = false;
        }
        return aUgualeB;
    }
    
    /**
     * Removes, through the list's own iterator, each bound made redundant by the equality vp: an
     * upper bound (tipoConfronto 1) on the same coefficients whose limit is at least vp's, or a
     * lower bound (2) whose limit is at most vp's. Example: with vp x = 0.3, x <= 0.5 and x >= 0.1
     * are removed, while x <= 0.2 stays. Equalities and types 8 and 9 are never removed here.
     */
    private void eliminaVincoliAnaloghiUguaglianza(VincoloPPE vp, List<VincoloPPE> listaVincoliPPE) {
        ListIterator<VincoloPPE> iter = listaVincoliPPE.listIterator();
        VincoloPPE vpA;
        while (iter.hasNext()) {
            vpA = iter.next();
            if(vpA.getTipoVincolo() == 8 ||
               vpA.getTipoVincolo() == 9){
                continue;    
            }
            if (((vpA.getTipoConfronto() == 1 || vpA.getTipoConfronto() == 2) && 
                 vp.getTipoConfronto() == 0) && 
                areEqual(vp.getValori(), vpA.getValori()) &&
                ((vpA.getTipoConfronto() == 1 && vp.getLimite() <= vpA.getLimite()) || 
                 (vpA.getTipoConfronto() == 2 && vp.getLimite() >= vpA.getLimite()))) {
                iter.remove();
            }
        }
    }
    
    /**
     * Prunes upper and lower bounds implied by single-security equalities. Null input is returned
     * as null; otherwise the same list object is returned after being changed in place.
     */
    public final List<VincoloPPE> compveq(List<VincoloPPE> listaVincoliPPE) {
        if (listaVincoliPPE != null) {
//          si itera su una copia per poter rimuovere dalla lista originale, che viene ritornata
            List<VincoloPPE> copiaListVincoloPPE = new ArrayList<VincoloPPE> (listaVincoliPPE);
            
            // Constraints already removed from the original list are still visited in the copy.
            // Only bounds are ever removed and only equalities trigger removals, so revisiting
            // them does not change the result.
            ListIterator<VincoloPPE> iter = copiaListVincoloPPE.listIterator();
            VincoloPPE vp;
            while (iter.hasNext()) { 
                vp = iter.next();
                if(vp.getTipoVincolo() == 8 ||
                   vp.getTipoVincolo() == 9){
                    continue;   
                }
                // Only equalities whose coefficient array has exactly one entry equal to 1 drive
                // the pruning.
                if (vp.getTipoConfronto() == 0 && isExactlyOneElementOneEqual(vp.getValori())) {                                     
                    eliminaVincoliAnaloghiUguaglianza(vp, listaVincoliPPE);
                }
            }
        }
        return listaVincoliPPE;
    }
    
//  compvgele : trattamento vincoli grandezze ridondanti

//   ritornare una lista con i vincoli analoghi <= 
    private List<VincoloPPE> getVincoliAnaloghiMinore(VincoloPPE vp, List<VincoloPPE> listaVincoliPPE) {
        // Collects upper bounds that have the same coefficient array as vp but a different limit.
        // Because the limits must differ, vp itself and its exact copies are never returned. The
        // result is a new list, so the caller can remove from listaVincoliPPE afterwards.
        ListIterator<VincoloPPE> iter = listaVincoliPPE.listIterator();
        List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();
        VincoloPPE vpA;
        while (iter.hasNext()) {
            vpA = iter.next();
            if(vpA.getTipoVincolo() == 8 ||
               vpA.getTipoVincolo() == 9){
                continue;   
            }
            if ((vpA.getTipoConfronto() == 1 && 
                 vp.getTipoConfronto() == vpA.getTipoConfronto()) &&
                  !EngineUtils.areEqual(vp.getLimite(), vpA.getLimite()) &&
                  areEqual(vp.getValori(), vpA.getValori())) {
                listaVincoliPPEAnaloghi.add(vpA);
            }
        }
        return listaVincoliPPEAnaloghi;
    }
    
//  ritornare una lista con i vincoli analoghi >=
    private List<VincoloPPE> getVincoliAnaloghiMaggiore(VincoloPPE vp, List<VincoloPPE> listaVincoliPPE) {
        // Mirror of getVincoliAnaloghiMinore for lower bounds (tipoConfronto 2).
        ListIterator<VincoloPPE> iter = listaVincoliPPE.listIterator();
        List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();
        VincoloPPE vpA;
        while (iter.hasNext()) {
            vpA = iter.next();
            if(vpA.getTipoVincolo() == 8 ||
               vpA.getTipoVincolo() == 9){
                continue;   
            }
            if ((vpA.getTipoConfronto() == 2 && 
                 vp.getTipoConfronto() == vpA.getTipoConfronto())  &&
                  !EngineUtils.areEqual(vp.getLimite(), vpA.getLimite()) &&
                  areEqual(vp.getValori(), vpA.getValori())) {
                listaVincoliPPEAnaloghi.add(vpA);
            }
        }
        return listaVincoliPPEAnaloghi;
    }
    
    /**
     * Drops the looser of two bounds of the same kind on the same single-security coefficients. An
     * upper bound is removed if a tighter one exists, and a lower bound is removed if a higher one
     * exists. Example: x <= 0.5 with x <= 0.3 leaves only x <= 0.3, and x >= 0.1 with x >= 0.2
     * leaves only x >= 0.2. Constraints with tipoVincolo 1, 8 or 9 are left untouched.
     */
    public List<VincoloPPE> compvgeleNonComm(List<VincoloPPE> listaVincoliPPE) {
        if (listaVincoliPPE != null) {
//          vincoli su esposizioni di un singolo titolo (eliminazione ridondanti)
            ListIterator<VincoloPPE> iter1 = listaVincoliPPE.listIterator();
            VincoloPPE vp;
            while (iter1.hasNext()) {
                vp = iter1.next();
                if(vp.getTipoVincolo() == 8 ||
                   vp.getTipoVincolo() == 9){
                    continue;   
                }
                if (vp.getTipoVincolo() == 1) continue;
                if (vp.getTipoConfronto() == 1 && isExactlyOneElementOneEqual(vp.getValori())) {
                    // The analogues are gathered into a new list before iter1.remove is called, so
                    // the helper's iterator has finished and iter1 stays valid.
                    List<VincoloPPE> listaVincoliPPEAnaloghi = getVincoliAnaloghiMinore(vp, listaVincoliPPE);
                // se esistono vincoli analoghi
                    if (listaVincoliPPEAnaloghi.isEmpty()) continue;
                    ListIterator<VincoloPPE> iter2 = listaVincoliPPEAnaloghi.listIterator();
                    VincoloPPE vp_it;
                    while (iter2.hasNext()) {
                        vp_it = iter2.next();
                        if (vp.getTipoVincolo() == 1) continue;
                        if (vp.getLimite() > vp_it.getLimite()) {
                            // One tighter analogue is enough, so vp is removed through iter1, the
                            // iterator walking the list, and the inner loop stops.
                            iter1.remove();
                            break;
                        }
                    }
                } else if (vp.getTipoVincolo() == 1) continue;
                else if (vp.getTipoConfronto() == 2 && isExactlyOneElementOneEqual(vp.getValori())) {
                    List<VincoloPPE> listaVincoliPPEAnaloghi = getVincoliAnaloghiMaggiore(vp, listaVincoliPPE);
                    if (listaVincoliPPEAnaloghi.isEmpty()) continue;
                    ListIterator<VincoloPPE> iter2 = listaVincoliPPEAnaloghi.listIterator();
                    VincoloPPE vp_it;
                    while (iter2.hasNext()) {
                        vp_it = iter2.next();
                        if (vp.getTipoVincolo() == 1) continue;
                        if (vp.getLimite() < vp_it.getLimite()) {
                            iter1.remove();
                            break;
                        }
                    }
                }
            }
        }  
        return listaVincoliPPE;
    }
    
//  rimuovi i duplicati

//  Ritorna TRUE se nella lista un VP e' presente almeno due volte

    private boolean contieneVincoloDuplicato(VincoloPPE vp, List<VincoloPPE> listaVincoliPPE) {
        // vp is counted when the scan meets vp itself, so a count of 2 means at least one other
        // constraint with the same comparison, limit and coefficients. The scan stops as soon as
        // two are found, and types 8 and 9 are never counted.
        ListIterator<VincoloPPE> iter = listaVincoliPPE.listIterator();
        VincoloPPE vp_it;
        int numeroCopie = 0;
        while (iter.hasNext() && numeroCopie < 2) {
            vp_it = iter.next();
            if(vp_it.getTipoVincolo() == 8 ||
                    vp_it.getTipoVincolo() == 9){
                continue;   
            }
            if ((vp.getTipoConfronto() == vp_it.getTipoConfronto()) &&  
                EngineUtils.areEqual(vp.getLimite(), vp_it.getLimite()) &&
                areEqual(vp.getValori(), vp_it.getValori())) {
                ++numeroCopie;
            }
        }
        if (numeroCopie == 2) return true;
        else return false;
    }
    
//  elimina se necessario  i vincoli duplicati
    public void evdup(List<VincoloPPE> listaVincoliPPE) {
        // Each constraint that still has an equal partner in the list is removed, so only the last
        // member of a group of equal constraints survives. Example: with A, B and C all equal, A
        // sees two copies and is removed, B sees B and C and is removed, and C is alone and kept.
        if (listaVincoliPPE != null) {
            ListIterator<VincoloPPE> iter = listaVincoliPPE.listIterator();
            VincoloPPE vp;
            while (iter.hasNext()) {
                vp = iter.next();
                if(vp.getTipoVincolo() == 8 ||
                   vp.getTipoVincolo() == 9){
                    continue;   
                }
                if (contieneVincoloDuplicato(vp, listaVincoliPPE) ) {
                    iter.remove();                     
                }
            }
        }
    }
    
//  evcoeff01: rimuovi vincoli che hanno tutti i pesi a zero
//  tutti i pesi a zero?
    protected boolean areAllElementsZeroEqual(double [] w) {
        // An empty array counts as all zeros and returns true, so evcoeff01 also removes
        // constraints with no coefficients.
        boolean tuttiPesiZero = true;
        if (w.length > 0) {
            for (int i = 0; i < w.length; i++) {
                if (!EngineUtils.areEqual(w[i], (double) 0)) {
                    tuttiPesiZero = false;
                    break;
                }
            }
        }
        return tuttiPesiZero;
    }
    
//  ritorna la stessa lista, privata dei vincoli con tutti i pesi a zero
    public List<VincoloPPE> evcoeff01(List<VincoloPPE> listaVincoliPPE) {
        // Removal goes through the list iterator, so the caller's list shrinks in place. Types 8
        // and 9 are kept even when all their coefficients are zero, and null input is returned as
        // null.
        if (listaVincoliPPE != null) {
            ListIterator<VincoloPPE> iter = listaVincoliPPE.listIterator();
            VincoloPPE vp;
            while (iter.hasNext()) {
                vp = iter.next();
                if(vp.getTipoVincolo() == 8 ||
                        vp.getTipoVincolo() == 9){
                    continue;   
                }
                if (areAllElementsZeroEqual(vp.getValori()) ) {
                    iter.remove();
                }
            }
        }
        return listaVincoliPPE;
    }
        
// determina l'indice del titolo se il vincolo è su un solo titolo
// e i valori hanno un solo 1, altrimenti -1
    protected int determinaIndiceVincoloSuSingoloTitolo(double [] valori) {
        // Remembers the index of an entry equal to 1, and gives up when a second such entry is
        // found or none exists. Example: {0,1,0} gives 1; {1,0,1}, {0,0} and an empty array give
        // -1. Entries other than 1 are not examined, so {0.5,1} gives 1.
        boolean vincoloSuSingoloTitolo = true;
        int indiceCorrente = -1;
        int c=0;
        if (valori.length > 0) {
            for (int i = 0; i < valori.length; i++) {
                if (EngineUtils.areEqual(valori[i], (double) 1)) {
                    indiceCorrente = i;
                    c++;
                }
                if (c == 2) {
                    vincoloSuSingoloTitolo = false;
                    break;
                }
            }
            if (c == 0) {
                vincoloSuSingoloTitolo = false;
            }
        } else {
            vincoloSuSingoloTitolo = false;
        }
        if (vincoloSuSingoloTitolo) return indiceCorrente;
        else return -1;
    }
    
//  i titoli che sono oggetto di vincolo di minimo/massimo ammissibile per una singola WI
//  vengono usati per fare updMin/Max del titolo, il nuovo vincolo è rimosso dalla lista VP
    public void evNonCommSintUpdMinMax(List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> mappaIndiciTitoliPicking) throws  RiskEngineException {
//        vincoli su esposizioni di un singolo titolo (update Min/max titoli)
        if (listaVincoliPPE != null) {
            // Each remaining constraint that singles out one security is folded into that
            // security's min and max and then removed through iter1. Constraints on several
            // securities stay in the list. A min or max of -1.0 is treated as not yet set.
            ListIterator<VincoloPPE> iter1 = listaVincoliPPE.listIterator();
            VincoloPPE vp;
            while (iter1.hasNext()) {
//                per tutti tranne vpmax e vpmin
                vp = iter1.next();
                // Types 1 and 2 are skipped as well as 8 and 9, so they stay in the list whatever
                // their coefficients.
                if ((vp.getTipoVincolo() == 2) ||
                    (vp.getTipoVincolo() == 1) ||
                    (vp.getTipoVincolo() == 8) ||
                    (vp.getTipoVincolo() == 9))  {
                continue;    
                }
                // determina indice del vincolo è su un solo titolo
                int indiceVincoloSuSingoloTitolo = determinaIndiceVincoloSuSingoloTitolo(vp.getValori());
                if (indiceVincoloSuSingoloTitolo != -1) {
                    // cast, and updMin/Max titolo
                    TitoloPPE titoloPPE = (TitoloPPE) mappaIndiciTitoliPicking.get(indiceVincoloSuSingoloTitolo);
                    double limite = vp.getLimite();
                    
                    switch (vp.getTipoConfronto()) {
                    // Equality: when both bounds are set, a limit outside [min, max], or a limit
                    // that differs from a min equal to max, is reported as VINCOLO_INCOERENTE
                    // through GestoreErroriAbstract. Past the check, the security is pinned to min
                    // = max = limit. Example: bounds [0.1, 0.4] with x = 0.5 are reported, while x
                    // = 0.2 gives [0.2, 0.2].
                    case 0:
                        // controllo coerenza
                        if (!(EngineUtils.areEqual(titoloPPE.getMin(), -1.0) || 
                             EngineUtils.areEqual(titoloPPE.getMax(), -1.0)) && 
                            (EngineUtils.areEqual(titoloPPE.getMin(), titoloPPE.getMax()) && 
                            !EngineUtils.areEqual(limite, titoloPPE.getMin()))
                            ||
                            (!(EngineUtils.areEqual(titoloPPE.getMin(), -1.0) || 
                             EngineUtils.areEqual(titoloPPE.getMax(), -1.0)) && 
                            (EngineUtils.isGreater(titoloPPE.getMin(), limite) || EngineUtils.isLess(titoloPPE.getMax(), limite)))) {
                            LOGGER.debug("ATTENZIONE: lb/ub incoerenti per titolo " + titoloPPE.getCodice() + ", vecchi limiti: [" + titoloPPE.getMin() + "," + 
                                    titoloPPE.getMax() + "], nuovo vincolo: " + vp);
                            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                        }

                        titoloPPE.setMax(limite);
                        titoloPPE.setMin(limite);
                        break;                        
                    // Upper bound: an unset min becomes 0, and the limit always replaces max.
                    // Example: min -1 with x <= 0.2 gives [0, 0.2]. Min 0.3 with x <= 0.2 gives
                    // [0.3, 0.2], which is reported because min exceeds max by more than 1e-13.
                    case 1:
                        double minAttuale = titoloPPE.getMin();
                        if (EngineUtils.areEqual(minAttuale, -1.0)) {
                            titoloPPE.setMin(0.0);
                            titoloPPE.setMax(limite);
                        } else {
                            titoloPPE.setMax(limite);
                        }
                        // controllo coerenza
                        if (EngineUtils.isGreater(titoloPPE.getMin(), titoloPPE.getMax(), 1e-13)) {
                            LOGGER.debug("ATTENZIONE: min/max incoerenti per titolo " + titoloPPE.getCodice()+ ", vecchio minimo: " + titoloPPE.getMin() + ", nuovo vincolo: " + vp);
                            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                        }
                        break;                
                    // Lower bound: an unset max becomes 1.0, and the limit always replaces min.
                    // The same 1e-13 tolerance decides whether min above max is reported. Example:
                    // max -1 with x >= 0.05 gives [0.05, 1.0].
                    case 2:
                        double maxAttuale = titoloPPE.getMax();
                        if (EngineUtils.areEqual(maxAttuale, -1.0)) {
                            titoloPPE.setMin(limite);
                            titoloPPE.setMax(1.0);
                        } else {
                            titoloPPE.setMin(limite);
                        }
                        // controllo coerenza
                        if (EngineUtils.isGreater(titoloPPE.getMin(), titoloPPE.getMax(), 1e-13)) {
                            LOGGER.debug("ATTENZIONE: min/max incoerenti per titolo " + titoloPPE.getCodice()+ ", vecchio massimo: " + titoloPPE.getMax() + ", nuovo vincolo: " + vp);
                            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                        }
                        break;
                    // Any other comparison code leaves the bounds unchanged, yet the constraint is
                    // still removed below.
                    default:
                        break;
                    }
                    
                    // rimuovi il vincolo
                    iter1.remove();
                }
            }
        }
    }
    
// controllo P_min/max
// VINCOLI DI PMIN/MAX PER LA RICHIESTA: calcolare e trattare i 4 param nuovi e aggiungere tale vincolo
    public void lvPMinMax(Richiesta51 request, List<VincoloPPE> vincoliO, Map<Integer, TitoloType> mappaIndiciTitoliPicking, Map<String, Integer> mappaTitoliPicking) throws RiskEngineException {
        // When PPEVariablesI.CHECK_P_MIN_MAX is off, the step returns at once and leaves vincoliO
        // and the securities unchanged.
        if(!PPEVariablesI.CHECK_P_MIN_MAX.booleanValue()) {
            return;
        }
        Strategia strategiaEffettiva = request.getStrategiaEffettiva();
        double importoInvestibile = request.getImportoInvestibileOriginale();
        double percMinTitoloDelta = strategiaEffettiva.getPercMinTitoloDelta();
        double percMaxTitoloDelta = strategiaEffettiva.getPercMaxTitoloDelta();
        double percMinTitoloNew = strategiaEffettiva.getPercMinTitoloNew();
        double percMaxTitoloNew = strategiaEffettiva.getPercMaxTitoloNew();
        // A zero maximum percentage for the delta or for new securities, or a minimum above its
        // maximum, is reported as VINC_MIN_MAX_ERR before any constraint is built.
        if (EngineUtils.areEqual(percMaxTitoloDelta, 0.0) || EngineUtils.areEqual(percMaxTitoloNew, 0.0) ||
            percMinTitoloDelta > percMaxTitoloDelta || percMinTitoloNew > percMaxTitoloNew) {
            LOGGER.debug("Impossibile produrre una soluzione (2.5)");
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINC_MIN_MAX_ERR);
        }
        double ctvM = 0;
        Map<String, Double> t2m = new HashMap<>();
        // For each mvPtfO position that also has a value ctvo in the current portfolio, the kept
        // amount s is the smaller of ctvo and the v share times importoInvestibile; both branches
        // compute that minimum. Example: importo 100000, ctvo 30000 and v = {0.2, 0.4} give s =
        // min(30000, 40000) = 30000, stored in t2m as 0.3.
        for(Iterator<String> keysMv = request.getMvPtfO().keySet().iterator(); keysMv.hasNext();) {
            String key = keysMv.next();
            Double ctvo = request.getCtvTitoliInPtfInEssere().get(key);
            double [] v = request.getMvPtfO().get(key);
            if(ctvo != null && v != null) {
                double s;
                if(Double.compare(v[0], v[1]) == 0) {
                    s = Math.min(ctvo.doubleValue(), BigDecimal.valueOf(v[0]).multiply(BigDecimal.valueOf(importoInvestibile)).doubleValue());
                }
                else {
                    double m = BigDecimal.valueOf(v[1]).multiply(BigDecimal.valueOf(importoInvestibile)).doubleValue();
                    s = (m < ctvo.doubleValue())?m:ctvo.doubleValue();
                }
                t2m.put(key, s/importoInvestibile);
                ctvM += s;
            }
        }
        // ctvMp is the kept fraction of the investable amount, capped at 1, and deltaP is the
        // fraction left over. A zero importoInvestibile makes this BigDecimal division throw
        // ArithmeticException. Continuing the example, ctvMp = 0.3 and deltaP = 0.7.
        double ctvMp = BigDecimal.valueOf(ctvM).divide(BigDecimal.valueOf(importoInvestibile), 25, RoundingMode.HALF_UP).doubleValue();
        ctvMp = Math.min(ctvMp, 1);
        double deltaP = BigDecimal.valueOf(1).subtract(BigDecimal.valueOf(ctvMp)).doubleValue();
        LOGGER.debug("percMinTitoloDelta: " + percMinTitoloDelta);
        LOGGER.debug("percMaxTitoloDelta: " + percMaxTitoloDelta);
        LOGGER.debug("percMinTitoloNew: " + percMinTitoloNew);
        LOGGER.debug("percMaxTitoloNew: " + percMaxTitoloNew);
        LOGGER.debug("Mantengo Perc: " + ctvMp);
        LOGGER.debug("Delta Perc: " + deltaP);
        // size is the number of securities and is passed to creaVincolo with each new constraint.
        int size = mappaTitoliPicking.size();
        Set<String> mt = request.getMantengoTitoliSet();
        TitoloPPE t;
        // Each security may receive up to two constraints tagged percMinMax, one from the delta
        // percentages and one from the percentages for new securities. Securities without an index
        // or without a TitoloPPE are skipped, and so are kept securities when
        // SKIP_P_MIN_MAX_SU_MANTENGO is set.
        for(Iterator<String> keysTit = mappaTitoliPicking.keySet().iterator(); keysTit.hasNext();) {
            String key = keysTit.next();
            boolean man = mt.contains(key);
            if(man && PPEVariablesI.SKIP_P_MIN_MAX_SU_MANTENGO.booleanValue()) continue;
            Integer p = mappaTitoliPicking.get(key);
            if (p == null) continue;
            t = (TitoloPPE) mappaIndiciTitoliPicking.get(p.intValue());
            if (t == null) {
                continue;
            }
            double cmp = 0;
            // cmp raises the delta limit by the share the security already holds in t2m. It stays
            // 0 unless Util.isCliente2() is true or the skip flag is off.
            if(Util.isCliente2() || !PPEVariablesI.SKIP_P_MIN_MAX_SU_MANTENGO.booleanValue()) {
                cmp = t2m.get(key) == null?0:t2m.get(key).doubleValue();
            }
            // When the delta minimum and maximum coincide, the limit is that percentage of deltaP
            // clamped to [0, 1]. It raises the minimum allocation and becomes a constraint at
            // limite + cmp. Example: both at 0.1, deltaP 0.7 and cmp 0.3 give limite 0.07 and a
            // constraint at 0.37.
            if(percMinTitoloDelta > 0 && EngineUtils.areEqual(percMinTitoloDelta, percMaxTitoloDelta)) {
                double limite = Math.min(Math.max(percMinTitoloDelta * deltaP, 0.0), 1);
                double pma = t.getPercMinimaAllocazione();
                // Math.max keeps any larger minimum allocation the security already had, before
                // updPma adjusts it.
                t.setPercMinimaAllocazione(updPma(key, man, Math.max(limite, pma), importoInvestibile));
                VincoloPPE v = GestorePPEUtils.creaVincolo(p.intValue(), 1, size, limite + cmp);
                v.setTag("percMinMax");
                vincoliO.add(v);
            }
            else {
                if(percMinTitoloDelta > 0) {
                    double limite = Math.min(Math.max(percMinTitoloDelta * deltaP, 0.0), 1);
                    double pma = t.getPercMinimaAllocazione();
                    t.setPercMinimaAllocazione(updPma(key, man, Math.max(limite, pma), importoInvestibile));
                }
                if(percMaxTitoloDelta < 1) {
                    double limite = Math.min(Math.max(percMaxTitoloDelta * deltaP, 0.0), 1);
                    // If the minimum allocation already exceeds the delta maximum, the limit falls
                    // to 0, so the constraint's value is just cmp.
                    limite = (t.getPercMinimaAllocazione() > limite)?0:limite;
                    VincoloPPE v = GestorePPEUtils.creaVincolo(p.intValue(), 1, size, limite + cmp);
                    v.setTag("percMinMax");
                    vincoliO.add(v);
                }
            }
            // Percentages for new securities are used as given, clamped to [0, 1], without scaling
            // by deltaP and without adding cmp.
            if(percMinTitoloNew > 0 && EngineUtils.areEqual(percMinTitoloNew, percMaxTitoloNew)) {
                double limite = Math.min(Math.max(percMinTitoloNew, 0.0), 1);
                double pma = t.getPercMinimaAllocazione();
                t.setPercMinimaAllocazione(updPma(key, man, Math.max(limite, pma), importoInvestibile));
                VincoloPPE v = GestorePPEUtils.creaVincolo(p.intValue(), 1, size, limite);
                v.setTag("percMinMax");
                vincoliO.add(v);
            }
            else {
                if(percMinTitoloNew > 0) {
                    double limite = Math.min(Math.max(percMinTitoloNew, 0.0), 1);
                    double pma = t.getPercMinimaAllocazione();
                    t.setPercMinimaAllocazione(updPma(key, man, Math.max(limite, pma), importoInvestibile));
                }
                if(percMaxTitoloNew < 1) {
                    double limite = Math.min(Math.max(percMaxTitoloNew, 0.0), 1);
                    VincoloPPE v = GestorePPEUtils.creaVincolo(p.intValue(), 1, size, limite);
                    v.setTag("percMinMax");
                    vincoliO.add(v);
                }
            }
        }        
    }
    
    // per i titoli non mantenuti la pma percentuale va ricalcolata
    // in base alla modalita' di versamento del prodotto
    protected double updPma(String codice, boolean mantengo, double pr, double importoInvestibile) {
        // Kept securities keep the proposed fraction pr unchanged, and so does every security when
        // APPLICA_CORR_PMA_PER_P_MIN_MAX is off.
        if(mantengo || !PPEVariablesI.APPLICA_CORR_PMA_PER_P_MIN_MAX.booleanValue()) {
            LOGGER.debug("Titolo mantengo: " + codice + ", pma: " + pr);
            return pr;
        }
        // lm and ls come from the securities manager for this code, and modVers from the same
        // code's product parameters.
        double lm = GestoreTitoliAbstract.getInstance().llminI(codice);
        double ls = GestoreTitoliAbstract.getInstance().llminS(codice);
        ParametriProdotto ti = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
        int modVers = InfoTitoloSelezionabile.determinaModVers(ti);
        String mod;
        double newPma;
        // Case 1 and the default case round pr up using the amounts lm and ls, taken as fractions
        // of importoInvestibile; modVers 2 leaves pr unchanged.
        switch(modVers) {
        case 1: // a1
            // Example with importo 100000, lm 1000 and ls 500: lmP = 0.01 and lmPlusLsP = 0.015.
            // So pr 0.005 becomes 0.01, pr 0.012 becomes 0.015, and pr 0.02 stays. Values up to
            // lmP within 1e-11 snap to lmP.
            double lmP = lm/importoInvestibile;
            double lmPlusLsP = (lm + ls)/importoInvestibile;
            mod = "C1";
            newPma = EngineUtils.isLessOrEqual(pr, lmP, 1e-11)?lmP:(pr<lmPlusLsP?lmPlusLsP:pr);
            break;
        case 2:  //a2
            mod = "C2";
            newPma = pr;
            break;
        default:
            mod = "D";
            // pr becomes an amount, and its excess over lm is rounded up to a whole multiple of
            // ls; the result is never below pr. An amount within 1e-5 of lm counts as no excess.
            // Example with importo 100000, lm 1000, ls 500 and pr 0.023: val 2300, excess 1300,
            // div = ceil(2.6) = 3, so newPma = (1500 + 1000) / 100000 = 0.025.
            double val = pr*importoInvestibile;
            double differenzaEuro = EngineUtils.areEqual(val, lm, 1e-5)?(double)0:(val-lm);
            double div = Math.ceil(differenzaEuro/ls); 
            newPma = Math.max(pr, (div*ls + lm)/importoInvestibile);
        }
        LOGGER.debug("Titolo: " + codice + ", Modalita: " + mod + ", Old pma: " + pr + ", New pma: " + newPma);
        return newPma;
    }
}
