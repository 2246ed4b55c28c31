package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.GestorePortafogliCoreSat;
import it.eltavan.paaengine.logic.GestorePortafoglioRiskEngine;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.GruppoPtfPredefinitiKeyType;
import it.eltavan.paaengine.messaggio.PortafoglioType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.GruppoPtfPredefinitiKey;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Gestore dell'universo titoli 
 */
public class GestoreTitoli8 extends GestoreTitoliAbstract implements Parameters{
    
    /**
     * Logger 
     */
    private static final Logger logger = Logger.getLogger(GestoreTitoli8.class);

    /**
     * Mappa di cache (chiave vincolo (come map) - valore set prodotti(chiave parametri prodotto, parametri prodotto)
     * per i vincoli filtro
     */
    private final Map<Map<String,Set<String>>, Map<ParametriProdottoKey, ParametriProdotto>> mappaCacheDaVincoliFiltro = new HashMap<Map<String,Set<String>>, Map<ParametriProdottoKey, ParametriProdotto>>();  
    
    /**
     * Mappa di cache (chiave vincolo non filtro (come map) - valore set prodotti)
     */
    private final Map<Map<String,Set<String>>, Map<ParametriProdottoKey, ParametriProdotto>> mappaCacheDaVincoliNonFiltro = new HashMap<Map<String,Set<String>>, Map<ParametriProdottoKey, ParametriProdotto>>();  

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Restituisce il Valore di Riferimento del Rischio per uno strumento,
	 * passato il codice completo, il controvalore e la quantita'
	 * 
     * @param codiceCompleto il codice completo
     * @param ctv il controvalore
     * @param qta la quantita'
     * @return il valore di riferimento
	 * 
	 */

	@Override
    public double getVR(String codiceCompleto, double ctv, double qta) {
    	ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto);
    	if (pp == null) {
    		return 0.0;
    	}
    	
    	return GestorePortafoglioRiskEngine.getValoreRichiesta(pp.getId(), ctv, qta);
    }
    
	/**
	 * Carica \"del resto del mondo\" i titoli compatibili con i vincoli di
	 * filtro che sono associati al parametro passato. Un vincolo di filtro
	 * e' tale che: minimo = massimo, unita' = peso percentuale.
	 *  
	 * @param listaVincoli - la lista dei vincoli di provenienza
	 * @param richiesta51 - la richiesta a cui collegare i vincoli e i titoli
	 * @param listaTitoliPPE - lista costruita con i titoli inizializzati con vincoli e component scores
	 * @param provenienzaVincolo - identifica la provenienza dei vincoli 
	 */
    public void caricaDominioDaVincoliFiltro(List<? extends Vincolo> listaVincoli, Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, int provenienzaVincolo) throws RiskEngineException {
    	// Mappa di scomodo per velocizzare la gestione dei tipo per la selezione dei titoli
    	Map<ParametriProdottoKey, ParametriProdotto> prodottiMapRidotto = GestoreProdotti.getInstance().getProdottiMapRidotto();
    
        // mappa delle componenti vincolo filtro per codice fornita da questo metodo, che va aggiunta a quella della richiesta in input
        Map<String, Set<Vincolo>> vincoliFiltroPerIsin = determinaVincoliFiltroPerIsin(richiesta51, listaVincoli);
        richiesta51.getVincoliFiltroPerIsin().putAll(vincoliFiltroPerIsin);
        
        determinaVincoliNonFiltroPerIsin(richiesta51);
        
        /*
         * Se la lista dei vincoli contiene piu' di un vincolo filtro di tipologia ISIN, si effettua
         * l'intersezione dei set dei titoli scelti in base a ogni vincolo filtro.
         */
        gestisciVincoliFiltroPerIsin(richiesta51, listaTitoliPPE, vincoliFiltroPerIsin, provenienzaVincolo);
        
        // mappa delle componenti vincolo filtro (per conditions) fornita da questo metodo, che va aggiunta a quella della richiesta in input
        Map<String, Set<Vincolo>> vincoliFiltroNonPerIsin = determinaVincoliFiltroNonPerIsin(richiesta51, listaVincoli);
        richiesta51.getVincoliFiltroNonPerIsin().putAll(vincoliFiltroNonPerIsin);
        
        /*
         * Se la lista dei vincoli contiene piu' di un vincolo filtro con attributo diverso da ISIN, si effettua
         * l'intersezione dei set dei titoli scelti in base a ogni vincolo filtro.
         */
        gestisciVincoliFiltroNonPerIsin(richiesta51, listaTitoliPPE, vincoliFiltroNonPerIsin, prodottiMapRidotto, provenienzaVincolo);
    }
    
    /**
     * Determina la mappa dei vincoli NON filtro per isin
     * @param richiesta
     */
    private void determinaVincoliNonFiltroPerIsin(Richiesta51 richiesta) {
        Map<String, Set<Vincolo>> vincoliFiltroPerIsin = richiesta.getVincoliFiltroPerIsin();
        Set<Vincolo> vincoliNonFiltroPerIsin = richiesta.getVincoliNonFiltroPerIsin();
        
        /*
         * Carico tutti i vincoli NON filtro per isin
         */
        List<Vincolo> vincoliDaRichiesta = richiesta.getVincoli();
        determinaVincoliNonFiltroPerIsin(vincoliFiltroPerIsin, vincoliNonFiltroPerIsin, vincoliDaRichiesta);
        
        Strategia strategiaEffettiva = richiesta.getStrategiaEffettiva();
        List<VincoloEsteso> vincoliDaStrategia = strategiaEffettiva.getVincoli();
        List<Vincolo> vincoliDaStrategiaTmp = new ArrayList<Vincolo>();
        for(Iterator vincoloStrategiaIterator = vincoliDaStrategia.iterator(); vincoloStrategiaIterator.hasNext();) {
            Vincolo vincolo = (Vincolo) vincoloStrategiaIterator.next();
            vincoliDaStrategiaTmp.add(vincolo);
        }
        determinaVincoliNonFiltroPerIsin(vincoliFiltroPerIsin, vincoliNonFiltroPerIsin, vincoliDaStrategiaTmp);
    }

    /**
     * Determina la mappa dei vincoli NON filtro per isin
     * @param vincoliFiltroPerIsin - i vincoli filtro per isin
     * @param vincoliNonFiltroPerIsin - i vincoli non filtro per isin
     * @param vincoli - la lista dei vincoli da analizzare
     */
    private void determinaVincoliNonFiltroPerIsin(Map<String, Set<Vincolo>> vincoliFiltroPerIsin, Set<Vincolo> vincoliNonFiltroPerIsin, List<Vincolo> vincoli) {
        if(vincoli != null) {
            for(Iterator vincoloIterator = vincoli.iterator(); vincoloIterator.hasNext();) {
                Vincolo vincolo = (Vincolo) vincoloIterator.next();
                if(vincolo.getItems().size() > 0 && (vincolo.getItems().get(0).getAttributo() == null ||
                        "ISIN".equalsIgnoreCase(vincolo.getItems().get(0).getAttributo())) ) {
                    vincoliNonFiltroPerIsin.add(vincolo);
                    /*
                     * Controllo che non sia presente anche tra i vincoli filtro per isin
                     */
                    if(vincoliFiltroPerIsin != null) {
                        for(Iterator vincoliSetIterator = vincoliFiltroPerIsin.values().iterator(); vincoliSetIterator.hasNext();) {
                            Set<Vincolo> vincoliSet = (Set<Vincolo>) vincoliSetIterator.next();

                            if(vincoliSet.contains(vincolo)) {
                                vincoliNonFiltroPerIsin.remove(vincolo);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gestisce il set dei titoli che soddisfano ad un certo vincolo filtro per isin
     * 
     * @param richiesta51 - la richiesta
     * @param listaTitoliPPE - la lista completa dei titoli PPE da valorizzare
     * @param vincoliFiltroPerIsin - la lista dei vincoli filtro per isin
     * @param provenienzaVincolo - la provenienza del vincolo
     * @throws RiskEngineException
     */
    private void gestisciVincoliFiltroPerIsin(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, Map<String, Set<Vincolo>> vincoliFiltroPerIsin, int provenienzaVincolo) 
        throws RiskEngineException {
        Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin = richiesta51.getMappaTitoliPerComponenteVincoloFiltroPerIsin();
        
        for(Iterator iter = vincoliFiltroPerIsin.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            Set<Vincolo> vincoli = vincoliFiltroPerIsin.get(key);
            Map<ParametriProdottoKey, ParametriProdotto> prodottiDaVincoliFiltro = determinaProdottiDaVincoloPerIsin(vincoli);
            logger.debug("Vincolo filtro per codice: " + prodottiDaVincoliFiltro.keySet().toString());
            boolean algoritmoAssetAllocation = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().
                    equalsIgnoreCase(PPEVariablesI.ALGORITMO_ASSET_ALLOCATION.getValue());
            if(algoritmoAssetAllocation) {
                /*
                 * Inizializzo la mappa delle componenti
                 */
                for(Vincolo vincolo : vincoli) {
                    int numComponentePerIsin = richiesta51.getNumComponentiVincoliFiltroPerIsin() + 1;
                    richiesta51.setNumComponentiVincoliFiltroPerIsin(numComponentePerIsin);
                    String codiceComponente = "ISIN"+numComponentePerIsin;
                    richiesta51.getMappaComponentiVincoloFiltroPerIsin().put(codiceComponente, vincolo);
                    mappaTitoliPerComponenteVincoloFiltroPerIsin.put(codiceComponente, new ArrayList<TitoloPPE>());
                }
            }
            gestisciProdottiDaVincoliFiltro(richiesta51, listaTitoliPPE, prodottiDaVincoliFiltro, provenienzaVincolo);
        }
    }

    /**
     * Gestisce il set dei titoli che soddisfano ad un certo vincolo filtro per attributo diverso da ISIN
     * 
     * @param richiesta51 - la richiesta
     * @param listaTitoliPPE - la lista completa dei titoli PPE da valorizzare
     * @param vincoliFiltroNonPerIsin - la lista dei vincoli filtro non per isin
     * @param prodottiMap - la lista di partenza dei prodotti, dalla quale vengono filtrati i titoli soddisfacenti i relativi vincoli
     * @param provenienzaVincolo - la provenienza del vincolo
     * @throws RiskEngineException se si verificano anomalie vincolanti a livello di richiesta
     */
    private void gestisciVincoliFiltroNonPerIsin(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, Map<String, Set<Vincolo>> vincoliFiltroNonPerIsin, Map<ParametriProdottoKey, ParametriProdotto> prodottiMap, int provenienzaVincolo) 
        throws RiskEngineException {
        Map<Map<String,Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin = richiesta51.getMappaTitoliPerComponenteVincoloFiltroNonPerIsin();
        
        for(Iterator iter = vincoliFiltroNonPerIsin.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            Set<Vincolo> vincoli = vincoliFiltroNonPerIsin.get(key);
            Map<String, Set<String>> conditions = lmcf(key, vincoli);
            Map<ParametriProdottoKey, ParametriProdotto> prodottiDaVincoliFiltro = determinaProdottiDaVincoloFiltroNonPerIsin(conditions, prodottiMap);
            logger.debug("Vincolo filtro: " + conditions + " " + prodottiDaVincoliFiltro.keySet().toString());
            
            boolean algoritmoAssetAllocation = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().
                    equalsIgnoreCase(PPEVariablesI.ALGORITMO_ASSET_ALLOCATION.getValue());
            if(algoritmoAssetAllocation) {
                /*
                 * Inizializzo la mappa delle componenti
                 */
                for(Vincolo vincolo : vincoli) {
                    Set<Vincolo> setVincolo = new HashSet<Vincolo>();
                    setVincolo.add(vincolo);
                    
                    Map<String, Set<String>> condizioneVincolo = lmcf(key, setVincolo); 
                    richiesta51.getMappaComponentiVincoloFiltroNonPerIsin().put(condizioneVincolo, vincolo);
                    mappaTitoliPerComponenteVincoloFiltroNonPerIsin.put(condizioneVincolo, new ArrayList<TitoloPPE>());
                }
            }
            gestisciProdottiDaVincoliFiltro(richiesta51, listaTitoliPPE, prodottiDaVincoliFiltro, provenienzaVincolo);
        }
    }

    /**
     * Gestisce i prodotti derivanti da un vincolo filtro
     * 
     * @param richiesta51 - la richiesta
     * @param listaTitoliPPE - la lista completa dei titoli PPE da valorizzare
     * @param prodottiDaVincoliFiltro - i prodotti da analizzare provenienti da un certo vincolo filtro
     * @param provenienzaVincolo - la provenienza del vincolo
     * @throws RiskEngineException se si verificano anomalie vincolanti a livello di richiesta
     */
    private void gestisciProdottiDaVincoliFiltro(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, Map<ParametriProdottoKey, ParametriProdotto> prodottiDaVincoliFiltro, int provenienzaVincolo) throws RiskEngineException {
        boolean intersezioneVincoliFiltroCaricata = richiesta51.isIntersezioneVincoliFiltroCaricata();
        boolean algoritmoAssetAllocation = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().
                equalsIgnoreCase(PPEVariablesI.ALGORITMO_ASSET_ALLOCATION.getValue());
        
        /*
         * calcolo la componente percentuale delta, al netto del mantengo
         */
        double ctvMantengo = richiesta51.getCtvMantengo();
        double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
        double ctvMantengoPerc = Math.min(ctvMantengo/importoInvestibile, 1.0);
        double componenteDeltaPerc = Math.max(1-ctvMantengoPerc, 0);
        
        /*
         * Per ogni prodotto che soddisfa il vincolo, se e' un titolo di rischio
         * caricabile per tipo (o presente nel mantengo del cliente), allora si aggiunge
         * a quelli caricabili
         */
        if(intersezioneVincoliFiltroCaricata) {
            richiesta51.setAlmenoDueVincoliFiltro(true);
        }
        for(ParametriProdottoKey ppk : prodottiDaVincoliFiltro.keySet()) {
            ParametriProdotto pp = prodottiDaVincoliFiltro.get(ppk);
            if(pp != null) {
                String codiceCompleto = getCodiceCompletoFromParametriProdotto(pp.getId());
                String codiceRischio = pp.getId().getCodiceAdeguatezza();
                String tipoPerPickingS = pp.getTipologiaPerPicking();
                boolean caricabilePerTipo = richiesta51.getMantengoTitoliSet().contains(codiceCompleto) || //(nel mantengo) oppure
                    (tipoPerPickingS != null && !"".equalsIgnoreCase(tipoPerPickingS)); //tipo picking valorizzato
                
                if(GestoreTitoli.getInstance().isStrumentoRischio(codiceRischio) && caricabilePerTipo) {
                	int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale();
                	/*
                	 * Calcolo Perc Delta
                	 */
                    double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
                    if(percMinAllocazione>componenteDeltaPerc) {
                        continue;
                    }
                    TitoloPPE tppe = new TitoloPPE(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, pp);
                    tppe.setProvenienzaVincolo(provenienzaVincolo);
                    tppe.initTitoloPPE(richiesta51);
                    
                    GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
                    
                    String codiceBanca = richiesta51.getParametriMifid().getCodiceBanca(); 
                    
                	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), true);
                	double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                	
                	if(!intersezioneVincoliFiltroCaricata) {
                		boolean caricabile = (algoritmoAssetAllocation && !areAllElementsZeroEqual(pesiTitolo) || !algoritmoAssetAllocation) &&
                		!richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().
                		contains(codiceCompleto) && isTitoloCollocabilePerBancaRete(tppe, codiceBanca);
                		
                		if(caricabile) {
                			richiesta51.getIntersezioneMantTitoliSet1().add(codiceCompleto);
                		}
                		if(!isPresente(richiesta51, codiceCompleto) && caricabile) {
                			richiesta51.getIntersezioneTitoliSet1().add(codiceCompleto);
                			richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, tppe);
                		}
                	} else {
                		//Ho almeno due set di titoli
                		richiesta51.setAlmenoDueVincoliFiltro(true);
                		boolean caricabile = (algoritmoAssetAllocation && !areAllElementsZeroEqual(pesiTitolo) || !algoritmoAssetAllocation) &&
                		!richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().
                		contains(codiceCompleto) && isTitoloCollocabilePerBancaRete(tppe, codiceBanca);
                		if(caricabile) {
                			richiesta51.getIntersezioneMantTitoliSet2().add(codiceCompleto);
                		}
                		if(richiesta51.getMvPtfO().get(codiceCompleto) == null && caricabile) {
                			richiesta51.getIntersezioneTitoliSet2().add(codiceCompleto);
                		} 
                	}
                    
                }
            }
        }
        richiesta51.setIntersezioneVincoliFiltroCaricata(true);
        if(richiesta51.isAlmenoDueVincoliFiltro()) {
        	//Effettuo l'intersezione dei set dei titoli dei vincoli filtro
        	richiesta51.getIntersezioneTitoliSet1().retainAll(richiesta51.getIntersezioneTitoliSet2());
        	richiesta51.getIntersezioneTitoliSet2().clear();
        	//Uguale per i titoli che possono essere in mantengo
        	richiesta51.getIntersezioneMantTitoliSet1().retainAll(richiesta51.getIntersezioneMantTitoliSet2());
        	richiesta51.getIntersezioneMantTitoliSet2().clear();
        }
    }


    public Map<String, Set<Vincolo>> determinaVincoliFiltroNonPerIsin(Richiesta51 richiesta51, List<? extends Vincolo> list) {
        return determinaVincoliFiltro(richiesta51, list, null);
    }

    public Map<String, Set<Vincolo>> determinaVincoliFiltroPerIsin(Richiesta51 richiesta51, List<? extends Vincolo> list) {
        return determinaVincoliFiltro(richiesta51, list, "ISIN");
    }

    /**
     * Determina la mappa dei vincoli filtro
     * @param richiesta51 - la richiesta
     * @param list - la lista dei vincoli di cui cercare i vincoli filtro
     * @param tipoAttributo - il tipo di attributo, "ISIN" se devo cercare solo per isin,
     * altrimenti qualsiasi altro attributo
     * @return la mappa dei vincoli filtro, in cui la chiave e' il tipo di attributo (ISIN o tipo attributo diverso da ISIN),
     * esso e' uguale al passato per parametro
     */
    private Map<String, Set<Vincolo>> determinaVincoliFiltro(Richiesta51 richiesta51, List<? extends Vincolo> list, String tipoAttributo) {
        //mappa con: chiave ISIN o attributo; set vincoli afferenti
        Map<String, Set<Vincolo>> mappaVincoli = new HashMap<String, Set<Vincolo>>();
        for(Vincolo vincolo : list) {
            if(vincolo.getMax()==vincolo.getMin() && vincolo.getUnita().equalsIgnoreCase("PERC")) {
                String attributo = vincolo.getItems().get(0).getAttributo();
                if(tipoAttributo != null && tipoAttributo.equalsIgnoreCase("ISIN")) {
                    if(attributo.equalsIgnoreCase(tipoAttributo)) {
                        if(!mappaVincoli.containsKey(attributo)) {
                            mappaVincoli.put(attributo, new HashSet<Vincolo>());
                        }
                        mappaVincoli.get(attributo).add(vincolo);
                    }
                } else {
                    if(!attributo.equalsIgnoreCase("ISIN")) {
                        if(!mappaVincoli.containsKey(attributo)) {
                            mappaVincoli.put(attributo, new HashSet<Vincolo>());
                        }
                        mappaVincoli.get(attributo).add(vincolo);
                    }
                }
            }
        }
        
        /*
         * Vincoli Filtro semplificati (min e max sono uguali, unita' = PERC) 
         */
        Map<String, Set<Vincolo>> mappaVincoliFiltro = new HashMap<String, Set<Vincolo>>();
        for(String key : mappaVincoli.keySet()) {
            //SE SOMMA PESI = 1
            BigDecimal sommaPesi = BigDecimal.valueOf(0);
            for(Vincolo vincoloFiltro : mappaVincoli.get(key)) {
                sommaPesi = sommaPesi.add(BigDecimal.valueOf(vincoloFiltro.getMin()));
            }
            if(sommaPesi.compareTo(BigDecimal.ONE) == 0) {
                mappaVincoliFiltro.put(key,  mappaVincoli.get(key));
            }
        }
        
        /*
         * Vincoli Filtro euro NEW  (min e max sono uguali, unita' = EURO)
         */  
        Map<String, Set<Vincolo>> mappaVincoliFiltroEuroNew = determinaVincoliFiltroEuroNew(richiesta51, list, tipoAttributo);
        /*
         * Vincoli Filtro euro DELTA (min e max sono uguali, unita' = EURO)
         */  
        Map<String, Set<Vincolo>> mappaVincoliFiltroEuroDelta = determinaVincoliFiltroEuroDelta(richiesta51, list, tipoAttributo);
        
        for(Iterator euroNewIterator = mappaVincoliFiltroEuroNew.keySet().iterator(); euroNewIterator.hasNext();) {
            String key = (String) euroNewIterator.next();
            mappaVincoliFiltro.put(key,  mappaVincoliFiltroEuroNew.get(key));
        }
        for(Iterator euroDeltaIterator = mappaVincoliFiltroEuroDelta.keySet().iterator(); euroDeltaIterator.hasNext();) {
            String key = (String) euroDeltaIterator.next();
            mappaVincoliFiltro.put(key,  mappaVincoliFiltroEuroDelta.get(key));
        }
        
        return mappaVincoliFiltro;
    }

    /**
     * Determina la mappa dei vincoli filtro euro new
     * @param richiesta - la richiesta, non vuota
     * @param list - la lista dei vincoli di cui cercare i vincoli filtro
     * @param tipoAttributo - il tipo di attributo, "ISIN" se devo cercare solo per isin,
     * altrimenti qualsiasi altro attributo
     * @return la mappa dei vincoli filtro, in cui la chiave e' il tipo di attributo (ISIN o tipo attributo diverso da ISIN),
     * esso e' uguale al passato per parametro
     */
    private Map<String, Set<Vincolo>> determinaVincoliFiltroEuroNew(Richiesta51 richiesta, List<? extends Vincolo> list, String tipoAttributo) {
        //mappa con: chiave ISIN o attributo; set vincoli afferenti
        Map<String, Set<Vincolo>> mappaVincoli = new HashMap<String, Set<Vincolo>>();
        //tengo conto dell'importo investibile
        double ii = richiesta.getParametriPicking().getImportoInvestibile();
        for(Vincolo vincolo : list) {
            
            if(vincolo.getMax()==vincolo.getMin() && vincolo.getUnita().equalsIgnoreCase("EURO") && ((VincoloEsteso) vincolo).getTipo().equalsIgnoreCase("NEW")) {
                String attributo = vincolo.getItems().get(0).getAttributo();
                if(tipoAttributo != null && tipoAttributo.equalsIgnoreCase("ISIN")) {
                    if(attributo.equalsIgnoreCase(tipoAttributo)) {
                        if(!mappaVincoli.containsKey(attributo)) {
                            mappaVincoli.put(attributo, new HashSet<Vincolo>());
                        }
                        mappaVincoli.get(attributo).add(vincolo);
                    }
                } else {
                    if(!attributo.equalsIgnoreCase("ISIN")) {
                        if(!mappaVincoli.containsKey(attributo)) {
                            mappaVincoli.put(attributo, new HashSet<Vincolo>());
                        }
                        mappaVincoli.get(attributo).add(vincolo);
                    }
                }
            }
        }
        
        /*
         * Vincoli Filtro semplificati (min e max #NEW sono uguali, unita' = EURO) 
         */
        Map<String, Set<Vincolo>> mappaVincoliFiltro = new HashMap<String, Set<Vincolo>>();
        for(String key : mappaVincoli.keySet()) {
            //calcolo somma dei pesi
            BigDecimal sommaPesi = BigDecimal.valueOf(0);
            for(Vincolo vincoloFiltro : mappaVincoli.get(key)) {
                sommaPesi = sommaPesi.add(BigDecimal.valueOf(vincoloFiltro.getMin()));
            }
            
            if(sommaPesi.doubleValue() == ii) {
                //aggiungo il vincolo ridotto
                mappaVincoliFiltro.put(key,  mappaVincoli.get(key));
            }
        }
        
        return mappaVincoliFiltro;
    }

    
    /**
     * Determina la mappa dei vincoli filtro euro delta
     * @param richiesta - la richiesta, non vuota
     * @param list - la lista dei vincoli di cui cercare i vincoli filtro
     * @param tipoAttributo - il tipo di attributo, "ISIN" se devo cercare solo per isin,
     * altrimenti qualsiasi altro attributo
     * @return la mappa dei vincoli filtro, in cui la chiave e' il tipo di attributo (ISIN o tipo attributo diverso da ISIN),
     * esso e' uguale al passato per parametro
     */
    private Map<String, Set<Vincolo>> determinaVincoliFiltroEuroDelta(Richiesta51 richiesta, List<? extends Vincolo> list, String tipoAttributo) {
        //mappa con: chiave ISIN o attributo; set vincoli afferenti
        Map<String, Set<Vincolo>> mappaVincoli = new HashMap<String, Set<Vincolo>>();
        //tengo conto dell'importo investibile
        double ii = richiesta.getParametriPicking().getImportoInvestibile();
        double ctvM = richiesta.getCtvMantengo();
        BigDecimal delta = BigDecimal.valueOf(ii).subtract(BigDecimal.valueOf(ctvM)).max(BigDecimal.valueOf(0));
        for(Vincolo vincolo : list) {
            if(vincolo.getMax()==vincolo.getMin() && vincolo.getUnita().equalsIgnoreCase("EURO") && ((VincoloEsteso) vincolo).getTipo().equalsIgnoreCase("DELTA") ) {
                String attributo = vincolo.getItems().get(0).getAttributo();
                if(tipoAttributo != null && tipoAttributo.equalsIgnoreCase("ISIN")) {
                    if(attributo.equalsIgnoreCase(tipoAttributo)) {
                        if(!mappaVincoli.containsKey(attributo)) {
                            mappaVincoli.put(attributo, new HashSet<Vincolo>());
                        }
                        mappaVincoli.get(attributo).add(vincolo);
                    }
                } else {
                    if(!attributo.equalsIgnoreCase("ISIN")) {
                        if(!mappaVincoli.containsKey(attributo)) {
                            mappaVincoli.put(attributo, new HashSet<Vincolo>());
                        }
                        mappaVincoli.get(attributo).add(vincolo);
                    }
                }
            }
        }
        
        /*
         * Vincoli Filtro semplificati (min e max #DELTA sono uguali, unita' = EURO) 
         */
        Map<String, Set<Vincolo>> mappaVincoliFiltro = new HashMap<String, Set<Vincolo>>();
        for(String key : mappaVincoli.keySet()) {
            //calcolo somma dei pesi
            BigDecimal sommaPesi = BigDecimal.valueOf(0);
            for(Vincolo vincoloFiltro : mappaVincoli.get(key)) {
                sommaPesi = sommaPesi.add(BigDecimal.valueOf(vincoloFiltro.getMin()));
            }
            
            if(sommaPesi.doubleValue() == delta.doubleValue()) {
                //aggiungo il vincolo ridotto
                mappaVincoliFiltro.put(key,  mappaVincoli.get(key));
            }
        }
        
        return mappaVincoliFiltro;
    }

    /**
     * Determina la mappa dei vincoli non filtro non per isin
     * @param vincoli - l'insieme dei vincoli da analizzare
     * @return la mappa dei vincoli, in cui la chiave e' il tipo di attributo (diverso da ISIN)
     */
    private Map<String, Set<Vincolo>> determinaVincoliNonFiltroNonPerIsin(Set<? extends Vincolo> vincoli) {
        //mappa con: chiave attributo diverso da ISIN; set vincoli afferenti
        Map<String, Set<Vincolo>> mappaVincoli = new HashMap<String, Set<Vincolo>>();
        for(Iterator vincoloIterator = vincoli.iterator(); vincoloIterator.hasNext();) {
            Vincolo v = (Vincolo) vincoloIterator.next();
            String attributo = v.getItems().get(0).getAttributo();
            if(attributo != null && !attributo.equalsIgnoreCase("ISIN")) {
                if(!mappaVincoli.containsKey(attributo)) {
                    mappaVincoli.put(attributo, new HashSet<Vincolo>());
                }
                mappaVincoli.get(attributo).add(v);
            }
        }
        
        /*
         * Vincoli NON filtro semplificati
         */
        Map<String, Set<Vincolo>> mappaVincoliFiltro = new HashMap<String, Set<Vincolo>>();
        for(String key : mappaVincoli.keySet()) {
            mappaVincoliFiltro.put(key,  mappaVincoli.get(key));
        }
        
        return mappaVincoliFiltro;
    }

    /**
     * Determina l'insieme dei prodotti che soddisfano il vincolo filtro indicato
     * 
     * @param conditions le conditions che identificano il vincolo
     * @param prodottiMap l'insieme da cui derivare i prodotti (e' la mappa di partenza)
     * @return l'insieme dei prodotti che soddisfano il vincolo
     */
    public Map<ParametriProdottoKey, ParametriProdotto> determinaProdottiDaVincoloFiltroNonPerIsin(Map<String, Set<String>> conditions, Map<ParametriProdottoKey, ParametriProdotto> prodottiMap) {
        if(mappaCacheDaVincoliFiltro.containsKey(conditions)) {
            return mappaCacheDaVincoliFiltro.get(conditions);
        }
        Set<ParametriProdottoKey> keys = prodottiMap.keySet();
        Map<ParametriProdottoKey, ParametriProdotto> prodottiSelezionati = new HashMap<ParametriProdottoKey, ParametriProdotto>();
        
        for(ParametriProdottoKey ppk : keys) {
            ParametriProdotto parametriProdotto = prodottiMap.get(ppk);
            if(isSelectable(parametriProdotto, conditions)) {
                prodottiSelezionati.put(ppk, parametriProdotto);
            }
        }
        mappaCacheDaVincoliFiltro.put(conditions, prodottiSelezionati);
        return prodottiSelezionati;
    }
    
    /**
     * Determina l'insieme dei prodotti che soddisfano il vincolo non filtro indicato
     * 
     * @param conditions le conditions che identificano il vincolo
     * @param prodottiMap l'insieme da cui derivare i prodotti (e' la mappa di partenza)
     * @return l'insieme dei prodotti che soddisfano il vincolo
     */
    public Map<ParametriProdottoKey, ParametriProdotto> determinaProdottiDaVincoloNonFiltroNonPerIsin(Map<String, Set<String>> conditions, Map<ParametriProdottoKey, ParametriProdotto> prodottiMap) {
        if(mappaCacheDaVincoliNonFiltro.containsKey(conditions)) {
            return mappaCacheDaVincoliNonFiltro.get(conditions);
        }
        Set<ParametriProdottoKey> keys = prodottiMap.keySet();
        Map<ParametriProdottoKey, ParametriProdotto> prodottiSelezionati = new HashMap<ParametriProdottoKey, ParametriProdotto>();
        
        for(ParametriProdottoKey ppk : keys) {
            ParametriProdotto parametriProdotto = prodottiMap.get(ppk);
            if(isSelectable(parametriProdotto, conditions)) {
                prodottiSelezionati.put(ppk, parametriProdotto);
            }
        }
        mappaCacheDaVincoliNonFiltro.put(conditions, prodottiSelezionati);
        return prodottiSelezionati;
    }

    /**
     * Determina l'insieme dei prodotti che soddisfano i vincoli per isin forniti in input
     * 
     * @param vincoli l'insieme dei vincoli per isin
     * @return l'insieme dei prodotti ricercati
     */
    public Map<ParametriProdottoKey, ParametriProdotto> determinaProdottiDaVincoloPerIsin(Set<Vincolo> vincoli) {
        Map<ParametriProdottoKey, ParametriProdotto> prodottiSelezionati = new HashMap<ParametriProdottoKey, ParametriProdotto>();
        for(Iterator vincoloIterator = vincoli.iterator(); vincoloIterator.hasNext();) {
            Vincolo vincolo = (Vincolo) vincoloIterator.next();
            List<ItemVincolo> listItem = vincolo.getItems();
            for(Iterator itemIterator = listItem.iterator(); itemIterator.hasNext();) {
                ItemVincolo itemVincolo = (ItemVincolo) itemIterator.next();
                if("ISIN".equalsIgnoreCase(itemVincolo.getAttributo())) {
                    //il valore puo' contenere piu' codici in disgiunzione
                    String[] codiciTitolo = itemVincolo.getValore().split(PPEVariablesI.DISGIUNZIONE.getValue());
                    for(int i=0; i<codiciTitolo.length; i++) {
                        String codice = codiciTitolo[i];
                        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
                        if(pp!=null) {
                            prodottiSelezionati.put(pp.getId(), pp);
                        }
                    }
                }
            }
        }
        return prodottiSelezionati;
    }
    
    
    /**
     * Determina l'insieme dei prodotti che soddisfano i vincoli non filtro non per isin forniti in input
     * 
     * @param vincoli l'insieme dei vincoli non filtro non per isin
     * @return l'insieme dei prodotti ricercati
     */
    public Map<ParametriProdottoKey, ParametriProdotto> determinaProdottiDaVincoloNonFiltroNonPerIsin(Set<Vincolo> vincoli) {
    	Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = GestoreProdotti.getInstance().getProdottiMapRidotto();
    	Map<ParametriProdottoKey, ParametriProdotto> prodottiSelezionati = new HashMap<ParametriProdottoKey, ParametriProdotto>();
    	Map<String, Set<Vincolo>> vincoliNonFiltroNonPerIsin = determinaVincoliNonFiltroNonPerIsin(vincoli);
    	for(Iterator iter = vincoliNonFiltroNonPerIsin.keySet().iterator(); iter.hasNext();) {
    		String key = (String) iter.next();
    		Map<String, Set<String>> conditions = lmcf(key, vincoli);
        	Map<ParametriProdottoKey, ParametriProdotto> prodottiDaVincoliFiltro = 
        		determinaProdottiDaVincoloNonFiltroNonPerIsin(conditions, prodottiMap);
        	prodottiSelezionati.putAll(prodottiDaVincoliFiltro);
    	}
        return prodottiSelezionati;
    }


	/* 
	 * Load dal portafoglio target.
	 */
	@Override 
	public void ldp(Richiesta51 richiesta51,
			ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) {
		
	}
	
	/**
	 * Load del dominio dai vincoli strategia
	 */
	@Override
	public void ldpvs(Richiesta51 richiesta51,
			ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		Strategia strategia = richiesta51.getStrategiaEffettiva(); 
		List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
		listaVincoliStrategia = strategia.getVincoli();
		
		caricaDominioDaVincoliFiltro(listaVincoliStrategia, richiesta51, listaTitoliPPE, 1);
		
	}
	
	/**
	 * Load del dominio dai vincoli di richiesta
	 */
	@Override 
	public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		
		List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;
		caricaDominioDaVincoliFiltro(richiesta51.getVincoli(), richiesta51, listaTitoliPPE, 0);
	}
	
	
	/**
	 * Da determinare in base al dataflow definitivo
	 */
	public void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String attributo, String valore) {
	}
	/**
	 * Load dal portafoglio in essere del cliente
	 * @param listaTitoliPPE - lista dei titoli caricati, a cui si aggiungono i titoli in mantengo
	 */
	@Override 
	public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		for (Saldo saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale();
			String codiceTitoloCompleto = saldo.getCodiceCompleto();
			double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceTitoloCompleto);
			/*
			 * Registro il titolo come presente nel ptf in essere
			 */
			richiesta51.getTitoliInPtfInEssere().add(codiceTitoloCompleto);
			double ctv = saldo.getCtv();
			/*
			 * Registro il ctv originale del titolo
			 */
			richiesta51.getCtvTitoliInPtfInEssere().put(codiceTitoloCompleto, ctv);
			/*
			 * Registro il saldo originale del ptf in essere
			 */
			richiesta51.getSaldiInPtfInEssere().put(codiceTitoloCompleto, saldo);
			SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceTitoloCompleto, ptfInEssereDelta.getSaldi());
			/*
			 * Il titolo non e' presente nel portafoglio di delta: non viene caricato
			 */
			if(saldoDelta == null) {
				continue;
			}
			double ctvDelta = saldoDelta.getCtv();
			/*
			 * Titolo disinvestito completamente: va escluso
			 */
			if(!Double.isNaN(ctvDelta) && (ctv+ctvDelta)<=0) {
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceTitoloCompleto);
			}
			
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceTitoloCompleto);
			/*
			 * Vengono caricati solo i titoli:
			 * - di cui ctv assoluto del nuovo ptf e' positivo
			 * - oppure di cui non ho info sul ctv delta e che hanno un vincolo percentuale positivo
			 */
			if (!Double.isNaN(ctvDelta) && (ctv + ctvDelta) > 0 || Double.isNaN(ctvDelta) && percVinc != null && percVinc>0) {
				/*
				 * Se il codice (catalogo o completo) fa parte di quelli con vincolo di esclusione
				 * da richiesta o strategia, genero eccezione
				 */
				String codCat = saldo.getCodiceCatalogo();
				String codTst = codiceTitoloCompleto.equalsIgnoreCase(codCat) ? codCat : codiceTitoloCompleto;
				if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codTst)) {
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
				}
				
				ParametriProdotto pp = getParametriProdottoFromValore(saldo.getCodiceCompleto());
				if(pp==null) {
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
					continue;
				}
				String codiceRischio = pp.getId().getCodiceAdeguatezza();
				if (GestoreTitoli.getInstance().isStrumentoRischio(codiceRischio)) {
					TitoloPPE titoloPPE = new TitoloPPE(codiceTitoloCompleto, indiceOrizzonteTemporale, percMinAllocazione, pp);
					titoloPPE.setProvenienzaVincolo(0);
					titoloPPE.initTitoloPPE(richiesta51, saldo);
					/*
					 * Se il titolo e' gia' stato caricato, non lo aggiungo a quelli presenti
					 */
					if(!isPresente(richiesta51, codiceTitoloCompleto)) {
						double percMinMax = !Double.isNaN(ctvDelta) ? ((ctv+ctvDelta)/importoInvestibile) : percVinc;
						richiesta51.getMantengoTitoliSet().add(codiceTitoloCompleto);
						richiesta51.getTitoliCaricatiPreIntersezione().put(codiceTitoloCompleto, titoloPPE);
						listaTitoliPPE.add(titoloPPE);
						richiesta51.getTitoliCaricati().add(titoloPPE.getCodice());
						GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceTitoloCompleto, percMinMax);
						richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo()+1);
						richiesta51.getListaTitoliInMantengo().add(titoloPPE);
					}
				} else {
					/* 
					 * Titolo non di rischio: si genera eccezione
					 */
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_MAN_NO_RISK);
				}
			}
			
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
		}
		
	}
	
	/**
	 * Costruisce la lista dei titoli con vincolo di esclusione presenti nei vincoli di richiesta e di strategia
	 */
	@Override
	public void lte(Richiesta51 richiesta) {
		
		List<Vincolo> vincoli = richiesta.getVincoli();
		
		List<VincoloEsteso> vincoliStrategia = richiesta.getStrategiaEffettiva().getVincoli();
		List<Vincolo> vincoliRichiestaStrategia = new ArrayList<Vincolo>();
		vincoliRichiestaStrategia.addAll(vincoliStrategia);
		vincoliRichiestaStrategia.addAll(vincoli);
		Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
		richiesta.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
		if(logger.isDebugEnabled()) {
			logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: " + titoliDaEscludereInRichiestaStrategia.toString());
		}
	}
	
	private Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli) {
		Set<String> titoliDaEscludere = new HashSet<String>();
		Map<ParametriProdottoKey, ParametriProdotto> prodottiMapRidotto = GestoreProdotti.getInstance().getProdottiMapRidotto();
        boolean escluso = false;
		int numEsclusi = 0;
		for(Vincolo vincolo : vincoli) {
			if(GestoreVincoliAbstract.getInstance().isVEscl(vincolo)) {
				List<ItemVincolo> items = vincolo.getItems();
				for(ItemVincolo itemVincolo : items) {
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
					if((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length()==0) 
							&& (valore != null && valore.trim().length()!=0)) {
						titoliDaEscludere.add(valore);
                        escluso = true;
					}
				}
                if(escluso) {
                    numEsclusi = numEsclusi + 1;
                    escluso = false;
                }
			} 
		}
		
		if(numEsclusi<vincoli.size()) {
			for(Iterator<ParametriProdottoKey> prodottoIterator = prodottiMapRidotto.keySet().iterator(); prodottoIterator.hasNext();) {
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(prodottoIterator.next());
				if(pp == null) {
					continue;
				}
				String codiceCompleto = getCodiceCompletoFromParametriProdotto(pp.getId());
				String codiceCatalogo = determinaCodiceCatalogoDaCodiceCompleto(codiceCompleto);
				for(Vincolo vincolo : vincoli) {
					if(GestoreVincoliAbstract.getInstance().isVEscl(vincolo)) {
						List<ItemVincolo> items = vincolo.getItems();
						for(ItemVincolo itemVincolo : items) {
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							if(!(attributo == null || "ISIN".equalsIgnoreCase(attributo)) 
									&& (valore != null && valore.trim().length()!=0)) {
								/*
								 * Se le condizioni del vincolo sono congiunte/disgiunte si determinano
								 * i prodotti selezionabili tramite le conditions, altrimenti con il singolo attributo
								 */
								if(attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || 
										valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || 
										valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
									Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
									vincoloConditions.add(vincolo);
									Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);

									if(isSelectable(pp, conditions)) {
										titoliDaEscludere.add(codiceCatalogo);
									}
								} else {
									if(pp.isSelectable(attributo, valore)) {
										titoliDaEscludere.add(codiceCatalogo);
									}

								}
							}
						}
					}
				}
			}
		}

		return titoliDaEscludere;
	}
	
	/**
	 * Ritorna true se il codice catalogo del saldo esiste in anagrafica, false altrimenti
	 */
	@Override
	public boolean isTinCat(SaldoSuitability saldo) {
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		if(GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk) != null) {
			return true;
		}

		return false;
	}
	
	/**
	 * Ritorna true se il codice completo esiste sia in anagrafica che in catalogo, false altrimenti
	 * Visto che prende i parametri prodotto da anagrafica, deve esistere anche in prodotti.
	 */
	@Override
	public boolean isTinCat(String codiceCompleto) {
		if(codiceCompleto == null) {
			return false;
		}
		ParametriProdotto pp = getParametriProdottoFromValore(codiceCompleto);
		if(pp != null) {
			ParametriProdottoKey ppk = pp.getId();
			if(GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk) != null) {
				return true;
			}
		
		}
		
		return false;
	}
	
	/**
	 * Rimuove dalla lista i titoli, non presenti in MvPtfO, non collocabili per la banca/rete della richiesta
	 */
	@Override
	public void etncbr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		for(Iterator<? extends TitoloType> titoloIterator = listaTitoli.iterator(); titoloIterator.hasNext();) {
			TitoloPPE titolo = (TitoloPPE) titoloIterator.next();
			if(!richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
				String codiceBanca = richiesta51.getParametriMifid().getCodiceBanca();
				if(!isTitoloCollocabilePerBancaRete(titolo, codiceBanca)) {
					titoloIterator.remove();
				} 
			}
		}
	}
	
	/**
	 * Ritorna true se il titolo e' collocabile per la rete passata, false altrimenti
	 * @param titolo - il titolo
	 * @param codiceBanca - il codice banca
	 * @return true se il titolo e' collocabile per la rete, false altrimenti
	 */
	public boolean isTitoloCollocabilePerBancaRete(TitoloPPE titolo, String codiceBanca) {
		String[] codiciBancaSplitted = codiceBanca.split(PPEVariablesI.DISGIUNZIONE.getValue());
        for(int i=0; i<codiciBancaSplitted.length; i++) {
        	if(Integer.parseInt(codiciBancaSplitted[i]) == getParametriProdottoFromValore(titolo.getCodice()).getRete()) {
        		return true;
        	}
        }
        return false;
	}
	
    /**
     * Riduce il dominio dei titoli in base all'asset allocation del ptf modello,
     * mantenendo i titoli necessari a soddisfare le componenti dei vincoli
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<? extends TitoloType> etap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
        final int MAX_NUM_PRODOTTI = PPEVariablesI.MAX_NUM_PRODOTTI_PER_RIDUZIONE_DOMINIO.intValue();
        if (!richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue()) && 
                richiesta51.getPtfModello() != null && listaTitoli.size() > MAX_NUM_PRODOTTI) {
            final double PERC_BILANCIATI = PPEVariablesI.PERC_BILANCIATI_PER_RIDUZIONE_DOMINIO.doubleValue();
            
            List<TitoloPPE> listaTitoliNonPuri = richiesta51.getListaTitoliNonPuri();
            List<TitoloPPE> listaTitoliPuriSignificativi = richiesta51.getListaTitoliPuriSignificativi();
            /*
             * La lista listaTitoliPuriSignificativiPerAC contiene i titoli puri divisi per asset class
             */
            List<List<TitoloPPE>> listaTitoliPuriSignificativiPerAC = richiesta51.getListaTitoliPuriSignificativiPerAC();
            if(logger.isDebugEnabled()) {
            	logger.debug("Lista dei titoli non puri: " + listaTitoliNonPuri.toString());
            	logger.debug("Lista dei titoli puri significativi: " + listaTitoliPuriSignificativi.toString());
            	logger.debug("Lista dei titoli puri ordinati per AC: " + listaTitoliPuriSignificativiPerAC.toString());
            }
            List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
            AssetAllocation assetAllocationPtfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta51.getPtfModello());
            double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
            /*
             * Aggiunge alla lista solo una quota di titoli puri
             */
            int maxNumTitoliPuri = (int) Math.round(MAX_NUM_PRODOTTI - Math.min(MAX_NUM_PRODOTTI*PERC_BILANCIATI, listaTitoliNonPuri.size()));
            for(int i = 0; i < listaTitoliPuriSignificativiPerAC.size(); i++) {
                List<TitoloPPE> listaAC = listaTitoliPuriSignificativiPerAC.get(i);
                /*
                 * Ordino la lista per priorita' commerciale decrescente
                 */
                Collections.sort(listaAC, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return -Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale());
                    }
                });
                int toIndex = (int) Math.min(listaAC.size(), Math.round(pesiPtfModello[i]*maxNumTitoliPuri));
                if(logger.isDebugEnabled()) {
                	String titoliPuriAggiunti = "";
                	List<TitoloPPE> lista = listaAC.subList(0, toIndex);
                	if(lista != null) {
                		for(Iterator iterator = lista.iterator(); iterator.hasNext();) {
                    		TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                    		titoliPuriAggiunti = titoliPuriAggiunti + titoloPPE.getCodice() + " "; 
                    	}
                	}
                	logger.debug("Titoli puri aggiunti: " + titoliPuriAggiunti);
                }
                /*
                 * Aggiungo i titoli puri della stessa macroclasse in percentuale
                 */
                nuovaListaTitoli.addAll(listaAC.subList(0, toIndex));
            }
            /*
             * Aggiungo i titoli non puri se servono per completare la lista
             */
            if(nuovaListaTitoli.size() < MAX_NUM_PRODOTTI && listaTitoliNonPuri.size() > MAX_NUM_PRODOTTI - nuovaListaTitoli.size()) {
                /*
                 * Calcolo il tev full di ogni titolo non puro rispetto al ptf modello
                 */
				for(TitoloPPE titoloNonPuro : listaTitoliNonPuri) {
					ParametriProdotto pp = getParametriProdottoFromValore(titoloNonPuro.getCodice());
					List<String> scenari = PAAEngineVariablesI.numScenariPerStepsUryasev.getVectorValues();
					Integer numScenari = null;
					try {
						numScenari = Integer.parseInt(scenari.get(0));
					} catch (Exception e) {
						e.printStackTrace();
					}
					double tevFull = GestoreAderenza.getInstance().getTevFull(pp, assetAllocationPtfModello, numScenari);
					if(Double.isNaN(tevFull)) {
						tevFull = Double.MAX_VALUE;
					}
					titoloNonPuro.setTevFull(tevFull);
				}
				/*
				 * Ordino per tev full crescente, a parita' per priorita' commerciale decrescente
				 */
                Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return -Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale());
                    }
                });
                Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return Double.compare(o1.getTevFull(), o2.getTevFull());
                    }
                });
                
                if(logger.isDebugEnabled()) {
                	String titoliNonPuriAggiunti = "";
                	List<TitoloPPE> lista = listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size());
                	if(lista != null) {
                		for(Iterator iterator = lista.iterator(); iterator.hasNext();) {
                    		TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                    		titoliNonPuriAggiunti = titoliNonPuriAggiunti + titoloPPE.getCodice() + " "; 
                    	}
                	}
                	logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
                }
                
                nuovaListaTitoli.addAll(listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size()));
            } else if(listaTitoliPuriSignificativi.size() < MAX_NUM_PRODOTTI) { 
                /*
                 * Aggiungo tutti i titoli non puri
                 */        
            	if(logger.isDebugEnabled()) {
                	String titoliNonPuriAggiunti = "";
                	if(listaTitoliNonPuri != null) {
                		for(Iterator iterator = listaTitoliNonPuri.iterator(); iterator.hasNext();) {
                    		TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                    		titoliNonPuriAggiunti = titoliNonPuriAggiunti + titoloPPE.getCodice() + " "; 
                    	}
                	}
                	logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
                }
                nuovaListaTitoli.addAll(listaTitoliNonPuri);
            }
            
            
            /*
             * Aggiungo i titoli in mantengo
             */
            if(richiesta51.getListaTitoliInMantengo()!=null && richiesta51.getListaTitoliInMantengo().size() > 0) {
            	if(logger.isDebugEnabled()) {
                	String titoliInMantengoAggiunti = "";
                	if(listaTitoliNonPuri != null) {
                		for(Iterator iterator = richiesta51.getListaTitoliInMantengo().iterator(); iterator.hasNext();) {
                    		TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                    		titoliInMantengoAggiunti = titoliInMantengoAggiunti + titoloPPE.getCodice() + " "; 
                    	}
                	}
                	logger.debug("Titoli in mantengo aggiunti: " + titoliInMantengoAggiunti);
                }
                nuovaListaTitoli.addAll(richiesta51.getListaTitoliInMantengo());
            }
            
            /*
             * Verifico che la nuova lista contenga, per ogni componente vincolo filtro, un numero sufficiente di titoli
             */
            Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin = 
                richiesta51.getMappaTitoliPerComponenteVincoloFiltroNonPerIsin();
            Set<Map<String,Set<String>>> conditionsSet = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.keySet();
            for(Map<String,Set<String>> conditions : conditionsSet) {
                List<TitoloPPE> listaTitoliConditions = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.get(conditions);
                int contatore = 0;
                /*
                 * Verifico presenza
                 */
                for(TitoloPPE titoloPPE : listaTitoliConditions) {
                    if(contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                        break;
                    }
                    if(nuovaListaTitoli.contains(titoloPPE)) {
                        contatore++;
                    }
                }
                
                /*
                 * Se non sono presenti a sufficienza, ne inserisco tanti fino a raggiungere la % obiettivo
                 */
                if(contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                    for (TitoloPPE titoloConditions : listaTitoliConditions) {
                    	ParametriProdotto pp = getParametriProdottoFromValore(titoloConditions.getCodice());
                    	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                    	double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza8(richiesta51, aa, assetAllocationPtfModello);
    					titoloConditions.setAderenza(aderenza);
                    }
                    //I titoli si ordinano per aderenza decrescente
                    Collections.sort(listaTitoliConditions, new Comparator<TitoloPPE>() {
                        @Override
                        public int compare(TitoloPPE o1, TitoloPPE o2) {
                            return -Double.compare(o1.getAderenza(), o2.getAderenza());
                        }
                    });
                    
                    double minDaVincolo = richiesta51.getMappaComponentiVincoloFiltroNonPerIsin().get(conditions).getMin();
                    int numTitoliDaAggiungere = (int) Math.max(0, (Math.round(minDaVincolo*MAX_NUM_PRODOTTI)-contatore));
                    if (numTitoliDaAggiungere > 0) {
                        /*
                         * Aggiungo i primi numTitoliDaAggiungere della lista se non sono gia' presenti
                         */
                        String titoliAggiuntiPerPresenzaComponenteVincoloFiltro = "";
                        int numTitoliAggiunti = 0;
                        for (int i = 0; i < listaTitoliConditions.size() && numTitoliAggiunti < numTitoliDaAggiungere; i++) {
                            TitoloPPE titoloPPE = listaTitoliConditions.get(i);
                            if(!nuovaListaTitoli.contains(titoloPPE)) {
                            	titoliAggiuntiPerPresenzaComponenteVincoloFiltro = titoliAggiuntiPerPresenzaComponenteVincoloFiltro + titoloPPE.getCodice()+" ";
                                nuovaListaTitoli.add(titoloPPE);
                                numTitoliAggiunti++;
                            }
                        }
                        if(logger.isDebugEnabled()) {
                        	logger.debug("Titoli aggiunti per presenza componente vincolo filtro: " + titoliAggiuntiPerPresenzaComponenteVincoloFiltro);
                        }
                    }
                }
            }  
            
            
            /*
             * Controllo delle componenti vincolo filtro per isin
             */
            Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin = richiesta51.getMappaTitoliPerComponenteVincoloFiltroPerIsin();
            Set<String> keySetPerIsin = mappaTitoliPerComponenteVincoloFiltroPerIsin.keySet();
            for(String key : keySetPerIsin) {
                List<TitoloPPE> listaTitoliKey = mappaTitoliPerComponenteVincoloFiltroPerIsin.get(key);
                int contatore = 0;
                /*
                 * Verifico presenza
                 */
                for(TitoloPPE titoloPPE : listaTitoliKey) {
                    if(contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                        break;
                    }
                    if(nuovaListaTitoli.contains(titoloPPE)) {
                        contatore++;
                    }
                }
                
                /*
                 * Se non sono presenti a sufficienza, ne inserisco tanti fino a raggiungere la % obiettivo
                 */
                if(contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                    for (TitoloPPE titoloKey : listaTitoliKey) {
                    	ParametriProdotto pp = getParametriProdottoFromValore(titoloKey.getCodice());
                    	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                    	double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza8(richiesta51, aa, assetAllocationPtfModello);
    					titoloKey.setAderenza(aderenza);
                    }
                    //I titoli si ordinano per aderenza decrescente
                    Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {
                        @Override
                        public int compare(TitoloPPE o1, TitoloPPE o2) {
                            return -Double.compare(o1.getAderenza(), o2.getAderenza());
                        }
                    });
                    
                    
                    double minDaVincolo = richiesta51.getMappaComponentiVincoloFiltroPerIsin().get(key).getMin();
                    int numTitoliDaAggiungere = (int) Math.max(0, (Math.round(minDaVincolo*MAX_NUM_PRODOTTI)-contatore));
                    if (numTitoliDaAggiungere > 0) {
                        /*
                         * Aggiungo i primi numTitoliDaAggiungere della lista se non sono gia' presenti
                         */
                        String titoliAggiuntiPerPresenzaComponenteVincoloFiltro = "";
                        int numTitoliAggiunti = 0;
                        for (int i = 0; i < listaTitoliKey.size() && numTitoliAggiunti < numTitoliDaAggiungere; i++) {
                            TitoloPPE titoloPPE = listaTitoliKey.get(i);
                            if(!nuovaListaTitoli.contains(titoloPPE)) {
                            	titoliAggiuntiPerPresenzaComponenteVincoloFiltro = titoliAggiuntiPerPresenzaComponenteVincoloFiltro + titoloPPE.getCodice()+" ";
                                nuovaListaTitoli.add(titoloPPE);
                                numTitoliAggiunti++;
                            }
                        }
                        if(logger.isDebugEnabled()) {
                        	logger.debug("Titoli aggiunti per presenza componente vincolo filtro per codice: " + titoliAggiuntiPerPresenzaComponenteVincoloFiltro);
                        }
                    }
                }
            }
            
            /*
             * Controllo vincoli non filtro per isin (la lista deve possedere i titoli soddisfacenti quel vincolo)
             */
            Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin = richiesta51.getTitoliPerVincoloNonFiltroPerIsin();
            Set<Vincolo> keySetNonFiltroPerIsin = titoliPerVincoloNonFiltroPerIsin.keySet();
            for(Vincolo key : keySetNonFiltroPerIsin) {
                List<TitoloPPE> listaTitoliKey = titoliPerVincoloNonFiltroPerIsin.get(key);
                int contatore = 0;
                /*
                 * Verifico presenza
                 */
                for(TitoloPPE titoloPPE : listaTitoliKey) {
                    if(contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue()) {
                        break;
                    }
                    if(nuovaListaTitoli.contains(titoloPPE)) {
                        contatore++;
                    }
                }
                
                if(contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue()) {
                    continue;
                }
                
                for (TitoloPPE titoloKey : listaTitoliKey) {
                	ParametriProdotto pp = getParametriProdottoFromValore(titoloKey.getCodice());
                	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                	double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza8(richiesta51, aa, assetAllocationPtfModello);
					titoloKey.setAderenza(aderenza);
                }
                //I titoli si ordinano per aderenza decrescente
                Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return -Double.compare(o1.getAderenza(), o2.getAderenza());
                    }
                });
                
                
                double minDaVincolo = key.getMin();
                String unita = key.getUnita();
                String tipo = ((VincoloEsteso)key).getTipo();
                double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
                if("NEW".equalsIgnoreCase(tipo)) {
                	minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo/importoInvestibile : minDaVincolo;
                } else {
                	//DELTA
                	double componenteDelta = importoInvestibile - richiesta51.getCtvMantengo();
                	if(componenteDelta<=0) {
                		GestoreErroriAbstract.getInstance().generaEccezione("00");
                	}
                	minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo/componenteDelta : minDaVincolo*(componenteDelta/importoInvestibile);
                }
                
                /*
                 * Inserisco titoli fino a raggiungere la % obiettivo
                 */
                int numTitoliDaAggiungere = (int) Math.max(0, (Math.round(minDaVincolo*MAX_NUM_PRODOTTI)-contatore));
                if (numTitoliDaAggiungere > 0) {
                    /*
                     * Aggiungo i primi numTitoliDaAggiungere della lista se non sono gia' presenti
                     */
                    String titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin = "";
                    int numTitoliAggiunti = 0;
                    for (int i = 0; i < listaTitoliKey.size() && numTitoliAggiunti < numTitoliDaAggiungere; i++) {
                        TitoloPPE titoloPPE = listaTitoliKey.get(i);
                        if(!nuovaListaTitoli.contains(titoloPPE)) {
                        	titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin = titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin + titoloPPE.getCodice()+" ";
                            nuovaListaTitoli.add(titoloPPE);
                            numTitoliAggiunti++;
                        }
                    }
                    if(logger.isDebugEnabled()) {
                    	logger.debug("Titoli aggiunti per presenza vincolo non filtro per codice: " + titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin);
                    }
                }
            } 
            
            /*
             * Controllo vincoli non filtro non per isin (la lista deve possedere i titoli soddisfacenti quel vincolo)
             */
            Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroNonPerIsin = richiesta51.getTitoliPerVincoloNonFiltroNonPerIsin();
            Set<Vincolo> keySetNonFiltroNonPerIsin = titoliPerVincoloNonFiltroNonPerIsin.keySet();
            for(Vincolo key : keySetNonFiltroNonPerIsin) {
                List<TitoloPPE> listaTitoliKey = titoliPerVincoloNonFiltroNonPerIsin.get(key);
                int contatore = 0;
                /*
                 * Verifico presenza
                 */
                for(TitoloPPE titoloPPE : listaTitoliKey) {
                    if(contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_NON_PER_ISIN.intValue()) {
                        break;
                    }
                    if(nuovaListaTitoli.contains(titoloPPE)) {
                        contatore++;
                    }
                }
                
                if(contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_NON_PER_ISIN.intValue()) {
                }
                
                for (TitoloPPE titoloKey : listaTitoliKey) {
                	ParametriProdotto pp = getParametriProdottoFromValore(titoloKey.getCodice());
                	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                	double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza8(richiesta51, aa, assetAllocationPtfModello);
					titoloKey.setAderenza(aderenza);
                }
                //I titoli si ordinano per aderenza decrescente
                Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return -Double.compare(o1.getAderenza(), o2.getAderenza());
                    }
                });
                
                
                double minDaVincolo = key.getMin();
                String unita = key.getUnita();
                String tipo = ((VincoloEsteso)key).getTipo();
                double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
                if("NEW".equalsIgnoreCase(tipo)) {
                	minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo/importoInvestibile : minDaVincolo;
                } else {
                	//DELTA
                	double componenteDelta = importoInvestibile - richiesta51.getCtvMantengo();
                	if(componenteDelta<=0) {
                		GestoreErroriAbstract.getInstance().generaEccezione("00");
                	}
                	minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo/componenteDelta : minDaVincolo*(componenteDelta/importoInvestibile);
                }
                
                /*
                 * Inserisco titoli fino a raggiungere la % obiettivo
                 */
                int numTitoliDaAggiungere = (int) Math.max(0, (Math.round(minDaVincolo*MAX_NUM_PRODOTTI)-contatore));
                if (numTitoliDaAggiungere > 0) {
                    /*
                     * Aggiungo i primi numTitoliDaAggiungere della lista se non sono gia' presenti
                     */
                    String titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin = "";
                    int numTitoliAggiunti = 0;
                    for (int i = 0; i < listaTitoliKey.size() && numTitoliAggiunti < numTitoliDaAggiungere; i++) {
                        TitoloPPE titoloPPE = listaTitoliKey.get(i);
                        if(!nuovaListaTitoli.contains(titoloPPE)) {
                        	titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin = titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin + titoloPPE.getCodice()+" ";
                            nuovaListaTitoli.add(titoloPPE);
                            numTitoliAggiunti++;
                        }
                    }
                    if(logger.isDebugEnabled()) {
                    	logger.debug("Titoli aggiunti per presenza vincolo non filtro per codice: " + titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin);
                    }
                }
            }
            
            /*
             * Calcolo in quante componenti vincolo e' presente ogni titolo della nuova lista titoli
             */
            detPresTitInVinc(richiesta51, nuovaListaTitoli); 
            
            /*
             * Riordino per codice
             */
            Collections.sort(nuovaListaTitoli, new Comparator<TitoloPPE>() {
				@Override
				public int compare(TitoloPPE t1, TitoloPPE t2) {
					return t1.getCodice().compareToIgnoreCase(t2.getCodice());
				}
            });
             
            return nuovaListaTitoli;
        }
        
        return listaTitoli;
    }

    /**
     * Calcola in quante componenti vincolo e' presente ogni titolo della lista
     * @param richiesta
     * @param nuovaListaTitoli
     */
	public void detPresTitInVinc(Richiesta51 richiesta, List<TitoloPPE> nuovaListaTitoli) {
		for(Iterator titoloIterator = nuovaListaTitoli.iterator(); titoloIterator.hasNext();) {
    		TitoloPPE t = (TitoloPPE) titoloIterator.next();
    		String codice = t.getCodice();
    		int ntv = 0;
    		
    		Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin = 
                richiesta.getMappaTitoliPerComponenteVincoloFiltroNonPerIsin();
    		for(Iterator conditionsIterator = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.keySet().iterator(); 
    			conditionsIterator.hasNext();) {
    			Map<String, Set<String>> key = (Map<String, Set<String>>) conditionsIterator.next();
    			ntv = ntv + contaTit(codice, mappaTitoliPerComponenteVincoloFiltroNonPerIsin.get(key));
    		}
    		
    		Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin = richiesta.getMappaTitoliPerComponenteVincoloFiltroPerIsin();
    		for(Iterator keyPerIsinIterator = mappaTitoliPerComponenteVincoloFiltroPerIsin.keySet().iterator(); 
    			keyPerIsinIterator.hasNext();) {
    			String key = (String) keyPerIsinIterator.next();
    			ntv = ntv + contaTit(codice, mappaTitoliPerComponenteVincoloFiltroPerIsin.get(key));
    		}
    		
    		Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin = richiesta.getTitoliPerVincoloNonFiltroPerIsin();
    		for(Iterator vincoloPerIsinIterator = titoliPerVincoloNonFiltroPerIsin.keySet().iterator(); 
    			vincoloPerIsinIterator.hasNext();) {
    			Vincolo key = (Vincolo) vincoloPerIsinIterator.next();
    			ntv = ntv + contaTit(codice, titoliPerVincoloNonFiltroPerIsin.get(key));
    		}
    		
    		Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroNonPerIsin = richiesta.getTitoliPerVincoloNonFiltroNonPerIsin();
    		for(Iterator vincoloNonPerIsinIterator = titoliPerVincoloNonFiltroNonPerIsin.keySet().iterator(); 
    			vincoloNonPerIsinIterator.hasNext();) {
    			Vincolo key = (Vincolo) vincoloNonPerIsinIterator.next();
    			ntv = ntv + contaTit(codice, titoliPerVincoloNonFiltroNonPerIsin.get(key));
    		}
    		
    		/*
    		 * Setto nel relativo campo
    		 */
    		t.setNumVincTitIn(ntv);
    		
    	}
	}

	/**
	 * Controlla se un certo codice e' presente in una lista di titoli
	 * @param codice - il codice
	 * @param l - la lista
	 * @return 1 se presente, 0 altrimenti
	 */
	private int contaTit(String codice, List<TitoloPPE> l) {
		int ntv = 0;
		
		if(l!=null) {
			for(Iterator titoloLIterator = l.iterator(); titoloLIterator.hasNext();) {
    			TitoloPPE t1 = (TitoloPPE) titoloLIterator.next();
    			if(codice.equalsIgnoreCase(t1.getCodice())) {
    				ntv = ntv + 1; 	
    				return ntv;
    			}
    		}
		}
		
		return ntv;
	}
	
    
	/**
	 * Riempie la lista finale dei titoli con i titoli in mantengo e quelli in intersezione
	 */
	@Override
	public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		List<TitoloPPE> list = new ArrayList<TitoloPPE>();
		for(Iterator preIntersezioneIterator = richiesta51.getTitoliCaricatiPreIntersezione().values().iterator(); 
			preIntersezioneIterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) preIntersezioneIterator.next();
			list.add(titoloPPE);
		}
		/*
		 * Riordino per codice
		 */
		Collections.sort(list, new Comparator<TitoloPPE>() {
			@Override
			public int compare(TitoloPPE t1, TitoloPPE t2) {
				return t1.getCodice().compareToIgnoreCase(t2.getCodice());
			}
    		
    	});
		
    	for(Iterator listIterator = list.iterator(); listIterator.hasNext();) {
    		TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
    		String codiceCompleto = titoloPPE.getCodice();
    		if(richiesta51.getMantengoTitoliSet().contains(codiceCompleto) || richiesta51.getIntersezioneTitoliSet1().contains(codiceCompleto)) {
    			if(!richiesta51.getTitoliCaricati().contains(codiceCompleto)) {
    				richiesta51.getTitoliCaricati().add(codiceCompleto);
    				((List)listaTitoli).add(titoloPPE);
    				determinaListeTitoli(richiesta51, titoloPPE);
    			}
    		}
    	}
	}
	
	/**
	 * Valorizza le liste dei titoli che successivamente verranno utilizzate per effettuare controlli/aggiunte 
	 * nella riduzione del dominio
	 * @param richiesta - la richiesta
	 * @param titolo - il titolo che andra' eventualmente aggiunto alle liste
	 * @throws RiskEngineException se si verificano anomalie vincolanti a livello di richiesta
	 */
	public void determinaListeTitoli(Richiesta51 richiesta, TitoloPPE titolo) throws RiskEngineException {
        if(richiesta.getStrategiaEffettiva().getAlgoritmoPPE().equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue())) {
            /*
             * Con l'algoritmo core satellite le liste non vengono valorizzate
             */
            return;
        }

		ParametriProdotto pp = getParametriProdottoFromValore(titolo.getCodice());
    	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), true);
    	double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
    	AssetAllocation assetAllocationPtfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta.getPtfModello());
        double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
        String tipoPerPickingS = pp.getTipologiaPerPicking(); 
        int tipoPerPicking = 3; //se valore nullo
        if(tipoPerPickingS != null && !"".equalsIgnoreCase(tipoPerPickingS)) {
            tipoPerPicking = Integer.parseInt(tipoPerPickingS);
        }
        if(tipoPerPicking == 1) {
            if(isTitoloMappatoInPtfModello(pesiTitolo, pesiPtfModello)) {
                richiesta.getListaTitoliPuriSignificativi().add(titolo);
                determinaListaTitoliPuriSignificativiPerAC(richiesta, pesiPtfModello, titolo);
            }
        } else {
        	richiesta.getListaTitoliNonPuri().add(titolo);
        }
		
		if(richiesta.getStrategiaEffettiva().getAlgoritmoPPE().equalsIgnoreCase(PPEVariablesI.ALGORITMO_ASSET_ALLOCATION.getValue())) {
			
			
            Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin = 
                richiesta.getMappaTitoliPerComponenteVincoloFiltroNonPerIsin();
            Set<Map<String,Set<String>>> conditionsSet = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.keySet();
            for(Map<String,Set<String>> conditions : conditionsSet) {
                if(isSelectable(pp, conditions)) {
                	List<TitoloPPE> listaTitoli =  mappaTitoliPerComponenteVincoloFiltroNonPerIsin.get(conditions);
                	if(listaTitoli == null) {
                		listaTitoli = new ArrayList<TitoloPPE>();
                	}
                	listaTitoli.add(titolo);
                }
            }
            
            Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin = richiesta.getMappaTitoliPerComponenteVincoloFiltroPerIsin();
            Map<String, Vincolo> mappaComponentiVincoloFiltroPerIsin = richiesta.getMappaComponentiVincoloFiltroPerIsin();
            Set<String> keySetComponenti = mappaComponentiVincoloFiltroPerIsin.keySet();
            for(String key : keySetComponenti) {
            	Vincolo vincolo = mappaComponentiVincoloFiltroPerIsin.get(key);
            	if(vincolo == null) {
            		continue;
            	}
            	Set<Vincolo> vincoli = new HashSet<Vincolo>();
            	vincoli.add(vincolo);
                Map<ParametriProdottoKey, ParametriProdotto> prodottiDaVincoliFiltro = determinaProdottiDaVincoloPerIsin(vincoli);
                if(prodottiDaVincoliFiltro.get(pp.getId()) != null) {
                	List<TitoloPPE> listaTitoli =  mappaTitoliPerComponenteVincoloFiltroPerIsin.get(key);
                	if(listaTitoli == null) {
                		listaTitoli = new ArrayList<TitoloPPE>();
                	}
                	listaTitoli.add(titolo);
                }
            }
            
		}
        
		Set<Vincolo> vincoliNonFiltroPerIsin = richiesta.getVincoliNonFiltroPerIsin();
        Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin = richiesta.getTitoliPerVincoloNonFiltroPerIsin();
		for(Iterator vincoloNonFiltroPerIsinIterator = vincoliNonFiltroPerIsin.iterator(); vincoloNonFiltroPerIsinIterator.hasNext();) {
			Vincolo vincolo = (Vincolo) vincoloNonFiltroPerIsinIterator.next();
        	Set<Vincolo> vincoli = new HashSet<Vincolo>();
        	vincoli.add(vincolo);
            Map<ParametriProdottoKey, ParametriProdotto> prodottiDaVincoliNonFiltroPerIsin = 
            	determinaProdottiDaVincoloPerIsin(vincoli);
            if(prodottiDaVincoliNonFiltroPerIsin.get(pp.getId()) != null) {
            	List<TitoloPPE> listaTitoli =  titoliPerVincoloNonFiltroPerIsin.get(vincolo);
            	boolean listaDaAggiungere = false;
            	if(listaTitoli == null) {
            		listaDaAggiungere = true;
            		listaTitoli = new ArrayList<TitoloPPE>();
            	}
            	listaTitoli.add(titolo);
            	if(listaDaAggiungere) {
            		titoliPerVincoloNonFiltroPerIsin.put(vincolo, listaTitoli);
            	}
            }
		}

        Set<Vincolo> vincoliNonFiltroNonPerIsin = richiesta.getVincoliNonFiltroNonPerIsin();
        Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroNonPerIsin = richiesta.getTitoliPerVincoloNonFiltroNonPerIsin();
        for(Iterator vincoloNonFiltroNonPerIsinIterator = vincoliNonFiltroNonPerIsin.iterator(); vincoloNonFiltroNonPerIsinIterator.hasNext();) {
            Vincolo vincolo = (Vincolo) vincoloNonFiltroNonPerIsinIterator.next();
            Set<Vincolo> vincoli = new HashSet<Vincolo>();
            vincoli.add(vincolo);
            Map<ParametriProdottoKey, ParametriProdotto> prodottiDaVincoliNonFiltroPerIsin = 
                determinaProdottiDaVincoloNonFiltroNonPerIsin(vincoli);
            if(prodottiDaVincoliNonFiltroPerIsin.get(pp.getId()) != null) {
                List<TitoloPPE> listaTitoli =  titoliPerVincoloNonFiltroNonPerIsin.get(vincolo);
                boolean listaDaAggiungere = false;
                if(listaTitoli == null) {
                    listaDaAggiungere = true;
                    listaTitoli = new ArrayList<TitoloPPE>();
                }
                listaTitoli.add(titolo);
                if(listaDaAggiungere) {
                    titoliPerVincoloNonFiltroNonPerIsin.put(vincolo, listaTitoli);
                }
            }
        }
	}
    
	/**
	 * Verifica se due array hanno almeno un elemento positivo in comune ed aventi medesimo indice
	 * @param pesiTitolo
	 * @param pesiPtfModello
	 */
	private boolean isTitoloMappatoInPtfModello(double[] pesiTitolo, double[] pesiPtfModello) {
		final int size = Math.min(pesiTitolo.length, pesiPtfModello.length);
		for(int i = 0; i < size; i++) {
			if(pesiTitolo[i] > 0 && pesiPtfModello[i] > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determina la lista dei titoli puri significativi per asset class di ptf modello:
	 * il titolo viene aggiunto alla lista dell'asset class in cui ha peso 1.
	 * 
	 * @param richiesta - la richiesta da analizzare
	 * @param pesiPtfModello - i pesi del ptf modello su cui basare la ricerca
	 * @param titolo - il titolo da considerare
	 */
	private void determinaListaTitoliPuriSignificativiPerAC(Richiesta51 richiesta, double[] pesiPtfModello, TitoloPPE titolo) {
		/*
		 * Si aggiunge titolo alla lista associata all'elemento avente peso 1
		 */
		List<List<TitoloPPE>> listaTitoliAC = richiesta.getListaTitoliPuriSignificativiPerAC();
		
		if(listaTitoliAC.size() == 0) {
			for(int i = 0; i < pesiPtfModello.length; i++) {
				listaTitoliAC.add(new ArrayList<TitoloPPE>());
			}
		}
		AssetAllocation aa = GestoreMappatura.getInstance()
		.getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(getParametriProdottoFromValore(titolo.getCodice()).getChiavePerMappatura()), true);
		double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
		for(int i = 0; i < pesiTitolo.length; i++) {
			double d = pesiTitolo[i];
			if(d == 1.0) {
				listaTitoliAC.get(i).add(titolo);
				break;
			}
		}
	}
	
	/**
	 * Verifica se gli elementi di un array sono tutti uguali a zero
	 * @param array
	 */
	@Override
	public boolean areAllElementsZeroEqual(double[] array) {
		boolean allZero = true;
		if(array.length > 0) {
			for(int i = 0; i < array.length; i++) {
				if(array[i] != 0) {
					allZero = false;
					return allZero;
				}
			}
		}
		return allZero;
	}
	
	
    /**
     * Dipendente dall'oggetto che contiene l'anagrafica
     */
    @Override
	public String determinaCodiceCatalogoDaCodiceCompleto(final String codiceCompleto) {
		if(codiceCompleto == null) {
			return null;
		}
		
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codiceCompleto);
		
		return saldo.getCodiceCatalogo();
		
	}


	@Override
	protected String getCodiceProdottoFromValore(String valore) {
		return valore;
	}


	@Override
	protected boolean isPresente(Richiesta51 richiesta, String cic) {
		return richiesta.getTitoliCaricati().contains(cic);
	}


	@Override
	protected boolean isTitoloDaAggiungere(TitoloPPE titoloPPE) {
		return true;
	}


	/**
	 * Il codice prodotto coincide con il codice completo del saldo
	 */
	@Override
    protected String getCodiceProdottoFromSaldo(final SaldoSuitability saldo) {
    	return saldo.getCodiceCompleto();
    }


	@Override
	public String getCodiceProdottoFromParametri(ParametriProdotto pp) {
		return getCodiceCompletoFromParametriProdotto(pp.getId());
	}


    @Override
    protected int calcolaIndiceOrizzonteTemporale() {
        return 0;
    }


    @Override
    public ParametriProdotto getParametriProdottoFromValore(String valore) {
        ParametriProdotto pp = null;
        
        if(valore == null || valore.trim().length()==0) {
    		return pp;
    	}
    	
    	String[] attributi = valore.split(PPEVariablesI.SEPARATORE_TITOLI.getValue());
    	ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
    	String codiceIsin = attributi.length>0 ? attributi[0] : "";
    	String codiceAdeguatezza = attributi.length>1 ? attributi[1] : "";
    	String codiceMaf = attributi.length>2 ? attributi[2] : "";
    	String codiceInterno = attributi.length>3 ? attributi[3] : "";
    	String codiceCodiceSottoprodotto = attributi.length>4 ? attributi[4] : "";
    	prodottiKeyType.setCodiceIsin(codiceIsin);
    	prodottiKeyType.setCodiceAdeguatezza(codiceAdeguatezza);
    	prodottiKeyType.setCodiceMaf(codiceMaf);
    	prodottiKeyType.setCodiceInterno(codiceInterno);
    	prodottiKeyType.setCodiceSottoprodotto(codiceCodiceSottoprodotto);
        ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
        if(GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk) != null) {
        	pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk);
        }
        return pp;      
    }
    
    protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey ppk) {
    	return ppk.getCodiceIsin()+PPEVariablesI.SEPARATORE_TITOLI.getValue()+
        ppk.getCodiceAdeguatezza()+PPEVariablesI.SEPARATORE_TITOLI.getValue()+
        ppk.getCodiceMaf()+PPEVariablesI.SEPARATORE_TITOLI.getValue()+
        ppk.getCodiceInterno()+PPEVariablesI.SEPARATORE_TITOLI.getValue()+
        ppk.getCodiceSottoprodotto()+PPEVariablesI.SEPARATORE_TITOLI.getValue()+
        ""+PPEVariablesI.SEPARATORE_TITOLI.getValue()+
        ""+PPEVariablesI.SEPARATORE_TITOLI.getValue();
    }


	@Override
    protected double calcolaPercMinimaAllocazioneDelta(Richiesta51 richiesta, String codiceCompleto) {
        /*
         * Massimo tra lotto minimo iniziale e valore di arrotondamento della parte delta,
         * in percentuale dell'importo investibile originale
         */
        return Math.max(GestoreTitoliAbstract.getInstance().llminI(codiceCompleto)/richiesta.getImportoInvestibileOriginale(), PPEVariablesI.VALORE_ARROTONDAMENTO_PARTE_DELTA.doubleValue()/richiesta.getImportoInvestibileOriginale());
    }
	
    protected double calcolaPercMinimaAllocazioneOrig(Richiesta51 richiesta51, String codiceCompleto) {
        /*
         * lotto minimo successivo
         */
        return GestoreTitoliAbstract.getInstance().llminS(codiceCompleto)/richiesta51.getImportoInvestibileOriginale();
    }

	@Override
	public void etlmigecl(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void etcnc(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void etdtpz(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void etvnsaMinMax(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void etnslmis(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void egnc(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void etpmm(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void etpmc(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void etpmco(List<? extends TitoloType> listaTitoli) {
	}

	@Override
	public void umintrlm() {
	}
	
    /**
     * Da il lotto minimo iniziale del titolo, come massimo tra i due lotti minimi
     */
	@Override
    public double llminI(String codiceCatalogo) {
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if(pp == null) {
            /*
             * Nel caso in cui non trovi i dati per quel titolo, ritorna 1
             */
            return 1;
        }
        double lottoMinimoIniziale = Math.max(pp.getLottoMinCapContr(), pp.getLottoMinComm());
        if(EngineUtils.areEqual(lottoMinimoIniziale, 0.0)) {
            return 1;
        }
        return lottoMinimoIniziale;
    }

    
    /**
     * Da il lotto minimo successivo del titolo
     * @param codiceCatalogo
     */
	@Override
    public double llminS(String codiceCatalogo) {
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if(pp == null) {
            /*
             * Nel caso in cui non trovi i dati per quel titolo, ritorna 1
             */
            return 1;
        }
        double lottoMinimoSuccessivo = pp.getLottoSuccCapContr();
        if(EngineUtils.areEqual(lottoMinimoSuccessivo, 0.0)) {
            return 1;
        }
        return lottoMinimoSuccessivo;
    }
	
	@Override
	public String lmlMin(String codice) {
		return null;
	}

	/**
	 * I ptf sono predefiniti e quindi genero le allocazioni dei saldi del ptf consigliato quando
	 * il flag pickingPtfConsigliati e' attivo nella parte variabile
	 */
	public boolean gestisciPickingPtfConsigliati(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		String pickingPtfConsigliati = richiesta51.getParametriPicking().getPickingPtfConsigliati();
		if(pickingPtfConsigliati != null && "1".equalsIgnoreCase(pickingPtfConsigliati)) {
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue()) ;
                    
			double iiNetto = richiesta51.getParametriPicking().getImportoInvestibile();
        	Map<String, Double> ptfOrigMap = new HashMap<String,Double>();
        	Map<String, Double> ptfOldMap = new HashMap<String,Double>();
        	
    		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
    		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
    		double ctvOrigSum = 0.0;
    		double ctvDeltaSum = 0.0;
    		/*
    		 * Inizializzo le tre mappe per precalcolare dati per formazione ptf con informazioni aggiuntive
    		 */
    		List<InfoAggiuntivaSE> totLia = new ArrayList<InfoAggiuntivaSE>();
			Map<String, String> tit2keyIA = new HashMap<String,String>();
			Map<String, List<InfoAggiuntivaSE>> keyIA2lia = new HashMap<String,List<InfoAggiuntivaSE>>();
			for (Iterator saldiIterator = ptfInEssere.getSaldi().iterator(); saldiIterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) saldiIterator.next();
				/*
				 * Caso con informazioni aggiuntive
				 */
				String codTit = saldo.getCodiceCompleto();
				List<InfoAggiuntivaSE> liac = saldo.getProperties();
				if(liac != null && liac.size()>0) {
					String keyIA = "";
					for(Iterator liacIterator = liac.iterator(); liacIterator.hasNext();) {
						InfoAggiuntivaSE infoAggiuntivaSE = (InfoAggiuntivaSE) liacIterator.next();
						totLia.add(infoAggiuntivaSE);
						keyIA = keyIA + infoAggiuntivaSE.getKey() + infoAggiuntivaSE.getValue();
					}
					/*
					 * Se liac esiste per il codice completo, la mappa tit2keyIA viene riempita
					 */
					if(!"".equalsIgnoreCase(keyIA)) {
						tit2keyIA.put(codTit, keyIA);
						keyIA2lia.put(keyIA, liac);
					}
					
				}
				
				String codiceCompleto = saldo.getCodiceCompleto();
				double ctv = saldo.getCtv();
				ptfOrigMap.put(codiceCompleto, ctv);
				double ctvDeltaOrig = 0.0;
				for (Iterator saldoDeltaIterator = ptfInEssereDelta.getSaldi().iterator(); saldoDeltaIterator.hasNext();) {
					SaldoSuitability saldoDelta = (SaldoSuitability) saldoDeltaIterator.next();
					if(codiceCompleto.equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
						ctvDeltaOrig = saldoDelta.getCtv();
						break;
					}
				}
				ctvOrigSum = ctvOrigSum + ctv;
				/*
				 * Con ctv delta non valorizzato il titolo viene azzerato
				 */
				double ctvDelta = Double.isNaN(ctvDeltaOrig) ? -ctv : ctvDeltaOrig;
				ctvDeltaSum = ctvDeltaSum + ctvDelta;
				double ctvF = ctv + ctvDelta;
				ptfOldMap.put(codiceCompleto, ctvF);
			}
			
			String codice = richiesta51.getPtfTarget().getCodice();
			if(codice == null || "".equalsIgnoreCase(codice)) {
				logger.debug("codice ptf consigliato assente");
				GestoreErroriAbstract.getInstance().generaEccezione("00");
			}
			String[] codici = codice.split(";");
			if(codici.length != 4) {
				logger.debug("codice ptf consigliato errato");
				GestoreErroriAbstract.getInstance().generaEccezione("00");
			}
			String areaBisogno = codici[0];
			String codiceFamigliaStrategia = codici[1];
			String sgr = codici[2];
			String codicePtf = codici[3];
			
			GruppoPtfPredefinitiKeyType chiaveElencoPtf = new GruppoPtfPredefinitiKey();
			chiaveElencoPtf.setAreaBisogno(String.valueOf(areaBisogno)); 
			chiaveElencoPtf.setStrategia(codiceFamigliaStrategia); 
			chiaveElencoPtf.setSgr(String.valueOf(sgr));
			List<PortafoglioType> elencoPtf = (List) GestorePortafogliCoreSat.getInstance()
			.getPortafogliCoreSatMap().get(chiaveElencoPtf);
			if(elencoPtf == null) {
				logger.debug("elenco ptf consigliati assente");
				GestoreErroriAbstract.getInstance().generaEccezione("00");
			}
			
			PortafoglioType ptf = GestorePortafogliCoreSat.getInstance().getPtfDaElenco(elencoPtf, codicePtf);
			if(ptf == null) {
				logger.debug("ptf consigliato assente");
				GestoreErroriAbstract.getInstance().generaEccezione("00");
			}
			List<StrumentoType> list = ptf.getStrumento();
			if(list == null || list.size()==0) {
				logger.debug("Lista strumenti in ptf consigliato assente");
				GestoreErroriAbstract.getInstance().generaEccezione("00");
			}
			/*
    		 * Ptf finale
    		 */
    		PtfIsr ptfFinale = new PtfIsr();
    		if(totLia.size()>0) {
    			/*
        		 * Con le informazioni aggiuntive il calcolo del ptf finale pesa l'allocazione
        		 * degli strumenti del ptf consigliato che soddisfano le informazioni aggiuntive
        		 */
    			ptfFinale = detPtfFinaleIA(list, ptfOldMap, ptfOrigMap, tit2keyIA, keyIA2lia, totLia);
			} else {
				ptfFinale = detPtfFinaleNoIA(list, ptfOldMap, iiNetto, ctvOrigSum, ctvDeltaSum);
			}
			richiesta51.setCashNonAllocato(0.0);
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
			richiesta51.setPtfPicking(ptfFinale);
			return true;
		}
		return false;
	}


	/**
	 * Logica per determinare il ptf finale in caso di informazioni aggiuntive
	 * @param lc - la lista degli strumenti del ptf consigliato
	 * @param ptfOldMap - mappa del ptf in essere al netto del delta
	 * @param ptfOrigMap - mappa del ptf in essere originale
	 * @param tit2keyIA - mappa titoli, chiave IA
	 * @param keyIA2lia - mappa chiave IA, lista IA
	 * @param totLia - totale delle informazioni aggiuntive
	 * @return il ptf finale con le informazioni aggiuntive
	 */
	PtfIsr detPtfFinaleIA(List<StrumentoType> lc, Map<String, Double> ptfOldMap, Map<String, Double> ptfOrigMap, 
			Map<String, String> tit2keyIA, Map<String, List<InfoAggiuntivaSE>> keyIA2lia, List<InfoAggiuntivaSE> totLia) {
		PtfIsr ptfFinale = new PtfIsr();
		/*
		 * Per ogni strumento del ptf consigliato calcolo sulle corrispondenze con il ptfOrig e la soddisfazione delle IA
		 */
		for(Iterator strumentoIterator = lc.iterator(); strumentoIterator.hasNext();) {
			StrumentoType strumentoType = (StrumentoType) strumentoIterator.next();
			String codConsComp = detCodTitComp(strumentoType);
			
			/*
			 * verifico per codice catalogo se esiste lo stesso strumento nel ptf old
			 */
			String codConsCat = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codConsComp);
			Set<String> codiciCompleti = new HashSet<String>();
			for(Iterator oldMapIterator = ptfOldMap.keySet().iterator(); oldMapIterator.hasNext();) {
				String codComp = (String) oldMapIterator.next();
				if(codConsCat.equalsIgnoreCase(((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codComp))) {
					codiciCompleti.add(codComp);
				}
			}
			if(codiciCompleti.size()>0) {
				/*
				 * ctv = peso dello strumento / somma pesi degli strumenti del consigliato con le stesse IA
				 *       * somma ctv originali con la stessa chiave IA
				 */
				for(Iterator codiciIterator = codiciCompleti.iterator(); codiciIterator.hasNext();) {
					String codComp = (String) codiciIterator.next();
					List<InfoAggiuntivaSE> iaTit = detIAtit(codComp, totLia);
					if(iaTit != null && iaTit.size()>0) {
						double pcons = detPtitInPtfCons(codComp, lc);
						double sumPconsIA = detSumPtfConsIA(lc, iaTit);
						String keyIA = "";
						for(Iterator iaTitIterator = iaTit.iterator(); iaTitIterator.hasNext();) {
							InfoAggiuntivaSE infoAggiuntivaSE = (InfoAggiuntivaSE) iaTitIterator.next();
							totLia.add(infoAggiuntivaSE);
							/*
							 * Non si ripetono componenti gia' presenti nella chiave
							 */
							String keyC = infoAggiuntivaSE.getKey() + infoAggiuntivaSE.getValue();
							if("".equalsIgnoreCase(keyIA) || !keyIA.contains(keyC)) {
								keyIA = keyIA + infoAggiuntivaSE.getKey() + infoAggiuntivaSE.getValue();		
							}
						}
						double sumOldIA = detSumPtfOldSameIA(ptfOrigMap, keyIA, tit2keyIA);
						double ctv = Math.max(sumPconsIA > 0 ? (pcons/sumPconsIA)*sumOldIA : 0.0, 0.0);
						addSaldo(ptfFinale, codComp, ctv);
					} else {
						/*
						 * ctv = peso dello strumento / somma pesi degli strumenti del consigliato che non soddisfano le IA
						 *       * somma ctv originali dei titoli senza IA
						 */
						double pcons = detPtitInPtfCons(codComp, lc);
						double sumPconsNoSatIA = detSumPtfConsNoSatIA(lc, totLia);
						double sumOldNoAssIA = detSumPtfOldNoAssIA(ptfOrigMap, tit2keyIA);
						double ctv = Math.max(sumPconsNoSatIA > 0 ? (pcons/sumPconsNoSatIA)*sumOldNoAssIA : 0.0, 0.0);
						addSaldo(ptfFinale, codComp, ctv);
					}
				}
			} else {
				/*
				 * Strumento non presente nel ptf old: stesso calcolo sul codice del consigliato
				 */
				List<InfoAggiuntivaSE> iaTit = detIAtit(codConsComp, totLia);
				if(iaTit != null && iaTit.size()>0) {
					double pcons = detPtitInPtfCons(codConsComp, lc);
					double sumPconsIA = detSumPtfConsIA(lc, iaTit);
					String keyIA = "";
					for(Iterator iaTitIterator = iaTit.iterator(); iaTitIterator.hasNext();) {
						InfoAggiuntivaSE infoAggiuntivaSE = (InfoAggiuntivaSE) iaTitIterator.next();
						totLia.add(infoAggiuntivaSE);
						/*
						 * Non si ripetono componenti gia' presenti nella chiave
						 */
						String keyC = infoAggiuntivaSE.getKey() + infoAggiuntivaSE.getValue();
						if("".equalsIgnoreCase(keyIA) || !keyIA.contains(keyC)) {
							keyIA = keyIA + infoAggiuntivaSE.getKey() + infoAggiuntivaSE.getValue();		
						}
					}
					double sumOldIA = detSumPtfOldSameIA(ptfOrigMap, keyIA, tit2keyIA);
					double ctv = Math.max(sumPconsIA > 0 ? (pcons/sumPconsIA)*sumOldIA : 0.0, 0.0);
					addSaldo(ptfFinale, codConsComp, ctv);
				} else {
					double pcons = detPtitInPtfCons(codConsComp, lc);
					double sumOldNoAssIA = detSumPtfOldNoAssIA(ptfOrigMap, tit2keyIA);
					double sumPconsNoSatIA = detSumPtfConsNoSatIA(lc, totLia);
					double ctv = Math.max(sumPconsNoSatIA > 0 ? (pcons/sumPconsNoSatIA)*sumOldNoAssIA : 0.0, 0.0);
					addSaldo(ptfFinale, codConsComp, ctv);
				}
			}
		}
		
		/*
		 * Aggiungo i titoli del ptf old non presenti nel ptf consigliato
		 */
		for(Iterator oldMapIterator1 = ptfOldMap.keySet().iterator(); oldMapIterator1.hasNext();) {
			String codComp = (String) oldMapIterator1.next();
			String codCat = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codComp);
			boolean titInCons = false;
			for(Iterator lcIterator = lc.iterator(); lcIterator.hasNext();) {
				StrumentoType strumentoType = (StrumentoType) lcIterator.next();
				String codCompC = detCodTitComp(strumentoType);
				String codCatC = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codCompC);
				if(codCatC.equalsIgnoreCase(codCat)) {
					titInCons = true;
					break;
				}
			}
			if(!titInCons) {
				double ctv = ptfOldMap.get(codComp) != null ? ptfOldMap.get(codComp) : 0.0;
				addSaldo(ptfFinale, codComp, ctv);	
			}
		}
		roundPtf(ptfFinale, tit2keyIA, keyIA2lia);
		return ptfFinale;
	}

	/**
	 * Arrotondamento del ptf finale in caso di informazioni aggiuntive
	 * @param ptf - il ptf finale che dovra' essere considerato ed aggiornato
	 * @param tit2keyIA - mappa titoli, chiave informazioni aggiuntive
	 * @param keyIA2lia - mappa chiave informazioni aggiuntive, lista informazioni aggiuntive
	 */
	private void roundPtf(PtfIsr ptf, Map<String, String> tit2keyIA, Map<String, List<InfoAggiuntivaSE>> keyIA2lia) {
		if(ptf == null || tit2keyIA == null || keyIA2lia == null) {
			return;
		}
		Map<String, Double> newCtv = new HashMap<String, Double>();
		Map<String, Double> resTit = new HashMap<String, Double>();
		Map<String, String> tit2keyIAcomp = new HashMap<String, String>();
		Map<String, List<SaldoSuitability>> keyIA2Tit = new HashMap<String, List<SaldoSuitability>>();
		Set<String> titIA = new HashSet<String>();
		for(Iterator saldiIterator = ptf.getSaldi().iterator(); saldiIterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) saldiIterator.next();
			String codComp = s.getCodiceCompleto();
			String keyIA = tit2keyIA.get(codComp);
			if(keyIA != null) {
				tit2keyIAcomp.put(codComp, keyIA);
				titIA.add(codComp);
				addTit(s, keyIA, keyIA2Tit);
			}
			double ctv = s.getCtv();
			double ctvT = Util.roundDecimali(ctv, 2, BigDecimal.ROUND_DOWN);
			double res = Math.max(ctv - ctvT, 0);
			if(res > 0) {
				resTit.put(codComp, res);
				newCtv.put(codComp, ctvT);
			}
		}
		if(resTit.size()>0) {
			for(Iterator tit2keyIterator = tit2keyIA.values().iterator(); tit2keyIterator.hasNext();) {
				String keyIA = (String) tit2keyIterator.next();
				List<InfoAggiuntivaSE> lia = keyIA2lia.get(keyIA);
				if(lia != null) {
					for(Iterator saldiLiaIterator = ptf.getSaldi().iterator(); saldiLiaIterator.hasNext();) {
						SaldoSuitability s = (SaldoSuitability) saldiLiaIterator.next();
						String codComp = s.getCodiceCompleto();
						if(satIA(codComp, lia)) {
							tit2keyIAcomp.put(codComp, keyIA);
							titIA.add(codComp);
							addTit(s, keyIA, keyIA2Tit);
						}
					}
				}
			}
			for(Iterator keyIA2TitIterator = keyIA2Tit.values().iterator(); keyIA2TitIterator.hasNext();) {
				List<SaldoSuitability> l = (List<SaldoSuitability>) keyIA2TitIterator.next();
				Collections.sort(l, new Comparator<SaldoSuitability>() {
					@Override
					public int compare(SaldoSuitability s1, SaldoSuitability s2) {
						return -Double.compare(s1.getCtv(), s2.getCtv());
					}
				});
			}
			List<SaldoSuitability> titRes = new ArrayList<SaldoSuitability>();
			for(Iterator saldiResIterator = ptf.getSaldi().iterator(); saldiResIterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) saldiResIterator.next();
				String codComp = s.getCodiceCompleto();
				if(!titIA.contains(codComp)) {
					titRes.add(s);
				}
			}
			Collections.sort(titRes, new Comparator<SaldoSuitability>() {
				@Override
				public int compare(SaldoSuitability s1, SaldoSuitability s2) {
					return -Double.compare(s1.getCtv(), s2.getCtv());
				}
			});
			Map<String, Double> resUpdtTit = new HashMap<String, Double>();
			for(Iterator saldiUpdtIterator = ptf.getSaldi().iterator(); saldiUpdtIterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) saldiUpdtIterator.next();
				String codComp = s.getCodiceCompleto();
				Double ctvN = newCtv.get(codComp);
				Double res = resTit.get(codComp);
				if(ctvN != null && res != null) {
					if(!titIA.contains(codComp) && titRes.size()>0) {
						SaldoSuitability sCurr = titRes.get(0);
						updtTit(resUpdtTit, res, sCurr);
					} else {
						String keyIA = tit2keyIAcomp.get(codComp);
						List<SaldoSuitability> ltit = keyIA2Tit.get(keyIA);
						if(keyIA != null && ltit != null && ltit.size()>0) {
							SaldoSuitability sCurr = ltit.get(0);
							updtTit(resUpdtTit, res, sCurr);
						}	
					}
				}
			}
			for(Iterator saldiFinaleIterator = ptf.getSaldi().iterator(); saldiFinaleIterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) saldiFinaleIterator.next();
				String codComp = s.getCodiceCompleto();
				Double ctvN = newCtv.get(codComp);
				Double res = resUpdtTit.get(codComp);
				double ctvNew = ctvN != null ? ctvN : s.getCtv();
				double resNew = res != null ? res : 0.0;
				s.setCtv(Util.roundDecimali(Math.round((ctvNew + Math.round(resNew*100)/100d)*100)/100d, 2, BigDecimal.ROUND_DOWN));
			}
		}
	}

	private void updtTit(Map<String, Double> resUpdtTit, Double res, SaldoSuitability sCurr) {
		String codCompCurr = sCurr.getCodiceCompleto();
		Double rupdt = resUpdtTit.get(codCompCurr);
		if(rupdt == null) {
			resUpdtTit.put(codCompCurr, res);
		} else {
			resUpdtTit.put(codCompCurr, new Double(res+rupdt.doubleValue()));
		}
	}
	

	private void addTit(SaldoSuitability s, String keyIA, Map<String, List<SaldoSuitability>> keyIA2Tit) {
		List<SaldoSuitability> l = keyIA2Tit.get(keyIA);
		if(l == null) {
			List<SaldoSuitability> newL = new ArrayList<SaldoSuitability>();
			newL.add(s);
			keyIA2Tit.put(keyIA, newL);
		} else {
			l.add(s);
		}
	}

	/**
	 * Crea un ptf finale in caso di mancanza di informazioni aggiuntive
	 * @param lc - la lista degli strumenti del ptf consigliato
	 * @param ptfOldMap - il ptf in essere
	 * @param ii - l'investibile
	 * @param ctvOrigSum - ctv originale
	 * @param ctvDeltaSum - ctv delta
	 * @return il ptf finale, non contenente informazioni aggiuntive
	 */
	PtfIsr detPtfFinaleNoIA(List<StrumentoType> lc, Map<String, Double> ptfOldMap, double ii, double ctvOrigSum, double ctvDeltaSum) {
		/**
		 * ptf consigliati
		 */
		Map<String, Double> ptfConsigliatiMap = new HashMap<String,Double>();
		for(Iterator strumentoIterator = lc.iterator(); strumentoIterator.hasNext();) {
			StrumentoType strumentoType = (StrumentoType) strumentoIterator.next();
			String codTit = detCodTitComp(strumentoType)	;
			double capitale = strumentoType.getCapitale();
			/*
			 * Il ctv del ptf consigliato e' calcolato sull'investibile al netto del ctv originale e del delta
			 */
			double ctvCons = capitale*(ii-ctvOrigSum-ctvDeltaSum);
			String codCat = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codTit);

			ptfConsigliatiMap.put(codCat, ctvCons);
		}
		PtfIsr ptfFinale = new PtfIsr();
		
		for(Iterator oldMapIterator = ptfOldMap.keySet().iterator(); oldMapIterator.hasNext();) {
			String codiceCompleto = (String) oldMapIterator.next();
			Double ctvF = ptfOldMap.get(codiceCompleto);
			String codCat = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCompleto);
			Double ctvCons = ptfConsigliatiMap.get(codCat);
			double ctvConsF = ctvCons == null ? 0.0 : ctvCons;
			double ctvFinale = ctvF + ctvConsF;
			addSaldo(ptfFinale, codiceCompleto, ctvFinale);
		}
		
		for(Iterator consigliatiIterator = ptfConsigliatiMap.keySet().iterator(); consigliatiIterator.hasNext();) {
			String codCat = (String) consigliatiIterator.next();
			boolean titInOld = false;
			for(Iterator oldMapIterator2 = ptfOldMap.keySet().iterator(); oldMapIterator2.hasNext();) {
				String codComp = (String) oldMapIterator2.next();
				if(codCat.equalsIgnoreCase(((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codComp))) {
					titInOld = true;
					break;
				}
			}
		
			if(!titInOld) {
				Double ctvCons = ptfConsigliatiMap.get(codCat);
				addSaldo(ptfFinale, codCat, ctvCons);
			}
		}
		return ptfFinale;
	}

	private void addSaldo(PtfIsr ptfFinale, String codice, double ctv) {
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codice);
		saldo.setCtv(ctv);
		ptfFinale.add(saldo);
	}
	
	private String detCodTitComp(StrumentoType strumentoType) {
		ProdottiKeyType pk = strumentoType.getChiave();
		String codiceIsin = pk.getCodiceIsin();
		String codiceAdeguatezza = pk.getCodiceAdeguatezza();
		String codiceMaf = pk.getCodiceMaf();
		String codiceInterno = pk.getCodiceInterno();
		String codiceSottoprodotto = pk.getCodiceSottoprodotto();
		String sep = GestoreSuitability.getInstance().getSeparatore();
		
		return codiceIsin + sep + codiceAdeguatezza + sep + codiceMaf + sep + codiceInterno + sep + codiceSottoprodotto + sep + sep + sep;
	}
	
	/**
	 * A partire dal codice completo del titolo e da una lista di IA
	 * estraggo le singole IA soddisfatte dal titolo
	 * @param codTit
	 * @param liaT
	 * @return la lista delle IA soddisfatte dal titolo
	 */
	List<InfoAggiuntivaSE> detIAtit(String codTit, List<InfoAggiuntivaSE> liaT) {
		List<InfoAggiuntivaSE> iaTit = new ArrayList<InfoAggiuntivaSE>();
		if(codTit == null || (liaT == null || liaT.size()==0)) {
			return iaTit;
		}
		String codCat = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codTit);
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codCat);
		if(pp == null) {
			return iaTit;
		}
		for(Iterator liaTIterator = liaT.iterator(); liaTIterator.hasNext();) {
			InfoAggiuntivaSE infoAggiuntivaSE = (InfoAggiuntivaSE) liaTIterator.next();
			List<InfoAggiuntivaSE> iaTmp = new ArrayList<InfoAggiuntivaSE>();
			iaTmp.add(infoAggiuntivaSE);
			Map<String, Set<String>> conditions = detConditions(iaTmp);
			if(((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).isSelectable(pp, conditions)) {
				iaTit.add(infoAggiuntivaSE);
			}
		}
		return iaTit;
	}

	boolean satIA(String codTit, List<InfoAggiuntivaSE> liaT){
		
		if(codTit == null || (liaT == null || liaT.size()==0)) {
			return false;
		}
		String codCat = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codTit);
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codCat);
		if(pp == null) {
			return false;
		}
		for(Iterator liaTIterator = liaT.iterator(); liaTIterator.hasNext();) {
			InfoAggiuntivaSE infoAggiuntivaSE = (InfoAggiuntivaSE) liaTIterator.next();
			List<InfoAggiuntivaSE> iaTmp = new ArrayList<InfoAggiuntivaSE>();
			iaTmp.add(infoAggiuntivaSE);
			Map<String, Set<String>> conditions = detConditions(iaTmp);
			if(!((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).isSelectable(pp, conditions)) {
				return false;
			}
		}
		return true;
	}
	
	private double detPtitInPtfCons(String codTit, List<StrumentoType> ls) {
		if(codTit == null || ls == null) {
			return 0.0;
		}
		for(Iterator lsIterator = ls.iterator(); lsIterator.hasNext();) {
			StrumentoType strumentoType = (StrumentoType) lsIterator.next();
			String codTitc = detCodTitComp(strumentoType);
			if(codTitc.equalsIgnoreCase(codTit)) {
				return strumentoType.getCapitale();
			}
		}
		return 0.0;
	}

	private double detSumPtfOldSameIA(Map<String, Double> ptfMap, String keyIA, Map<String, String> tit2keyIA) {
		if(ptfMap == null || keyIA == null || ptfMap.size()==0 || tit2keyIA == null) {
			return 0.0;
		}
		double sum = 0.0;
		for(Iterator ptfMapIterator = ptfMap.keySet().iterator(); ptfMapIterator.hasNext();) {
			String key = (String) ptfMapIterator.next();
			tit2keyIA.get(key);
			if(keyIA.equalsIgnoreCase(tit2keyIA.get(key))) {
				Double ctvF = ptfMap.get(key);
				sum = sum + (ctvF != null ? ctvF : 0.0);
			}
		}
		return sum;
	}

	private double detSumPtfOldNoAssIA(Map<String, Double> ptfMap, Map<String, String> tit2keyIA) {
		if(ptfMap == null || tit2keyIA == null || ptfMap.size()==0) {
			return 0.0;
		}
		double sum = 0.0;
		for(Iterator ptfMapIterator = ptfMap.keySet().iterator(); ptfMapIterator.hasNext();) {
			String key = (String) ptfMapIterator.next();
			if(tit2keyIA.get(key) != null){
				continue;
			}
			Double ctvF = ptfMap.get(key);
			sum = sum + (ctvF != null ? ctvF : 0.0);
		}
		return sum;
	}

	private Map<String, Set<String>> detConditions(List<InfoAggiuntivaSE> lia) {
		Map<String, Set<String>> conditions = new HashMap<String, Set<String>>();
		if(lia == null || lia.size()==0) {
			return conditions;
		}
		for(Iterator liaIterator = lia.iterator(); liaIterator.hasNext();) {
			InfoAggiuntivaSE infoAggiuntivaSE = (InfoAggiuntivaSE) liaIterator.next();
	        String key = infoAggiuntivaSE.getKey();
			String value = infoAggiuntivaSE.getValue();
			String[] attributi = key.split(PPEVariablesI.CONGIUNZIONE.getValue());
			
			
			for(int i=0; i<attributi.length; i++) {
				String singoloAttributo = attributi[i];
				if(!conditions.containsKey(singoloAttributo)) {
					conditions.put(singoloAttributo, new HashSet<String>());
				}
				
				String[] valoriUniti = value.split(PPEVariablesI.CONGIUNZIONE.getValue());
				if(valoriUniti.length == attributi.length) {
					String[] valori = valoriUniti[i].split(PPEVariablesI.DISGIUNZIONE.getValue());
					for(String valore : valori) {
						conditions.get(singoloAttributo).add(valore);
					}
				}
			}
		}
		return conditions;
	}

	private double detSumPtfConsIA(List<StrumentoType> ls, List<InfoAggiuntivaSE> lia) {
		if(ls == null || lia == null || ls.size()==0 || lia.size()==0) {
			return 0.0;
		}
		/*
		 * Map da attributo ad insieme di valori, con cui determinare quali prodotti soddisfano le IA
		 */
		Map<String, Set<String>> conditions = detConditions(lia);
		double sum = 0.0;
		/*
		 * per ogni strumento del ptf consigliato vedo se soddisfa le condizioni del set di IA
		 */
		for(Iterator lsIterator = ls.iterator(); lsIterator.hasNext();) {
			StrumentoType strumentoType = (StrumentoType) lsIterator.next();
			String codTit = detCodTitComp(strumentoType);
			double capitale = strumentoType.getCapitale();
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codTit);
			if(pp != null) {
				if(((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).isSelectable(pp, conditions)) {
					sum = sum + capitale;
				}
			}
		}
		return sum;
	}
	
	private double detSumPtfConsNoSatIA(List<StrumentoType> ls, List<InfoAggiuntivaSE> lia) {
		if(ls == null || lia == null || ls.size()==0 || lia.size()==0) {
			return 0.0;
		}
		/*
		 * Map da attributo ad insieme di valori, con cui determinare quali prodotti soddisfano le IA
		 */
		Map<String, Set<String>> conditions = detConditions(lia);
		double sum = 0.0;
		/*
		 * per ogni strumento del ptf consigliato vedo se non soddisfa le condizioni del set di IA
		 */
		for(Iterator lsIterator = ls.iterator(); lsIterator.hasNext();) {
			StrumentoType strumentoType = (StrumentoType) lsIterator.next();
			String codTit = detCodTitComp(strumentoType);
			double capitale = strumentoType.getCapitale();
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codTit);
			if(pp != null) {
				if(!((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).isSelectable(pp, conditions)) {
					sum = sum + capitale;
				}
			}
		}
		return sum;
	}
	
}
