/*
 * Holds one weight constraint, a min and max with a unit and the items it applies to, and computes
 * its bounds. initVincoloEsplicito turns a constraint entered in EURO or PERC, as NEW or DELTA,
 * into fractions of the original investable amount. initVincoloDaPTFInEssere classifies one held
 * security into a numbered flowchart state through getStato_flowchart, maps that state to a min
 * and a max with one of three calculator pairs, caps them, records them on the security and the
 * request, and resets the items to one ISIN item. States with no admissible bound set the request
 * KO and throw RiskEngineException. The state and the relation are cached per instance on first
 * use.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.GestoreVincoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Implements Parameters, which is where the unqualified constant
 * CASO_FLOWCHART_TITOLO_NON_MANTENGO used in getStato_flowchart comes from, since the class
 * declares no such field and extends no other class.
 */
public class Vincolo implements Parameters {

	/**
	 * This logger is also passed to every RiskEngineException thrown in the KO branches.
	 * The same logger is handed to every RiskEngineException thrown below.
	 */
	private static final Logger LOGGER = Logger.getLogger( Vincolo.class );
	
	/**
	 * Message thrown by the illiquid cap check in initVincoloDaPTFInEssere when the client is
	 * neither 6 nor 0; calcolaMin writes the same text inline instead of using this constant.
	 */
	private static final String ERROR_21 =  "Impossibile produrre una soluzione (2.1)";
	/**
	 * Message for client 0 in the same illiquid cap check; client 6 gets a third text written
	 * inline there.
	 */
	private static final String ERROR_21UBI =  "Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)";
	
	/**
	 * Valore minimo del vincolo (in percentuale).
	 */
	protected double min;
	/**
	 * Upper bound, in the same unit as min: a euro amount while unita is EURO, a fraction of the
	 * investable amount once converted to PERC or when set from the flowchart. After
	 * initVincoloDaPTFInEssere it can still be NaN when min is not 0.
	 */
	protected double max;
	
	/**
	 * Unit of min and max, compared case-sensitively to EURO and PERC in initVincoloEsplicito but
	 * case-insensitively in the conversion methods; any other value leaves the constraint
	 * unconverted, and null makes those comparisons throw NullPointerException.
	 */
	private String unita;
	/**
	 * -9999 marks a value that has not been assigned yet.
	 * Once set to 0, 1 or 2, this is never reset, so changing min or max later does not change the
	 * relation returned.
	 */
	private int relazione = -9999;

	//Utilizzata nel flowchart
	private int stato_flowchart = -9999;
	
	/**
	 * Read only by the two DELTA handlers, and only for client 0, to decide whether to set the
	 * request's reiterated constraint flag.
	 */
	private int reiteraVincolo = 0; // 0 -> il vincolo era vincolo prima del punto 51 del RE; 1 -> il vincolo è stato creato per la prima volta nel MC durante l'85 del RE.
	
	/**
	 * Free label with no logic of its own in this class; cloneMe copies it.
	 */
	private String tag;
	
	// Criteri di verifica del vincolo
	private List<ItemVincolo> items = new ArrayList<ItemVincolo>();
	/**
	 * Second item list; toString ignores it, while cloneMe rebuilds it item by item exactly like
	 * items.
	 */
	private List<ItemVincolo> items2= new ArrayList<ItemVincolo>();

	public void setUnita(String unita){
		this.unita = unita;
	}
	public String getUnita(){
		return this.unita;
	}
	
	public void setMax(double max){
		this.max = max;
	}
	public double getMax(){
		return this.max;
	}
	
	public void setMin(double min){
		this.min = min;
	}
	public double getMin(){
		return this.min;
	}
	
	/**
	 * Stores the caller's list itself, so later changes made through either reference are shared;
	 * initVincoloDaPTFInEssere uses this to replace all items with a single ISIN item.
	 */
	public void setItems(List<ItemVincolo> items){
		this.items = items;
	}
	public List<ItemVincolo> getItems(){
		return this.items;
	}
	
	/**
	 * Lists only the items, not min, max or unit, one segment per item in list order; an empty
	 * list yields an empty string. One item with attributo ISIN and valore ABC gives "attributo:
	 * ISIN,  valore: ABC; " with two spaces after the comma, because both appended pieces carry a
	 * space.
	 */
	public String toString(){
		String itemsString = new String();
		ListIterator<ItemVincolo> itemsIterator = this.items.listIterator();
		while (itemsIterator.hasNext()){
			ItemVincolo itemVincolo = itemsIterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			String item =  new StringBuilder().append("attributo: ").append(attributo).append(", ").append(" valore: ").append(valore).append("; ").toString();
			itemsString = itemsString.concat(item);
		}
		return itemsString;
	}
	
	/**
	 * Dispatches on unit and type to the matching handler, passing this as the constraint to
	 * change in place. Only EURO or PERC paired with NEW or DELTA do anything; any other
	 * combination leaves the constraint untouched, and PERC with NEW reaches a handler that
	 * changes nothing, so an entered percentage is kept exactly as given.
	 */
	public void initVincoloEsplicito(Richiesta51 richiesta51) {
		// The && evaluates the unit first, so the VincoloEsteso cast is reached only when unita
		// equals EURO or PERC; for those units the instance must really be a VincoloEsteso or the
		// cast throws ClassCastException. A null unita throws NullPointerException on equals
		// before any handler runs.
		if (this.getUnita().equals("EURO") && ((VincoloEsteso)this).getTipo().equals("NEW")) 
			gestisciVincoloEuroNew(richiesta51, this);
		
		else if (this.getUnita().equals("EURO") && ((VincoloEsteso)this).getTipo().equals("DELTA")) 
				gestisciVincoloEuroDelta(richiesta51, this); 
		
		else if (this.getUnita().equals("PERC") && ((VincoloEsteso)this).getTipo().equals("NEW")) 
			gestisciVincoloPercNew(richiesta51, this);
		
		else if (this.getUnita().equals("PERC") && ((VincoloEsteso)this).getTipo().equals("DELTA")) 
			gestisciVincoloPercDelta(richiesta51, this); 
	}
	
	/**
	 * Derives this constraint's bounds for the held security codiceTitolo, leaving them in min and
	 * max as fractions of the investable amount. The order matters: min is computed before max so
	 * a KO state throws before any later step, the illiquid cap needs the final min, the
	 * post-flowchart values are stored before the mapping and migliorative adjustments, and the
	 * items are replaced last. The security's info must be in the request map when
	 * getStato_flowchart first evaluates it.
	 */
	public void initVincoloDaPTFInEssere(Richiesta51 richiesta51, String codiceTitolo) throws RiskEngineException {
		
		// The three calculators share the flowchart state numbering but differ in which states
		// throw and in their messages: the soft-return one, used for any client when the flag is
		// on, throws code 13 with its own text; the mantieni default one serves client 6;
		// calcolaMin serves every other client.
		if (PPEVariablesI.FLOWCHART_USE_SOFT_RETURN.booleanValue())
			this.min = calcolaMinSoftReturn(richiesta51, codiceTitolo);
		else
			this.min = (Util.isCliente6()) ?
						calcolaMinConMantieniDefault(richiesta51, codiceTitolo) : calcolaMin(richiesta51, codiceTitolo);	
		LOGGER.debug("Minimo ottenuto da ptf in essere per: " + codiceTitolo + " = " + this.min);
		
		// The same flags pick the matching max calculator. None of the max calculators throw; for
		// states where the min calculator throws they would return NaN, but execution never
		// reaches this point in that case. getStato_flowchart returns the state cached during the
		// min call, so both sides see the same state.
		if (PPEVariablesI.FLOWCHART_USE_SOFT_RETURN.booleanValue())
			this.max = calcolaMaxSoftReturn(richiesta51, codiceTitolo);
		else	
			this.max = (Util.isCliente6()) ?
						calcolaMaxConMantieniDefault(richiesta51, codiceTitolo) : calcolaMax(richiesta51, codiceTitolo);
		LOGGER.debug("Massimo ottenuto da ptf in essere per: " + codiceTitolo + " = " + this.max);
		
		// Controllo sul minimo e sul massimo per evitare il NaN
		if (Double.isNaN(min))
			min = 0.0;
		// A NaN min, from a state with no formula or from missing portfolio data, becomes 0 just
		// above. A NaN max becomes 1 only when min is then 0, so a state with a positive min and a
		// NaN max keeps max NaN. A security left without an assigned state starts with both NaN
		// and ends with min 0 and max 1.
		if (Double.isNaN(max) && min == 0.0)
			max = 1.0;
		
		// Per i titoli illiquidi non proponibili il massimo viene limitato dal peso del titolo nella PTF in essere
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		// When the security has no info entry, both the illiquid cap and the post-flowchart
		// recording below are skipped, and the mapping check further down also needs this entry.
		InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
		if (infoTitoloPPE != null) {
			InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
			// The cap applies only when the picking parameters do not allow proposing illiquid
			// securities, the security has critical info, and that info marks it as kept for its
			// liquidity class.
			if (richiesta51.getParametriPicking().getProponiIlliquidi() != 1 && infoCritiche != null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita()) {
				SaldoSuitability s = infoTitoloPPE.getSaldoTitoloInPtfInEssere(); 
				if (s != null) {
					double ctv = s.getCtv();
					// Weight of the current holding measured against the picking parameters'
					// investable amount, whereas the flowchart fractions were taken against the
					// request's original investable amount. With a holding of 20,000 and 100,000
					// investable, ctvp is 0.2, and a min of 0.25 would trigger the KO below.
					double ctvp = ctv / richiesta51.getParametriPicking().getImportoInvestibile();
					// Se il minimo supera il peso nella Ptf in essere si emette il KO
					if (this.min > ctvp) {
						// Sets the request's global result to KO and marks the results KO before
						// throwing, so that state is already on the request when the exception
						// propagates.
						richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
						GestorePPEUtils.settaRisultatoKO(richiesta51); 	
						LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere per esclusione illiquidi: " + codiceTitolo);
						// All three branches throw with code 2; only the message depends on the
						// client, checked as 6 first, then 0, then any other.
						if(Util.isCliente6())
							throw new RiskEngineException(LOGGER, 2, "non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
						else if(Util.isCliente0())
							throw new RiskEngineException(LOGGER, 2, ERROR_21UBI);
						else
							throw new RiskEngineException(LOGGER, 2, ERROR_21);
					}

					// Here min is never above ctvp, so max is capped by the current weight while
					// min stays reachable. With ctv 20,000 on 100,000 investible, ctvp is 0.2,
					// and max 0.5 gives max 0.2.
					max = Math.min(ctvp, this.max);
					
				}
				// Logged even when the security has no current balance, in which case max is left
				// exactly as the flowchart and NaN fix produced it.
				LOGGER.debug("Correzione per illiquido non proponibile del massimo ottenuto da ptf in essere per: " + codiceTitolo + " = " + max);
			}
			
			// Stores the bounds after the NaN fix and the illiquid cap but before the mapping cap
			// and the migliorative updates below, so later changes to min or max are not reflected
			// in these stored values.
			infoTitoloPPE.setMinPostFlowChart(min);
			infoTitoloPPE.setMaxPostFlowChart(max);
		}
	

		
		// When mapping control is on, a kept security that is not sold entirely, not under an
		// exclusion keep constraint and mapped to asset type Altro may rise at most by the
		// configured percentage above its min. For example, with min 0.05 and a configured
		// percentage of 0.02, a max of 0.3 becomes 0.07, while a max of 0.06 stays as it is.
		if (PPEVariablesI.CONTROLLO_MAPPATURA_ATTIVO.booleanValue()) {
			// Ridimensionamento massimi per titoli mappati con classe asset type Altro
			if ( infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && infoTitoloPPE.isTitoloMappatoAssetTypeAltro())  
				 max = Math.min(max,this.min+PPEVariablesI.PERCENTUALE_RIMODULAZIONE_PESO_TITOLO_MAPPATO_ASSET_TYPE_ALTRO.doubleValue()); 
		}
		
		// Aggiornamento di min/max per le proposte migliorative
		GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaCosti(richiesta51,codiceTitolo,Vincolo.this);
										
		// The migliorative updates receive this instance, so they work on the min and max left by
		// the steps above; they run in a fixed order on the same instance, cost first, then
		// credit, then market, then concentration.
		GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaCredito(richiesta51,codiceTitolo,Vincolo.this);
		
		GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaMercato(richiesta51,codiceTitolo,Vincolo.this);
		
		// The concentration update runs only for client 6.
		if(Util.isCliente6())
			GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerConcentrazione(richiesta51, codiceTitolo, Vincolo.this);
		
		// Aggiornamento della componente mantengo del titolo
		if (GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codiceTitolo)) {
			// This branch reads the current balance from infoTitoloPPE without a null check, so
			// whenever GestoreTitoli reports the code as held, the info entry and its current
			// balance must both exist.
			String primoCodice = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCodice();
			String secondoCodice = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getSecondoCodice();
			double componenteMantengoTitolo = 0D;
			// Codes ending with the marking suffix register a keep component of 0 even when they
			// are held.
			if (!codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				double ctvPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);  
				// Euro amount the final min reserves, after the migliorative updates; the
				// component is the smaller of it and the held value. With min 0.1 on an original
				// investable amount of 200,000, ctvFlowChart is 20,000; a holding worth 15,000
				// gives a component of 15,000, one worth 30,000 gives 20,000.
				double ctvFlowChart = min * richiesta51.getImportoInvestibileOriginale(); 
				componenteMantengoTitolo = Math.min(ctvPtfInEssere, ctvFlowChart);
			}
			richiesta51.addComponenteMantengoTitoli(codiceTitolo, componenteMantengoTitolo);
		}
		else {
			// Codes that are not held are still registered, with a keep component of 0.
			richiesta51.addComponenteMantengoTitoli(codiceTitolo, 0.0D);
		}
		
		// Whatever items the constraint had are discarded and replaced by a single ISIN item for
		// this code, so afterwards toString shows only that code.
		ItemVincolo itemVincolo = new ItemVincolo();
		itemVincolo.setAttributo("ISIN");
		itemVincolo.setValore(codiceTitolo);
		
		List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();
		listaItemVincolo.add(itemVincolo);
		this.setItems(listaItemVincolo);
	}

	/**
	 * Calcola il minimo  per un dato vincolo sul catalogo
	 * @param richiesta51
	 * @param codiceTitolo
	 * @return min ottenuto dal flow chart
	 * @throws RiskEngineException 
	 */
	protected double calcolaMin(Richiesta51 richiesta51, String codiceTitolo) throws RiskEngineException {		

		//prendo info titolo del vincolo
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);

		// Every fraction below is taken against the original investable amount; a zero amount
		// makes them infinite or NaN under double division rather than throwing.
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

		//definisco tutte le variabili utilizzate nel flow-chart (tutte in percentuale)
		double ctvInEsserePerc = Double.NaN;
		// All four inputs stay NaN when the security has no info or no current balance, and any
		// state formula that uses them then yields NaN, which initVincoloDaPTFInEssere turns into
		// 0.
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;


		// These nested checks guard only the reads of the inputs; getStato_flowchart below still
		// needs infoTitoloPPE to be non-null whenever the state has not been cached yet.
		if(infoTitoloPPE != null){
			//definisco le variabili utilizzate nel flow chart se infoTitoloPPE non e' null
			if(infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null){
				//le variabili sono definite solo se saldoTitoloInPtfInEssere != null
				ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
				ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
				minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
				maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
			}

		}

		//calcolo lo stato di partenza del flow-chart
		int stato_flowchart = getStato_flowchart(infoTitoloPPE);
		//minimo calcolato
		double minC = Double.NaN;

		// The switch label is the cached state n, which the log texts call CASO n+1. Every state
		// without a label here, such as 56 to 58 or the -9999 left when no assignment rule
		// matched, falls to default and returns NaN.
		switch (stato_flowchart) {
		// State 0 is assigned when the illiquid flag, the keep constraint and the strategy domain
		// all hold but the summed value falls outside the constraint range. Like every KO case in
		// this switch, it sets the global result KO, marks the results KO and throws code 2, with
		// the client 0 message when that client is active; the throw ends the case, so no break
		// follows.
		case 0: //Caso1: ctv delta<> Nan , ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma out of range 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Min is the summed value clamped into the keep constraint range. With ctvSomma 0.08, min
		// constraint 0.05 and max constraint 0.12 the result is 0.08; ctvSomma 0.03 rises to 0.05
		// and 0.15 drops to 0.12. A NaN in any input makes the result NaN, because Math.max and
		// Math.min propagate NaN.
		case 1: //Caso2: ctv delta<> Nan, ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta > 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		// Same min as state 1; the two states differ only in the max, where state 2 pins max to
		// this same clamped value and state 1 allows up to the constraint's max.
		case 2: //Caso3 ctv delta<> Nan, ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta <= 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		// Same inadmissible out-of-range condition as state 0, for a security outside the strategy
		// domain.
		case 3: //Caso4: ctv delta<> Nan , ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma out of range 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Outside the domain with a positive delta inside the constraint range: inadmissible,
		// unlike state 5 where the delta is not positive.
		case 4: //Caso5: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Outside the domain but with a non-positive delta, so the clamped summed value is kept as
		// min, as in state 1.
		case 5: //Caso6: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta <= 0 
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		// No keep constraint applies, so min is the summed value itself with no clamp; a ctvSomma
		// of 0.06 gives a min of 0.06.
		case 6: //Caso7: ctv delta<> Nan, ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), NOT in mantengo da vincolo e ctv delta > 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		// Same min as state 6; calcolaMax pins max to this value too because the delta is not
		// positive, fixing the weight.
		case 7: // Caso8: ctv delta<> Nan , ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		// Outside the domain, positive delta and no keep constraint: inadmissible.
		case 8: // Caso9: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia), NOT in mantengo da vincolo e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Outside the domain with a non-positive delta and no keep constraint: min is the summed
		// value, unclamped.
		case 9: // Caso10: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia) e NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		// States 10 to 19 repeat states 0 to 9 for a security without the illiquid or
		// strategy-keep flag; this one mirrors state 0 and is inadmissible.
		case 10: // Caso11: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia), ctv somma out of range 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Mirrors state 1: the summed value clamped into the constraint range.
		case 11: // Caso12: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia), ctv somma in range e ctv delta > 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		// Mirrors state 2: the same clamped min, with max pinned to it by calcolaMax.
		case 12: //Caso13: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia), ctv somma in range e ctv delta <= 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		// Mirrors state 3: out of range and outside the domain, inadmissible.
		case 13: //Caso14: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia) , ctv somma out of range 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Mirrors state 4: outside the domain with a positive delta, inadmissible.
		case 14: //Caso15: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia) , ctv somma in range e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Mirrors state 5: the clamped summed value.
		case 15: // Caso16: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia), in mantengo da vincolo, ctv somma in range e ctv delta <= 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		// Mirrors state 6: the unclamped summed value, with max 1.
		case 16: // Caso17: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia) e NOT in mantengo da vincolo e ctv delta > 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		// Mirrors state 7: the unclamped summed value, with max fixed at the same value.
		case 17:// Caso18: ctv delta<> Nan, ctvDelta gestito (non illiquido e non mantengo da strategia), NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		// Mirrors state 8: inadmissible.
		case 18: //Caso19: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia), NOT in mantegno da vincolo e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Mirrors state 9: the unclamped summed value.
		case 19: // Caso20: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia), NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		// The security is to be sold entirely while its keep constraint has max at least min and
		// min above 0, so the two demands conflict and no bound is admissible.
		case 20: // Caso 21: ctv delta<> Nan, "Da vendere totalmente", in Mantengo da vincolo e max vincolo >= min vincolo > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Sold entirely and the keep constraint does not satisfy max at least min above 0, so min
		// is 0 and the security may be sold out.
		case 21: // Caso 22: ctv delta<> Nan, "Da vendere totalmente", in Mantengo da vincolo e non vale max vincolo >= min vincolo > 0
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;
		// Sold entirely with no keep constraint: min 0, and calcolaMax gives 0 too.
		case 22: //Caso 23: ctv delta<> Nan, "Da vendere totalmente", NON in Mantengo da vincolo
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		// States 23 to 32 apply when the delta is NaN, so the current holding value replaces the
		// summed value. Here the held fraction is clamped into the constraint range: a held 0.04
		// with a range of 0.05 to 0.1 gives 0.05.
		case 23: //Caso24: ctv delta=NaN , "ctv delta gestito (illiquido e/o mantengo da strategia)", in "Mantengo da vincolo"
			minC = Math.min(Math.max(ctvInEsserePerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		// Outside the domain with the constraint's min above the held fraction: inadmissible here,
		// while calcolaMinSoftReturn accepts this state.
		case 24: // Caso 25: ctv delta=NaN , "ctv delta non in dominio (illiquido e/o mantengo da strategia)", in "Mantengo da vincolo" e min vincolo > ctv in essere
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// The constraint's min does not exceed the held fraction, so min is the held fraction,
		// unclamped.
		case 25: //Caso 26: ctv delta=NaN , "ctv delta non in dominio (illiquido e/o mantengo da strategia)", in "Mantengo da vincolo" e min vincolo <= ctv in essere
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		// No keep constraint: min is the held fraction, and calcolaMax allows up to 1.
		case 26: //Caso 27: ctv delta=NaN , "ctv delta in dominio", NON in Mantengo da vincolo
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		// Same as state 26 outside the domain; calcolaMax fixes max at the held fraction as well.
		case 27: //Caso 28: ctv delta=NaN , "ctv delta non in dominio", NON in Mantengo da vincolo
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;
		// Without the illiquid or strategy-keep flag, min comes from the keep constraint alone,
		// not from the held value.
		case 28: //Caso 29: ctv delta=NaN , "ctv delta in dominio", in "Mantengo da vincolo"
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		// The constraint's min exceeds the held fraction outside the domain: inadmissible here,
		// accepted by the soft-return calculator.
		case 29: //Caso 30: ctv delta=NaN , "ctv delta non in dominio", in "Mantengo da vincolo" e min vinolo > ctv in essere
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// The constraint's min does not exceed the held fraction: min is the constraint's min.
		case 30: //Caso 31: ctv delta=NaN , "ctv delta non in dominio", in "Mantengo da vincolo" e min vinolo <= ctv in essere
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		// The log runs before the assignment, so it prints NaN for this state while the returned
		// min is 0.
		case 31://Caso 32: ctv delta=NaN , "ctv delta in dominio", NON in mantengo da vincolo 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			minC = 0d;
			break;
		// No keep constraint and outside the domain: min 0, and calcolaMax gives 0 as well.
		case 32://Caso 33: ctv delta=NaN , "ctv delta non in dominio", NON in mantengo da vincolo 
			minC = 0d;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;  
		// States 33 to 45 cover securities not managed on the risk side with a non-NaN delta. A
		// positive delta together with a keep constraint is inadmissible.
		case 33: // Caso 34 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo" e ctv delta > 0 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Non-positive delta but the constraint's min exceeds the held fraction: inadmissible.
		case 34://Caso 35 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo", ctv delta <= 0 e min vinolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// The constraint's min does not exceed the held fraction and the security is not sold
		// entirely: the summed value clamped into the constraint range.
		case 35: //Caso 36 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo", ctv delta <= 0 e min vinolo <= ctv in essere
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da non vendere totalmente (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
			break;
		// Positive delta without a keep constraint: inadmissible.
		case 36://Caso 37 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), NON Mantengo da vincolo e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Non-positive delta without a keep constraint: min is the summed value.
		case 37: //Caso 38 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), NON Mantengo da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
			break;
		// Same as state 33 for a security without the illiquid or strategy-keep flag:
		// inadmissible.
		case 38: // Caso 39 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) e in "mantengo da vincolo"  e  ctv delta > 0
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Same as state 34: inadmissible.
		case 39: //Caso 40 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo e ctv delta <=0 e min vinolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Same as state 35: the clamped summed value.
		case 40: // Caso 41 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo e ctv delta <= 0 e min vinolo <= ctv in essere 
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da non vendere totalmente (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
			break;
		// Same as state 36: inadmissible.
		case 41: //Caso 42 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) Non in mantengo da vincolo e ctv delta > 0
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Same as state 37: the summed value.
		case 42: //Caso 43 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) Non in mantengo da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
			break;
		// Not managed on the risk side, sold entirely, and the keep constraint has max at least
		// min above 0: inadmissible, as in state 20.
		case 43: // Caso 44 ctv delta<> Nan, in "mantengo da vincolo", "da vendere totalmente"  e max vincolo >= min vincolo > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Assigned when the sold-entirely security's keep constraint does not satisfy max at least
		// min above 0; min is 0.
		case 44: // Caso 45 ctv delta<> Nan, in "mantengo da vincolo", "da vendere totalmente"  e max vincolo >= min vincolo > 0
			minC = 0.0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
			break;
		// Sold entirely without a keep constraint: min 0.
		case 45: // Caso 46 ctv delta<> Nan, non in "mantengo da vincolo", "da vendere totalmente" 
			minC = 0.0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
			break;
		// States 46 to 51 cover securities not managed on the risk side with a NaN delta. The
		// constraint's min exceeds the held fraction: inadmissible here, accepted by the
		// soft-return calculator.
		case 46: //Caso 47 ctv delta = NaN, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo" e min vincolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// The held fraction capped by the constraint's max; a held 0.12 with a max of 0.1 gives
		// 0.1. The constraint's min is not applied here.
		case 47://Caso 48 ctv delta = NaN, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo" e min vincolo <= ctv in essere
			minC = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
			break;
		// No keep constraint: min is the held fraction.
		case 48:// Caso 49 ctv delta = NaN, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), non in "mantengo da vincolo"
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) non in mantengo da vincolo ctv delta = NaN (CASO49)" );
			break;
		// Without the illiquid flag and with the constraint's min above the held fraction:
		// inadmissible.
		case 49: //Caso 50 ctv delta = NaN, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia), in "mantengo da vincolo"  e min vincolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Min is the constraint's min.
		case 50: // Caso 51 ctv delta = NaN, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia), in "mantengo da vincolo"  e min vincolo <= ctv in essere
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)" );
			break;
		// No keep constraint and no illiquid flag: min 0.
		case 51: //Caso 52 ctv delta = NaN, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia), NON in "mantengo da vincolo" 
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) non in mantengo da vincolo ctv delta = NaN (CASO52)" );
			break;
		// A keep constraint that is not an exclusion on a security to be sold entirely:
		// inadmissible.
		case 52:	// Caso 53 Vendere da Vincolo Non Esclusivo per "Da Vendere Totalmente"	
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());			
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// An exclusion keep constraint on a security to be sold entirely: min 0.
		case 53: //Caso 54 Vendere da Vincolo  Esclusivo per "Da Vendere Totalmente"
			minC = 0d;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		// Non-exclusion keep constraint on a sold-entirely security not managed on the risk side:
		// inadmissible.
		case 54://  Caso 55 titolo non gestito lato rischio, Vendere da Vincolo Non Esclusivo per "Da Vendere Totalmente"
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());			
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		// Exclusion keep constraint on a sold-entirely security not managed on the risk side: min
		// 0.
		case 55://  Caso 56 Vendere da Vincolo  Esclusivo per "Da Vendere Totalmente"	
			minC = 0d;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
			break;
		// Unlabelled states return NaN, which initVincoloDaPTFInEssere turns into a min of 0.
		default:
			break;
		} // chiusura switch	
		return minC;
	} //chiusura calcolaMin

	/**
	 * Maps a flow chart state for one security to its minimum percentage of the investable amount.
	 * States with no admissible minimum mark the whole request KO and throw.
	 */
	// calcola il minimo percentuale del titolo in base allo stato del flow chart (mantieni default);
	// nei casi non ammissibili imposta l'esito KO e lancia l'eccezione
	protected double calcolaMinConMantieniDefault(Richiesta51 richiesta51, String codiceTitolo) throws RiskEngineException {
		// Used by initVincoloDaPTFInEssere for client 6 when soft return is off. Under client 6
		// getStato_flowchart only assigns states 0 to 32, 52, 53 and 56 to 58, and this switch has
		// a label for each of them.
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;
		// Both the info and its current balance must be present for the inputs to be set;
		// otherwise they remain NaN and the formulas give NaN.
		if (infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) {
			ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
			ctvSommaPerc = (infoTitoloPPE.getCtvSomma() / importoInvestibile);
			minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
		}
		double minC = Double.NaN;
		// Same state numbering as calcolaMin, and each state it shares with calcolaMin gives the
		// same min or the same KO, but every KO here throws code 2 with a single fixed message
		// whatever the client.
		switch (getStato_flowchart(infoTitoloPPE)) {
		// Under client 6 state 0 is assigned from the mantieni default mark in the critical info
		// rather than from the illiquid flag; the outcome is the same KO.
		case 0:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			// KO is recorded on the request before the throw, exactly as in calcolaMin.
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 1:
			// Clamp example: ctvSomma 0.2 with a constraint range of 0.05 to 0.15 gives 0.15.
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		case 2:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		case 3:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		// Mantieni default, outside the domain, positive delta within range: inadmissible.
		case 4:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 5:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		case 6:
			// Not under a keep constraint: the summed value, unclamped.
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		case 7:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		// Outside the domain with a positive delta and no keep constraint: inadmissible.
		case 8:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		case 9:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		// Not mantieni default, kept by constraint, in the domain but out of range: inadmissible.
		case 10:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 11:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		case 12:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		case 13:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 14:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 15:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		case 16:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		case 17:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		case 18:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 19:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		case 20: // errore (21)
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		// Sold entirely with a keep constraint that does not ask for a positive amount: min 0.
		case 21:
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;
		// Sold entirely without a keep constraint: min 0.
		case 22:
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		case 23:
			// NaN delta, mantieni default, keep constraint and in the domain: the held fraction
			// clamped into the constraint range.
			minC = Math.min(Math.max(ctvInEsserePerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		// The constraint's min exceeds the held fraction outside the domain: inadmissible.
		case 24:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 25:
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		// in mantengo da default e ctv delta nan ==> valuto la dinamica con ctv in essere
		case 26:
			// Min equals the held fraction, so a holding of 30,000 on an original investable
			// amount of 200,000 gives 0.15.
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		case 27:
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;

		case 28:
			// Not mantieni default: min comes from the keep constraint alone.
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		// Not mantieni default, outside the domain, constraint's min above the held fraction:
		// inadmissible.
		case 29:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 30:
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		// The log runs before the assignment, so it prints NaN while the returned min is 0.
		case 31:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			minC = 0;
			break;
		case 32:
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;
		// Non-exclusion keep constraint on a security to be sold entirely: inadmissible.
		case 52:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		case 53:
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		// Black-listed with a keep constraint in the domain: min is the constraint's min. States
		// 56 to 58 come only from the client 6 NaN-delta rule, which checks the black list before
		// every other flag.
		case 56:
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio in black list ed in mantengo da vincolo (CASO57)");
			break;
		// Same min for a black-listed, kept security outside the domain.
		case 57:
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio in black list ed in mantengo da vincolo (CASO58)");
			break;
		// caso in blacklist SUBSET che non siano in una categoria da mantengo
		case 58:
			// Black-listed without a keep constraint: min 0, and the max calculator gives 0 too,
			// so the security is sold out.
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in black list non mantengo da vincolo (CASO59)");
			break;
		// Reached when the critical info was null and no state was assigned; the NaN returned
		// becomes min 0 and then max 1 in the caller.
		default:
			break;
		}
		return minC;
	}
	
	/**
	 * Computes the minimum weight of a security, as a fraction of the original investable amount,
	 * for the flowchart state of the security. States where the constraint is not admissible set
	 * the request to KO and throw.
	 */
	protected double calcolaMinSoftReturn(Richiesta51 richiesta51, final String codiceTitolo) throws RiskEngineException{
		
		// Selected by initVincoloDaPTFInEssere whenever the soft-return flag is on, for any
		// client.
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);

		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;

		// The inputs remain NaN without info or a current balance.
		if(infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null){
			ctvInEsserePerc=infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv()/importoInvestibile;
			ctvSommaPerc=infoTitoloPPE.getCtvSomma()/importoInvestibile;
			minVincoloMantengoPerc=infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc=infoTitoloPPE.getMaxVincoloMantengoPerc();
		}
		
		// Local variable that shadows the min field; the field itself is written only by the
		// caller.
		double min = Double.NaN;

		// state n of the flowchart corresponds to CASO(n+1)
		switch (getStato_flowchart(infoTitoloPPE)) {
		// KO states here throw code 13 with a message naming the held portfolio, instead of the
		// code 2 messages of calcolaMin, and the text does not vary by client.
		case 0:	//CASO1
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// The summed value clamped into the constraint range, as in calcolaMin; ctvSomma 0.08 with
		// a range of 0.05 to 0.12 gives 0.08.
		case 1:	//CASO2
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;

		// Same clamped min as state 1; the soft max fixes the weight at this value.
		case 2:	//CASO3
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;

		case 3:	//CASO4 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");


		// Outside the domain with a positive delta inside the range: inadmissible.
		case 4:	//CASO5 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// Non-positive delta outside the domain: the clamped summed value.
		case 5:	//CASO6
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;

		// No keep constraint: the summed value, unclamped, with a soft max of 1.
		case 6:	//CASO7
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;

		// No keep constraint and non-positive delta: the summed value, with the soft max at the
		// same value.
		case 7:	//CASO8
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;

		// Outside the domain with a positive delta and no keep constraint: inadmissible.
		case 8:	//CASO9 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// Outside the domain with a non-positive delta: the summed value.
		case 9:	//CASO10
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;

		// States 10 to 19 mirror 0 to 9 without the illiquid flag; out of range under a keep
		// constraint is inadmissible.
		case 10:	//CASO11
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// The clamped summed value, mirroring state 1.
		case 11:	//CASO12
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;

		case 12:	//CASO13
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;

		case 13:	//CASO14 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 14:	//CASO15 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 15:	//CASO16
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;

		case 16:	//CASO17
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;

		case 17:	//CASO18
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;

		case 18:	//CASO19 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 19:	//CASO20
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;

		// Sold entirely against a keep constraint with max at least min above 0: inadmissible.
		case 20:	//CASO21 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// Sold entirely, keep constraint not asking for a positive amount: min 0.
		case 21:	//CASO22
			min = 0;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;

		case 22:	//CASO23
			min = 0;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
			
		// NaN-delta states use the held fraction in place of the summed value; here it is clamped
		// into the constraint range.
		case 23:	//CASO24
			min = Math.min(Math.max(ctvInEsserePerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;

		// Unlike calcolaMin, which throws here, min is the held fraction even though the
		// constraint's min is above it; calcolaMaxSoftReturn returns the held fraction too, so the
		// bound is fixed at the current weight.
		case 24:	//CASO25
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			break;

		// The held fraction, with the soft max at the same value.
		case 25:	//CASO26
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;

		// The held fraction, with the soft max at 1.
		case 26:	//CASO27
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;

		case 27:	//CASO28
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;

		// The constraint's min, with the soft max at the constraint's max.
		case 28:	//CASO29
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;

		// Unlike calcolaMin, which throws here, min is the constraint's min, and the soft max is
		// that same value. With a min constraint of 0.07 and a held 0.04, both bounds become 0.07.
		case 29:	//CASO30
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			break;

		// The constraint's min, with the soft max at the held fraction capped by the constraint's
		// max.
		case 30:	//CASO31
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;

		case 31:	//CASO32
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			min = 0.;
			break;

		// Outside the domain and no keep constraint: min 0, and the soft max is 0 too.
		case 32:	//CASO33
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;

		// Not managed on the risk side, illiquid, kept, positive delta: inadmissible, as in
		// calcolaMin.
		case 33:	//CASO34
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 34:	//CASO35	//min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// The clamped summed value, and the soft max is the same value.
		case 35:	//CASO36
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da non vendere totalmente illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
			break;

		case 36:	//CASO37
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");
		// The summed value, fixed by the matching soft max.
		case 37:	//CASO38
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
			break;

		case 38:	//CASO39
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 39:	//CASO40	//min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// The clamped summed value without the illiquid flag.
		case 40:	//CASO41
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da non vendere totalmente non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
			break;

		case 41:	//CASO42
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");
		// The summed value without the illiquid flag or a keep constraint.
		case 42:	//CASO43
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
			break;

		case 43:	//CASO44
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// Sold entirely: min 0, with the soft max at 0.
		case 44:	//CASO45
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
			break;

		case 45:	//CASO46
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
			break;

		// Unlike calcolaMin, which throws, min is the held fraction; the soft max is also the held
		// fraction, so the holding stays as it is.
		case 46:	//CASO47
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
			break;

		case 47:	//CASO48
			// The held fraction capped by the constraint's max; a held 0.12 with a max of 0.1
			// gives 0.1.
			min = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
			break;

		case 48:	//CASO49
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo ctv delta = NaN (CASO49)");
			break;

		// Unlike calcolaMin, which throws, min is the held fraction even though the constraint's
		// min is higher, and the soft max matches it.
		case 49:	//CASO50
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
			break;

		case 50:	//CASO51
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)");
			break;

		case 51:	//CASO52
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo ctv delta = NaN (CASO52)");
			break;

		// Non-exclusion keep constraint on a sold-entirely security: inadmissible.
		case 52:	//CASO53
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		// Exclusion keep constraint on a sold-entirely security: min 0.
		case 53:	//CASO54
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 54:	//CASO55
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");
		case 55:	//CASO56
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
			break;
			
		}
		// There is no default label, so states without one, such as 56 to 58 that client 6 can be
		// assigned, leave min NaN; the caller turns that into 0.
		return min;
	}

	/**
		 * Calcola il valore massimo previsto dal vincolo (in percentuale) per il titolo,
		 * in base allo stato del flowchart del titolo.
		 * Nota: i valori sono valutati sull'importo investibile originale dell'ordine 51
		 */
	protected double calcolaMax(Richiesta51 richiesta51, String codiceTitolo) {
		// Paired with calcolaMin for clients other than 6 when soft return is off. It never
		// throws: states that calcolaMin rejects leave max NaN, and initVincoloDaPTFInEssere never
		// reaches them because calcolaMin has already thrown.
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		// Stays NaN for states that assign no value.
		double max = Double.NaN;
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;

		if(infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere()!= null) {
			ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
			ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
			minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
		}

		switch (getStato_flowchart(infoTitoloPPE)) {

		// No max for the inadmissible state; the log prints NaN.
		case  0:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			break;
		case  1:
			// The upper bound is the constraint's max, so with min 0.08 and a max constraint of
			// 0.12 the weight may range from 0.08 to 0.12.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		case  2:
			// The same clamp as the min, so min and max are equal and the weight is fixed;
			// getRelazione then reports 0.
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		case  3:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			break;
		case  4:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			break;
		case  5:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		case  6:
			// No keep constraint with a positive delta: max is 1, the whole investable amount,
			// leaving a range from the summed value up to 1.
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		case  7:
			// Non-positive delta: max equals the summed value, the same as min, so the weight is
			// fixed.
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		case  8 :
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			break;
		case 9:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		case  10:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			break;
		case  11:
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		case  12:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		case  13:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			break;
		case  14:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			break;
		case  15:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		case  16:
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		case  17:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		case  18:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			break;
		case  19:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		case  20:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			break;
		case  21:
			// Sold entirely: both bounds are 0.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;
		case  22:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		case  23:
			// A range from the clamped held fraction up to the constraint's max.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		case  24:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			break;
		case  25:
			// Min and max both equal the held fraction, so the holding is left unchanged.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		case  26:
			// A range from the held fraction up to 1.
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		case  27:
			// Max equals the held fraction, as does min, so the holding is unchanged.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;
		case  28:
			// A range from the constraint's min to its max.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		case  29:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			break;
		case  30:
			// Max is the held fraction capped by the constraint's max; with a held 0.09, a max
			// constraint of 0.12 and a min constraint of 0.05 the range is 0.05 to 0.09.
			max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		case  31:
			// Min 0 and max 1: the weight is free.
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			break;
		case  32:
			// Min and max both 0: the security is sold out.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;
		case  33:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
			break;
		case  34:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
			break;
		case  35:
			// The clamped summed value again, so min and max coincide.
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
			break;
		case  36:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
			break;
		case  37:
			// Fixed at the summed value, as min is.
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
			break;
		case  38:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
			break;
		case  39:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
			break;
		case  40:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
			break;
		case  41:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
			break;
		case  42:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
			break;
		case  43:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
			break;
		case  44:
			// Sold entirely: max 0 with min 0.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
			break;
		case  45:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
			break;
		case  46:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
			break;
		case  47:
			// Max is the held fraction while min is the held fraction capped by the constraint's
			// max; a held 0.12 with a max constraint of 0.1 gives a range of 0.1 to 0.12.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
			break;
		case  48:
			// Fixed at the held fraction, as min is.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo ctv delta = NaN (CASO49)");
			break;
		case  49:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
			break;
		case  50:
			// Min is the constraint's min and max the held fraction capped by the constraint's
			// max.
			max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)");
			break;
		case  51:
			// No keep constraint and no illiquid flag: min and max 0.
			max = 0 ;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo ctv delta = NaN (CASO52)");
			break;
		case 52:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			break;
		case 53:
			// Exclusion constraint on a sold-entirely security: both bounds 0.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 54:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
			break;
		case 55:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
			break;
		// Unlabelled states return NaN; the caller replaces it with 1 only when min ended up 0.
		default:
			break;
		}
		return max;
	}
	
	// Calculation of the maximum allowed share for a security under the "mantieni default"
	// and related constraint rules, logging the case reached for each security.
	// Used here, declared elsewhere in the class:
	//   public int getStato_flowchart(InfoTitoloPPE infoTitoloPPE)
	protected double calcolaMaxConMantieniDefault(Richiesta51 r, String codiceTitolo) {
		
		/*
		 * Calcolo del massimo per il titolo in base allo stato del flowchart;
		 * i valori sono espressi in percentuale dell'importo investibile originale.
		 */
		
		InfoTitoloPPE infoTitoloPPE = r.getInfoTitoliMap().get(codiceTitolo);
		
		// Used for client 6 with soft return off. Each state it shares with calcolaMax gives the
		// same max, and it adds the black-list states 56 to 58.
		double importoInvestibile = r.getImportoInvestibileOriginale();
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;
		
		// Both the info and its current balance are needed for the inputs; otherwise they stay
		// NaN.
		if(infoTitoloPPE!=null && infoTitoloPPE.getSaldoTitoloInPtfInEssere()!=null){
			ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
			ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
			minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
		}
		
		// Stays NaN for inadmissible and unlabelled states; the min side has already thrown for
		// the inadmissible ones.
		double max = Double.NaN;
		
		// Lo stato n del flowchart corrisponde al caso CASO(n+1) riportato nei log
		switch (this.getStato_flowchart(infoTitoloPPE)) {
		case 0:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + 
					" = " + min +
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			break;
		case 1:
			// The constraint's max as the upper bound.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio in mantieni default" +
							" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		case 2:
			// Same clamp as the min, fixing the weight.
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		case 3:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			break;
		case 4:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e" +
					" ctv delta > 0 (CASO5)");
			break;
		// Outside the domain with a non-positive delta: the clamped value, equal to the min.
		case 5:
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		case 6:
			// Up to the whole investable amount.
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		// Fixed at the summed value.
		case 7:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		case 8:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			break;
		// Fixed at the summed value outside the domain.
		case 9:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		case 10:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			break;
		case 11:
			// Up to the constraint's max for a security not marked mantieni default.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		case 12:
			// The clamped summed value, equal to the min.
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		case 13:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			break;
		case 14:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			break;
		case 15:
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		case 16:
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		case 17:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		case 18:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			break;
		case 19:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		case 20:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio da vendere totalmente" +
					" e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			break;
		case 21:
			// Sold entirely: max 0.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio da vendere totalmente" +
					" e in mantengo da vincolo con ctv delta<>Nan e non vale:" +
					" max vincolo >= min vincolo > 0 (CASO22)");
			break;
		case 22:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio da vendere totalmente" +
					" non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		case 23:
			// A range from the clamped held fraction up to the constraint's max.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		case 24:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			break;
		case 25:
			// Equal to the held fraction, matching the min, so the holding is left as is.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		case 26:
			// Up to 1 from the held fraction.
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		case 27:
			// Fixed at the held fraction.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;
		case 28:
			// A range from the constraint's min to its max.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		case 29:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			break;
		case 30:
			// The held fraction capped by the constraint's max.
			max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		case 31:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			// Assigned after the log, so the log shows NaN while the result is 1.
			max = 1;
			break;
		case 32:
			// No keep constraint and outside the domain: max 0, so the security is sold out.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;
		case 52:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio con ctv delta <> NaN" +
					" da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			break;
		case 53:
			// Exclusion keep constraint on a sold-entirely security: max 0.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio con ctv delta <> NaN" +
					" da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 56: 
			// Black-listed with a keep constraint: a range from the constraint's min to its max,
			// the same in or out of the domain.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in black list" +
					" ed in mantengo da vincolo (CASO57)");
			break;
		case 57: 
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in black list" +
					" ed in mantengo da vincolo (CASO58)");
			break;
		case 58: 
			// Black-listed without a keep constraint: min and max 0, so the security is sold out.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in black list non mantengo da vincolo (CASO59)");
			break;
		// Also reached when the critical info was null and the state stayed unassigned; max is
		// then NaN and becomes 1 in the caller.
		default:
			break;
		}

		return max;
	}

    protected double calcolaMaxSoftReturn(Richiesta51 richiesta51, String codiceTitolo) {
        // Selected with the soft-return flag. It matches calcolaMax except in states 24, 29, 46
        // and 49, which calcolaMax leaves NaN and this method fills, so together with
        // calcolaMinSoftReturn those states get fixed bounds instead of a KO.
        InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
        double ctvInEsserePerc = Double.NaN;
        double ctvSommaPerc = Double.NaN;
        double minVincoloMantengoPerc = Double.NaN;
        double maxVincoloMantengoPerc = Double.NaN;
        // Inputs are read only when the security has info and a current balance; otherwise they
        // stay NaN.
        if (infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) {

            ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() /
                    importoInvestibile;
            ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
            minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
            maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
        }
        // Stays NaN for states that assign nothing, including 56 to 58 which have no label here.
        double max = Double.NaN;
        switch (getStato_flowchart(infoTitoloPPE)) {

            case 0:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + min + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
                break;

            // With min 0.08 and a max constraint of 0.12 the weight may range between the two.
            case 1:
                // in questo caso metto il max vincolo...
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
                break;

            case 2:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
                break;

            case 3:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
                break;

            case 4:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
                break;

            case 5:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
                break;

            // No keep constraint with a positive delta: free up to the whole amount.
            case 6:
                // in questo caso metto la max disponibilita ...
                max = 1.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
                break;


            // Fixed at the summed value, equal to the soft min.
            case 7:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
                break;


            case 8:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
                break;

            case 9:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
                break;

            case 10:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
                break;

            case 11:
                // in questo caso metto il max vincolo...
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
                break;

            case 12:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
                break;

            case 13:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
                break;

            case 14:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
                break;

            case 15:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
                break;

            case 16:
                // in questo caso metto la max disponibilita ...
                max = 1.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
                break;

            case 17:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
                break;

            case 18:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
                break;

            case 19:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
                break;

            case 20:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
                break;

            case 21:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
                break;


            // Sold entirely without a keep constraint: both bounds 0.
            case 22:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
                break;

            case 23:
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido in mantengo da vincolo con ctv delta = NaN (CASO24)");
                break;

            // Where calcolaMax leaves NaN, the max here is the held fraction, equal to the soft
            // min, so the holding stays at its current weight although the constraint's min is
            // higher. A held 0.04 with a min constraint of 0.06 gives bounds of 0.04 and 0.04.
            case 24:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
                break;

            // Equal to the soft min, so the weight is fixed at the current holding.
            case 25:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
                break;

            case 26:
                // in questo caso metto il 100%
                max = 1.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO27)");
                break;

            // Fixed at the current holding, as the soft min is the same value.
            case 27:
                // in questo caso metto il peso attuale
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO28)");
                break;

            // A range from the constraint's min to its max.
            case 28:
                // in questo caso metto il max ctv vincolo mantengo
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido in mantengo da vincolo con ctv delta = NaN (CASO29)");
                break;

            // Max equals the constraint's min, the same value calcolaMinSoftReturn returns, so the
            // weight is fixed at that min even though it is above the held value.
            case 29:
                // in questo caso metto il min ctv vincolo
                max = minVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
                break;

            case 30:
                // in questo caso metto il peso attuale
                // ...tranne se il vincolo di max e' piu basso del peso attuale. Prendo il max...
                max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
                break;

            case 31:
                // Caso con ctv delta=NaN e non mantengo per vincolo.
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO32)");
                // Assigned after the log, so the log shows NaN while the result is 1.
                max = 1.0;
                break;

            case 32:
                // Both bounds 0, so the security is sold out.
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO33)");
                break;

            case 33:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
                break;

            case 34:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
                break;

            case 35:
                // The clamped summed value, equal to the soft min.
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
                break;

            case 36:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
                break;

            case 37:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
                break;

            case 38:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
                break;

            case 39:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
                break;

            case 40:
                // The clamped summed value without the illiquid flag, equal to the soft min.
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
                break;

            case 41:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
                break;

            case 42:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
                break;

            case 43:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
                break;

            case 44:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
                break;

            case 45:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
                break;

            case 46:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
                break;

            case 47:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
                break;

            case 48:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo ctv delta = NaN (CASO49)");
                break;

            case 49:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
                break;

            case 50:
                // The held fraction capped by the constraint's max, with min the constraint's min.
                max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)");
                break;

            case 51:
                // in questo caso metto il 0%
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo ctv delta = NaN (CASO52)");
                break;

            case 52:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
                break;

            case 53:
                //  Caso di vendita di Titolo di esclusione con ctv delta <> nan. Max 0, perche titolo snellito.
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
                break;

            case 54:
                // Caso di vendita di Titolo di non esclusione con ctv delta <> nan
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
                break;

            case 55:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
                break;

            // Unlabelled states keep max NaN; the caller turns it into 1 only when min is 0.
            default:
                break;
        }
        return max;
    }


    /**
     * Classifies min against max and caches the result: 0 when equal, 1 when min is lower, 2 when
     * higher. If either bound is NaN none of the comparisons holds, so relazione stays -9999, that
     * value is returned, and the test runs again on the next call. With min 0.1 and max 0.1 the
     * result is 0; with min 0.2 and max 0.1 it is 2, or the exception for client 6.
     */
    public int getRelazione() throws RiskEngineException {
        if (relazione == -9999) {
            if (min == max) {
                relazione = 0; //EQUAL
            } else if (min < max) {
                relazione = 1; //MINORE
            } else if (min > max) {
                // For client 6 a min above max throws code 3 before relazione is set, so a later
                // call made after min or max change can still compute a relation.
                if (Util.isCliente6())
                    throw new RiskEngineException(LOGGER, 3,
                            "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.2)");
                else {
                    relazione = 2; //MAGGIORE
                }

            }

        }
        return relazione;
    }
	
	/**
	 * Computes the flowchart state once and caches it in the instance; later calls return the
	 * cached state and ignore the argument, even if it is a different security. On the first call
	 * infoTitoloPPE must not be null, since its flags are read directly. If no assignment rule
	 * matches, the state stays -9999 and the rules run again on the next call.
	 */
	public int getStato_flowchart(InfoTitoloPPE infoTitoloPPE) {
		if (this.stato_flowchart == -9999) {
			// A security enters the flowchart when it is kept, when it is to be sold entirely, or,
			// for client 6 only, when its critical info black-lists it without it being kept;
			// every other security gets the non-keep constant.
			if (infoTitoloPPE.isTitoloInMantengo() || (Util.isCliente6() && !infoTitoloPPE.isTitoloInMantengo() && 
					infoTitoloPPE.getInfoCritiche() != null && infoTitoloPPE.getInfoCritiche().isTitoloInBlackList()) 
					|| infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
				// Client 6 splits only on whether the delta is NaN and uses the mantieni default
				// rules, which read the critical info instead of the managed-on-risk flags.
				if (Util.isCliente6()) {
					if(infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()){
						assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNonNan(infoTitoloPPE);
					}
					else {
						assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNan(infoTitoloPPE);						
					}
				}
				else {
					// Other clients split on managed or not managed on the risk side and on a
					// non-NaN or NaN delta. Each pair of flags is tested explicitly, so a security
					// for which none of the four pairs holds gets no state and stays at -9999.
					if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
						assegnaStatoTitoliGestitiRischioCTVDeltaNonNan(infoTitoloPPE);
					} else if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaNaN()) {
						assegnaStatoTitoliGestitiRischioCTVDeltaNan(infoTitoloPPE);
					} else if (infoTitoloPPE.isTitoloNonGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
						assegnaStatoTitoliNonGestitiRischioCTVDeltaNonNan(infoTitoloPPE);
					} else if (infoTitoloPPE.isTitoloNonGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaNaN()) {
						assegnaStatoTitoliNonGestitiRischioCtvDeltaNan(infoTitoloPPE);
					}
				}
			} else {
				// Titolo non in mantengo: stato fuori dal flowchart
				this.stato_flowchart = CASO_FLOWCHART_TITOLO_NON_MANTENGO;
				return this.stato_flowchart;
			}
		}
		return stato_flowchart;
	}

	/**
	 * Assigns states 46 to 51 in order, first match wins. Illiquid with a keep constraint gives 46
	 * or 47 depending on whether the constraint's min exceeds the held value, and illiquid without
	 * one gives 48; otherwise a keep constraint gives 49 or 50 by the same test, and neither flag
	 * gives 51. The six tests cover every combination of the three flags.
	 */
	protected void assegnaStatoTitoliNonGestitiRischioCtvDeltaNan(InfoTitoloPPE infoTitoloPPE) {
		if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 46;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 47;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 48;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() 
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 49;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() 
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 50;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 51;
		}		
	}

	/**
	 * Assigns states 33 to 45, 54 and 55, first match wins. The first ten rules split on the
	 * illiquid flag, the keep constraint and whether the delta is positive; 35 and 40 also require
	 * the security not to be sold entirely and the constraint's min not to exceed the held value,
	 * so a kept security with a non-positive delta that is sold entirely falls through to rule 43
	 * or 44.
	 */
	protected void assegnaStatoTitoliNonGestitiRischioCTVDeltaNonNan(InfoTitoloPPE infoTitoloPPE) {
		if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			// Illiquid, kept by constraint and with a positive delta: state 33, which calcolaMin
			// rejects.
			this.stato_flowchart = 33;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 34;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 35;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			// Illiquid with a positive delta but no keep constraint: state 36, also rejected by
			// the min calculators.
			this.stato_flowchart = 36;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 37;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 38;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 39;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 40;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 41;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 42;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && infoTitoloPPE.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
			// Kept and sold entirely: the max-at-least-min-above-0 test decides between 43,
			// rejected, and 44, which gives bounds of 0.
			this.stato_flowchart = 43;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && !infoTitoloPPE.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
			this.stato_flowchart = 44;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 45;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 54;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 55;
		}  
	}

	/**
	 * Assigns states 0 to 22, 52 and 53, like the ConMantieniDefault variant but testing the
	 * illiquido (or mantengo da strategia) flag in place of mantieni default. The first match wins.
	 */
	protected void assegnaStatoTitoliGestitiRischioCTVDeltaNonNan(InfoTitoloPPE infoTitoloPPE) {
		// The illiquid flag here also covers securities kept by strategy, and it separates states
		// 0 to 9 from states 10 to 19.
		boolean illiquido = infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo();
		// Out of range when the summed value is below the constraint's min or above its max; with
		// a range of 0.05 to 0.1, a summed value of 0.12 is out of range and sends a kept security
		// to a KO state.
		boolean outOfRange = infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo();
		// Within each block the rules test keep constraint in the domain, keep constraint outside
		// it, then no keep constraint; range is tested only when a keep constraint applies.
		if (illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia() && outOfRange) {
			this.stato_flowchart = 0;
		} else if (illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 1;
		} else if (illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 2;
		} else if (illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia() && outOfRange) {
			this.stato_flowchart = 3;
		} else if (illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 4;
		} else if (illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 5;
		} else if (illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			// Not kept by constraint, in the domain, positive delta: state 6, whose max is 1.
			this.stato_flowchart = 6;
		} else if (illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 7;
		} else if (illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 8;
		} else if (illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 9;
		} else if (!illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia() && outOfRange) {
			// Start of the block for securities without the illiquid flag, in the same order as
			// states 0 to 9.
			this.stato_flowchart = 10;
		} else if (!illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 11;
		} else if (!illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 12;
		} else if (!illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia() && outOfRange) {
			this.stato_flowchart = 13;
		} else if (!illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 14;
		} else if (!illiquido && infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !outOfRange && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 15;
		} else if (!illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 16;
		} else if (!illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 17;
		} else if (!illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 18;
		} else if (!illiquido && !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 19;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
			this.stato_flowchart = 20;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 21;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && !infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 22;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 52;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 53;
		}
	}

	/**
	 * Assigns states 23 to 32 from the illiquid flag, the keep constraint and the strategy domain;
	 * the min-over-held test splits only the kept, out-of-domain cases into 24 or 25 and 29 or 30.
	 * Every combination of flags gets a state.
	 */
	protected void assegnaStatoTitoliGestitiRischioCTVDeltaNan(InfoTitoloPPE infoTitoloPPE) {
		if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 23;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 24;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 25;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 26;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 27;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 28;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 29;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 30;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 31;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 32;
		} 		
	}

	
	/**
	 * Client 6 version of states 0 to 22, 52 and 53: it tests the mantieni default mark in the
	 * critical info where other clients test the illiquid flag. With no critical info it returns
	 * without assigning, so the state stays -9999 and both calculators return NaN, which
	 * initVincoloDaPTFInEssere turns into min 0 and max 1.
	 */
	protected void assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNonNan(
			InfoTitoloPPE infoTitoloPPE) {

		InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
		if (infoCritiche == null) {
			return;
		}

		// Caso 1,2
		if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			// Mantieni default, kept and in the domain, but the summed value is below the
			// constraint's min or above its max: state 0, which the min calculator rejects.
			stato_flowchart = 0;
		}
		// Caso 3
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			// Within range with a positive delta: state 1, min clamped and max at the constraint's
			// max.
			stato_flowchart = 1;
		}
		// Caso 4
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			// Within range with a non-positive delta: state 2, with min and max both at the
			// clamped value.
			stato_flowchart = 2;
		}

		// Caso 5,6
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			// Same out-of-range test outside the domain: state 3, rejected.
			stato_flowchart = 3;
		}
		// Caso 7
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 4;
		}
		// Caso 8
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 5;
		}
		// Caso 9
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			// Mantieni default, not kept by constraint, in the domain, positive delta: state 6,
			// with max 1.
			stato_flowchart = 6;
		}
		// Caso 10
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 7;
		}
		// Caso 11
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 8;
		}
		// Caso 12
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 9;
		}
		// Caso 13
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			// Not mantieni default, kept, in the domain and out of range: state 10, rejected.
			stato_flowchart = 10;
		}
		// Caso 14
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 11;
		}
		// Caso 15
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 12;
		}
		// Caso 16
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			stato_flowchart = 13;
		}
		// Caso 17
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 14;
		}
		// Caso 18
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 15;
		}
		// Caso 19
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 16;
		}
		// Caso 20
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 17;
		}
		// Caso 21
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 18;
		}
		// Caso 22
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 19;
		}

		else if (infoTitoloPPE
				.isTitoloInPtfInEssereDaVendereTotalmente()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()) {
			// Inside this branch the sold-entirely condition already holds, so the choice between
			// 20 and 21 rests on whether the keep constraint has max at least min above 0.
			if (infoTitoloPPE
					.isTitoloInPtfInEssereDaVendereTotalmente()
					&& infoTitoloPPE
							.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
				stato_flowchart = 20;
			} else if (infoTitoloPPE
					.isTitoloInPtfInEssereDaVendereTotalmente()
					&& !infoTitoloPPE
							.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
				stato_flowchart = 21;
			}
		} else if (!infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			stato_flowchart = 22;
		}

		else if (infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereDaVendereTotalmente()) {
			stato_flowchart = 52;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereDaVendereTotalmente()) {
			stato_flowchart = 53;
		}
		
	}
	
	
	/**
	 * Client 6 rules for a NaN delta. The black list is tested first, so a black-listed security
	 * gets 56, 57 or 58 whatever its mantieni default mark. Returns without assigning when the
	 * critical info is null.
	 */
	protected void assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNan(
			InfoTitoloPPE infoTitoloPPE) {

		InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
		if (infoCritiche == null) {
			return;
		}

		// Blacklist
		if (infoCritiche.isTitoloInBlackList()) {
			// A keep constraint gives 56 in the domain or 57 outside it; both take min and max
			// from the constraint.
			if (infoTitoloPPE.isTitoloInVincoloMantengo()) {
				if (infoTitoloPPE.isTitoloInDominioStrategia()) {
					stato_flowchart = 56;
				} else {
					stato_flowchart = 57;
				}
			} else {
				// No keep constraint gives 58, whose bounds are both 0.
				stato_flowchart = 58;
			}
		}

		// caso4
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			// Mantieni default, kept and in the domain: state 23, a range from the clamped held
			// fraction to the constraint's max.
			stato_flowchart = 23;
		}

		// Caso 5 - Mantengo
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			// Kept outside the domain with the constraint's min above the held value: state 24,
			// which the client 6 min calculator rejects.
			stato_flowchart = 24;
		}
		// Caso 6 - Lascio Invariati
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			// Kept outside the domain with the constraint's min not above the held value: state
			// 25, fixed at the held fraction.
			stato_flowchart = 25;
		}
		// Caso 7 - Lascio Invariati
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			// Mantieni default without a keep constraint in the domain: state 26, from the held
			// fraction up to 1.
			stato_flowchart = 26;
		}

		// Caso 8 - Lascio Invariato
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			// Mantieni default without a keep constraint outside the domain: state 27, fixed at
			// the held fraction.
			stato_flowchart = 27;
		}

		// CASO 9 - Vendo Totalmente
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			// Not mantieni default, kept and in the domain: state 28, the constraint's own range.
			stato_flowchart = 28;
		}

		// CASO 10 - Vendo Parzialmente
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			// Not mantieni default, kept outside the domain, constraint's min above the held
			// value: state 29, rejected.
			stato_flowchart = 29;
		}

		// CASO 11 - Lascio Invariati
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			// Same but with the constraint's min not above the held value: state 30, from the
			// constraint's min up to the capped held fraction.
			stato_flowchart = 30;
		}

		// CASO 12 - Venduto
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			// Neither mantieni default nor kept, in the domain: state 31, free from 0 to 1.
			stato_flowchart = 31;
		}

		// CASO 13
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			// Neither mantieni default nor kept, outside the domain: state 32, both bounds 0.
			stato_flowchart = 32;
		}

	}

	
	/**
	 * EURO with NEW: the entered amounts are divided by the original investable amount and capped
	 * through the private conversion.
	 */
	private void gestisciVincoloEuroNew(Richiesta51 richiesta51, Vincolo vincolo){
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		percentualizzaVincoloNew(vincolo, importoInvestibile);
	}
	
	
	/**
	 * Public conversion of this constraint: divides min and max by the amount and switches the
	 * unit to PERC, with no cap at 1, unlike the private overload. With min 30,000 and max 150,000
	 * on 100,000 the result is 0.3 and 1.5. A zero amount or a unit other than EURO, in any letter
	 * case, leaves everything unchanged.
	 */
	public void percentualizzaVincoloNew(double importoInvestibile){
		if (importoInvestibile != 0 && getUnita().equalsIgnoreCase("EURO")) {
			double minPercentualizzato = getMin() / importoInvestibile;
			double maxPercentualizzato = getMax() / importoInvestibile;
			setMin(minPercentualizzato);
			setMax(maxPercentualizzato);
			setUnita("PERC");
		}
	}
	
	
	/**
	 * Conversion used by the EURO handlers. Max is capped at 1, and so is min except for client 6.
	 * With min 30,000 and max 150,000 on 100,000 the result is 0.3 and 1.0; a min of 120,000 gives
	 * 1.0, or 1.2 for client 6. A zero amount, a null constraint or a unit other than EURO leaves
	 * it unchanged.
	 */
	private void percentualizzaVincoloNew(Vincolo vincolo, double importoInvestibile){
		if (importoInvestibile != 0 && vincolo != null && vincolo.getUnita().equalsIgnoreCase("EURO")) {
			double minP = vincolo.getMin()/importoInvestibile;
			double maxP = vincolo.getMax()/importoInvestibile;
			double minPercentualizzato = Util.isCliente6()?minP:Math.min(minP, 1); // gestiti diversamente i vincoli in Euro per il cliente 6
			double maxPercentualizzato = Math.min(maxP, 1);
			vincolo.setMin(minPercentualizzato);
			vincolo.setMax(maxPercentualizzato);
			vincolo.setUnita("PERC");
		}
	}
	
	/**
	 * EURO with DELTA: both bounds are raised by the constraint's kept share times the investable
	 * amount, plus, for client 1, the relaxed keep amounts, and are then converted to fractions.
	 * With a kept share of 0.1 on 200,000, a min of 10,000 and a max of 50,000 become 30,000 and
	 * 70,000, that is 0.15 and 0.35.
	 */
	private void gestisciVincoloEuroDelta(Richiesta51 richiesta51, Vincolo vincolo){
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		// Client 6 uses its own kept-share calculation for the single constraint.
		double percMantengoSingoloVincolo = Util.isCliente6()?GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo6(richiesta51,vincolo):GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo(richiesta51,vincolo);
		double ctvMantengoRelaxed = 0;
		double ctvManRelVinc = 0;
		// Both relaxed amounts stay 0 for every client but 1.
		if (Util.isCliente1()) {
			ctvMantengoRelaxed = richiesta51.getCtvMantengoRelaxed();
			ctvManRelVinc = GestoreVincoli.getInstance().calcolaCtvManRelVinc(richiesta51,vincolo);
		}
		
		double minAttuale = vincolo.getMin();
		double maxAttuale = vincolo.getMax();

		vincolo.setMin(percMantengoSingoloVincolo * importoInvestibile + ctvManRelVinc + ctvMantengoRelaxed + minAttuale);
		vincolo.setMax(percMantengoSingoloVincolo * importoInvestibile + ctvManRelVinc + ctvMantengoRelaxed + maxAttuale);
		
		percentualizzaVincoloNew(vincolo, importoInvestibile);
		
		// For client 0, a constraint marked as reiterated that already keeps a positive share sets
		// the request's reiterated flag.
		if (Util.isCliente0()) { // vale solo per il cliente 0
			if (vincolo.getReiteraVincolo() == 1 && (percMantengoSingoloVincolo > 0)) {
				richiesta51.setVincReitRim(true);
			}
		}
	}
	
	/**
	 * PERC with NEW needs no conversion, so the bounds stay as entered.
	 */
	private void gestisciVincoloPercNew(Richiesta51 richiesta51, Vincolo vincolo){}
    
    /**
     * PERC with DELTA: each entered fraction applies to the part not already kept, so it is scaled
     * by one minus the portfolio's kept share, and the constraint's own kept share is added, plus
     * a relaxed share for client 1. With 40,000 kept of 200,000 the kept share is 0.2; a min of
     * 0.1 with an own share of 0.05 becomes 0.1 times 0.8 plus 0.05, that is 0.13.
     */
    private void gestisciVincoloPercDelta(Richiesta51 richiesta51, Vincolo vincolo){
    	double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
    	double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
    	double ctvManRelVincP = 0;
    	if (Util.isCliente1()) {
			ctvMantengoComplessivo += richiesta51.getCtvMantengoRelaxed();
			// This division runs before the zero check below, but its result is used only inside
			// that check.
			ctvManRelVincP = GestoreVincoli.getInstance().calcolaCtvManRelVinc(richiesta51,vincolo) / importoInvestibile ;
		}
    	if (importoInvestibile != 0) {
	    	// The kept share is capped at 1, so the scale factor one minus share never goes below
	    	// 0.
	    	double ctvTotalePtfMantengoPercentualizzato = Math.min(ctvMantengoComplessivo / importoInvestibile,1);
			double minAttuale = vincolo.getMin();
			double maxAttuale = vincolo.getMax();
			double percMantengoSingoloVincolo = !(Util.isCliente6()) ? GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo(richiesta51,vincolo):GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo6(richiesta51,vincolo);
			vincolo.setMin(minAttuale*(1 - ctvTotalePtfMantengoPercentualizzato) + percMantengoSingoloVincolo + ctvManRelVincP);
			vincolo.setMax(maxAttuale*(1 - ctvTotalePtfMantengoPercentualizzato) + percMantengoSingoloVincolo + ctvManRelVincP);
	    	// When strategy filtering is on, both originals are set, that is not -1, and both new
	    	// bounds differ from them, the bounds are recomputed instead as the entered values
	    	// minus the kept share times the originals, floored at 0. With an entered min of 0.1,
	    	// a kept share of 0.2 and an original min of 0.1, min becomes 0.08.
	    	if(PPEVariablesI.GESTIONE_VINCOLI_FILTRO_DA_STRATEGIA.booleanValue() && ((VincoloEsteso)vincolo).getMinOriginale()!=-1 && ((VincoloEsteso)vincolo).getMaxOriginale()!=-1 && vincolo.getMin()!=((VincoloEsteso)vincolo).getMinOriginale() && vincolo.getMax()!=((VincoloEsteso)vincolo).getMaxOriginale()){
	    		vincolo.setMin(Math.max(0, minAttuale - ctvTotalePtfMantengoPercentualizzato*((VincoloEsteso)vincolo).getMinOriginale()));
	    		vincolo.setMax(Math.max(0, maxAttuale - ctvTotalePtfMantengoPercentualizzato*((VincoloEsteso)vincolo).getMaxOriginale()));
	    	}
	    	
	    	// For client 0, a reiterated constraint sets the request flag when the portfolio has
	    	// any kept share.
	    	if (Util.isCliente0()) { // vale solo per il cliente 0
	    		if (vincolo.getReiteraVincolo() == 1 && (ctvTotalePtfMantengoPercentualizzato > 0)) {
					richiesta51.setVincReitRim(true);
				}
	    	}
    	
    	}
    }

	public void setReiteraVincolo(int reiteraVincolo) {
		this.reiteraVincolo = reiteraVincolo;
	}

	public int getReiteraVincolo() {
		return reiteraVincolo;
	}

	public List<ItemVincolo> getItems2() {
		return items2;
	}

	public void setItems2(List<ItemVincolo> items) {
		this.items2 = items;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Builds a new plain Vincolo, never a subclass, so fields a subclass adds are not carried
	 * over. Scalars are copied, including the cached relation and flowchart state, so the clone
	 * does not recompute them. Both item lists are rebuilt with new ItemVincolo objects that carry
	 * only attributo, valore and maxac, so changing a clone's items does not affect the original.
	 */
	public Vincolo cloneMe(){
		Vincolo clone = new Vincolo();
		
		clone.min = this.min;
		clone.max = this.max;
		clone.unita = this.unita;
		clone.relazione = this.relazione;
		clone.stato_flowchart = this.stato_flowchart;
		clone.reiteraVincolo = this.reiteraVincolo;
		clone.tag=this.tag;
		
		List<ItemVincolo> newItems = new ArrayList<ItemVincolo>();

		for(ItemVincolo itemVincolo : items){
			
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			double maxac = itemVincolo.getMaxac();
			
			ItemVincolo newItemVincolo = new ItemVincolo();
			
			newItemVincolo.setAttributo(attributo);
			newItemVincolo.setValore(valore);
			newItemVincolo.setMaxac(maxac);
			
			newItems.add(newItemVincolo);
		}
		
		clone.items = newItems;
		
		List<ItemVincolo> newItems2 = new ArrayList<ItemVincolo>();

		for(ItemVincolo itemVincolo : items2){
			
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			double maxac = itemVincolo.getMaxac();
			
			ItemVincolo newItemVincolo = new ItemVincolo();
			
			newItemVincolo.setAttributo(attributo);
			newItemVincolo.setValore(valore);
			newItemVincolo.setMaxac(maxac);
			
			newItems2.add(newItemVincolo);
		}
		
		clone.items2 = newItems2;
		
		return clone;
	}
	
}
