/*
 * Routes each incoming risk-engine message to a handler chosen by the request's code string, and
 * passes any code it does not match to the parent suitability supplier. Each handler casts the
 * message's request to its own request type and writes its results back onto that request. Several
 * handlers first load the request's preferential catalog into both the PPE product manager and the
 * suitability manager, which are process-wide singletons, and then run an algorithm object on the
 * whole message. The rest compute results inline from singleton managers and configuration. Errors
 * are raised through the error-manager singleton using short error codes.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.Constituent;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche18;
import it.eltavan.ppe.algoritmi.AlgoritmoSwitchOut18;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo18;
import it.eltavan.ppe.gestori.GestoreErrori18;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass18;
import it.eltavan.ppe.gestori.GestoreTitoli18;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.Cluster;
import eltavan.riskEngine.ppe.model.ClusterInfo;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.FamigliaStrategieEstesa;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.Richiesta61;
import eltavan.riskEngine.ppe.model.Richiesta62;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE18;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Inherits the parent's request processing, so any code not listed in processRequest is still
 * served by SupplierSuitability.
 */
public class SupplierPPE18 extends SupplierSuitability {

	/**
	 * Only processaRichiesta60 writes to this logger, and only at debug level.
	 */
	private static final Logger LOGGER = Logger.getLogger(SupplierPPE18.class);
	
	/**
	 * The code is compared with String.equals on the result of getCod(), so a request with a null
	 * code throws NullPointerException, which neither catch clause handles. A PickingException
	 * from any handler is swallowed, and the method then returns normally, leaving the request as
	 * the handler left it.
	 */
	@Override
	public void processRequest(Messaggio messaggio) throws RiskEngineException {
		try{
			RequestObject ro = messaggio.getRichiesta();
			
			// Matching is exact, so a code such as "041" or " 41" matches none of these branches
			// and goes to the parent.
			if (ro.getCod().equals("31")) {
				this.processaRichiesta31(messaggio);
			} else if (ro.getCod().equals("41")) {
				this.processaRichiesta41(messaggio);
			} else if (ro.getCod().equals("42")) {
				this.processaRichiesta42(messaggio);
			} else if (ro.getCod().equals("51")) {
				this.processaRichiesta51(messaggio);
			} else if (ro.getCod().equals("53")) {
				this.processaRichiesta53(messaggio);
			} else if (ro.getCod().equals("54")) {
				this.processaRichiesta54(messaggio);
			} else if (ro.getCod().equals("55")) {
				this.processaRichiesta55(messaggio);
			} else if (ro.getCod().equals("60")){
				this.processaRichiesta60(messaggio);
			} else if (ro.getCod().equals("61")) {
				this.processaRichiesta61(messaggio);
			} else if (ro.getCod().equals("62")) {
				this.processaRichiesta62(messaggio);
			} else {
				// Every code not matched above, including unknown ones, is delegated unchanged to
				// SupplierSuitability.
				super.processRequest(messaggio);
			}
		} catch (PickingException pe) {
			//L'eccezione di picking viene soppressa e tracciata solo in debug
			NullLogger.getLogger("").debug(null, pe);
		} catch (RiskEngineException ree) {
			// Rethrows unchanged, so RiskEngineException propagates to the caller exactly as if it
			// were not caught.
			throw ree;
		}
	}

	/**
	 * Answers request 60 with the strategy families of one service model and bank network. The
	 * plain form lists code, description and priority per family. The evolved form adds
	 * per-cluster data through getFamigliaStrategieEstese.
	 */
	private void processaRichiesta60(Messaggio messaggio) 
			throws RiskEngineException {
		Richiesta60 richiesta = (Richiesta60) messaggio.getRichiesta();
		String servizio = richiesta.getServizio();		
		String bancaRete = richiesta.getBancaRete();
		
		List<StrategiaRichiesta60> listaStrategieRichiesta60 = new ArrayList<StrategiaRichiesta60>();
		
		Collection<FamigliaStrategie> famiglieStrategie = GestorePPE.getInstance().
			getListaFamiglieStrategiaPerModelloDiServizio(servizio, bancaRete);
		
		// Non-evolved requests get flat StrategiaRichiesta60 entries, while evolved ones get
		// FamigliaStrategieEstesa objects set through a different setter.
		if (!richiesta.isEvoluta()) {
			// If the service is null or no families are found, setStrategie is not called at all,
			// so the request keeps whatever strategy list it already had.
			if(servizio != null && famiglieStrategie != null && !famiglieStrategie.isEmpty()) {
				Iterator<FamigliaStrategie> iteratorFamiglieStrategie =
					famiglieStrategie.iterator();
				
				while(iteratorFamiglieStrategie.hasNext()) {
					FamigliaStrategie famigliaStrategie = iteratorFamiglieStrategie.next();
					StrategiaRichiesta60 strategiaRichiesta60 = new StrategiaRichiesta60();
					
					LOGGER.debug("processaRichiesta60 - codice: " 
							+ famigliaStrategie.getCodiceFamigliaStrategie());
					strategiaRichiesta60.setCodice(famigliaStrategie.getCodiceFamigliaStrategie());
					
					LOGGER.debug("processaRichiesta60 - descrizione: " 
							+ famigliaStrategie.getDescrizioneFamigliaStrategie());
					strategiaRichiesta60.setDescrizione(famigliaStrategie.getDescrizioneFamigliaStrategie());
					
					LOGGER.debug("processaRichiesta60 - priorita': " 
							+ famigliaStrategie.getPriorita());
					strategiaRichiesta60.setPriorita(famigliaStrategie.getPriorita());

					LOGGER.debug("processaRichiesta60 - strategia: " 
							+ strategiaRichiesta60);
					// Entries are added in the iteration order of the collection returned by
					// GestorePPE. Priority is copied, not used for sorting.
					listaStrategieRichiesta60.add(strategiaRichiesta60);
				}				
				richiesta.setStrategie(listaStrategieRichiesta60);
			} 
		} else {
			//imposto sulla richiesta la parte evoluta. 
			List<FamigliaStrategieEstesa> famiglieStrategieEstese = 
					getFamigliaStrategieEstese(servizio, bancaRete);
			// This branch always sets the list, which is empty when no service model matches.
			richiesta.setListaFamigliaStrategieEstesa(famiglieStrategieEstese);
		}
	}
	
	/**
	 * metodo che va a recuperare la lista delle famiglie strategie con la parte 
	 * evoluta valorizzata.
	 */
	private List<FamigliaStrategieEstesa> getFamigliaStrategieEstese(String modelloServizio, String bancaRete){
		
		//recupero la lista dei modelli di servizio dal gestore PPE
		Collection<ModelloServizio> modelliServizio = GestorePPE.getInstance().getParametriPPE(bancaRete).
				getModelliServizio();
		//preparo il dato di uscita 
		List<FamigliaStrategieEstesa> listaFamiglieStrategieEstese = new ArrayList<FamigliaStrategieEstesa>();
		// Every configured service model whose code equals the requested one contributes its
		// families, so two models sharing a code would append both sets.
		// getParametriPPE(bancaRete) must return parameters, and each model must have a non-null
		// code, or a NullPointerException follows.
		for (ModelloServizio ms : modelliServizio) {
			if(ms != null && ms.getCodice().equals(modelloServizio)){
				
				//per ogni famiglia di strategie per questo modello di servizio
				for(FamigliaStrategie fs : ms.getFamiglieStrategie()){
					FamigliaStrategieEstesa fse = new FamigliaStrategieEstesa();
					// Starts at 0 and is raised to the latest modification date among the matching
					// strategies of all clusters. For example, strategies dated 100 and 250 give
					// 250. A family with no matching strategy keeps 0.
					fse.setDataUltimaModifica(0L);
					
					//creo l'array per i prodotti target
					ClusterInfo[] prodottiTarget = new ClusterInfo[ms.getClusters().size()];
					
					if(!ms.getClusters().isEmpty()){
						
						int i = 0;
						for(Cluster c :  ms.getClusters()){
							
							// A fresh list is made for each cluster, so a title is unique within
							// one cluster but may appear in several clusters.
							List<String> listaTitoliCluster = new ArrayList<String>();
							
							for(Strategia s : c.getStrategie()){
								// A strategy counts for this family when its family code equals
								// the family's code. Strategies of other families in the same
								// cluster are ignored.
								if(s.getFamigliaStrategie().equals(fs.getCodiceFamigliaStrategie())){
									
									long dataUltimaModificaStrategia = s.getDataUltimaModifica();
									
									//tengo la data di ultima modifica piu' recente
									if(dataUltimaModificaStrategia > fse.getDataUltimaModifica()){
										fse.setDataUltimaModifica(dataUltimaModificaStrategia);
									}
									
									for(VincoloEsteso ve : s.getVincoli()){
										
										// Only constraints that name a title-list code add titles.
										// The list is fetched from the PPE parameters of the same
										// bank network for each such constraint.
										String codiceListaTitoli = ve.getCodiceListaTitoli();
										//se è presente la lista di codici, allora sarà una lista di titoli 
										if(codiceListaTitoli != null){
											ListaTitoli listaTitoli = GestorePPE.getInstance().
												getParametriPPE(bancaRete).
												getListaTitoli(codiceListaTitoli);
											
											if(listaTitoli != null && !listaTitoli.getLista().isEmpty()){
												for(ListaItem li : listaTitoli.getLista()){
													// The contains check removes duplicates while
													// keeping first-seen order. Lists [A,B] and [B,C]
													// give [A,B,C].
													if(!listaTitoliCluster.contains(li.getValore())){
														listaTitoliCluster.add(li.getValore());
													}
												}
											}
										}
									}
								}
							}
							//preparo oggetto per restituire i cluster info dell'oggetto famiglia strategie 
							ClusterInfo clusterInfo = new ClusterInfo();
							
							clusterInfo.setIdCluster(c.getCodice());
							clusterInfo.setMin(c.getMinRicchezza());
							clusterInfo.setMax(c.getMaxRicchezza());
							// The titles list is set only when non-empty, so a cluster without
							// titles keeps whatever ClusterInfo holds by default.
							if(!listaTitoliCluster.isEmpty()){
								clusterInfo.setTitoliList(listaTitoliCluster);
							}
							// i follows the iteration order of getClusters(), so array positions
							// match that order.
							prodottiTarget[i] = clusterInfo;
							i++;
						}
					}
					
					fse.setCodiceFamigliaStrategie(fs.getCodiceFamigliaStrategie());
					fse.setDescrizioneFamigliaStrategie(fs.getDescrizioneFamigliaStrategie());
					fse.setListaProdottiTarget(prodottiTarget);
					listaFamiglieStrategieEstese.add(fse);
				}
			}
		}
		return listaFamiglieStrategieEstese;
	}

	/**
	 * Request 55 is handled in three steps: the grouping type is resolved through GestoreIsr, a
	 * non-empty preferential catalog is loaded, and then AlgoritmoPosizioniCritiche18 runs on the
	 * whole message.
	 */
	protected void processaRichiesta55(Messaggio messaggio) 
			throws RiskEngineException {
		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta(); 
		richiesta55.setTipologiaRaggruppamento(GestoreIsr.getInstance().
			getTipologiaRaggruppamento(richiesta55.getTipologiaRaggruppamento()));
		// The catalog goes into both singletons before the algorithm runs. With a null or empty
		// catalog, this method changes neither manager's current contents.
		if(richiesta55.getCatalogoPreferenziale()!= null && !richiesta55.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
				richiesta55.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
				richiesta55.getCatalogoPreferenziale());
		} 		
		AlgoritmoPPEI algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche18();
		algoritmoPosizioniCritiche.execute(messaggio);
	}
	
	/**
	 * Builds a manual assisted proposal. The effective strategy is resolved first, the preliminary
	 * checks and constraint-item loading use it, and then it is stored on the request, so it is
	 * already present when the algorithm chosen for that strategy executes.
	 */
	protected void processaRichiesta54(Messaggio messaggio) 
			throws RiskEngineException {
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		if (richiesta54.getCatalogoPreferenziale() != null && !richiesta54.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
		}
		GestorePPE gp = GestorePPE.getInstance();
		// getParametriPicking() must be non-null here, or this line throws before any check runs.
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		// Raises X11 with the bank network when no PPE parameters are configured for it.
		if (gp.getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		Strategia strategiaEffettiva = gp.getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta54);
		CheckRichiesta checkRichiesta = new CheckRichiesta();
		checkRichiesta.eseguiControlliPreliminariManualeAssistita(richiesta54, strategiaEffettiva);
		// Reads the same bank network again from the picking parameters, so it equals bancaRete
		// above.
		gp.caricaItemsVincoliDaStrategia(strategiaEffettiva, richiesta54.getParametriPicking().getBancaRete());
		richiesta54.setStrategiaEffettiva(strategiaEffettiva);
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.getInstance().
				getAlgoritmoPropostaManuale(strategiaEffettiva);
		algoritmoPicking.execute(messaggio);
	}
	
	/**
	 * Request 53 gets the same grouping-type and catalog preparation as request 55, then
	 * substitute products are determined from the whole message.
	 */
	protected void processaRichiesta53(Messaggio messaggio) 
			throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();
		richiesta53.setTipologiaRaggruppamento(GestoreIsr.getInstance().
			getTipologiaRaggruppamento(richiesta53.getTipologiaRaggruppamento()));
		if(richiesta53.getCatalogoPreferenziale()!= null && !richiesta53.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
				richiesta53.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
				richiesta53.getCatalogoPreferenziale());
		} 		
		GestoreProdottiSostitutiviAbstract.getInstance().determinaProdottiSostitutivi(messaggio);	
	}
	
	/**
	 * Prepares request 51 for picking: it resolves the grouping type, loads the catalog, presets
	 * the outcome, records the original amount, requires a bank network, and then runs the
	 * configured picking algorithm.
	 */
	protected void processaRichiesta51(Messaggio messaggio) 
			throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		richiesta51.setTipologiaRaggruppamento(GestoreIsr.getInstance().
			getTipologiaRaggruppamento(richiesta51.getTipologiaRaggruppamento()));
		if(richiesta51.getCatalogoPreferenziale()!= null && !richiesta51.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
				richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
				richiesta51.getCatalogoPreferenziale());
		} 		
		// The global outcome is preset to KO before picking. This method does not set it again, so
		// any other value must come from the algorithm.
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		// Captures the investible amount as received, before the algorithm runs on the same
		// request.
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().
				getImportoInvestibile());
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		// Comparing with "" ignoring case equals an emptiness test, so a bank network of only
		// spaces passes this check, unlike with isStringBlank.
		if (bancaRete==null || "".equalsIgnoreCase(bancaRete))
		{
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
		}

		// The factory picks the implementation with no input from the request.
		AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
		algoritmoPicking.execute(messaggio);
	}
	
	/**
	 * Metodo per verificare se una stringa e' nulla, Empty o vuota.
	 * @param field
	 * @return true se Stringa nulla, vuota, "" oppure con solo spazi bianchi.
	 * @return false altrimenti.
	 */
	public static boolean isStringBlank(String field) {
		// Trimming first makes "   " count as blank, while " a " does not.
		if ( field == null ||  field.trim().length() == 0) 
			return true;
		else 
			return false;
	} 
	
	/**
	 * Compares the current portfolio 1, without liquidity, with portfolio 2 or with a model target
	 * portfolio from the MiFID parameters. It stores on the request the adherence, the alignment
	 * index and both asset allocations in the PPE model form. The singleton casts require the 18
	 * implementations to be the configured ones, or a ClassCastException is thrown.
	 */
	private void processaRichiesta42(Messaggio messaggio) 
		throws RiskEngineException {
		GestoreErrori18 gestoreErrori18 = (GestoreErrori18) GestoreErroriAbstract.getInstance();
		GestoreAssetAllocationPPE18 gestoreAssetAllocationPPE18 =
			(GestoreAssetAllocationPPE18) GestoreAssetAllocationPPEAbstract.getInstance();
		GestorePortafogliModelloAssetClass18 gestorePortafogliModelloAssetClass18 =
			(GestorePortafogliModelloAssetClass18)GestorePortafogliModelloAssetClassAbstract.getInstance();
		Richiesta42 richiesta42 = (Richiesta42) messaggio.getRichiesta();
		//Controllo la presenza dei parametri Mifid
		if (richiesta42.getParametriMifid() == null) {
			// Without MiFID parameters nothing else is computed.
			gestoreErrori18.generaEccezione("X03");
			return;
		}
		if(richiesta42.getCatalogoPreferenziale()!= null &&
			   !richiesta42.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
				richiesta42.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
				richiesta42.getCatalogoPreferenziale());
		} 
		// ctv1NoLiq sums only non-liquidity balances. allLiq stays true when every balance is
		// liquidity or portfolio 1 has none. For example, 100 of liquidity and 300 of a bond give
		// 300, allLiq false, and only the bond in portafoglio1NoLiq.
		double ctv1NoLiq = 0;
		boolean allLiq = true;
		PtfIsr portafoglio1NoLiq = new PtfIsr();
		for (Object saldoObject : richiesta42.getPortafoglio1().getSaldi()) {
			// Every balance of portfolio 1 must be a SaldoSuitability, or the cast fails.
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			//i saldi di liquidita' vengono esclusi dal portafoglio 1
			if (!((GestoreTitoli18) GestoreTitoliAbstract.getInstance()).isLiquidita(saldo.getCodiceCompleto()))
			{
				allLiq = false;
				ctv1NoLiq+=saldo.getCtv();
				portafoglio1NoLiq.add(saldo);				
			}
		}
		double ctv2 = 0;
		// The mapping of portfolio 1 uses the non-liquidity total, which matches the balances
		// actually passed.
		List<AssetAllocationItem> aai1 = gestoreAssetAllocationPPE18.
			calcolaMappaturaPAA(portafoglio1NoLiq, ctv1NoLiq);
		AssetAllocation assetAllocation1 = new AssetAllocation();
		assetAllocation1.getAssetAllocationItem().addAll(aai1);
		AssetAllocation assetAllocation2 = new AssetAllocation();
		//Se il portafoglio 2 e' valorizzato se ne calcola la mappatura,
		//altrimenti si carica il portafoglio target dai parametri Mifid
		if (richiesta42.getPortafoglio2() != null && richiesta42.getPortafoglio2().getSaldi() != null && 
				!richiesta42.getPortafoglio2().getSaldi().isEmpty()) {
			for (Object saldoObject : richiesta42.getPortafoglio2().getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				ctv2+=saldo.getCtv();
			}
			List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE18.
				calcolaMappaturaPAA(richiesta42.getPortafoglio2(), ctv2);
			assetAllocation2.getAssetAllocationItem().addAll(aai2);
			eltavan.riskEngine.ppe.model.AssetAllocation aa = new eltavan.riskEngine.ppe.model.AssetAllocation();
			for(AssetAllocationItem  assetAllocationItem : aai2 ) {
				eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem(assetAllocationItem.getCodice(),
						assetAllocationItem.getDescrizione(), assetAllocationItem.getDescrizioneBreve(),
						Double.valueOf(assetAllocationItem.getPeso()));
				aa.getAssetAllocationItems().add(aai);
			}
			
			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
		} else {
			//recupero codice portafoglio ideale ,rischio e servizio dai parametri mifid
			String codicePtfModello = null;
			// Scans the extra MiFID parameters for the key "codicePtf". If it appears more than
			// once, the last value wins.
			List<InfoAggiuntivaSE> infos = richiesta42.getParametriMifid().getParam();
			if(infos!=null){
				for(InfoAggiuntivaSE info : infos){
					if ("codicePtf".equals(info.getKey())){
						codicePtfModello = info.getValue();
					}
				}
			}
			
			String rischio = richiesta42.getParametriMifid().getRischio();
			String servizio = richiesta42.getParametriMifid().getServizio();
			
			//verifico validita della richiesta
			if(isStringBlank(codicePtfModello)) {
				gestoreErrori18.generaEccezione("X13");
				return;
			}
			if(isStringBlank(rischio)) {
				gestoreErrori18.generaEccezione("X04");
				return;
			}
			
			if(isStringBlank(servizio)) {
				gestoreErrori18.generaEccezione("X05");
				return;
			}
			
			PortafoglioTarget ptfTarget = 
				gestorePortafogliModelloAssetClass18.caricaPortafoglioTarget(
						codicePtfModello, rischio, servizio);
			
			if(ptfTarget == null) {
				// The error receives model code, service and risk in that order, while the load
				// call takes risk before service.
				gestoreErrori18.generaEccezione("X06", 
						codicePtfModello, servizio, rischio);
				return;
			}
			
			//trasformo il portafoglio Target (asset allocation + peso) in Portafoglio
			//normale, ignorando la parte "Asset Allocation"
			
			PtfIsr portafoglio2 = new PtfIsr();
			List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItems = ptfTarget.getAssetAllocationItems();
			for(eltavan.riskEngine.ppe.model.AssetAllocationItem aai : assetAllocationItems){
				SaldoSuitability saldo = new SaldoSuitability();
				saldo.setCodice(((GestoreCodiciTitolo18)GestoreCodiciTitoloAbstract.getInstance()).createCodiceCompletoAC(aai.getCodice()));
				saldo.setCtv(aai.getPeso());
				saldo.trovaTitolo();
				portafoglio2.add(saldo);
			}
			
			//eseguo il calcolo della mappatura
			List<AssetAllocationItem> aai2 = 
				gestoreAssetAllocationPPE18.calcolaMappaturaPAA(portafoglio2, 1.0);
			
			assetAllocation2.getAssetAllocationItem().addAll(aai2);
			// The synthetic portfolio replaces portfolio 2 on the request, so the caller sees the
			// target expressed as balances.
			richiesta42.setPortafoglio2(portafoglio2);
		}		
		// Adherence uses the request and both PAA allocations. The alignment index below is
		// skipped when portfolio 1 is all liquidity.
		double aderenzaConSens42 = 
	         gestoreAssetAllocationPPE18.getAderenzaConMatriceIdentita42(richiesta42, assetAllocation1, assetAllocation2);
		
		
		//Valorizza Indice di Aderenza in ingresso:
		richiesta42.setAderenza(aderenzaConSens42);		
		
		//se il portafoglio 1 e' tutto liquidita' l'indice di allineamento vale 0
		double ia = (!allLiq) ? GestoreAderenza.getInstance().
				getIndiceAllineamento(assetAllocation1, assetAllocation2):0.0;
		//Valorizza Indice di Allineamento in ingresso:
		richiesta42.setIndiceAllineamento(ia);
		
		// Converts allocation 1 to the PPE model type, keeping code, description and weight.
		eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
		assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());
		List<Object> objectItemList1 = assetAllocation1.getAssetAllocationItemList();
		ListIterator<Object> listIterator1 = objectItemList1.listIterator();
		List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = 
			new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
		while (listIterator1.hasNext()) {
			Object objectItem = listIterator1.next();
			Class<? extends Object> clazz = objectItem.getClass();
			objectItem = clazz.cast(objectItem);
			AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
			// The test passes only when the element's runtime class is AssetAllocationItem or a
			// supertype of it. Elements of a subclass of AssetAllocationItem fail it and are
			// dropped from the output.
			if (clazz.isInstance(assetAllocationItemPAA)) {
				assetAllocationItemPAA = (AssetAllocationItem) objectItem;
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				String cost = "";
				// The short description lists each constituent as code=weight followed by a comma.
				// Constituents X 0.5 and Y 0.5 give "X=0.5,Y=0.5,".
				for (Constituent c : assetAllocationItemPAA.getCostituentsList())
					cost+=c.getCodice() + "=" + c.getPeso() + ",";
				String descrizioneBreve = cost;			
				Double peso = assetAllocationItemPAA.getPeso();
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE =  
					new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						codice, descrizione, descrizioneBreve, peso);			
				assetAllocationItemList.add(assetAllocationItemRE);
			}			
		}
		assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);
		richiesta42.setAssetAllocation1(assetAllocationSuitability1);
		// Allocation 2 is converted the same way, except that the short description lists
		// constituent codes only, so the same X and Y give "X,Y,".
		eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
		assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());
		List<Object> objectItemList2 = assetAllocation2.getAssetAllocationItemList();
		ListIterator<Object> listIterator2 = objectItemList2.listIterator();
		assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
		while (listIterator2.hasNext()) {
			Object objectItem = listIterator2.next();
			Class<? extends Object> clazz = objectItem.getClass();
			objectItem = clazz.cast(objectItem);
			AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
			if (clazz.isInstance(assetAllocationItemPAA)) {
				assetAllocationItemPAA = (AssetAllocationItem) objectItem;
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				String cost = "";
				for (Constituent c : assetAllocationItemPAA.getCostituentsList())
					cost+=c.getCodice() + ",";
				String descrizioneBreve = cost;			
				Double peso = assetAllocationItemPAA.getPeso();
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE =  
					new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						codice, descrizione, descrizioneBreve, peso);			
				assetAllocationItemList.add(assetAllocationItemRE);
			}			
		}
		assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);	
		richiesta42.setAssetAllocation2(assetAllocationSuitability2);
	}
	
	/**
	 * Loads the model target portfolio named by the prevalent MiFID horizon for the given risk and
	 * service, and appends it to the request's list of target portfolios.
	 */
	protected void processaRichiesta41(Messaggio messaggio) 
		throws RiskEngineException {
		GestorePortafogliModelloAssetClass18 gestorePortafogliModelloAssetClass18 =
		(GestorePortafogliModelloAssetClass18)GestorePortafogliModelloAssetClassAbstract.getInstance();
		GestoreErrori18 gestoreErrori18 = (GestoreErrori18) GestoreErroriAbstract.getInstance();
		Richiesta41 richiesta41 = (Richiesta41) messaggio.getRichiesta();
		//Controllo la presenza dei parametri Mifid
		if (richiesta41.getParametriMifid() == null) {
			gestoreErrori18.generaEccezione("X03");
			return;
		}
		// The cast truncates toward zero, so 3.9 gives "3" and -2.7 gives "-2". String.valueOf of
		// an int is never blank.
		String codicePtfModello = String.valueOf((int)richiesta41.getParametriMifid().getHpPrevalente());
		String rischio = richiesta41.getParametriMifid().getRischio();
		String servizio = richiesta41.getParametriMifid().getServizio();
		
		//verifico validita della richiesta
		if(isStringBlank(codicePtfModello)) {
			gestoreErrori18.generaEccezione("X13");
			return;
		}
		if(isStringBlank(rischio)) {
			gestoreErrori18.generaEccezione("X04");
			return;
		}
		
		if(isStringBlank(servizio)) {
			gestoreErrori18.generaEccezione("X05");
			return;
		}

		PortafoglioTarget portafoglioAC = 
				gestorePortafogliModelloAssetClass18.caricaPortafoglioTarget(
						codicePtfModello, rischio, servizio);
		
		if(portafoglioAC == null) {
			gestoreErrori18.generaEccezione("X06", codicePtfModello, servizio, rischio);
			return;
		}
		
		// The portfolio is appended rather than replacing the list, so getListaPtfTargetAC() must
		// return a non-null list.
		richiesta41.getListaPtfTargetAC().add(portafoglioAC);
	}
	
	/**
	 * Builds the picking portfolio for the nested request 51 from the catalog products of the
	 * requested service model that the client does not already hold. Each added balance carries
	 * its catalog PRIORITA.
	 */
	protected void processaRichiesta61(Messaggio messaggio) 
		throws RiskEngineException {
		Richiesta61 richiesta61 = (Richiesta61) messaggio.getRichiesta();				
		//Recupero Dati in input e Catalogo Produzione abbreviato
		String msRichiesta=richiesta61.getRichiesta51().getParametriMifid().getServizio();
		// A blank service raises error "15" and stops before the catalog is read.
		if(isStringBlank(msRichiesta))
		{
			GestoreErroriAbstract.getInstance().generaEccezione("15");
			return;
		}
		Map<String,ParametriProdotto> catalogoPAA2 = GestoreProdottiPPEAbstract.getInstance().getCatalogoPerBrGbMds();
		//Inizializzo Portafoglio di uscita
		PtfIsr ptfOut = new PtfIsr();
		String key;
		//Ciclo sul Catalogo
		for(Object obj:catalogoPAA2.keySet())
		{
			key=(String)obj;
			//Estraggo semplificazione modello di servizio dal codice di catalogo abbreviato
			String mds=key.substring(key.length()-1).toString();			
			//Estraggo il codice titolo
			String codiceTitolo=catalogoPAA2.get(key).getParametriProdottoMap().get("CODICETITOLO");
			//Se e' del modello di servizio richiesto e NON e' in portafoglio inserire il codice titolo nel portafoglio di uscita
			if(msRichiesta.equals(mds))
			{
				boolean esisteInPtf=false;
				// Linear scan of held balances, comparing each balance's catalog code with
				// CODICETITOLO. One match is enough to skip the product.
				for(Saldo s:richiesta61.getRichiesta51().getPtfInEssere().getSaldi())
				{
					//se esiste non bisogna inserirlo
					if(codiceTitolo.equals(((SaldoSuitability)s).getCodiceCatalogo()))
					{
						esisteInPtf=true;
						break;
					}
				}
				if(!esisteInPtf){
					// The new balance carries only the title code and a single PRIORITA property
					// copied from the catalog parameters.
					SaldoSuitability s=new SaldoSuitability();
					s.setCodice(codiceTitolo);
					s.setProperties(new ArrayList<InfoAggiuntivaSE>());
					s.getProperties().add(new InfoAggiuntivaSE("PRIORITA",catalogoPAA2.get(key).getParametriProdottoMap().get("PRIORITA")));
					ptfOut.add(s);
				}
			}
		}
		// The output replaces any earlier picking portfolio. Its order follows the key iteration
		// order of the catalog map.
		richiesta61.getRichiesta51().setPtfPicking(ptfOut);		
	}
	
	/**
	 * Request 62 loads a non-empty preferential catalog into both managers, then runs
	 * AlgoritmoSwitchOut18 on the whole message.
	 */
	protected void processaRichiesta62(Messaggio messaggio) 
			throws RiskEngineException {
		Richiesta62 richiesta55 = (Richiesta62) messaggio.getRichiesta(); 
		if(richiesta55.getCatalogoPreferenziale()!= null && !richiesta55.getCatalogoPreferenziale().isEmpty()){
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
					richiesta55.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
					richiesta55.getCatalogoPreferenziale());
		} 
		AlgoritmoPPEI algoritmo = new AlgoritmoSwitchOut18();
		algoritmo.execute(messaggio);		
	}	
}
