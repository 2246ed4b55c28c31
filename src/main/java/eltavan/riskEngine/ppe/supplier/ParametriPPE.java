/*
 * Holds the PPE configuration: securities lists, service models with their wealth clusters and
 * strategies, extended constraints, bank networks and a map of FasciaAderenza collections. Lookups
 * run over this data. The main path is getStrategiaEffettiva. It takes a request, finds the
 * service model by code and picks the cluster whose wealth band contains the investable amount. It
 * then keeps that cluster's strategies matching the requested family and bank network, normalizes
 * the request date and returns the strategy with the latest start date not after it.
 * getStrategiaApplicabile does a similar date-based choice from explicit codes, while getStrategia
 * and the preferred-domain lookup search only the strategies added through addStrategia.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.utility.engines.EngineDateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.BancaRete;
import eltavan.riskEngine.ppe.model.Cluster;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.governance.BancaReteI;
import eltavan.utility.RiskEngineException;

public class ParametriPPE {
	
	private static final Logger logger = Logger.getLogger(ParametriPPE.class);
	/**
	 * Starts null; getListaTitoli iterates it directly, so setListeTitoli must run before any
	 * lookup by securities-list code.
	 */
	private Collection<ListaTitoli> listeTitoli;
	/**
	 * Starts null. getModelloServizio and both family lookups iterate it directly, so
	 * setModelloServizio must run first. getStrategiaApplicabile instead returns null while it is
	 * unset.
	 */
	private Collection<ModelloServizio> modelliServizio;
	/**
	 * Filled one element at a time by addStrategia. getStrategia and
	 * getCodiceStrategiaPerVincoloListaTitoliDominioPreferenziale search only this collection, not
	 * the strategies reachable through the service models' clusters.
	 */
	private Collection<Strategia> strategieEffettive = new ArrayList<Strategia>();
	/**
	 * Starts empty so addVincoloListaTitoli can append before any setter call.
	 */
	private Collection<VincoloEsteso> vincoliListaTitoli = new ArrayList<VincoloEsteso>();
	private Collection<BancaReteI> bancheReti = new ArrayList<BancaReteI>();
	/**
	 * Starts as an empty map so getMs2fad returns a non-null map until setMs2fad replaces it.
	 */
	private Map<String, Collection<FasciaAderenza>> ms2fad = new HashMap<String, Collection<FasciaAderenza>>();
	
	
	/**
	 * @return the listeTitoli
	 */
	public Collection<ListaTitoli> getListeTitoli() {
		return listeTitoli;
	}
	/**
	 * @param listeTitoli the listeTitoli to set
	 */
	public void setListeTitoli(Collection<ListaTitoli> listeTitoli) {
		// Stores the caller's reference as given; later changes the caller makes to that
		// collection are seen by getListaTitoli.
		this.listeTitoli = listeTitoli;
	}
	
	
	/**
	 * @return the modelliServizio
	 */
	public Collection<ModelloServizio> getModelliServizio() {
		return this.modelliServizio;
	}
	
	
	/**
	 * @param modelliServizio the modelliServizio to set
	 */
	public void setModelloServizio(Collection<ModelloServizio> modelliServizio) {
		// Stores the caller's reference as given; every service-model lookup reads this collection
		// at call time.
		this.modelliServizio = modelliServizio;
	}
	
	
	/**
	 * @return the vincoliListaTitoli
	 */
	public Collection<VincoloEsteso> getVincoliListaTitoli() {
		// Returns the held collection itself, not a snapshot, so callers that modify it change
		// what this object holds.
		return vincoliListaTitoli;
	}
	/**
	 * @param vincoliListaTitoli 
	 */
	public void setVincoliListaTitoli(Collection<VincoloEsteso> vincoliListaTitoli) {
		// Replaces the held collection; later addVincoloListaTitoli calls append into the
		// collection passed here.
		this.vincoliListaTitoli = vincoliListaTitoli;
	}
	
	public void addVincoloListaTitoli(Collection<VincoloEsteso> vincoliListaTitoli) {
		// Appends every element of the argument to the currently held collection; duplicates are
		// kept.
		this.vincoliListaTitoli.addAll(vincoliListaTitoli);
	}
	
	/**
	 * @return the strategieEffettive
	 */
	public Collection<Strategia> getStrategie() {
		// Returns the live internal collection; additions made through it are found by
		// getStrategia like those made through addStrategia.
		return strategieEffettive;
	}
	
	
	public void addStrategia(Strategia strategia) {
		// No duplicate check: with two strategies of the same code, getStrategia returns whichever
		// comes first in this ArrayList's insertion order.
		strategieEffettive.add(strategia);
	}
	
	/**
	 * Returns the first list whose code equals the argument exactly (case-sensitive). When the
	 * code is null, blank or unmatched it returns a new empty ListaTitoli rather than null, so a
	 * miss can't be detected by a null test.
	 */
	public ListaTitoli getListaTitoli(String codiceListaTitoli){
		ListaTitoli listaTitoli = new ListaTitoli();
		if(codiceListaTitoli!=null && codiceListaTitoli.trim().length() != 0){
			
			Iterator <ListaTitoli> listeTitoliIterator = listeTitoli.iterator();
			
			
			while(listeTitoliIterator.hasNext()){
				ListaTitoli listaTitoliCorrente = listeTitoliIterator.next();
				if(codiceListaTitoli.equals(listaTitoliCorrente.getCodiceListaTitoli())){
					return listaTitoliCorrente;
				}
			}
		}
		return listaTitoli;						
	}
	
	/**
	 * Matches the service model code case-insensitively and stops at the first hit. It returns
	 * null for a null or blank code or when nothing matches. The iterator is created before the
	 * code check, so modelliServizio must already be set even for a blank code.
	 */
	private ModelloServizio getModelloServizio ( String codiceModelloServizio ) {
		ModelloServizio modelloServizio = null;
		Iterator <ModelloServizio> modelliServizioIterator = this.modelliServizio.iterator();
		ModelloServizio modelloServizioCorrente;
		
		if ( codiceModelloServizio != null && codiceModelloServizio.trim().length() != 0 ) {
				
			while ( modelliServizioIterator.hasNext() ) {
				modelloServizioCorrente = modelliServizioIterator.next();
				if ( modelloServizioCorrente.getCodice().equalsIgnoreCase( codiceModelloServizio ) ) {
					modelloServizio = modelloServizioCorrente;
					break;
				}
			}
		}
	
		return modelloServizio;
	}
	
	/**
	 * Returns the first cluster of the model whose wealth band contains importoInvestibile, or
	 * null when the model is null or no band matches. Only one case throws: Util.isCliente0() is
	 * true, no band matched and the amount exceeds every band's maximum.
	 */
	private Cluster getClusterRicchezza ( ExtraInfoRichiesta2I extraInfoRichiesta2I, ModelloServizio modelloServizio, 
			double importoInvestibile ) throws RiskEngineException {
		Cluster cluster = null;
		
		if ( modelloServizio != null ) {
			Collection <Cluster> clusters = modelloServizio.getClusters();
			Iterator <Cluster> clustersIterator = clusters.iterator();
			Cluster clusterCorrente;
			double max = 0;
			// Each band is open at the bottom and closed at the top. With bands (0, 100000] and
			// (100000, 500000], an amount of 100000 lands in the first, 100000.01 in the second,
			// and 0 in neither because it must be strictly greater than the minimum.
			while ( clustersIterator.hasNext() ) {
				clusterCorrente = clustersIterator.next();
				// max only covers clusters seen before a match, but it is read only when nothing
				// matched, and then the loop has visited every cluster, so it holds the largest
				// maximum overall. With no clusters it stays 0.
				max = max < clusterCorrente.getMaxRicchezza() ? clusterCorrente.getMaxRicchezza() : max;
				// l'importo investibile viene sempre confrontato con il min e max ricchezza 
				if ( importoInvestibile > clusterCorrente.getMinRicchezza() && 
						importoInvestibile <= clusterCorrente.getMaxRicchezza() ) {	
					cluster = clusterCorrente;
					break;
				}
			}
			if (  Util.isCliente0() && cluster == null ) {	
				// An amount that falls in a gap between bands, or below them, is not over max, so
				// the method returns null without error and the caller simply finds no strategy.
				if ( importoInvestibile > max ){	  
					// The request is marked KO before the exception is thrown, so callers that
					// catch it still see the failed outcome on the request. Request types other
					// than Richiesta51 and Richiesta54 get no marking but still trigger the throw.
					if ( extraInfoRichiesta2I instanceof Richiesta51 ) {
						( (Richiesta51) extraInfoRichiesta2I ).setEsitoGlobale( PPEVariablesI.VALORE_KO.getValue() );
						GestorePPEUtils.settaRisultatoKO( (Richiesta51)  extraInfoRichiesta2I );		
					} else if (extraInfoRichiesta2I instanceof Richiesta54 ) {
						( (Richiesta54) extraInfoRichiesta2I ).setEsitoGlobale( PPEVariablesI.VALORE_KO.getValue() );
						GestorePPEUtils.settaRisultatoKO( (Richiesta54)  extraInfoRichiesta2I );	
					} 
					throw new RiskEngineException(logger, 1, "Importo inserito nel campo liquidita' in ingresso"
		 					+ " superiore al massimo consentito " + " (1.1.4)" );
				}
			}
			
				
		}
	
		return cluster;
	}
	
	
	/**
	 * Used when the argument's static type is ExtraInfoRichiesta2I. Collects the cluster's
	 * strategies whose family matches the requested strategy code and whose network list contains
	 * the requested bank network code, both compared case-insensitively. Other request types leave
	 * both codes null and get an empty list.
	 */
	private ArrayList <Strategia> getStrategieEffettiveEsclusaData ( ExtraInfoRichiesta2I extraInfoRichiesta2I, Cluster cluster ) {
		String codiceFamigliaStrategie = null;
		String codiceBancaRete = null;
		
		if ( extraInfoRichiesta2I instanceof Richiesta51 ) {
			codiceFamigliaStrategie = ( (Richiesta51) extraInfoRichiesta2I ).getParametriPicking().getCodiceStrategia();
			codiceBancaRete = ( (Richiesta51) extraInfoRichiesta2I ).getParametriPicking().getBancaRete();
			if ( Util.isCliente8() ) {
				// Only for Richiesta51 under Util.isCliente8(): the network code is cut at the
				// first DISGUNZIONE separator and only the leading part is matched. String.split
				// treats the separator as a regular expression.
				String codiceBancaReteSplitted[] = codiceBancaRete.split( PPEVariablesI.DISGIUNZIONE.getValue() );
				codiceBancaRete = codiceBancaReteSplitted[ 0 ];
			}
		} else if ( extraInfoRichiesta2I instanceof Richiesta54 ) {
			codiceFamigliaStrategie = ( (Richiesta54) extraInfoRichiesta2I ).getParametriPicking().getCodiceStrategia();
			codiceBancaRete = ( (Richiesta54) extraInfoRichiesta2I ).getParametriPicking().getBancaRete();
		}
		ArrayList <Strategia> strategie = new ArrayList <Strategia>();
		// All four inputs must be present and non-blank; otherwise the result is an empty list,
		// never null.
		if ( codiceFamigliaStrategie != null && codiceFamigliaStrategie.trim().length() != 0 && cluster != null
				&& codiceBancaRete != null && codiceBancaRete.trim().length() != 0 ) {
			Strategia strategiaCorrente;
			Collection <Strategia> famiglieStrategiaPerCluster = cluster.getStrategie();
			Iterator <Strategia> famiglieStrategiaPerClusterIterator = famiglieStrategiaPerCluster.iterator();
			List<BancaRete> listaBancheRetiStrategiaCorrente;
			String codiceBancaReteCorrente;
			BancaRete bancaReteCorrente;
			while ( famiglieStrategiaPerClusterIterator.hasNext() ) {
				strategiaCorrente = famiglieStrategiaPerClusterIterator.next();
				listaBancheRetiStrategiaCorrente = strategiaCorrente.getListaBancheReti();
				// getFamigliaStrategie must be non-null on every strategy of the cluster, since
				// equalsIgnoreCase is called on it before any other test.
				if ( strategiaCorrente.getFamigliaStrategie().equalsIgnoreCase( codiceFamigliaStrategie ) &&
						listaBancheRetiStrategiaCorrente != null && codiceBancaRete != null && codiceBancaRete.trim().length() != 0 ){
					ListIterator<BancaRete> listaBancheRetiStrategiaCorrenteIterator = listaBancheRetiStrategiaCorrente.listIterator();
					while(listaBancheRetiStrategiaCorrenteIterator.hasNext()){
						bancaReteCorrente = listaBancheRetiStrategiaCorrenteIterator.next();
						codiceBancaReteCorrente = bancaReteCorrente.getCodice();
						// Network entries with a null or blank code are skipped rather than
						// compared.
						if(codiceBancaReteCorrente == null || codiceBancaReteCorrente.trim().length() == 0) continue;
							else if( codiceBancaRete.equalsIgnoreCase( codiceBancaReteCorrente ) ){
								// A strategy is added once per matching network entry, so a
								// network code repeated in its list adds it more than once. The
								// later date selection is unaffected because it replaces its
								// choice only on a strictly later start date.
								strategie.add( strategiaCorrente );
						}
					}		
				}
			}
		}
		return strategie;
	}
	
	/**
	 * Chosen by overload resolution when the argument's static type is Richiesta51, as in
	 * getStrategiaEffettiva(Richiesta51). Unlike the ExtraInfoRichiesta2I version it never splits
	 * the network code on the separator, so the full code must match an entry.
	 */
	private ArrayList <Strategia> getStrategieEffettiveEsclusaData ( Richiesta51 richiesta51, Cluster cluster ) {
	
		ArrayList <Strategia> strategie = new ArrayList <Strategia>();
		String codiceFamigliaStrategie = richiesta51.getParametriPicking().getCodiceStrategia();
		if ( codiceFamigliaStrategie != null && codiceFamigliaStrategie.trim().length() != 0 && cluster != null ) {
			Strategia strategiaCorrente;
			Collection <Strategia> famiglieStrategiaPerCluster = cluster.getStrategie();
			Iterator <Strategia> famiglieStrategiaPerClusterIterator = famiglieStrategiaPerCluster.iterator();
			List <BancaRete> listaBancheRetiStrategiaCorrente;
			String codiceBancaReteCorrente;
			BancaRete bancaReteCorrente;
			while ( famiglieStrategiaPerClusterIterator.hasNext() ) {
				strategiaCorrente = famiglieStrategiaPerClusterIterator.next();
				listaBancheRetiStrategiaCorrente = strategiaCorrente.getListaBancheReti();
				// Read again for each strategy; the value does not change between iterations, so
				// every strategy is tested against the same code.
				String codiceBancaRete = richiesta51.getParametriPicking().getBancaRete();
				if ( strategiaCorrente.getFamigliaStrategie().equalsIgnoreCase( codiceFamigliaStrategie ) &&
						listaBancheRetiStrategiaCorrente!= null && codiceBancaRete != null && codiceBancaRete.trim().length() != 0 ) { 
					ListIterator<BancaRete> listaBancheRetiStrategiaCorrenteIterator = listaBancheRetiStrategiaCorrente.listIterator();
					while(listaBancheRetiStrategiaCorrenteIterator.hasNext()){
						bancaReteCorrente = listaBancheRetiStrategiaCorrenteIterator.next();
						codiceBancaReteCorrente = bancaReteCorrente.getCodice();
						if ( codiceBancaReteCorrente == null || codiceBancaReteCorrente.trim().length() == 0 ) continue;	
							else if( codiceBancaRete.equalsIgnoreCase( codiceBancaReteCorrente ) ) {
							strategie.add( strategiaCorrente );
						}
					}		
				}
			}
		}
		return strategie;
	}
	
	
	/**
	 * Works for Richiesta51 and Richiesta54. Any other type leaves the service model code null, so
	 * the result is null. A result needs a known service model, a matching cluster, at least one
	 * family and network match, and a strategy starting on or before the normalized request date.
	 */
	public Strategia getStrategiaEffettiva ( ExtraInfoRichiesta2I extraInfoRichiesta2I ) throws RiskEngineException {
		
		//Parametri in ingresso di input necessari per il reperimento della strategia picking corretta
		double importoInvestibile = -1.0;
		String codiceModelloServizio = null;
		int dataRichiesta = -1;
		boolean richiesta51 = false;
		boolean richiesta54 = false;
		
		if ( extraInfoRichiesta2I instanceof Richiesta51 ) {
			richiesta51 = true;
			importoInvestibile = ( (Richiesta51) extraInfoRichiesta2I ).getParametriPicking().getImportoInvestibile();
			codiceModelloServizio = ( (Richiesta51) extraInfoRichiesta2I ).getParametriMifid().getServizio();
			dataRichiesta = ( (Richiesta51) extraInfoRichiesta2I ).getParametriPicking().getData();
			
		} else if ( extraInfoRichiesta2I instanceof Richiesta54 ) {
			richiesta54 = true;
			importoInvestibile = ( (Richiesta54) extraInfoRichiesta2I ).getParametriPicking().getImportoInvestibile();
			codiceModelloServizio = ( (Richiesta54) extraInfoRichiesta2I ).getParametriMifid().getServizio();
			dataRichiesta = ( (Richiesta54) extraInfoRichiesta2I ).getParametriPicking().getData();
		}
		
		Strategia strategia = null;
		if ( codiceModelloServizio != null && codiceModelloServizio.trim().length() != 0 ) {
			
		   	//1) Individuiamo il modello di servizio corretto e vediamo il cluster
			ModelloServizio modelloServizio = getModelloServizio ( codiceModelloServizio );
			if ( modelloServizio != null ) {
				// Can throw RiskEngineException after marking the request KO (see
				// getClusterRicchezza); the exception propagates to the caller unchanged.
				Cluster cluster = getClusterRicchezza ( extraInfoRichiesta2I, modelloServizio, importoInvestibile );
				if ( cluster != null ) {
					//2) Ricerchiamo le strategie di picking effettive che rispettino il modello di servizio e il cluster trovati
					ArrayList <Strategia> listaStrategie = getStrategieEffettiveEsclusaData ( extraInfoRichiesta2I, cluster );
					if ( listaStrategie != null && listaStrategie.size() > 0 ) {
						
						//3) Scegliamo la strategia con data di "inizio validità" più recente ma minore o uguale alla data in cui
						// si sta eseguendo il motore PPE
						ListIterator <Strategia> listaStrategieIterator = listaStrategie.listIterator();
						Strategia strategiaCorrente;
						// The request date is an int expected in yyyyMMdd form. It is compared by
						// digit count with the pattern, which is 8 characters, so an unset value
						// such as -1 (two characters) is replaced by today's date.
						String dataRichiestaString = Integer.toString( dataRichiesta );
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
						if ( dataRichiestaString.length() != simpleDateFormat.toPattern().length() ) {
							Date dataCorrente = new Date();
							dataRichiesta = EngineDateUtils.dateToInt(dataCorrente);
						} else {
							// An 8-digit value is also replaced by today when converting it to a
							// Date and back through EngineDateUtils does not reproduce the same
							// int, which catches values that don't form a real calendar day.
							Date dataRichiestaDate = EngineDateUtils.intToDate( dataRichiesta );
							int dataRichiestaFormattata = EngineDateUtils.dateToInt ( dataRichiestaDate );
							if ( dataRichiesta != dataRichiestaFormattata ) {
								Date dataCorrente = new Date();
								dataRichiesta = EngineDateUtils.dateToInt(dataCorrente);
							}
						}
						// The normalized date is written back to the request only on this path,
						// when at least one candidate strategy exists; otherwise the request keeps
						// whatever value it had.
						if ( richiesta51 ) {
							( (Richiesta51) extraInfoRichiesta2I ).setDataRichiestaFormattata( dataRichiesta );
						} else if ( richiesta54 ) {
							( (Richiesta54) extraInfoRichiesta2I ).setDataRichiestaFormattata( dataRichiesta );
						}
						Strategia strategiaSelezionata = null;
						// Keeps the latest start date not after dataRichiesta. With starts 100,
						// 300 and 200 and a request of 250, the loop picks 100, rejects 300, then
						// replaces 100 with 200. A tie keeps the earlier one because the
						// replacement test is strictly less-than.
						while ( listaStrategieIterator.hasNext() ) {
							strategiaCorrente = listaStrategieIterator.next();
							if ( ( strategiaCorrente.getDataInizioValidita() <= dataRichiesta ) &&
									strategiaSelezionata == null ) {
								strategiaSelezionata = strategiaCorrente;
							} else if ( ( strategiaCorrente.getDataInizioValidita() <= dataRichiesta ) &&
									strategiaSelezionata != null &&
									strategiaSelezionata.getDataInizioValidita() < strategiaCorrente.getDataInizioValidita() ) {
								strategiaSelezionata = strategiaCorrente;
							}
						}
						// Null when every candidate starts after the request date.
						strategia = strategiaSelezionata;
					}
				}
			}
		}
		return strategia;
	}
	
	/**
	 * Come getStrategiaEffettiva(ExtraInfoRichiesta2I), ma se iiPerCalcolo non è null
	 * viene usato al posto dell'importo investibile della richiesta
	 * @param extraInfoRichiesta2I
	 * @param iiPerCalcolo
	 * @return
	 * @throws RiskEngineException 
	 */
	public Strategia getStrategiaEffettiva ( ExtraInfoRichiesta2I extraInfoRichiesta2I, Double iiPerCalcolo) throws RiskEngineException {
		
		//Parametri in ingresso di input necessari per il reperimento della strategia picking corretta
		double importoInvestibile = -1.0;
		// Follows the same steps as the single-argument version; only the amount used to pick the
		// cluster can differ.
		String codiceModelloServizio = null;
		int dataRichiesta = -1;
		boolean richiesta51 = false;
		boolean richiesta54 = false;
		
		if ( extraInfoRichiesta2I instanceof Richiesta51 ) {
			richiesta51 = true;
			// A non-null iiPerCalcolo is unboxed and used instead of the request's amount; the
			// request's own amount is left as it is. The over-maximum check in getClusterRicchezza
			// also uses this override, so it can mark the request KO even when the request's own
			// amount would fit.
			importoInvestibile = iiPerCalcolo == null ? 
									( ( Richiesta51 ) extraInfoRichiesta2I )
										.getParametriPicking().getImportoInvestibile() :  
									iiPerCalcolo;
			
			codiceModelloServizio = ( (Richiesta51) extraInfoRichiesta2I ).getParametriMifid().getServizio();
			dataRichiesta = ( (Richiesta51) extraInfoRichiesta2I ).getParametriPicking().getData();
			
		} else if ( extraInfoRichiesta2I instanceof Richiesta54 ) {
			richiesta54 = true;
			importoInvestibile = iiPerCalcolo == null ?
									( ( Richiesta54 ) extraInfoRichiesta2I ).getParametriPicking().getImportoInvestibile() : 
									iiPerCalcolo;
			codiceModelloServizio = ( (Richiesta54) extraInfoRichiesta2I ).getParametriMifid().getServizio();
			dataRichiesta = ( (Richiesta54) extraInfoRichiesta2I ).getParametriPicking().getData();
		}
		
		Strategia strategia = null;
		if ( codiceModelloServizio != null && codiceModelloServizio.trim().length() != 0 ) {
			
		   	//1) Individuiamo il modello di servizio corretto e vediamo il cluster
			ModelloServizio modelloServizio = getModelloServizio ( codiceModelloServizio );
			if ( modelloServizio != null ) {
				Cluster cluster = getClusterRicchezza ( extraInfoRichiesta2I, modelloServizio, importoInvestibile );
				if ( cluster != null ) {
					//2) Ricerchiamo le strategie di picking effettive che rispettino il modello di servizio e il cluster trovati
					ArrayList <Strategia> listaStrategie = getStrategieEffettiveEsclusaData ( extraInfoRichiesta2I, cluster );
					if ( listaStrategie != null && listaStrategie.size() > 0 ) {
						
						//3) Scegliamo la strategia con data di "inizio validità" più recente ma minore o uguale alla data in cui
						// si sta eseguendo il motore PPE
						ListIterator <Strategia> listaStrategieIterator = listaStrategie.listIterator();
						Strategia strategiaCorrente;
						String dataRichiestaString = Integer.toString( dataRichiesta );
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
						// Same date normalization as above: a wrong digit count or a failed round
						// trip through EngineDateUtils both fall back to today.
						if ( dataRichiestaString.length() != simpleDateFormat.toPattern().length() ) {
							Date dataCorrente = new Date();
							dataRichiesta = EngineDateUtils.dateToInt(dataCorrente);
						} else {
							Date dataRichiestaDate = EngineDateUtils.intToDate( dataRichiesta );
							int dataRichiestaFormattata = EngineDateUtils.dateToInt ( dataRichiestaDate );
							if ( dataRichiesta != dataRichiestaFormattata ) {
								Date dataCorrente = new Date();
								dataRichiesta = EngineDateUtils.dateToInt(dataCorrente);
							}
						}
						if ( richiesta51 ) {
							( (Richiesta51) extraInfoRichiesta2I ).setDataRichiestaFormattata( dataRichiesta );
						} else if ( richiesta54 ) {
							( (Richiesta54) extraInfoRichiesta2I ).setDataRichiestaFormattata( dataRichiesta );
						}
						Strategia strategiaSelezionata = null;
						while ( listaStrategieIterator.hasNext() ) {
							strategiaCorrente = listaStrategieIterator.next();
							// Tie handling matches the single-argument version: an equal start
							// date does not replace the strategy already chosen.
							if ( strategiaCorrente.getDataInizioValidita() <= dataRichiesta &&
									strategiaSelezionata == null ) {
								strategiaSelezionata = strategiaCorrente;
							} else if ( ( strategiaCorrente.getDataInizioValidita() <= dataRichiesta ) &&
									strategiaSelezionata != null &&
									strategiaSelezionata.getDataInizioValidita() < strategiaCorrente.getDataInizioValidita() ) {
								strategiaSelezionata = strategiaCorrente;
							}
						}
						strategia = strategiaSelezionata;
					}
				}
			}
		}
		return strategia;
	}

	
	/**
	 * Reached when the argument's static type is Richiesta51. It reads the amount and model code
	 * directly without instanceof checks. It calls the Richiesta51 overload of
	 * getStrategieEffettiveEsclusaData, so the network code is never split on the separator here,
	 * unlike the ExtraInfoRichiesta2I path for the same object.
	 */
	public Strategia getStrategiaEffettiva( Richiesta51 richiesta51 ) throws RiskEngineException {
		Strategia strategia = null;
		//Parametri in ingresso di input necessari per il reperimento della strategia picking corretta
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		String codiceModelloServizio = richiesta51.getParametriMifid().getServizio();
		 
		if ( codiceModelloServizio != null && codiceModelloServizio.trim().length() != 0 ) {
		   	//1) Individuiamo il modello di servizio corretto e vediamo il cluster
			ModelloServizio modelloServizio = getModelloServizio ( codiceModelloServizio );
			if ( modelloServizio != null ) {
				Cluster cluster = getClusterRicchezza ( richiesta51, modelloServizio, importoInvestibile );
				if ( cluster != null ) {
					//2) Ricerchiamo le strategie di picking effettive che rispettino il modello di servizio e il cluster trovati
					ArrayList <Strategia> listaStrategie = getStrategieEffettiveEsclusaData ( richiesta51, cluster );
					if ( listaStrategie != null && listaStrategie.size() > 0 ) {
					
					//3) Scegliamo la strategia con data di "inizio validità" più recente ma minore o uguale alla data in cui
					// si sta eseguendo il motore PPE
					ListIterator <Strategia> listaStrategieIterator = listaStrategie.listIterator();
					Strategia strategiaCorrente;
					
					// The request date is read only after a non-empty candidate list is found, and
					// it is normalized the same way as in the other versions.
					int dataRichiesta = richiesta51.getParametriPicking().getData();
					String dataRichiestaString = Integer.toString( dataRichiesta );
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "yyyyMMdd" );
					if ( dataRichiestaString.length() != simpleDateFormat.toPattern().length() ) {
						Date dataCorrente = new Date();
						dataRichiesta = EngineDateUtils.dateToInt(dataCorrente);
					} else {
						Date dataRichiestaDate = EngineDateUtils.intToDate( dataRichiesta );
						int dataRichiestaFormattata = EngineDateUtils.dateToInt ( dataRichiestaDate );
						if ( dataRichiesta != dataRichiestaFormattata ) {
							Date dataCorrente = new Date();
							dataRichiesta = EngineDateUtils.dateToInt(dataCorrente);
						}
					}
					// Writes the normalized date back so later steps can read the value actually
					// used for selection.
					richiesta51.setDataRichiestaFormattata( dataRichiesta );
					Strategia strategiaSelezionata = null;
					while ( listaStrategieIterator.hasNext() ) {
						strategiaCorrente = listaStrategieIterator.next();
						if ( ( strategiaCorrente.getDataInizioValidita() <= dataRichiesta ) &&
								strategiaSelezionata == null ) {
							strategiaSelezionata = strategiaCorrente;
						} else if ( ( strategiaCorrente.getDataInizioValidita() <= dataRichiesta ) &&
								strategiaSelezionata != null &&
								( strategiaSelezionata.getDataInizioValidita() < strategiaCorrente.getDataInizioValidita() ) ) {
							strategiaSelezionata = strategiaCorrente;
						}
					}
					strategia = strategiaSelezionata;
					}
				}
			}
		}
		return strategia;
	}
				
	/**
	 * Metodo che restituisce l' oggeto strategia con codice uguale a quello passato
	 * come argomento.<br>
	 * Se non viene trovato restituisce null
	 * 
	 * @param codiceStrategia
	 * @return
	 */
	public Strategia getStrategia(String codiceStrategia){
		// Compares codes exactly (case-sensitive) with the argument, which may be null, and stops
		// at the first match in strategieEffettive. It returns null when nothing matches.
		Strategia strategia = null;  
		Iterator <Strategia> iter = strategieEffettive.iterator();
		boolean strategiaTrovata = false;
		while(iter.hasNext() && !strategiaTrovata){
			Strategia strategiaCorrente = iter.next();
			if(strategiaCorrente.getCodice().equals(codiceStrategia)){
				strategiaTrovata=true;
				strategia = strategiaCorrente;
			}
		}
		return strategia;
	}
	
	/**
	 * 
	 * @param bancaRete
	 * @param listaBancheReti
	 * @return true if list contains the value of bancaRete
	 */
	private boolean containsBancaRete( String bancaRete, List<BancaRete> listaBancheReti ) {
		// Compares network codes exactly and case-sensitively, unlike the case-insensitive
		// matching in getStrategieEffettiveEsclusaData. Entries whose code is null or blank are
		// skipped.
		boolean containsBancaRete = false;
		// Verifica se la banca rete o la lista sono null o vuote
		if ( bancaRete.trim().length() == 0 || bancaRete == null ||
				listaBancheReti.isEmpty() || listaBancheReti == null ) return false; 
		// bancaRete is a String here, so the comparison inside the loop uses equals with the
		// argument on the left; each entry's code is checked for null first.
		ListIterator <BancaRete> listaBancheRetiIterator =  listaBancheReti.listIterator();
		BancaRete bancaReteAttuale;
		while ( listaBancheRetiIterator.hasNext() ) {
			bancaReteAttuale = listaBancheRetiIterator.next();
			if ( bancaReteAttuale.getCodice() == null || bancaReteAttuale.getCodice().trim().length() == 0 ) continue;
			if ( bancaRete.equals ( bancaReteAttuale.getCodice()  ) ) {
				containsBancaRete = true;
				break;
			}
		}
		
		return containsBancaRete;
	}
	
	/**
	 * Scans every strategy added through addStrategia and does not stop at a match. The code
	 * returned therefore belongs to the last strategy, in iteration order, whose preferred domain
	 * carries the constraint's securities-list code. The result is null when that code is null or
	 * blank or nothing matches.
	 */
	public String getCodiceStrategiaPerVincoloListaTitoliDominioPreferenziale(VincoloEsteso vincoloListaTitoli){
		
		String codiceStrategia = null;
		String codiceListaTitoli = vincoloListaTitoli.getCodiceListaTitoli();
		
		Iterator <Strategia> strategieIterator = strategieEffettive.iterator();
		while(strategieIterator.hasNext()){
			Strategia strategia = strategieIterator.next();
			// The blank check on the constraint's code is repeated on each pass; when it fails no
			// strategy's domain is even read.
			if(codiceListaTitoli!=null && codiceListaTitoli.trim().length()!=0){
				//E' stata individuata la strategia che si cercava; fine.
				if( strategia.getDominioPreferenziale().getCodiceListaTitoli().equals( codiceListaTitoli ) ){
					codiceStrategia = strategia.getCodice();
				}
			}
		}
		
		return codiceStrategia;
	}
	
	/**
	 * Restituisce la strategia del modello di servizio e del cluster indicati, applicabile alla banca rete,
	 * con la data di inizio validità più recente ma non successiva alla data indicata
	 * 
	 * @param codiceFamigliaStrategie
	 * @param codiceModelloServizio
	 * @param bancaRete
	 * @param codiceCluster
	 * @param data
	 * @return
	 */
	public Strategia getStrategiaApplicabile(String codiceFamigliaStrategie, String codiceModelloServizio, String bancaRete, String codiceCluster, int data){
	 
		Strategia strategia = null;
		// Returns null at once when service models are unset or the network code is null or blank.
		// Otherwise it walks model, then cluster, then strategies, matching model and cluster
		// codes exactly.
		if(modelliServizio != null && bancaRete != null && bancaRete.trim().length() != 0 ){
			
			//la data viene convertita in date; se non è valida resta la data corrente
			String dataRichiestaStringa = Integer.toString(data);
			// Starts as the current time so that a request date that SimpleDateFormat cannot parse
			// still leaves a usable comparison date. SimpleDateFormat is lenient by default, so an
			// 8-digit value with out-of-range fields rolls over into a real date instead of
			// failing.
			Date dateDataRichiesta = new Date();
			
			try {
				dateDataRichiesta = new SimpleDateFormat( "yyyyMMdd" ).parse( dataRichiestaStringa );
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if( dateDataRichiesta != null ){

				Iterator <ModelloServizio> modelliServizioIterator = this.modelliServizio.iterator();
				ModelloServizio modelloServizio;
				//scorre i modelli di servizio
				while ( modelliServizioIterator.hasNext() ) {
					modelloServizio = modelliServizioIterator.next();
					
					// Model codes are compared case-sensitively here, unlike getModelloServizio;
					// models with a blank code are skipped. Every matching model is processed, not
					// just the first.
					if ( modelloServizio.getCodice().trim().length() == 0  || codiceModelloServizio.trim().length() == 0 ||
							modelloServizio.getCodice() == null || codiceModelloServizio == null ) continue;
					if ( codiceModelloServizio.equals( modelloServizio.getCodice() ) ) {
						
						Collection <Cluster> clusters = modelloServizio.getClusters();
						if ( clusters != null ) {
							Iterator <Cluster> clustersIterator = clusters.iterator();
							Cluster cluster;
							while ( clustersIterator.hasNext() ) {
								cluster = clustersIterator.next();
								// Cluster codes are matched exactly. The loop does not stop after
								// a match, so a repeated cluster code is processed again.
								if ( cluster.getCodice().trim().length() == 0  || codiceCluster.trim().length() == 0 ||
										cluster.getCodice() == null || codiceCluster == null ) continue;
								if ( codiceCluster.equals( cluster.getCodice() ) ) {
										
									Collection <Strategia> strategie = cluster.getStrategie();
									if ( strategie != null ) {
										Iterator <Strategia> strategieIterator = strategie.iterator();
										Strategia strategiaApplicabile;
										// The most recent start date is reset for each matching
										// cluster while strategia is kept across them. If the same
										// model and cluster codes appear more than once, the last
										// such cluster with an eligible strategy decides the
										// result.
										Date dateDataInizioValiditaPiuRecente = null;
										
										//Variabili per i confronti
										List<BancaRete> listaBancheReti;
										int dataInizioValiditaCorrente;
										String dataInizioValiditaCorrenteStringa;
										Date dateDataInizioValiditaCorrente;
										while ( strategieIterator.hasNext() ) {
											strategiaApplicabile = strategieIterator.next();
											
											listaBancheReti = strategiaApplicabile.getListaBancheReti();
											
											// A strategy with an empty network list is skipped
											// before containsBancaRete is consulted.
											if ( listaBancheReti.isEmpty() ) continue;
											if( listaBancheReti != null && containsBancaRete( bancaRete, listaBancheReti ) ) {
												dataInizioValiditaCorrente = strategiaApplicabile.getDataInizioValidita();
												
												dataInizioValiditaCorrenteStringa = Integer.toString(dataInizioValiditaCorrente);
												dateDataInizioValiditaCorrente = new Date();
												
												// An unparsable start date leaves the current time
												// in place, so that strategy counts as starting now
												// and is eligible only if the request date is not
												// earlier.
												try {
													dateDataInizioValiditaCorrente = new SimpleDateFormat( "yyyyMMdd" ).parse( dataInizioValiditaCorrenteStringa );
												} catch (ParseException e) {
													//La data di "inizio validità" della strategia non è in un formato accettabile; resta la data corrente
													e.printStackTrace();
												}
												// The first strategy starting on or before the
												// request date is taken as the starting choice.
												if ( dateDataInizioValiditaCorrente.compareTo( dateDataRichiesta) <= 0 && dateDataInizioValiditaPiuRecente == null ) {
													dateDataInizioValiditaPiuRecente = new Date();
													dateDataInizioValiditaPiuRecente = dateDataInizioValiditaCorrente;
													strategia = strategiaApplicabile;
												} else if ( dateDataInizioValiditaPiuRecente != null && dateDataInizioValiditaCorrente.compareTo( dateDataRichiesta) <= 0 && dateDataInizioValiditaCorrente.compareTo( dateDataInizioValiditaPiuRecente) >= 0  ) {
													dateDataInizioValiditaPiuRecente = dateDataInizioValiditaCorrente;
													strategia = strategiaApplicabile;
												}	
											}
										}
									}
								}
							}
						}
					}				
				}
			}
		}
		
		// Null when no model, cluster or network matched, or when every matching strategy starts
		// after the request date.
		return strategia;
	}
	
	public void setBancheReti(Collection<BancaReteI> bancheReti) {
		// Stores the reference as given; no lookup in this class reads this collection.
		this.bancheReti = bancheReti;
	}
	
	public Collection<BancaReteI> getBancheReti() {
		return bancheReti;
	}

	
	/**
	 * Dato il codice di un modello di servizio cerca e restituisce la lista delle famiglie di strategie,
	 * se il modello di servizio non è presente l'array risulting è vuto
	 * 
	 * @param codiceModello
	 * @return
	 */
	public List<FamigliaStrategie> getListaFamiglieStrategiaPerModelloDiServizio(String codiceModello){
		// Returns a new list holding the families of the first service model whose code matches
		// case-insensitively. An unknown code gives an empty list, not null.
		List<FamigliaStrategie> famiglieList = new ArrayList<FamigliaStrategie>();
		
		for(ModelloServizio ms : this.modelliServizio){
			if(!ms.getCodice().equalsIgnoreCase(codiceModello)){
				continue;
			}
			
			for(FamigliaStrategie fs : ms.getFamiglieStrategie()){
				famiglieList.add(fs);
			}
			// Stops after the first matching model, so families of any later model with the same
			// code are not included.
			break;
		}
		
		return famiglieList;
	}
	
	/**
	 * Dato il codice di una banca rete cerca e restituisce la lista delle famiglie di strategie,
	 * se la banca rete non è presente l'array risulting è vuto
	 * 
	 * @param bancaRete
	 * @return
	 */
	public List<FamigliaStrategie> getListaFamiglieStrategiaPerBancaRete(String bancaRete){
		// Searches every service model and returns each family whose network list contains the
		// code, compared case-insensitively. A family is added once per matching entry and once
		// per model that lists it, so the result can hold duplicates.
		List<FamigliaStrategie> famiglieList = new ArrayList<FamigliaStrategie>();
		
		for(ModelloServizio ms : this.modelliServizio){
			for(FamigliaStrategie fs : ms.getFamiglieStrategie()){
				// Every family must have a non-null network list and every entry a non-null code,
				// since both are dereferenced without checks.
				for(BancaRete br : fs.getListaBancheReti()){
					if(br.getCodice().equalsIgnoreCase(bancaRete)){
						famiglieList.add(fs);
					}
				}
			}
		}
		
		return famiglieList;
	}

	public Map<String, Collection<FasciaAderenza>> getMs2fad() {
		// Returns the held map itself, so callers can add or replace entries directly.
		return ms2fad;
	}

	public void setMs2fad(Map<String, Collection<FasciaAderenza>> ms2fad) {
		// Replaces the whole map with the caller's instance, without copying it.
		this.ms2fad = ms2fad;
	}
}
