package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.factory.GestoreProdottiSostitutiviFactory;
import it.eltavan.utility.engines.StackGestori;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public abstract class GestoreProdottiSostitutiviAbstract {
    
    /**
     * Set at class load from the factory. getInstance registers with StackGestori only when it
     * finds the field null, for example after cleanUp.
     */
    private static volatile GestoreProdottiSostitutiviAbstract instance = GestoreProdottiSostitutiviFactory.getInstance().getGestoreProdottiSostitutiviImpl();
    
    /**
     * Per-instance caches: code sets keyed by condition key, and the keys whose scan has
     * completed. Both are discarded with the instance on cleanUp.
     */
    protected Map<String, HashSet<String>> titoliSostitutiPerValoreChiaveTitoloSostituendo = Collections.synchronizedMap(new HashMap<String, HashSet<String>>());
    protected Set<String> chiaviAttive = Collections.synchronizedSet(new HashSet<String>());
    

    public abstract void determinaProdottiSostitutivi(Messaggio messaggio) throws RiskEngineException;


    public static GestoreProdottiSostitutiviAbstract getInstance() {
        if (instance==null) {
            synchronized(GestoreProdottiSostitutiviAbstract.class) {
                if (instance==null) {
                    instance=GestoreProdottiSostitutiviFactory.getInstance().getGestoreProdottiSostitutiviImpl();
                }
            }
            StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }

    /**
     * Azzera l'istanza del gestore
     */
    public static void cleanUp() {
        //quando serve azzerare il gestore, viene resettato per tutti i thread..
        instance = null;
    }
    
    
    
    /**
     * Gestisce un titolo Y candidato come sostituto del titolo sostituendo X
     *
     * @param richiesta53
     * @param codiceTitoloSostituto
     * @param pp
     * @param titoloSostituendo
     * @throws RiskEngineException 
     */
    protected abstract void gestisciTitoloSostituto(Richiesta53 richiesta53,
            String codiceTitoloSostituto,
            ParametriProdotto pp,
            TitoloSostituendo titoloSostituendo) throws RiskEngineException;

    
    
    /**
     * Calcola il bucket nel quale il titolo è liquidabile.
     * Il calcolo è delegato all'implementazione specifica del cliente.
     *
     * @param richiesta53
     * @param pp
     * @param ctv
     * @param ctvDelta
     * @param qta
     */
    public int calcolaBucketControlloLiquidabilita(Richiesta53 richiesta53,
            ParametriProdotto pp,
            double ctv, 
            double ctvDelta,
            double qta) {
        // Public entry point. The calculation lives in the client-specific hook below.
        return getBucketControlloLiquidabilita(richiesta53, pp, ctv, ctvDelta, qta);
    }
    
    protected abstract int getBucketControlloLiquidabilita(Richiesta53 richiesta53,
            ParametriProdotto pp,
            double ctv,
            double ctvDelta,
            double qta);
    
    
    
    
    
    /**
     * Crea il saldo per il calcolo TMD unificato
     * @param pp
     * @param ctv
     * @param qta
     */
    protected SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificato(ParametriProdotto pp, double ctv, double qta) {
        
        // The requested value is derived from codice interno, counter value and quantity.
        double vr = GestorePPEUtils.getValoreRichiesta(pp.getId().getCodiceInterno(), ctv, qta);
        SaldoSuitability saldo = new SaldoSuitability(pp.getId().getCodiceInterno(), ctv, qta, vr, null, null);
        saldo.setCostoInCatalogo(pp.getCosto());

        // The illiquid flag is 1 only when the catalogue attribute equals the configured illiquid
        // value, and 0 otherwise.
        if (pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(), PPEVariablesI.VALORE_ISILLIQUIDO.getValue())) {
            saldo.setIlliquidoInCatalogo(1);
        }
        else {
            saldo.setIlliquidoInCatalogo(0);
        }
        
        return saldo;
        
    }
    
    /**
     * Restituisce i massimi degli orizzonti temporali della richiesta,
     * ordinati
     *
     * @param richiesta53
     */
    protected double[] settaOrizzontiTemporali(Richiesta53 richiesta53) {

        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporali(richiesta53);
        listOrizzontiTemporali = GestorePPEUtils.ordinaListaOrizzontiTemporali(listOrizzontiTemporali);

        //popola l'array
        double[] orizzontiTemporali = new double[]{};
        // A null sorted list yields an empty array. Otherwise, the array holds the max of each
        // horizon in sorted order, e.g. maxima 1, 3, 5 give {1.0, 3.0, 5.0}.
        if (listOrizzontiTemporali != null) {

            ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali = listOrizzontiTemporali.listIterator();
            orizzontiTemporali = new double[listOrizzontiTemporali.size()];
            int i = 0;
            while (listIteratorOrizzontiTemporali.hasNext()) {
                
                OrizzonteTemporale ot = listIteratorOrizzontiTemporali.next();

                orizzontiTemporali[i] = ot.getMax();

                i++;
                
            }

        }

        return orizzontiTemporali;

    }
    
    /**
     * Costruisce la lista degli orizzonti temporali rilevanti
     * per la singola richiesta 53.
     * Vengono settate tutte le percetuali a 0 eccetto che per
     * gli orizzonti di interesse.
     * @param richiesta53
     */
    private List<OrizzonteTemporale> getListaOrizzontiTemporali(Richiesta53 richiesta53) {

        //lista step1
        List<BucketI> listaBucketOrizzontiTemporali = GestoreSuitability.getInstance().getParametri(richiesta53.getParametriPicking().getBancaRete()).getOrizzontiTemporali();

        //inizializza lista finale
        List<OrizzonteTemporale> listOrizzontiTemporali = new ArrayList<OrizzonteTemporale>();
        OrizzonteTemporale orizzonteTemporale;

        //popola con i bucket della banca/rete
        ListIterator<BucketI> iteratoreBucketOrizzontiTemporali = listaBucketOrizzontiTemporali.listIterator();
        // Every bank/network bucket is listed with 0 percent, so buckets the client did not
        // specify still appear.
        while (iteratoreBucketOrizzontiTemporali.hasNext()) {
            BucketI bucket = iteratoreBucketOrizzontiTemporali.next();
            orizzonteTemporale = new OrizzonteTemporale();
            orizzonteTemporale.setCodice(bucket.getCodice());
            orizzonteTemporale.setPercentuale(0);
            orizzonteTemporale.setMax(bucket.getMassimo());
            listOrizzontiTemporali.add(orizzonteTemporale);
        }
        
        
        //step2
        List<HPBucket> listHPBucket = richiesta53.getParametriMifid().getHpBucketList();
        
        ListIterator<HPBucket> listIteratorHPBucket = listHPBucket.listIterator();
        HPBucket hpBucket;
        while (listIteratorHPBucket.hasNext()) {

            hpBucket = listIteratorHPBucket.next();

            ListIterator<OrizzonteTemporale> iteratoreOrizzontiTemporali = listOrizzontiTemporali.listIterator();
            
            while (iteratoreOrizzontiTemporali.hasNext()) {

                orizzonteTemporale = iteratoreOrizzontiTemporali.next();

                // Bucket codes are matched case-insensitively, and only the first matching bucket
                // gets the percentage. HP buckets with no matching bank/network bucket are
                // ignored.
                if (orizzonteTemporale.getCodice().equalsIgnoreCase(hpBucket.getCodice())) {
                    orizzonteTemporale.setPercentuale(hpBucket.getPerc());
                    break;
                }

            }
        }

        return listOrizzontiTemporali;
    }
    
    /**
     * Restituisce la mappa dei titoli sostituti per valore della chiave
     * del titolo sostituendo
     */
    public Map<String, HashSet<String>> getTitoliSostitutiPerValoreChiaveTitoloSostituendo(){
    	return titoliSostitutiPerValoreChiaveTitoloSostituendo;
    }
    
    public void setTitoliSostitutiPerValoreChiaveTitoloSostituendo(Map<String, HashSet<String>> titoliSostitutiPerValoreChiaveTitoloSostituendo){
    	this.titoliSostitutiPerValoreChiaveTitoloSostituendo = titoliSostitutiPerValoreChiaveTitoloSostituendo;
    }
    
    /**
     * Restituisce le chiavi per le quali i titoli sostituti sono gia' stati caricati
     */	
    public Set<String> getChiaviAttive(){
    	return chiaviAttive;
    }
    
    public void setChiaviAttive(Set<String> chiaviAttive){
    	this.chiaviAttive = chiaviAttive;
    }
    
         
    /**
     * Contiene: la chiave ed una mappa attributo/valori ammessi
     */
    protected static class Conditions
    {
        //chiave delle conditions
        private String chiave;
        //key: attributo, values: valori ammessi
        private Map<String, Set<String>> cond;
        
        public Conditions(String chiave, Map<String, Set<String>> conditions){
        	this.setChiave(chiave);
        	this.setConditions(conditions);
        }
        
        public String getChiave(){
        	return chiave;
        }
        
        public void setChiave(String chiave){
        	this.chiave = chiave;
        }
        
        public Map<String, Set<String>> getConditions(){
        	return this.cond;
        }
        
        public void setConditions(Map<String, Set<String>> conditions){
        	this.cond = conditions;
        }
    }
    
    /**
     * Metodo privato che aggiunge un codice titolo
     * alla mappa dei titoli sostitutivi
     * (memorizzati attraverso il relativo codice prodotto).
     *
     * @param codiceTitolo
     * @param chiave
     */
    private void addTitolo(String codiceTitolo, String chiave) {
        // A null code or key is ignored. Repeated codes under the same key are absorbed by the
        // set.
        if ((codiceTitolo == null) || (chiave == null)) {
            return;
        }
        synchronized (this.titoliSostitutiPerValoreChiaveTitoloSostituendo) {
        if (!this.titoliSostitutiPerValoreChiaveTitoloSostituendo.containsKey(chiave)) {
            HashSet<String> titoliSet = new HashSet<String>();
            titoliSet.add(codiceTitolo);
            this.titoliSostitutiPerValoreChiaveTitoloSostituendo.put(chiave, titoliSet);
        } else {
            HashSet<String> titoliSet = titoliSostitutiPerValoreChiaveTitoloSostituendo.get(chiave);
            titoliSet.add(codiceTitolo);
        }
        }
    }

    
    /**
     * Carica i titoli sostitutivi disponibili al momento dell'elaborazione.
     * @param richiesta53
     * @param titoloSostituendo
     */
    public final void caricaTitoliSostituti(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo) throws RiskEngineException {
        // A null titolo sostituendo is reported through the error manager with code "00".
        if (titoloSostituendo == null) {
            GestoreErroriAbstract.getInstance().generaEccezione("00");
        }
        Conditions conditions = determinaConditions(richiesta53);
        String chiave = (conditions != null ? conditions.getChiave() : null);

        //Se precedentemente la caricaTitoliSostituti e' stata gia' lanciata
        //con la medesima chiave, allora ci basta estrarre
        //i titoli che erano sostituti.

        if ((chiave != null) && (chiaviAttive.contains(chiave))) {
            
            // Replays only codes that addTitolo stored, which are those whose risk code passed
            // GestoreTitoli.isStrumentoRischio. Each one's ParametriProdotto is looked up again by
            // code through GestoreTitoliAbstract.
            HashSet<String> titoliSostitutiPerValoreChiaveTitoloSostituendoN;
            synchronized (this.titoliSostitutiPerValoreChiaveTitoloSostituendo) {
                HashSet<String> titoliSet = titoliSostitutiPerValoreChiaveTitoloSostituendo.get(chiave);
                titoliSostitutiPerValoreChiaveTitoloSostituendoN = (titoliSet != null ? new HashSet<String>(titoliSet) : null);
            }
            if (titoliSostitutiPerValoreChiaveTitoloSostituendoN != null) {
                Iterator<String> titoliSostitutiPerValoreChiaveTitoloSostituendoIterator = titoliSostitutiPerValoreChiaveTitoloSostituendoN.iterator();
                while (titoliSostitutiPerValoreChiaveTitoloSostituendoIterator.hasNext()) {
                    String codiceTitoloSostituto = titoliSostitutiPerValoreChiaveTitoloSostituendoIterator.next();
                    ParametriProdotto ppTitoloSostituto = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(codiceTitoloSostituto);
                    gestisciTitoloSostituto(richiesta53, codiceTitoloSostituto, ppTitoloSostituto, titoloSostituendo);
                }
            }
        } else {
            //In un dominio titoli anche molto grande, questo passaggio diventa pesante

            //Si scorre tutto il dominio titoli: i prodotti che rispettano le conditions
            //vengono elaborati come possibili sostituti e memorizzati per chiave.

            caricaTitoliSostitutiDaDominioCompleto(richiesta53, chiave, conditions, titoloSostituendo);

            //solo a calcolo terminato si attiva la chiave; la chiave puo' essere null, ma il caricamento viene fatto lo stesso
            if (chiave != null) {
                // The key is activated only after the full scan returns. If the scan throws, the
                // key stays inactive and the next call scans again; codes already added by
                // addTitolo are kept. A null key is never activated, so it always causes a full
                // scan.
                chiaviAttive.add(chiave);
            }

        }

    }
    
    /**
     * Elabora come possibili sostituti tutti i prodotti in catalogo
     * che rispettano le conditions.
     * @param richiesta53
     * @param chiave
     * @param conditions
     * @param titoloSostituendo
     * @throws RiskEngineException 
     */
    protected void caricaTitoliSostitutiDaDominioCompleto(Richiesta53 richiesta53, String chiave, Conditions conditions, TitoloSostituendo titoloSostituendo) throws RiskEngineException {
        //mappa di tutti i prodotti in catalogo
        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = GestoreProdotti.getInstance().getProdottiMap();

        // Iterates the global catalogue's keys but resolves each one through the PPE manager. That
        // way, a thread-local preferred entry replaces the global one.
        Iterator<ParametriProdottoKey> iter = prodottiMap.keySet().iterator();

        while (iter.hasNext()) {

            ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().
                                        getParametriProdotto(iter.next());
            
            // Products without an id or without codice adeguatezza are never candidates.
            if ((pp == null) || 
                (pp.getId() == null) || 
                (pp.getId().getCodiceAdeguatezza() == null)) {
                
                continue;
            }
            
            //Test se il prodotto è "caricabile come sostituto".
            if ((conditions == null) || (isTitoloRispettanteConditions(conditions, pp))){
                elaboraSostitutoDaDominioCompleto(richiesta53, pp, chiave, titoloSostituendo);
            }
                
        }
    }
    
    /**
     * Raccoglie l'impianto del metodo caricaTitoliSostitutiDaDominioCompleto
     * dedicato ad un codice titolo alternativo nel dominio...
     * Si aggiunge il nuovo codice al dominio dei titoli sostituti
     * @param richiesta53
     * @param pp
     * @param chiave
     * @param titoloSostituendo
     * @throws RiskEngineException 
     */
    protected final void elaboraSostitutoDaDominioCompleto(Richiesta53 richiesta53, ParametriProdotto pp, String chiave, TitoloSostituendo titoloSostituendo) throws RiskEngineException {
        String codiceTitoloSostituto = GestoreTitoliAbstract.getInstance().getCodiceProdottoFromParametri(pp);
        if (codiceTitoloSostituto != null) {
            // Under Util.isCliente8 the risk code is the catalogue's codice adeguatezza; otherwise
            // it is the ISIN from GestoreTitoliAbstract.
            String codiceRischio = (Util.isCliente8()?pp.getId().getCodiceAdeguatezza():GestoreTitoliAbstract.getInstance().getIsin(pp));
            if (GestoreTitoli.isStrumentoRischio(codiceRischio)){
                // Only codes that pass the risk test are stored for later replay.
                // gestisciTitoloSostituto below is called whether or not the code was stored.
                addTitolo(codiceTitoloSostituto, chiave);
            }
            gestisciTitoloSostituto(richiesta53, codiceTitoloSostituto, pp, titoloSostituendo);
        }
    }
    
    
    /**
     * Testa se un prodotto alternativo rispetta TUTTE le conditions definite
     * @param conditions
     * @param pp
     * @throws RiskEngineException 
     */
    protected final boolean isTitoloRispettanteConditions(Conditions conditions, ParametriProdotto pp) throws RiskEngineException {
        // The rule is AND across attributes and OR within an attribute's values. Example:
        // {TIPO:{A,B}, VALUTA:{EUR}} matches a product with TIPO=B and VALUTA=EUR. An empty
        // condition map matches everything. An attribute with an empty value set matches nothing.
        Map<String, Set<String>> conditionsMap = conditions.getConditions();
        if (conditionsMap == null) {
            GestoreErroriAbstract.getInstance().generaEccezione("00");
        }
        Iterator<String> iterator = conditionsMap.keySet().iterator();
        while (iterator.hasNext()) {
            String attributo = iterator.next();
            Set<String> valoreSet= conditionsMap.get(attributo);
            boolean attributoOK = false;
            Iterator<String> iterator2 = valoreSet.iterator();
            while (iterator2.hasNext()) {
                String valore = iterator2.next();
                if (pp.isSelectable(attributo, valore)){
                    attributoOK = true;
                    break;
                }
            }
            if (!attributoOK){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Determina le condition da applicare, a partire dal primo vincolo
     * con un unico item, attributo diverso da ISIN e valore definito.
     * @param richiesta53
     */
    private Conditions determinaConditions(Richiesta53 richiesta53) {
        // Uses the first vincolo that has exactly one item, a non-null attribute other than ISIN
        // (case-insensitive) and a non-null value. Only that single vincolo is passed to lmcf.
        // With no vincoli the result is null, which means no caching and every product is a
        // candidate.
        Conditions conditions = null;
        List<Vincolo> listaVincoli = richiesta53.getVincoli();
        if ((listaVincoli != null) && ((listaVincoli != null) && (!listaVincoli.isEmpty()))) {

            Iterator<Vincolo> iterator = listaVincoli.iterator();
            while (iterator.hasNext()) {
                Vincolo vincolo = iterator.next();
                List<ItemVincolo> listaItemVincolo = vincolo.getItems();
                if ((listaItemVincolo != null) && ((listaItemVincolo == null) || (listaItemVincolo.size() == 1))) {
                    ItemVincolo itemVincolo = listaItemVincolo.get(0);

                    String attributo = itemVincolo.getAttributo();
                    if ((attributo == null) ||
                        (attributo.equalsIgnoreCase("ISIN")))
                    {   continue;
                    }

                    String valore = itemVincolo.getValore();
                    if (valore != null) {
                        Set<Vincolo> vincoliSet = new HashSet<Vincolo>();
                        vincoliSet.add(vincolo);
                        Map<String, Set<String>> conditionsMap = GestoreTitoliAbstract.getInstance().lmcf(attributo, vincoliSet);
                        conditions = new Conditions(getChiaveCondition(conditionsMap), conditionsMap);
                        break;
                    }
                }
            }
        }

        return conditions;
    }

    /**
     * Deve tener conto dei casi piu' avanzati in cui esistono condizioni
     * con molteplici chiavi/valori
     * @param conditionsMap
     */
    private String getChiaveCondition(Map<String, Set<String>> conditionsMap) {
        String chiave = "";
        //Serve per tener conto di casi in cui vincoli e quindi della lista di condition sono ordinati
        //diversamente...
        List<String> keyList = new ArrayList<String>();
        Iterator<String> iterator2 = conditionsMap.keySet().iterator();
        while (iterator2.hasNext()) {
            String key = iterator2.next();
            keyList.add(key);
        }
        // Keys are sorted case-insensitively, so maps that differ only in insertion order give the
        // same cache key. Example: {"valuta":{"EUR"}, "Tipo":{"AZ"}} gives one key in either order.
        Collections.sort(keyList, new Comparator<String>() {
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });
        Iterator<String> iterator21 = keyList.iterator();
        while (iterator21.hasNext()) {
            String key = iterator21.next();

            // Values are appended in the set's own iteration order.
            Iterator<String> iterator3 = conditionsMap.get(key).iterator();
            key = key.length() + ":" + key + conditionsMap.get(key).size() + ";";
            while (iterator3.hasNext()) {
                String value = iterator3.next();
                key = key + value.length() + ":" + value;
            }
            chiave += key;
        }
        return chiave;
    }
        
    
}
