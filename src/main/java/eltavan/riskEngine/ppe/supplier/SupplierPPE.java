/*
 * Routes each suitability request to a PPE handler chosen by its request code, and writes the
 * results back onto the request or the message. The handlers cover strategy families, portfolio
 * picking, substitute securities, multi-project splitting, adherence and needs checks, and model
 * portfolios. The superclass processing always runs first. Then per-request parameter reloading
 * may be switched on. Only after that does dispatch happen. Most handlers read the per-bancaRete
 * PPE parameters held by the GestorePPE singleton and the PPEVariablesI switches. They report
 * failures either by throwing RiskEngineException or by setting an error or a KO outcome on the
 * message.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreChiamate;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.HeaderMessaggioType;
import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;
import it.eltavan.paaengine.messaggio.RichiestaType;
import it.eltavan.paaengine.messaggio.RispostaType;
import it.eltavan.paaengine.messaggio.impl.BodyMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.HeaderMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.MessaggioImpl;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RispostaTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;
import it.eltavan.paaengine.pickingEngine.model.ProgettoType;
import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche0;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCriticheDefault;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass9;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Errore;
import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.BancaRete;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.Cluster;
import eltavan.riskEngine.ppe.model.ClusterInfo;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.FamigliaStrategieEstesa;
import eltavan.riskEngine.ppe.model.FondoInPolizza;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.Polizza;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Progetto;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta44;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta51Tracciato;
import eltavan.riskEngine.ppe.model.Richiesta52;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloPickingSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ModelloServizioI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreErrori;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.utility.RiskEngineException;

/**
 * Specialises SupplierSuitability: the inherited processRequest builds the suitability data first,
 * and this class then adds the PPE request codes on top.
 */
public class SupplierPPE extends SupplierSuitability {

    /**
     * Shared by every handler here and passed into each RiskEngineException constructor, so thrown
     * errors are logged under this class.
     */
    private static final Logger logger = Logger.getLogger(SupplierPPE.class);


    /**
     * The superclass step runs first, and any RiskEngineException it throws is only logged, so a
     * PPE code is still handled when the suitability setup fails. Dispatch then uses separate ifs
     * on exact string codes, so each request reaches at most one handler. A code with no matching
     * branch returns without doing anything.
     */
    public void processRequest(Messaggio messaggio) throws RiskEngineException {

        try {
            super.processRequest(messaggio); ///crea parametro suitability - lasciare
        } catch (RiskEngineException e) {
            logger.error(e);
        }

        RequestObject ro = messaggio.getRichiesta();

        //abilitazione ricaricamento dinamico parametri x singola richiesta
        if(!"".equals(PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getValue()) && ro instanceof RichiestaSuitability) {
        	//partito il flusso disabilita l'eventuale ricaricamento dinamico dei parametri per il flusso precedente
        	GestorePPE.resetReloadParametriPPEPerRichiesta();
            //forza la rilettura dei parametri alla singola esecuzione limitatamente agli utenti valorizzati su paramPPE
            String utente = ((RichiestaSuitability)ro).getUtente();
            // A null user, or one missing from the configured list, leaves reloading switched off
            // after the reset above.
            if(utente!=null && (PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getListValues().contains(utente))){
            	//abilito il ricaricamento
                logger.info("abilitazione del ricaricamento in richiesta dei parametriPPE");
            	GestorePPE.attivaReloadParametriPPEPerRichiesta();
            }
        }

        if (ro.getCod().equals("41")) {
            this.processaRichiesta41(messaggio);
        }

        if (ro.getCod().equals("42")) {
            this.processaRichiesta42(messaggio);
        }

        if (ro.getCod().equals("43")) {
            this.processaRichiesta43(messaggio);
        }

        if (ro.getCod().equals("44")) {
            this.processaRichiesta44(messaggio);
        }

        if (ro.getCod().equals("51")) {
        	// For code 51, a failure on a Richiesta51Tracciato becomes an error code and
        	// description on the message, and the method returns normally. Any other Richiesta51
        	// failure propagates to the caller.
        	try {
                this.processaRichiesta51(messaggio);
			} catch (RiskEngineException e) {
            	//in caso di Tracciato è necessario restituire l'errore
            	if(messaggio.getRichiesta() instanceof Richiesta51Tracciato){
            		messaggio.setErrore(e.getCodice(), e.getDescrizione());
            	} else{
            		throw e;
            	}
			}
        }
        
        if (ro.getCod().equals("52")) {
            this.processaRichiesta52(messaggio);
        }
        

        if (ro.getCod().equals("53")) {
            this.processaRichiesta53(messaggio);
        }

        if (ro.getCod().equals("54")) { //manual picking
            this.processaRichiesta54(messaggio);
        }

        if (ro.getCod().equals("55")) {
            this.processaRichiesta55(messaggio);
        }

        if (ro.getCod().equals("59")) {
            this.processaRichiesta59(messaggio);
        }

        if (ro.getCod().equals("60")) {
            this.processaRichiesta60(messaggio);
        }
    }


    /**
     * Returns one extended entry for each strategy family of every service model whose code equals
     * modelloServizio. Each entry carries one ClusterInfo per cluster of that model. Example: a
     * model with 3 clusters and 2 families gives 2 entries, each holding an array of length 3.
     * When several models share the code, their entries are all appended. An unknown code yields
     * an empty list. A bancaRete with no parameters throws error 0.
     */
    public List<FamigliaStrategieEstesa> getFamigliaStrategieEstese(String modelloServizio, String bancaRete) throws RiskEngineException {
    	
        // In base al codice modello servizio, cercare all'interno della strategia specificata
        // le "FamigliaStrategie" corrispondenti (id e nome) e i relativi cluster e prodotti target .
        
        ParametriPPE parametriPPE = GestorePPE.getInstance().getParametriPPE(bancaRete);
        if(parametriPPE==null){
            // The message includes how many bancaRete keys are loaded, which helps to tell a wrong
            // key from an empty parameter load.
            throw new RiskEngineException(logger, 0,"Bancarete "+bancaRete+" non trovata nei parametriPPE ("+GestorePPE.getInstance().getParametriPPEPerBancaRete().keySet().size()+")");
        }
        Collection<ModelloServizio> modelliServizio = parametriPPE.getModelliServizio();
        List<FamigliaStrategieEstesa> listaFamiglieStrategieEstese = new ArrayList<FamigliaStrategieEstesa> ();
        for(ModelloServizio ms : modelliServizio){
            if(ms!=null && ms.getCodice().equals(modelloServizio)){
                for(FamigliaStrategie fs : ms.getFamiglieStrategie()){
                    FamigliaStrategieEstesa fse = new FamigliaStrategieEstesa();
                    // Starts at 0 for each family and ends as the latest strategy date of that
                    // family across all clusters. Example: matching strategy dates 100 and 250
                    // give 250. With no matching strategy it stays 0.
                    long dataUltimaModifica = 0;
                    // Sized to the number of clusters and filled in cluster iteration order, using
                    // index i. A model with no clusters yields a zero-length array, not null.
                    ClusterInfo[] prodottiTarget = new ClusterInfo[ms.getClusters().size()];
                    if(!ms.getClusters().isEmpty()){
                        int i=0;
                        for(Cluster c: ms.getClusters()){
                            // A fresh list for each cluster, so titles collect across all
                            // strategies of the family inside one cluster but never leak between
                            // clusters.
                            List<String> listaTitoliCluster = new ArrayList<String>();
                            for(Strategia s : c.getStrategie()){
                                // Only strategies whose family code equals the current family
                                // count; strategies of other families in the same cluster are
                                // skipped.
                                if(s.getFamigliaStrategie().equals(fs.getCodiceFamigliaStrategie())){
                                    //E' relativa solo alla famiglia di strategie oggetto della richiesta.
                                    long dataUltimaModificaStrategia = s.getDataUltimaModifica();
                                    if(dataUltimaModificaStrategia>dataUltimaModifica){
                                        dataUltimaModifica = dataUltimaModificaStrategia;
                                    }
                                    for(VincoloEsteso ve : s.getVincoli()){
                                        
                                        // A constraint is skipped only when both min and max
                                        // compare equal to 0.0 under EngineUtils.areEqual.
                                        // Example: min 0 and max 0.3 is kept.
                                        if(!( EngineUtils.areEqual(ve.getMin(), 0.0) &&   EngineUtils.areEqual(ve.getMax(), 0.0)            )){     
                                            // I vincoli con min e max entrambi nulli sono esclusi;
                                            // per gli altri si raccolgono i titoli sia della lista del vincolo che della seconda lista.
                                            
                                            String codiceListaTitoli = ve.getCodiceListaTitoli();
                                            aggiornaListaTitoliCluster(bancaRete, listaTitoliCluster,codiceListaTitoli);
                                            String codiceListaTitoli2 = ve.getCodiceListaTitoli2();
                                            aggiornaListaTitoliCluster(bancaRete, listaTitoliCluster, codiceListaTitoli2);

                                        }
                                        
                                    }
                                }
                                
                            } // end for s
                            // Prendere l'id, il min, il max relativo al cluster in esame (c)
                            ClusterInfo clusterInfo = new ClusterInfo();
                            clusterInfo.setIdCluster(c.getCodice());
                            clusterInfo.setMin(c.getMinRicchezza());
                            clusterInfo.setMax(c.getMaxRicchezza());
                            // A cluster that gathered no titles keeps titoliList unset and reports
                            // only its id, min and max.
                            if(!listaTitoliCluster.isEmpty()){ // vuol dire che vengono specificati vincoli con min/max non nulli.
                                clusterInfo.setTitoliList(listaTitoliCluster);
                            }
                            prodottiTarget[i] = clusterInfo;
                            i++;
                        }
                    }
                    fse.setCodiceFamigliaStrategie(fs.getCodiceFamigliaStrategie());
                    fse.setDescrizioneFamigliaStrategie(fs.getDescrizioneFamigliaStrategie());
                    fse.setListaProdottiTarget(prodottiTarget); //listaProdottiTarget: per ciascuna famiglia di strategia restituisco come prodotto target il cluster (idCluster e relativi min e max)
                    
                    // The switch picks the date source: when it is off, the latest strategy date
                    // computed above is used; when it is on, the family's own date is used.
                    if(!PPEVariablesI.SWITCH_DATA_ULTIMA_MODIFICA_FS.booleanValue()){
                        //Impostare come dataUltimaModifica la data più recente fra le strategie della famiglia
                        fse.setDataUltimaModifica(dataUltimaModifica);
                    }else{
                        //Impostare la data di ultima modifica della famiglia strategia
                        fse.setDataUltimaModifica(fs.getDataUltimaModificaFS());
                    }
                    listaFamiglieStrategieEstese.add(fse);
                }
                
            }// end if
            
        }// end for ms

        return listaFamiglieStrategieEstese;
    }

    /**
     * Appends the values of the named title list to listaTitoliCluster, skipping values already
     * present, so first-seen order is kept and each value appears once. A null code, an unknown
     * list or an empty list leaves the target list unchanged. It fetches the parameters again
     * through GestorePPE; the only caller shown has already confirmed they exist for this
     * bancaRete.
     */
    private void aggiornaListaTitoliCluster(String bancaRete, List<String> listaTitoliCluster, String codiceListaTitoli) {
        if(codiceListaTitoli!=null){
            ListaTitoli listaTitoli = GestorePPE.getInstance().getParametriPPE(bancaRete).getListaTitoli(codiceListaTitoli);
            if(listaTitoli!=null && !listaTitoli.getLista().isEmpty()){
                for(ListaItem li : listaTitoli.getLista()){
                    if(!listaTitoliCluster.contains(li.getValore())){
                        listaTitoliCluster.add(li.getValore());                                     
                    }
                }
            }
        }
    }

    /**
     * Works in two modes. An "evoluta" request goes straight to getFamigliaStrategieEstese, with
     * none of the checks below. Otherwise the service and bancaRete are validated, and the
     * families of the matching service model that list the request's bancaRete are collected.
     * Every rejection first calls settaRisultatoKO on the request and then throws error 10.
     */
    private void processaRichiesta60(Messaggio messaggio) throws RiskEngineException {
        Richiesta60 richiesta = (Richiesta60) messaggio.getRichiesta();

        String servizio = richiesta.getServizio();
        String bancaRete = richiesta.getBancaRete();
        
        if(richiesta.isEvoluta()){
            List<FamigliaStrategieEstesa> famiglieStrategieEstese = getFamigliaStrategieEstese(servizio, bancaRete);
            richiesta.setListaFamigliaStrategieEstesa(famiglieStrategieEstese);
        } else{

            if (richiesta.getServizio() != null
                    && richiesta.getBancaRete() != null
                    && richiesta.getServizio().trim().length() != 0 
                    && richiesta.getBancaRete().trim().length() != 0)
                {
    
                    int modelloServizioInt;
                    try {
                        // The service code must parse as an int. A non-numeric code such as "A1"
                        // marks the request KO.
                        modelloServizioInt = Integer.parseInt(servizio);
                    } catch (NumberFormatException e) {
                        GestorePPEUtils.settaRisultatoKO(richiesta);
                        throw new RiskEngineException(logger, 10, "Richiesta con modello di servizio non adeguato");
                    }
    
                    // The parsed number must also pass isModelloServizioAmmissibile; failing
                    // either step produces error 10.
                    if (!GestorePPEUtils.isModelloServizioAmmissibile(modelloServizioInt)) {
                        GestorePPEUtils.settaRisultatoKO(richiesta);   
                        throw new RiskEngineException(logger, 10, "Richiesta con modello di servizio e/o codice BancaRete non adeguati");
                    }
    
                    List<StrategiaRichiesta60> listaStrategieRichiesta60 = new ArrayList<StrategiaRichiesta60> ();
                    
                    // The request is rejected when the bancaRete has no PPE parameters or an empty
                    // set of service models.
                    if (GestorePPE.getInstance().getParametriPPE(bancaRete) == null || GestorePPE.getInstance().getParametriPPE(bancaRete).getModelliServizio() == null
                            || 
                            GestorePPE.getInstance().getParametriPPE(bancaRete).getModelliServizio().isEmpty() 
                            ||
                            (richiesta.getBancaRete().trim().length() == 0 || richiesta.getBancaRete() == null )
                            ) {
                        GestorePPEUtils.settaRisultatoKO(richiesta);
                        throw new RiskEngineException(logger, 10, "Modelli di servizio non presenti in strategia");
                    }
    
                    // Admissibility of the bancaRete is decided by GestorePPE from the whole
                    // request, not only from the code.
                    if (GestorePPE.getInstance().isBancaReteAmmissibile(richiesta)) {
                        
                            Collection<ModelloServizio> modelliServizio = GestorePPE.getInstance().getParametriPPE(bancaRete).getModelliServizio();
                            Iterator<ModelloServizio> iteratorModelliServizio = modelliServizio.iterator();
                            
                            // Every service model is scanned, so each model whose code equals the
                            // requested service contributes its families.
                            while (iteratorModelliServizio.hasNext()) {
                                
                                ModelloServizio modelloServizio = iteratorModelliServizio.next();
                                String codiceModelloServizio = modelloServizio.getCodice();
                            
                                if (codiceModelloServizio.trim().length() != 0 && codiceModelloServizio != null && codiceModelloServizio.equals(servizio)) {
                                    
                                    Collection<FamigliaStrategie> famiglieStrategie = modelloServizio.getFamiglieStrategie();
                                    
                                    if (!famiglieStrategie.isEmpty() && famiglieStrategie != null) {
                                        
                                        Iterator<FamigliaStrategie> iteratorFamiglieStrategie = famiglieStrategie.iterator();
                                        
                                        while (iteratorFamiglieStrategie.hasNext()) {
                                            
                                            FamigliaStrategie famigliaStrategie = iteratorFamiglieStrategie.next();
                                            
                                            // A family whose priority equals the configured
                                            // exclusion value is skipped entirely, whatever bank
                                            // networks it lists.
                                            if (famigliaStrategie.getPriorita() == PPEVariablesI.PRIORITA_FUTURA_PER_ESCLUSIONE_FAMIGLIA.intValue()) {
                                                continue;
                                            } else {
                                                
                                                List<BancaRete> listaBancheReti = famigliaStrategie.getListaBancheReti();
                                                
                                                if (!listaBancheReti.isEmpty() && listaBancheReti != null) {
                                                    
                                                    ListIterator<BancaRete> listIterator = listaBancheReti.listIterator();
                                                    
                                                    // One StrategiaRichiesta60 is added for every entry
                                                    // in the family's bank list whose code equals the
                                                    // request's bancaRete. A family that lists the same
                                                    // code twice therefore appears twice.
                                                    while (listIterator.hasNext()) {
                                                        
                                                        BancaRete bancaReteCorrente = listIterator.next();
                                                        String codice = bancaReteCorrente.getCodice();
                                                        
                                                        if (codice.trim().length() != 0 && codice != null && bancaRete.equals(codice)) {
                                                            
                                                            StrategiaRichiesta60 strategiaRichiesta60 = new StrategiaRichiesta60();
                                                            logger.debug("processaRichiesta60 - codice: " + famigliaStrategie.getCodiceFamigliaStrategie());
                                                            strategiaRichiesta60.setCodice(famigliaStrategie.getCodiceFamigliaStrategie());
                                                            logger.debug("processaRichiesta60 - descrizione: " + famigliaStrategie.getDescrizioneFamigliaStrategie());
                                                            strategiaRichiesta60.setDescrizione(famigliaStrategie.getDescrizioneFamigliaStrategie());
                                                            logger.debug("processaRichiesta60 - priorit\ufffd: " + famigliaStrategie.getPriorita());
                                                            strategiaRichiesta60.setPriorita(famigliaStrategie.getPriorita());
                                                            logger.debug("processaRichiesta60 - strategia: " + strategiaRichiesta60);
                                                            // The segment, company, product, age, branch and
                                                            // dedicated-strategy fields are copied only when
                                                            // Util.isCliente6() is true; other clients get code,
                                                            // description and priority only.
                                                            if(Util.isCliente6()){
                                                                strategiaRichiesta60.setSegmento(famigliaStrategie.getSegmento());
                                                                strategiaRichiesta60.setCodiceCompagnia(famigliaStrategie.getCodiceCompagnia());
                                                                strategiaRichiesta60.setCodiceProdotto(famigliaStrategie.getCodiceProdotto());
                                                                strategiaRichiesta60.setEtaMassima(famigliaStrategie.getEtaMassima());
                                                                strategiaRichiesta60.setRamoPolizza(famigliaStrategie.getRamoPolizza());
                                                                strategiaRichiesta60.setStrategiaDedicataProdotto(famigliaStrategie.getStrategiaDedicataProdotto());
                                                            }
                                                            listaStrategieRichiesta60.add(strategiaRichiesta60);
                                                        }           
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Set even when nothing matched, so an admissible request with no
                            // matching family gets an empty list and no error.
                            richiesta.setStrategie(listaStrategieRichiesta60);
                    } else {
                        GestorePPEUtils.settaRisultatoKO(richiesta);
                        throw new RiskEngineException(logger, 10, "Richiesta con codice Banca Rete non adeguato");
                    }
                }
                else {
                    GestorePPEUtils.settaRisultatoKO(richiesta);
                    throw new RiskEngineException(logger, 10, "Richiesta mancante di modello di servizio e/o codice BancaRete");
                }
            
        }
    }
    
    
    
    private void processaRichiesta59(Messaggio messaggio) {
    }
    

    /**
     * Picks the critical-positions algorithm by client flag and hands it the whole message, which
     * the algorithm reads and writes directly.
     */
    private void processaRichiesta55(Messaggio messaggio) throws RiskEngineException {
        AlgoritmoPPEI algoritmoPosizioniCritiche;
        if (Util.isCliente0()) {
            algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche0();
        } else {
            algoritmoPosizioniCritiche = new AlgoritmoPosizioniCriticheDefault();           
        }
        algoritmoPosizioniCritiche.execute(messaggio);
    }

    /**
     * Manual Picking
     */
	private void processaRichiesta54(Messaggio messaggio) throws RiskEngineException {
		
		// The order matters: preliminary checks run first, then the constraint items are loaded
		// for the strategy, and the strategy is stored on the request before the algorithm runs.
		// The algorithm can therefore rely on both the stored strategy and its loaded items.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		// A bancaRete with no PPE parameters throws error 0 before any strategy lookup.
		ParametriPPE parametriPPE = GestorePPE.getInstance().getParametriPPE(bancaRete);
		if(parametriPPE==null){
			throw new RiskEngineException(logger, 0,"Bancarete "+bancaRete+" non trovata nei parametriPPE");
		}
		Strategia strategiaEffettiva = parametriPPE.getStrategiaEffettiva(richiesta54);
		//Controlli preliminari, sia che la strategia sia null o no
		new CheckRichiesta().eseguiControlliPreliminariManualeAssistita(richiesta54, strategiaEffettiva);
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva,
				richiesta54.getParametriPicking().getBancaRete());
		richiesta54.setStrategiaEffettiva(strategiaEffettiva);
		AlgoritmoPPEI algoritmoPicking =
			AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPropostaManuale(strategiaEffettiva);
		algoritmoPicking.execute(messaggio);
	}

    
    /**
     * Builds substitute proposals. First it optionally checks the service model. Then it turns
     * each held title flagged for substitution into a TitoloSostituendo. For each of these it
     * loads, sorts and caps the list of substitutes into the picking list. A loading failure marks
     * the global outcome KO, but the loop goes on.
     */
    private void processaRichiesta53(Messaggio messaggio) throws RiskEngineException {
        
        Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();        

        // Verifica che il modello di servizio richiesto sia presente nei parametri di suitability
        if(PPEVariablesI.CHECK_MODSERVIZIO_53.booleanValue()){
	        String codiceModelloServizio = richiesta53.getParametriMifid().getServizio();
	        
	       
	        ModelloServizioI m = GestoreSuitability.getInstance().getParametri().getModelloServizio(codiceModelloServizio);
	        
	        if(m==null){
	            String errore = GestoreErrori.getInstance().getErrore("27");
	            throw new RiskEngineException(logger, 10, errore);
	        }
        }

        List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi;

        listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
        if (listaTitoliInEssereSostitutivi != null) 
        {
            ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi
            .listIterator();
            while (listaTitoliInEssereSostitutiviIterator.hasNext()) {
                TitoloInEssereSostitutivi titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();
                // Verifico se il titolo è un titolo che chiede di essere sostituito
                if (titoloInEssereSostitutivi.getSostitutivo() == 1) {
                    // E' STATO TROVATO UN TITOLO SOSTITUTIVO, CREO UN OGGETTO DI TIPO TitoloSostituendo
                    TitoloSostituendo titoloSostituendo = new TitoloSostituendo(richiesta53, titoloInEssereSostitutivi);
                    // init runs before the title joins the request's list, so later steps see an
                    // initialised object.
                    titoloSostituendo.init();
                    richiesta53.getTitoliSostituendi().add(titoloSostituendo);
                }
            }
        }

        // CREO LA LISTA DEI TITOLI SOSTIUTIVI PER IL PICKING
        List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi = richiesta53.getPortafoglioPickingSostitutivi();
        // L'elenco dei titoli si ricava scorrendo la lista dei titoli sostituendi
        if (richiesta53.getTitoliSostituendi().size() > 0) {
            // CI SONO DEI TITOLI DA SOSTITUIRE NELLA LISTA

            List<TitoloSostituendo> listaTitoliSostituendi = richiesta53.getTitoliSostituendi();
            ListIterator<TitoloSostituendo> listaTitoliSostituendiIterator = listaTitoliSostituendi.listIterator();
            while (listaTitoliSostituendiIterator.hasNext()) {
                TitoloSostituendo titoloSostituendo = listaTitoliSostituendiIterator.next();
                TitoloPickingSostitutivi titoloPickingSostitutivi = new TitoloPickingSostitutivi();
                titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());
                // A failed load for one title is printed, and the global outcome is set to KO. The
                // title still gets an entry, with whatever substitutes its list holds.
                try {
                    // Carico l'elenco dei titoli sostitutivi dalla classe GestoreProdottiSostitutivi
                    GestoreProdottiSostitutivi.getInstance().caricaTitoliPerBancaReteModelloServizio(richiesta53, titoloSostituendo);
                } catch (RiskEngineException e) {
                    e.printStackTrace();
                    richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
                }

                // ORDINAMENTO LISTA
                titoloSostituendo.sortListaTitoliSostituti();

                // CARICAMENTO DEI PRIMI NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI  TITOLI SOSTITUTI
                List<TitoloSostituto> listaTitoliSostituti = titoloSostituendo.getListaTitoliSostituti();
                if (listaTitoliSostituti != null) {
                    ListIterator<TitoloSostituto> listaTitoliSostitutiIterator = listaTitoliSostituti.listIterator();
                    int numeroTitoliSostituti = 0;
                    // At most NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI codes are taken, in
                    // sorted order. Example: a cap of 3 with 5 sorted substitutes returns the
                    // first 3.
                    while (listaTitoliSostitutiIterator.hasNext() && numeroTitoliSostituti < PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue()) {
                        TitoloSostituto titoloSostituto = listaTitoliSostitutiIterator.next();
                        titoloPickingSostitutivi.getTitoliSostitutivi().add(titoloSostituto.getCodiceTitoloSostituto());
                        numeroTitoliSostituti++;
                    }
                }
                portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
            }
        }
        
        // OK is written only when no outcome was set, so a KO recorded by any title survives to
        // the response.
        if(richiesta53.getEsitoGlobale()==null)richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
    }
    
    
	/**
	 * Splits a portfolio across projects. All four consistency checks run first. When the service
	 * is present and every check passes, the multi-project parameters are checked, and then the
	 * picking session status decides the result. An optimal status gives one partitioned PTF per
	 * project. A constraint or error status gives error 8. Failing the service or a check gives
	 * error 9.
	 */
	private void processaRichiesta52(Messaggio messaggio){
		 Richiesta52 richiesta = ((Richiesta52) messaggio.getRichiesta());
		  
		 boolean isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto = GestoreMultiprogetto.getInstance().isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto(richiesta);
		 boolean isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto = GestoreMultiprogetto.getInstance().isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto(richiesta);
		 boolean isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto = GestoreMultiprogetto.getInstance().isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto(richiesta);
		 boolean isPolizzeInPortafoglioCompatibiliConStrumentiProgetti = GestoreMultiprogetto.getInstance().isPolizzeInPortafoglioCompatibiliConStrumentiProgetti(richiesta);
		 
		 if(richiesta.getParametriMifid().getServizio() != null 
				         && richiesta.getParametriMifid().getServizio().trim().length() != 0
				         && isPolizzeInPortafoglioCompatibiliConStrumentiProgetti
				         && isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto
				         && isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto
				         && isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto)
		 {
			  // Verifica dei parametri multiprogetto
			  try {
				  // A failing parameter check marks the request KO with error 9 and stops
				  // processing.
				  richiesta.checkParametriMultiprogetto();
			  } catch (Exception e) {
				  e.printStackTrace();
				  richiesta.setEsitoRipartizione(PPEVariablesI.VALORE_KO.getValue());
				  Errore erroreParametri = new Errore();
				  erroreParametri.setErrnum(9);
				  erroreParametri.setErrstr(e.getMessage());
				  messaggio.setErrore(erroreParametri);
				  return;
			  }
			  
			  // The status is compared by its toString value with configured strings. A status
			  // matching none of the three values leaves both the outcome and the error unset.
			  Status status = ((Richiesta52) messaggio.getRichiesta()).getSessionePickingMultiprogetto().getStatus();
			   
			  if (status.toString().equals(PPEVariablesI.VALORE_OTTIMO.getValue()))
			  {
				  // Calcolo il ctv totale del portafoglio
				  double ctvTotalePortafoglio = GestoreMultiprogetto.getInstance().calcolaCtvTotalePortafoglio(richiesta);
				  
				  List<? extends ProgettoType> listaProgetti = ((Richiesta52) messaggio.getRichiesta()).getSessionePickingMultiprogetto().getListaProgetti();
				  List<Progetto> listaProgettiConvertita = GestoreMultiprogetto.getInstance().convertiListaProgetti(listaProgetti);
				  ListIterator<Progetto> listaProgettiConvertitaIterator = (listaProgettiConvertita).listIterator();
				  List<PTF> listaPtfPartizionati = new ArrayList<PTF>();
				  
				  while (listaProgettiConvertitaIterator.hasNext())
				  {
					  Progetto progetto = listaProgettiConvertitaIterator.next();
					  double[] pesiTitoli = progetto.getPesiTitoli();
					   
					  // A project is used only when it has one weight per saldo. A project with
					  // null or mismatched weights is skipped and produces no PTF, so the result
					  // list can be shorter than the project list.
					  if (pesiTitoli != null && pesiTitoli.length == ((Richiesta52) messaggio.getRichiesta()).getPtf().getSaldi().size())
					  {
						  PTF ptfPartizionato = new PTF();
						  List saldi = ((Richiesta52) messaggio.getRichiesta()).getPtf().getSaldi();
						  
						  // Weight i applies to saldo i, so the weights must follow the same order
						  // as the portfolio's saldi.
						  for (int i=0; i<pesiTitoli.length; i++)
						  {
							  SaldoSuitability saldo = (SaldoSuitability) saldi.get(i);
							  
							  // verifica presenza fondo in polizza
							  if (saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {
								  // Saldo con codice semplice: il ctv si ripartisce direttamente sul titolo
								  
								  double ctv = Math.round(pesiTitoli[i] * ctvTotalePortafoglio);
								  double vr = GestorePPEUtils.getValoreRichiesta(saldo.getCodice(), ctv, Double.NaN);
								  
								  SaldoSuitability saldoCopia = new SaldoSuitability(saldo.getCodice(), ctv, Double.NaN, vr, null, null);
								  ptfPartizionato.add(saldoCopia);
							  } else {  
								  // Fondo in polizza: il ctv del titolo si pesa sulla percentuale del fondo nella polizza
							  
								  ArrayList<Polizza> listaPolizze = GestoreMultiprogetto.getInstance().getListaPolizze(richiesta);
								  
								  if (listaPolizze != null && listaPolizze.size() > 0 )
								  {
									  ListIterator<Polizza> listaPolizzeIterator = listaPolizze.listIterator();
										
									  while (listaPolizzeIterator.hasNext())
									  {
										  Polizza polizza = listaPolizzeIterator.next();
										  
										  if (polizza.getCodicePolizza().equalsIgnoreCase(saldo.getSecondoCodice()))
										  {
											  // ORA IN POLIZZA CERCO IL FONDO
											  ArrayList<FondoInPolizza> listaFondiInPolizza = polizza.getListaFondiInPolizza();
												   
											  if (listaFondiInPolizza != null && listaFondiInPolizza.size() > 0)
											  {
												  ListIterator<FondoInPolizza> listaFondiInPolizzaIterator = listaFondiInPolizza.listIterator();
												   
												  while (listaFondiInPolizzaIterator.hasNext())
												  {
													  FondoInPolizza fondoInPolizza = listaFondiInPolizzaIterator.next();
													   
													  // Null funds are skipped. Each fund whose code
													  // matches the saldo's code, ignoring case, adds one
													  // saldo.
													  if (fondoInPolizza != null && fondoInPolizza.getCodiceFondo().equalsIgnoreCase(saldo.getCodice()))
													  {
														  double percentualeFondoInPolizza = fondoInPolizza.getPercentualeFondoInPolizza();
														  // Example: weight 0.2, total 10000 and a fund share
														  // of 0.5 give Math.round(1000.0) = 1000.
														  double ctvPesatoSuPercentualeFondoInPolizza = Math.round(pesiTitoli[i] * ctvTotalePortafoglio * percentualeFondoInPolizza);
														  // The composite code is the fund code, the
														  // configured separator and the policy code, joined
														  // in that order; the same code names the added
														  // saldo.
														  double vr = GestorePPEUtils.getValoreRichiesta(saldo.getCodice()+PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()+saldo.getSecondoCodice(), ctvPesatoSuPercentualeFondoInPolizza, Double.NaN);
														  
														  SaldoSuitability saldoCopia = new SaldoSuitability(saldo.getCodice()+PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()+saldo.getSecondoCodice(), ctvPesatoSuPercentualeFondoInPolizza, Double.NaN, vr, null, null);
														  ptfPartizionato.add(saldoCopia);
													  }
												  }
										  	  }
										  }
									  }
								  }
							  }
					  	  }
						  // Added for every project whose weights matched, even when no saldo
						  // produced an entry.
						  listaPtfPartizionati.add(ptfPartizionato);
					  }
				  }
				  
				logger.debug("processaRichiesta52: " + (listaPtfPartizionati));
				  
				((Richiesta52) messaggio.getRichiesta()).setPtfPartizionati(listaPtfPartizionati);
				((Richiesta52) messaggio.getRichiesta()).setEsitoRipartizione(PPEVariablesI.VALORE_OTTIMO.getValue());
			  }
			  else if (status.toString().equals(PPEVariablesI.VALORE_VINCOLI_NON_COERENTI_STEP_1.getValue()) 
					                           || status.toString().equals(PPEVariablesI.VALORE_ERRORE.getValue()))
		      { 
				  ((Richiesta52) messaggio.getRichiesta()).setEsitoRipartizione(PPEVariablesI.VALORE_KO.getValue());
				  Errore errore = new Errore();
				  int errnum = 8;
				  String errstr = null;
				  
				  if (status.toString().equals(PPEVariablesI.VALORE_VINCOLI_NON_COERENTI_STEP_1.getValue()))
				  {
					  errstr = PPEVariablesI.VALORE_VINCOLI_NON_COERENTI_STEP_1.getValue();
				  }
				  else if (status.toString().equals(PPEVariablesI.VALORE_ERRORE.getValue()))
				  {
					  errstr = PPEVariablesI.VALORE_ERRORE.getValue();
				  }
				  
				  if (errstr != null)
				  {
					  errore.setErrnum(errnum);
					  errore.setErrstr(errstr);
					  messaggio.setErrore(errore);
				  }
		      }
		 }
		 else
		 {
			((Richiesta52) messaggio.getRichiesta()).setEsitoRipartizione(PPEVariablesI.VALORE_KO.getValue());
			Errore errore = new Errore();
			int errnum = 9;
			String errstr = null;
			
			// With a service present, the checks are reported in a fixed order, and only the first
			// failing one is named. Example: when both the policy check and the title-value check
			// fail, the policy message is the one returned.
			if (richiesta.getParametriMifid().getServizio() != null 
					         && richiesta.getParametriMifid().getServizio().trim().length() != 0)
			{
				if (!isPolizzeInPortafoglioCompatibiliConStrumentiProgetti)
				{
				  errstr = "Polizze in portafoglio non compatibili con strumenti progetti";
				}
			    else if (!isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto)
			    {
				  errstr = "Ctv titoli in progetto maggiore del capitale di progetto";
			    } 
			    else if (!isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto)
			    {
				  errstr = "Ctv totale di portafoglio diverso da totale capitali progetto";
			    }
			    else if (!isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto)
			    {
				  errstr = "Somma ctv titoli in progetto maggiore di capitale progetto";
			    }
			}
			else
			{
				errstr = "Modello di servizio mancante";
			}	  
			errore.setErrnum(errnum);
		  	errore.setErrstr(errstr);
		  	messaggio.setErrore(errore);
		  }

   } // processaRichiesta52
    
    
	/**
	 * Runs picking. For cliente1, gestisciPickingPtfConsigliati may handle the whole request, and
	 * the method then returns at once. Otherwise the bancaRete parameters are required, and their
	 * absence sets both KO markers and throws error 0. After that the effective strategy is found,
	 * the amount and the strategy are checked, constraint items are loaded, the strategy is
	 * stored, and the factory's picking algorithm runs on the message.
	 */
	protected void processaRichiesta51(Messaggio messaggio) throws RiskEngineException {
		
		// Se cliente1 e picking sui PTF consigliati
		GestorePPE gppe=GestorePPE.getInstance();
        if (Util.isCliente1() && gppe.gestisciPickingPtfConsigliati(messaggio)) {
            return;
        }
		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
		String bancaRete = richiesta.getParametriPicking().getBancaRete();
		ParametriPPE parametriPPE = gppe.getParametriPPE(bancaRete);
		if(parametriPPE==null){
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			throw new RiskEngineException(logger, 0,"Bancarete "+bancaRete+" non trovata nei parametriPPE");
		}
		// Only cliente6 passes the delta part computed from the request into the strategy lookup;
		// other clients pass null.
		Strategia strategiaEffettiva = Util.isCliente6() ? parametriPPE.getStrategiaEffettiva(richiesta,
				GestorePPEUtils.determinaParteDelta(richiesta))
				: parametriPPE.getStrategiaEffettiva(richiesta, null);
				CheckRichiesta checkRichiesta = new CheckRichiesta();
                // The checks run before the constraint items are loaded and before the algorithm
                // is chosen.
                checkRichiesta.checkImportoInvestibile(richiesta);
                checkRichiesta.checkEsistenzaStrategia(richiesta, strategiaEffettiva);
                gppe.caricaItemsVincoliDaStrategia (strategiaEffettiva,richiesta.getParametriPicking().getBancaRete());
                richiesta.setStrategiaEffettiva(strategiaEffettiva);
                
                AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPicking(strategiaEffettiva);
                algoritmoPicking.execute(messaggio);
	}

	
    /**
     * Compares two portfolios. oldAd is true when the second portfolio is missing or has no saldi,
     * and the model portfolio then stands in for it. When a real second portfolio exists and
     * CHECK_AD is on, mngAd handles everything. Otherwise both portfolios are mapped to asset
     * classes, tev and aderenza are computed, the allocations are converted to model types, and
     * risk measures and statistics are computed.
     */
    private void processaRichiesta42(Messaggio messaggio) throws RiskEngineException {

        Richiesta42 richiesta = (Richiesta42) messaggio.getRichiesta();
        
        // Se non c'è alcun secondo portafoglio si usa il portafoglio modello
        boolean oldAd = false;
        if (richiesta.getPortafoglio2() == null) {
            oldAd = true;
        } else {
            if (richiesta.getPortafoglio2().getSaldi() == null || richiesta.getPortafoglio2().getSaldi().size() <= 0) {
                oldAd = true;
            }
        }
        // A real second portfolio with CHECK_AD off also goes to the else branch, with oldAd
        // false, so it is compared directly instead of through the model.
        if (!oldAd && PPEVariablesI.CHECK_AD.booleanValue()) {
            GestoreAssetAllocationPPE.getInstance().mngAd(messaggio);
        } else {

            // The sum of the saldo values is the base for the asset-class mapping. Example: saldi
            // of 3000 and 7000 give ctv1 = 10000.
            double ctv1 = 0;
            PtfIsr portafoglio1 = richiesta.getPortafoglio1();
            for (Object saldoObject : richiesta.getPortafoglio1().getSaldi()) {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                ctv1 += saldo.getCtv();
            }
            double ctv2 = 0;
            // per prima cosa valorizzo il flusso portafoglio

            List<AssetAllocationItem> aai1 = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(richiesta.getPortafoglio1(), ctv1);
            AssetAllocation assetAllocation1 = new AssetAllocation();
            assetAllocation1.getAssetAllocationItem().addAll(aai1);

            AssetAllocation assetAllocation2 = new AssetAllocation();
            PtfIsr portafoglio2;
            if (!oldAd) {
                portafoglio2 = richiesta.getPortafoglio2();
                for (Object saldoObject : richiesta.getPortafoglio2().getSaldi()) {
                    SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                    ctv2 += saldo.getCtv();
                }
                List<AssetAllocationItem> aai2 = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(richiesta.getPortafoglio2(), ctv2);
                assetAllocation2.getAssetAllocationItem().addAll(aai2);
            } else {
                PtfIsr ptfModello;
                try {
                	// Any failure while loading the model portfolio is replaced by error 5, and
                	// the original exception is dropped.
                	ptfModello = GestoreAssetAllocationPPE.getInstance().caricaPtfModello(richiesta);

				} catch (Exception e) {
					throw new RiskEngineException(logger, 5, "Portafoglio modello non disponibile in base alla valorizzazione proposta"); 
				}
                portafoglio2 = ptfModello;
                // The model portfolio is mapped with a base of 1.0 instead of a summed value.
                List<AssetAllocationItem> aai2 = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfModello, 1.0);
                assetAllocation2.getAssetAllocationItem().addAll(aai2);

            }

            //aderenza e tev
            try {
                // A failure in either aderenza calculation is reported as the message error,
                // leaving tev and aderenza unset.
                double aderenzaConSens = GestoreAssetAllocationPPE.getInstance().getAderenzaConMatriceIdentita42(richiesta, assetAllocation1, assetAllocation2);
                // The limit selector is computed from portfolio 1 and from portfolio2, which is
                // the model portfolio when oldAd is true.
                int ptfModelloPerLimiteAderenza = GestoreAssetAllocationPPE.getInstance().determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);
                double aderenzaSenzaSens = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, assetAllocation1, assetAllocation2,
                        ptfModelloPerLimiteAderenza, false);

                richiesta.setTev(aderenzaConSens);
                richiesta.setAderenza(aderenzaSenzaSens);
            } catch (RiskEngineException e) {
                e.printStackTrace();
                messaggio.setErrore(e.getCodice(), e.getDescrizione());
            }

            //allocazioni
            eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
            assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());

            List<Object> objectItemList = assetAllocation1.getAssetAllocationItemList();
            ListIterator<Object> listIterator = objectItemList.listIterator();
            List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();

            // An item is converted only when a fresh AssetAllocationItem is an instance of the
            // item's runtime class; items failing that test are dropped. Each converted item keeps
            // code, description, short description and weight.
            while (listIterator.hasNext()) {
                Object objectItem = listIterator.next();
                Class<? extends Object> clazz = objectItem.getClass();
                objectItem = clazz.cast(objectItem); // and then cast it back to Object

                AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();

                if (clazz.isInstance(assetAllocationItemPAA)) {
                    assetAllocationItemPAA = (AssetAllocationItem) objectItem;
                    String codice = assetAllocationItemPAA.getCodice();
                    String descrizione = assetAllocationItemPAA.getDescrizione();
                    String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
                    Double peso = assetAllocationItemPAA.getPeso();

                    eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
                            codice, descrizione, descrizioneBreve, peso);
                    assetAllocationItemList.add(assetAllocationItemRE);

                }
            }
            assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);
            richiesta.setAssetAllocation1(assetAllocationSuitability1);

            eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
            assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());
            // The same conversion is applied to the second allocation, reusing the list and
            // iterator variables with fresh contents.
            objectItemList = assetAllocation2.getAssetAllocationItemList();
            listIterator = objectItemList.listIterator();
            assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();

            while (listIterator.hasNext()) {
                Object objectItem = listIterator.next();
                Class<? extends Object> clazz = objectItem.getClass();
                objectItem = clazz.cast(objectItem); // and then cast it back to Object

                AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();

                if (clazz.isInstance(assetAllocationItemPAA)) {
                    assetAllocationItemPAA = (AssetAllocationItem) objectItem;
                    String codice = assetAllocationItemPAA.getCodice();
                    String descrizione = assetAllocationItemPAA.getDescrizione();
                    String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
                    Double peso = assetAllocationItemPAA.getPeso();

                    eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
                            codice, descrizione, descrizioneBreve, peso);
                    assetAllocationItemList.add(assetAllocationItemRE);

                }
            }
            assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);
            richiesta.setAssetAllocation2(assetAllocationSuitability2);

            //misure di rischio e statistiche dei portafogli
            richiesta.getPortafoglio1().calcolaMisureRischio(richiesta.getParametriCalcolo());
            double totMCVar = richiesta.getPortafoglio1().calcolaTuttiMarginal(richiesta.getParametriCalcolo(), richiesta.getPortafoglio1());
            richiesta.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar, richiesta.getPortafoglio1());

            richiesta.getPortafoglio1().calcolaStatistiche();

            // The grouping type is normalised through GestoreIsr and written back before
            // processaPtf, which reads it from the request.
            richiesta.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta.getTipologiaRaggruppamento()));
            processaPtf(richiesta.getPortafoglio1(), richiesta.getParametriCalcolo(), richiesta.getTipologiaRaggruppamento());

            // Only a real second portfolio gets risk measures and statistics; a model portfolio
            // used in its place is not processed.
            if (!oldAd) {
                richiesta.getPortafoglio2().calcolaMisureRischio(richiesta.getParametriCalcolo());
                double totMCVar2 = richiesta.getPortafoglio2().calcolaTuttiMarginal(richiesta.getParametriCalcolo(), richiesta.getPortafoglio2());
                richiesta.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2, richiesta.getPortafoglio2());

                richiesta.getPortafoglio2().calcolaStatistiche();
                processaPtf(richiesta.getPortafoglio2(), richiesta.getParametriCalcolo(), richiesta.getTipologiaRaggruppamento());
            }
        }
    }
    
	/**
	 * Batch adherence. The target model and the batch-limit model are resolved, then the new
	 * portfolio's adherence is computed against them. The needs target and the needs mapping are
	 * then stored. Failures inside each try block are printed and not propagated, so the request
	 * may come back with some fields unset.
	 */
	protected void processaRichiesta44(Messaggio messaggio) {
    	Richiesta44 richiesta44 = (Richiesta44) messaggio.getRichiesta();
    	PortafoglioModelloPPE ptfModPPEAssetType = null;
    	PortafoglioModelloPPE ptfModPPEAssetTypePerLimiteAderenzabatch = null;
    	try {
    		// If determinaPtfTargetAC throws, the batch-limit lookup is skipped too; both stay
    		// null and the allocations built from them stay empty.
    		ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta44);
    		ptfModPPEAssetTypePerLimiteAderenzabatch = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetACperLimiteAderenzaBatch(richiesta44,ptfModPPEAssetType.getCodice());
    	} catch (RiskEngineException e1) {
    		e1.printStackTrace();
    	}
    	richiesta44.setPtfModello(ptfModPPEAssetType);

	    	PtfIsr pftTargetAssetType = new PtfIsr();
	    	AssetAllocation aaPtfAssetType = new AssetAllocation();
	    	if(ptfModPPEAssetType!=null){
				List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
				for (PortafoglioItemType pit: lm) {
					// Each target item is added to the allocation as a code and weight pair.
					aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
				}
		    	for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
		            SaldoSuitability s = new SaldoSuitability();
		            s.setCodice(pi.getCodice());
		            s.setTerzoCodice(pi.getCodice());
		            s.setValore(pi.getPeso());
		            pftTargetAssetType.add(s);
		        }
	    	}
	    	PtfIsr pftTargetAssetTypePerLimiteAderenzaBatch = new PtfIsr();
	    	AssetAllocation aaPtfAssetTypePerLimiteAderenzaBatch = new AssetAllocation();
	    	if(ptfModPPEAssetTypePerLimiteAderenzabatch!=null){
				List<? extends PortafoglioItemType> lm = ptfModPPEAssetTypePerLimiteAderenzabatch.getAssetAllocationItem();
				for (PortafoglioItemType pit: lm) {
					aaPtfAssetTypePerLimiteAderenzaBatch.add(pit.getCodice(), pit.getPeso());
				}
		    	for (PortafoglioItem pi : ptfModPPEAssetTypePerLimiteAderenzabatch.getAssetAllocationItem()) {
		            SaldoSuitability s = new SaldoSuitability();
		            s.setCodice(pi.getCodice());
		            s.setTerzoCodice(pi.getCodice());
		            s.setValore(pi.getPeso());
		            pftTargetAssetTypePerLimiteAderenzaBatch.add(s);
		        }
	    	}

        PtfIsr ptfNew = richiesta44.getPortafoglio1();
        // The new portfolio's total value is the base for both its asset-class mapping and its
        // needs mapping below.
        double ctvPtfNew = GestorePortafogliSE.getCtvPtf(ptfNew);
        List<AssetAllocationItem> mappaturaNew = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfNew, ctvPtfNew);
        AssetAllocation allocazioneAssetPftNew = new AssetAllocation();
        allocazioneAssetPftNew.getAssetAllocationItem().addAll(mappaturaNew);
        try {
			// The new allocation is compared with the target allocation and the batch-limit
			// allocation. If this throws, the aderenza field is left unchanged.
			double aderenzaSenzaSensNew = GestoreAssetAllocationPPE.getInstance().getAderenza42Batch(richiesta44, allocazioneAssetPftNew, aaPtfAssetType, aaPtfAssetTypePerLimiteAderenzaBatch, 2);
			richiesta44.setAderenza(aderenzaSenzaSensNew);
        } catch (RiskEngineException e1) {
			e1.printStackTrace();
        }
        
		try {
			// If the needs target cannot be found, the field keeps its prior value, and the
			// needs-model mapping below is set only when that value is non-null.
			richiesta44.setPtfTargetBisogni(GestorePortafogliBisogno.getInstance().determinaPtfTargetBisogni(richiesta44));
		} catch (RiskEngineException e) {
			e.printStackTrace();
		}
        PortafoglioTarget ptfTargetBisogni= richiesta44.getPtfTargetBisogni();
        if(ptfTargetBisogni!=null){
        	richiesta44.setMappaturaPtfModelloBisogni(ptfTargetBisogni.getAssetAllocationItems());
        }
        //salvo solo quella new
        eltavan.riskEngine.ppe.model.AssetAllocation allocazioneBisogniPtfNew = GestorePortafogliBisogno.getInstance().calcolaMappaturaBisogni(ptfNew, ctvPtfNew);
        richiesta44.setMappaturaBisogni(allocazioneBisogniPtfNew.getAssetAllocationItems());
	}
    
    
    /**
     * Checks a proposed portfolio. Portfolios 1 to 4 are the old, delta, new and kept portfolios.
     * Each is mapped to asset classes and needs, and the target and improved models are resolved.
     * Then, by flagBisogni, the adherence and needs outcomes are computed and combined into esito
     * 0, 1 or 2. RiskEngineException passes through unchanged; any other exception is logged and
     * wrapped in RuntimeException.
     */
    protected void processaRichiesta43(Messaggio messaggio) throws RiskEngineException {
    	try{
    		Richiesta43 richiesta = (Richiesta43) messaggio.getRichiesta();
    	    // True only for cliente6 when checkClProf holds. The final combination then treats
    	    // both outcomes as 0, so esito becomes 0 whatever the checks found.
    	    boolean skClPf = Util.isCliente6() && GestoreSuitability.getInstance().checkClProf(richiesta);
	        
	        PtfIsr ptfOld = richiesta.getPortafoglio1();
	        PtfIsr ptfDelta = richiesta.getPortafoglio2();
	        // Tells whether the delta portfolio has movements. It is passed to the checks, where
	        // an improvement result of 1 turns into 2 when it is false.
	        boolean migliorativaApplicabile = GestorePPEUtils.isPtfMovimentato(ptfDelta);
	        PtfIsr ptfNew = richiesta.getPortafoglio3();
	        PtfIsr ptfMantengo = richiesta.getPortafoglio4();
	        double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
	        double ctvPtfNew = GestorePortafogliSE.getCtvPtf(ptfNew);
	        
	        // For cliente0, a new portfolio worth zero or less is rejected with error 51 before
	        // any mapping.
	        if(Util.isCliente0() && ctvPtfNew<=0){
	        	throw new RiskEngineException(logger, 51, "portafoglio NEW con controvalore totale inferiore o uguale a zero."); 
	        }
	        
	        // The old portfolio is mapped on its own value, while delta, new and kept are all
	        // mapped on the new portfolio's value, so those three share one base.
	        List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfOld, ctvPtfOld);
	        List<AssetAllocationItem> mappaturaDelta = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfDelta, ctvPtfNew);
	        List<AssetAllocationItem> mappaturaNew = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfNew, ctvPtfNew);
	        List<AssetAllocationItem> mappaturaMantengo = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfMantengo, ctvPtfNew);
	        
	        AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
	        allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);
	        
	        AssetAllocation allocazioneAssetPftDelta = new AssetAllocation();
	        allocazioneAssetPftDelta.getAssetAllocationItem().addAll(mappaturaDelta);
	        
	        AssetAllocation allocazioneAssetPftNew = new AssetAllocation();
	        allocazioneAssetPftNew.getAssetAllocationItem().addAll(mappaturaNew);
	        AssetAllocation allocazioneAssetPftMantengo = new AssetAllocation();
	        allocazioneAssetPftMantengo.getAssetAllocationItem().addAll(mappaturaMantengo);
	        
	        ///allocazione bisogni ptf new ptf mantengo[su ctv NEW]
	        eltavan.riskEngine.ppe.model.AssetAllocation allocazioneBisogniPtfNew = GestorePortafogliBisogno.getInstance().calcolaMappaturaBisogni(ptfNew, ctvPtfNew);
	        eltavan.riskEngine.ppe.model.AssetAllocation allocazioneBisogniPtfMantengoSuCtvNew = GestorePortafogliBisogno.getInstance().calcolaMappaturaBisogni(ptfMantengo, ctvPtfNew);
	        
	        //salvo solo quella new
	        richiesta.setMappaturaBisogni(allocazioneBisogniPtfNew.getAssetAllocationItems());
	        
	        //salvo anche la mappatura AA del ptf new
	        List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationPtfNewItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
	        for (AssetAllocationItem aaiItem : mappaturaNew) {
	            String codice = aaiItem.getCodice();
	            String descrizione = aaiItem.getDescrizione();
	            String descrizioneBreve = aaiItem.getDescrizioneBreve();
	            Double peso = aaiItem.getPeso();

	            eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
	            assetAllocationPtfNewItemList.add(assetAllocationItemRE);

	        }
	        richiesta.setMappaturaAA(assetAllocationPtfNewItemList);
	        
	        // ptf target bisogni
	        PortafoglioTarget pftTargetBisogni = null;
	        // The needs target is chosen in order: the request's own non-empty target first, then
	        // one computed for cliente6 only, else null. A null target makes the 1R and 2R needs
	        // checks throw error 1 when their switches are on.
	        if(richiesta.getPtfTargetBisogni()!=null && richiesta.getPtfTargetBisogni().getAssetAllocationItems()!=null 
	        		    && !richiesta.getPtfTargetBisogni().getAssetAllocationItems().isEmpty()){
	        	//se pft target bisogni esiste in request lo uso
	        	pftTargetBisogni = richiesta.getPtfTargetBisogni();
	        
	        } else if(Util.isCliente6()){
	        	//solo cliente6
	        	pftTargetBisogni = GestorePortafogliBisogno.getInstance().determinaPtfTargetBisogni(richiesta);
	        }	

	        PtfIsr pftTargetAssetType= new PtfIsr();
	        AssetAllocation aaPtfAssetType = new AssetAllocation();
	        PortafoglioModelloPPE ptfModPPEAssetType = null;
	        // The target model is chosen in order. A non-empty target on the request uses
	        // determinaPtfTargetAC. Otherwise cliente0 loads the model portfolio, and every other
	        // client uses determinaPtfTargetAC. Only the determinaPtfTargetAC branches fill
	        // pftTargetAssetType; in the cliente0 branch it stays empty when the adherence limit
	        // is computed.
	        if(richiesta.getPtfTarget()!=null && richiesta.getPtfTarget().getAssetAllocationItems()!=null 
        			&& !richiesta.getPtfTarget().getAssetAllocationItems().isEmpty()){
	        	ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta);
	            richiesta.setPtfModello(ptfModPPEAssetType);
	            for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
	            	SaldoSuitability s = new SaldoSuitability();
	            	s.setCodice(pi.getCodice());
	            	s.setTerzoCodice(pi.getCodice());
	            	s.setValore(pi.getPeso());
	            	pftTargetAssetType.add(s);
	            }
				List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
				for (PortafoglioItemType pit: lm) {
					aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
				}
	        } else if(Util.isCliente0()){
	        	try {
					// The request is cast to ExtraInfoRichiesta2I. Any exception here, a failed
					// cast included, becomes error 5.
					ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().caricaPtfModello((ExtraInfoRichiesta2I)richiesta);
		            richiesta.setPtfModello(ptfModPPEAssetType);
				} catch (Exception e) {
					throw new RiskEngineException(logger, 5, "Portafoglio modello non disponibile in base alla valorizzazione proposta"); 
				}
				List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
				for (PortafoglioItemType pit: lm) {
					aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
				}
	            	        	
	        }else{
		            ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta);
		            richiesta.setPtfModello(ptfModPPEAssetType);
		            for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
		            	SaldoSuitability s = new SaldoSuitability();
		            	s.setCodice(pi.getCodice());
		            	s.setTerzoCodice(pi.getCodice());
		            	s.setValore(pi.getPeso());
		            	pftTargetAssetType.add(s);
		            }
					List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
					for (PortafoglioItemType pit: lm) {
						aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
					}
	        }
	        if(Util.isCliente9()){
	        	//tolgo dal ptf modello il mantengo e ripondero sul nuovo ctv i nuovi pesi
	        ptfModPPEAssetType = ((GestorePortafogliModelloAssetClass9)GestorePortafogliModelloAssetClassAbstract.getInstance()).rimPtf(ctvPtfNew,ptfModPPEAssetType,richiesta.getPortafoglio4());
	        }      
	
	        // Runs before the improved model portfolio is read from the request, so whatever it
	        // stores there is what the allocation below uses.
	        GestoreMigliorative.getInstance().manageMigliorativaAderenzaMAF(richiesta);

	        //qui leggo il ptfModelloMigliorativo
	        PortafoglioModelloPPE ptfModMiglPPEAssetType = richiesta.getPtfModelloMigliorativo();    

	        // The improved model's items become a code and weight allocation, which the 1R and 1P
	        // branches compare with the new portfolio.
	        AssetAllocation allocazioneAssetPftMigl = new AssetAllocation();
	        List<? extends PortafoglioItemType> lm = ptfModMiglPPEAssetType.getAssetAllocationItem();
	        logger.debug("composizione pftMigl:");
	        for (PortafoglioItemType pit: lm) 
	        {
	            allocazioneAssetPftMigl.add(pit.getCodice(), pit.getPeso());
	            logger.debug(pit.getCodice()+"="+pit.getPeso());
	        }

	        ///peso azionario
	        double pesoAzionarioNew = GestoreAssetAllocationPPE.getInstance().getPesoAssetClass(mappaturaNew, "Equity");
	        // Equity weight of the kept part on the new total: mappaturaMantengo is already
	        // mapped on ctvPtfNew.
	        double pesoAzionarioMantengoSuCtvNew = GestoreAssetAllocationPPE.getInstance().getPesoAssetClass(mappaturaMantengo, "Equity");
	        double pesoAzionarioTarget = GestoreAssetAllocationPPE.getInstance().getPesoAssetClass(aaPtfAssetType.getAssetAllocationItemList(), "Equity");

	        // cliente0 always follows the 1P path, whatever flag the request carries.
	        String flagBisogni;
	        if(Util.isCliente0()){
	            flagBisogni ="1P";
	        } else {
	            flagBisogni = richiesta.getFlagBisogni();
	        }
	        // The configured tolerance is scaled by the new value, plus 0.01. Example: a tolerance
	        // of 2000 on a new value of 100000 gives 0.02 + 0.01 = 0.03.
	        double tolleranzaBisogni= PPEVariablesI.TOLLERANZA_BISOGNI.doubleValue()/ctvPtfNew+0.01;

	    	// The adherence limit selector comes from the old portfolio and the target model saldi
	    	// built above.
	    	int limiteAderenza = GestoreAssetAllocationPPE.getInstance().determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);
	        double sogliaAderenza = GestorePPEUtils.getSogliaAderenza(richiesta.getParametriMifid().getServizio());
	        if(!Util.isCliente6() && !Util.isCliente0()){
	        	logger.debug("sogliaAderenza: " + sogliaAderenza);
	        }
	        
			// The set of needs to ignore is stored on the request before any flag branch runs its
			// checks.
			richiesta.setBisogniDaNonConsiderareSet(GestorePortafogliBisogno.getInstance().determinaBisogniDaNonConsiderare());

	        // 1R computes three adherences: new against the improved model, new against the
	        // target, and old against the target.
	        if ("1R".equalsIgnoreCase(flagBisogni)) 
	        {
	        	
	        	double aderenzaSenzaSensNewMigl = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftNew, allocazioneAssetPftMigl, aaPtfAssetType, limiteAderenza);
	            double aderenzaSenzaSensNew = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftNew, aaPtfAssetType, limiteAderenza, false);

	            if(logger.isDebugEnabled() && allocazioneAssetPftOld!=null && allocazioneAssetPftOld.getAssetAllocationItemList()!=null){
	            	logger.debug("Mappatura ptf old:");
	            	Iterator iterator = allocazioneAssetPftOld.getAssetAllocationItemList().iterator();
	            	while (iterator.hasNext()) {
	            		AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
	            		logger.debug(aai.getCodice() + ": " + aai.getPeso());
					}
	            }
	            double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza, false);

	            logger.debug("aderenzaSenzaSensNewMigl: " + aderenzaSenzaSensNewMigl);
	        	logger.debug("aderenzaSenzaSensNew    : " + aderenzaSenzaSensNew);
	            logger.debug("aderenzaSenzaSensOld    : " + aderenzaSenzaSensOld);
	            double diff = aderenzaSenzaSensNew-aderenzaSenzaSensOld;
	            logger.debug("AderenzaNew - AderenzaOld: " + diff);

	            
	            // A NaN old adherence becomes 1 before any check reads it.
	            if(Double.isNaN(aderenzaSenzaSensOld)){

	            	//Aderenza "aperta" a 1 se non ho il vecchio portafoglio
	            	aderenzaSenzaSensOld = 1d;
	            	
	            }
	            
	            // cliente6 hands the three values to eseguiCheckAderenza. Other clients get the
	            // outcome from determinaCheckAderenza and store the new adherence and that outcome
	            // here.
	            if(Util.isCliente6())
	            {
	                GestoreAssetAllocationPPE.getInstance().eseguiCheckAderenza(richiesta, aderenzaSenzaSensOld, aderenzaSenzaSensNew, aderenzaSenzaSensNewMigl);
	            } else{ 
	                int checkAderenza = determinaCheckAderenza(sogliaAderenza, aderenzaSenzaSensNew, aderenzaSenzaSensOld, aderenzaSenzaSensNewMigl,
	                        migliorativaApplicabile);
	                
	                richiesta.setAderenza(aderenzaSenzaSensNew);
	                richiesta.setEsitoControlloAderenza(checkAderenza);

	            }

	            // The 1R needs check runs only when its switch is on. It compares the new and kept
	            // needs mappings, both on the new value, with the target needs using the scaled
	            // tolerance.
	            if (PPEVariablesI.ATTIVA_CONTROLLO_BISOGNI_1R.booleanValue()) {
	            	if (pftTargetBisogni == null) {
	            		throw new RiskEngineException(logger, 1, "Controllo preliminare fallito: portafoglio target bisogni mancante");
	            	}
	            	int checkBisogni = GestorePortafogliBisogno.getInstance().checkSogliePerBisogni(richiesta, allocazioneBisogniPtfNew.getAssetAllocationItems(), allocazioneBisogniPtfMantengoSuCtvNew.getAssetAllocationItems(), pftTargetBisogni.getAssetAllocationItems(), tolleranzaBisogni, migliorativaApplicabile);
	            	richiesta.setEsitoControlloBisogni(checkBisogni);
	            }


	        } else if ("1P".equalsIgnoreCase(flagBisogni)) {
	            
	        	double aderenzaSenzaSensNew = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftNew, aaPtfAssetType, limiteAderenza, false);
	            if(logger.isDebugEnabled() && allocazioneAssetPftOld!=null && allocazioneAssetPftOld.getAssetAllocationItemList()!=null){
	            	logger.debug("Mappatura ptf old:");
	            	Iterator iterator = allocazioneAssetPftOld.getAssetAllocationItemList().iterator();
	            	while (iterator.hasNext()) {
	            		AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
	            		logger.debug(aai.getCodice() + ": " + aai.getPeso());
	    			}
	            }
	            double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza, false);
	            double aderenzaSenzaSens = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftNew, aaPtfAssetType, limiteAderenza, false);

	            double aderenzaSenzaSensNewMigl = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftNew, allocazioneAssetPftMigl, aaPtfAssetType, limiteAderenza);	            
	            logger.debug("aderenzaSenzaSensNewMigl: " + aderenzaSenzaSensNewMigl);
	            logger.debug("aderenzaSenzaSensNew    : " + aderenzaSenzaSensNew);
	            logger.debug("aderenzaSenzaSensOld    : " + aderenzaSenzaSensOld);
	            double diff = aderenzaSenzaSensNew-aderenzaSenzaSensOld;
	            logger.debug("AderenzaNew - AderenzaOld: " + diff);

	            
	            if(Double.isNaN(aderenzaSenzaSensOld)){
	            	//Aderenza "aperta" a 1 se non ho il vecchio portafoglio
	            	aderenzaSenzaSensOld = 1d;
	            }

	            // cliente6 and cliente0 delegate the adherence outcome. For other clients, an
	            // adherence at or above the threshold gives 0 directly. Example: threshold 0.7 and
	            // new 0.75 give 0, while 0.65 goes to determinaCheckAderenza.
	            if(Util.isCliente6() || Util.isCliente0())
	            {
	            	GestoreAssetAllocationPPE.getInstance().eseguiCheckAderenza(richiesta, aderenzaSenzaSensOld, aderenzaSenzaSensNew, aderenzaSenzaSensNewMigl);
	            } else{ 

	                if(aderenzaSenzaSensNew < sogliaAderenza)
	                {
	                    int checkAderenza = determinaCheckAderenza(sogliaAderenza, aderenzaSenzaSensNew, aderenzaSenzaSensOld, aderenzaSenzaSensNewMigl,
	                            migliorativaApplicabile);
	                    richiesta.setAderenza(aderenzaSenzaSens);
	                    richiesta.setEsitoControlloAderenza(checkAderenza);

	                }else
	                {
	                    int checkAderenza = 0;
	                    richiesta.setAderenza(aderenzaSenzaSens);
	                    richiesta.setEsitoControlloAderenza(checkAderenza);

	                }
	            }
	            // 1P clears the needs mapping stored earlier, so this path returns none.
	            richiesta.setMappaturaBisogni(null);
	        } else if ("2R".equalsIgnoreCase(flagBisogni)) { 
            
	        // The alternative handling depends on the flag, the MiFID risk and the prevailing
	        // horizon. When it applies, the 2R needs check is skipped even with its switch on.
	        boolean gestioneAlternativa = GestorePPEUtils.isGestioneAlternativaAderenza2ndBestRetail(flagBisogni, richiesta.getParametriMifid().getRischio(), richiesta.getParametriMifid().getHpPrevalente());
                
	        if(PPEVariablesI.ATTIVA_CONTROLLO_BISOGNI_2R.booleanValue() && !gestioneAlternativa){
                    if (pftTargetBisogni == null) {
                        throw new RiskEngineException(logger, 1, "Controllo preliminare fallito: portafoglio target bisogni mancante");
                    }
                    int checkBisogni = GestorePortafogliBisogno.getInstance().
                    checkSogliePerBisogni( richiesta, allocazioneBisogniPtfNew.getAssetAllocationItems(), allocazioneBisogniPtfMantengoSuCtvNew.getAssetAllocationItems(), pftTargetBisogni.getAssetAllocationItems(), tolleranzaBisogni, migliorativaApplicabile );
                    richiesta.setEsitoControlloBisogni( checkBisogni );
                } 

                // 2R stores only the adherence value and sets no adherence outcome, so the final
                // combination uses whatever outcome the request already holds.
                double aderenzaSenzaSens = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftNew, aaPtfAssetType, limiteAderenza, false);
	               double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza, false);
	               logger.debug("aderenzaSenzaSensNew    : " + aderenzaSenzaSens);
	               logger.debug("aderenzaSenzaSensOld    : " + aderenzaSenzaSensOld);
	            
	        	richiesta.setAderenza(aderenzaSenzaSens);
	        }
	          
	        else if ("2P".equalsIgnoreCase(flagBisogni)) {

	            // The 2P check looks only at the equity weight of the new portfolio, first against
	            // the target weight, then against the kept weight. Example: kept 0.36, target
	            // 0.40, new 0.38 gives 0. Example: new 0.45 exceeds both and gives 2.
	            double pesoSoglia = pesoAzionarioTarget;
	            int checkAderenza;  
	            if(pesoAzionarioNew<=pesoSoglia){
	    			checkAderenza =  0;
	            } else if(pesoAzionarioNew<=pesoAzionarioMantengoSuCtvNew){
	            	checkAderenza = 1;
	            } else{
	            	checkAderenza = 2;
	        	}	
	    							
	            richiesta.setEsitoControlloAderenza(checkAderenza);
	            // In 2P the adherence value is stored for information only; the outcome set above
	            // comes from equity weights alone.
	            double aderenzaSenzaSens = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftNew, aaPtfAssetType, limiteAderenza, false);
	            double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza42(richiesta, allocazioneAssetPftOld, aaPtfAssetType, limiteAderenza, false);
	            logger.debug("aderenzaSenzaSensNew    : " + aderenzaSenzaSens);
	            logger.debug("aderenzaSenzaSensOld    : " + aderenzaSenzaSensOld);
	            richiesta.setAderenza(aderenzaSenzaSens);
	    	}

	        // The worst of the two outcomes wins: 2 if either is 2, else 1 if either is 1, else 0.
	        // Example: adherence 1 and needs 0 give 1. A flagBisogni outside the four handled
	        // values reaches this point with whatever outcomes the request already holds.
	        int esitoCA = skClPf ? 0 : richiesta.getEsitoControlloAderenza();
	        int esitoCB = skClPf ? 0 : richiesta.getEsitoControlloBisogni();
	        if (esitoCA == 2 || esitoCB == 2)
	        {
	            richiesta.setEsito(2);
	        } else if (esitoCA == 1 || esitoCB == 1)
	        {
	            richiesta.setEsito(1);
	        } else
	        {
	            richiesta.setEsito(0);
	        }

    	}catch(RiskEngineException re){
    		// Rethrown as is, so codes and descriptions reach processRequest unchanged.
    		throw re;
    	}catch(Exception e){
    		logger.error("Eccezione nel supplierPPE",e);
    		// Any other exception reaches callers unchecked, after being logged with its stack
    		// trace.
    		throw new RuntimeException(e);
    	}
    }

    /**
     * Determina l'esito del controllo di aderenza: 0 OK, 1 OK con migliorativa, 2 KO.
     */
    public static int determinaCheckAderenza(double sogliaAderenza, double aderenzaSenzaSensNew, double aderenzaSenzaSensOld,
            double aderenzaSenzaSensNewMigl, boolean migliorativaApplicabile)
    {
        // With MIGLIORATIVA_ADERENZA_ATTIVA off, the only rule is that new below the threshold
        // gives 2, else 0; the improvement result 1 can never occur.
        int checkAderenza = 0;
        if(PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue())
        {
            double sogliaMigl=PPEVariablesI.ADERENZA_MINIMA_PER_MIGLIORATIVA_ADERENZA.doubleValue();
            // When comparison with the old portfolio is on, new at or above the threshold gives 0.
            // Otherwise an improvement needs new to exceed old plus the margin, and also either
            // the only-old switch or the improved adherence reaching its minimum. Example:
            // threshold 0.8, new 0.7, old 0.6, margin 0.05, improved 0.85, minimum 0.8 give 1 when
            // applicable, else 2.
            if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()) 
            { 
                if(aderenzaSenzaSensNew >= sogliaAderenza)
                    checkAderenza = 0;
                else if (aderenzaSenzaSensNew > aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_CHECK_ADERENZA.doubleValue() 
                        && (PPEVariablesI.MIGLIORATIVA_ADERENZA_ONLY_OLD.booleanValue() ||  aderenzaSenzaSensNewMigl >= sogliaMigl))
                {
                    //migliorativa rispetto al ptf old
                    checkAderenza = migliorativaApplicabile ? 1 : 2;
                } else
                    checkAderenza = 2; //esito KO
            }
            else if(aderenzaSenzaSensNew >= sogliaAderenza)
                checkAderenza = 0; //esito OK
            else if(aderenzaSenzaSensNewMigl >= sogliaMigl)
                checkAderenza = migliorativaApplicabile ? 1 : 2; 
            else
                checkAderenza = 2; //esito KO
        }
        else
            if(aderenzaSenzaSensNew < sogliaAderenza)
                checkAderenza = 2; //esito KO
        return checkAderenza;
    }

    /**
     * Builds a model portfolio. For cliente6 the portfolio type selects the asset-class or needs
     * generator, and any other type throws error 1. Other clients validate the MiFID parameters
     * and derive horizon, risk tolerance and need area. They then query the PAA engine for a model
     * portfolio, convert its allocation into a PortafoglioTarget, store it, and append it to the
     * request's list.
     */
    private void processaRichiesta41(Messaggio messaggio) throws RiskEngineException 
    { 
        Richiesta41 richiesta41 = (Richiesta41) messaggio.getRichiesta(); 
       
        if(Util.isCliente6()){
            String tipo = richiesta41.getTipologiaPtfModello();
            if(tipo!=null && tipo.equalsIgnoreCase(GestoreAssetAllocationPPE.PTF_MODELLO_AC)){
            	GestoreAssetAllocationPPE.getInstance().determinaPortafogliModelloAC(richiesta41);
            }else if(tipo!=null && tipo.equalsIgnoreCase(GestoreAssetAllocationPPE.PTF_MODELLO_BISOGNI)){
          ((GestorePortafogliBisogno)GestorePortafogliBisogno.getInstance()).determinaPortafogliModelloBisogni(richiesta41);
            }else{
            	throw new RiskEngineException(logger, 1, "Controllo preliminare fallito: il valore di tipo portafoglio non e' corretto");
            }
        }else{
       
        // The initial value is never used, because a successful parse always replaces it before
        // the engine request is built.
        int tolleranzaRischio = Integer.MAX_VALUE;
        
        // Missing MiFID parameters mark the request KO and throw error 10 before any field is
        // read.
        if (richiesta41.getParametriMifid() == null) {
            GestorePPEUtils.settaRisultatoKO(richiesta41);
            throw new RiskEngineException(logger, 10, "Richiesta mancante di parametri Mifid");
        }

        // All of these must hold: a non-zero, non-NaN prevailing horizon and a non-blank risk and
        // service. Otherwise the final else throws error 10 naming all three.
        if (richiesta41.getParametriMifid().getHpPrevalente() != 0
                && !(Double.isNaN(richiesta41.getParametriMifid().getHpPrevalente()))
                && richiesta41.getParametriMifid().getRischio() != null
                && richiesta41.getParametriMifid().getServizio() != null 
                && richiesta41.getParametriMifid().getServizio().trim().length() != 0
                && richiesta41.getParametriMifid().getRischio().trim().length() != 0)
            {
                String servizio = richiesta41.getParametriMifid().getServizio();
                String rischio = richiesta41.getParametriMifid().getRischio();
                
                try {
                  // The risk must be an integer string, such as "3", and must then pass
                  // isRischioAmmissibile; both failures give the same error.
                  tolleranzaRischio = Integer.parseInt(rischio);
                } catch (NumberFormatException e) {
                  GestorePPEUtils.settaRisultatoKO(richiesta41);
                  throw new RiskEngineException(logger, 10, "Richiesta con rischio non adeguato"); 
              }
                
                if (!GestorePPEUtils.isRischioAmmissibile(tolleranzaRischio)){
                    GestorePPEUtils.settaRisultatoKO(richiesta41);
                    throw new RiskEngineException(logger, 10, "Richiesta con rischio non adeguato"); 
                }
                double hpPrevalente = richiesta41.getParametriMifid().getHpPrevalente();

                // The horizon must fall in a suitability bucket. The bucket is then fetched a
                // second time, and its code is turned into an int to become the time horizon.
                if (GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente) == null){
                    GestorePPEUtils.settaRisultatoKO(richiesta41);
                    throw new RiskEngineException(logger, 10, "Richiesta con hpPrevalente mancante o non adeguato"); 
                }
                BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
                
                int orizzonteTemporale = Integer.valueOf(bucket.getCodice());
                
                int areaBisogno=0;
                try {
                  // The service code becomes the need area and must pass
                  // isModelloServizioAmmissibile, like the service check in processaRichiesta60.
                  areaBisogno = Integer.parseInt(servizio);
                } catch (NumberFormatException e) {
                  GestorePPEUtils.settaRisultatoKO(richiesta41);
                  throw new RiskEngineException(logger, 10, "Richiesta con modello di servizio non adeguato"); 
              }
                if (!GestorePPEUtils.isModelloServizioAmmissibile(areaBisogno)){
                    GestorePPEUtils.settaRisultatoKO(richiesta41);
                    throw new RiskEngineException(logger, 10, "Richiesta con modello di servizio non adeguato"); 
                } else {                    
                    
                    //costruzione del messaggio di richiesta del portafoglio modello
                    MessaggioImpl inputM = new MessaggioImpl();
                    MessaggioImpl outputM = new MessaggioImpl();
                    HeaderMessaggioType pHeaderMessaggio =
                        new HeaderMessaggioTypeImpl();
                    BodyMessaggioType pBodyMessaggio =
                        new BodyMessaggioTypeImpl();

                    // Client and IP in the header come from configured values, not from the
                    // request.
                    String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
                    String pIp = PPEVariablesI.VALORE_IP.getValue();
                            
                    pHeaderMessaggio.setCliente(pCliente);
                    pHeaderMessaggio.setIp(pIp);
                            
                            RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();
                            ParametriPTFModelloTypeImpl parametriPTFModello =new ParametriPTFModelloTypeImpl();
                    // The engine parameters are the bucket-derived horizon, the parsed risk
                    // tolerance and the parsed need area.
                    parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
                    parametriPTFModello.setTolleranzaRischio(tolleranzaRischio); 
                    parametriPTFModello.setAreaBisogno(areaBisogno);
                            pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);
                            RichiestaType pRichiesta = new RichiestaTypeImpl();
                            pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);
                    pBodyMessaggio.setRichiesta(pRichiesta);
                            
                    inputM.setHeaderMessaggio(pHeaderMessaggio);
                    inputM.setBodyMessaggio(pBodyMessaggio);
                                
                            RispostaType pRisposta = new RispostaTypeImpl();
                            pBodyMessaggio.setRisposta(pRisposta);
                                
                            outputM.setHeaderMessaggio(pHeaderMessaggio);
                            outputM.setBodyMessaggio(pBodyMessaggio);
                            
                            GestoreChiamate.getInstance().creaRispostaPTFModello(outputM, inputM);

                            // The engine's answer is read as the asset allocation of the solutions
                            // in the output response.
                            AssetAllocationType assetAllocation = outputM.getBodyMessaggio().getRisposta().getRispostaPTFModello().getSoluzioni()
                .getAssetAllocation();

            PortafoglioTarget ptfTarget = new PortafoglioTarget();

            ptfTarget.setCodice(assetAllocation.getCodice());
	
            List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
            ListIterator<Object> listIterator = objectItemList.listIterator();                   
            List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem> ();
            
            // Items are converted by the same class test as in processaRichiesta42, keeping code,
            // descriptions and weight.
            while (listIterator.hasNext()) {
                Object objectItem = listIterator.next();
                Class<? extends Object> clazz = objectItem.getClass();
                objectItem = clazz.cast(objectItem); // and then cast it back to Object
            
                AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
                
                if(clazz.isInstance(assetAllocationItemPAA)){
                         assetAllocationItemPAA = (AssetAllocationItem) objectItem;
                
                        String codice = assetAllocationItemPAA.getCodice();
                        String descrizione = assetAllocationItemPAA.getDescrizione();
                        String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
                        Double peso = assetAllocationItemPAA.getPeso();
                
                        eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
                        assetAllocationItemList.add(assetAllocationItemRE);
                        logger.debug("processaRichiesta41 - assetAllocationItemRE: " + assetAllocationItemRE);
                    }    
                }
            ptfTarget.setAssetAllocationItems(assetAllocationItemList);
                    logger.debug("processaRichiesta41 - ptfTarget: " + ptfTarget);
            // The target is set as the single result and also appended to the request's existing
            // AC target list.
            richiesta41.setPtfTarget(ptfTarget);
            richiesta41.getListaPtfTargetAC().add(ptfTarget);
           
                }
            }
        else{
            // Reached when any of the horizon, risk or service conditions fails; the request is
            // marked KO first.
            GestorePPEUtils.settaRisultatoKO(richiesta41);
            throw new RiskEngineException(logger, 10, "Richiesta mancante di modello di servizio e/o rischio e/o orizzonte temporale prevalente"); 
        }
        }

    }

}
