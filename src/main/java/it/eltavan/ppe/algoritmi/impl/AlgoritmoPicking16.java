/*
 * Prepares and runs a portfolio picking optimisation on a Richiesta51 request. eseguiPrePicking
 * runs first: it loads any preferential catalogue and builds the "mantengo" portfolio through
 * getPtfMantengo. That step reads ISIN constraints, product parameters and, when a flag is set,
 * critical-position values from a nested type-55 request. It then derives the ctv and
 * investable-share figures, selects the strategy, runs the preliminary checks and stores a new
 * picking session on the request. eseguiPicking reads that session, picks a solver from
 * configuration, runs it and writes the session back. Results travel through setters on the shared
 * request, while singleton managers supply products, errors, parameters and constraints.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation16;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.GestoreErrori16;
import it.eltavan.ppe.gestori.GestoreVincoli16;
import it.eltavan.ppe.gestori.factory.GestoreVincoliFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE16;
import it.eltavan.ppe.supplierImpl.SupplierPPE16;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking16 extends AlgoritmoPicking9 {

	/**
	 * Metodo principale che esegue l'ottimizzazione di portafoglio
	 * Chiama la classe dell'algoritmo di ottimizzazione, e restituisce il risultato alla Richiesta
	 * @param 	messaggio 	messaggio con Testata e Richiesta con tutte le info fornite dal processo di picking.
	 * @param	start 		Timestamp utlizzato per calcolare il tempo di esecuzione dell'algoritmo.
	 */
	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		// The request must be a Richiesta51 that already holds the session stored by
		// eseguiPrePicking.
		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();
		
		// Estrae il SessionePicking dalla richiesta
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();
		
		// Chiama l'algoritmo di ottimizzazione
		PickingEngineInterface pickingHandler;
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();

		// Only the value "uryasev", in any case, selects PickingAssetAllocation16. Any other
		// value, including null, goes to PickingQuadratico, which receives the raw value as its
		// optimisation type.
		if("uryasev".equalsIgnoreCase(algoritmo)){
			pickingHandler = new PickingAssetAllocation16();
		} else {
			pickingHandler = new PickingQuadratico();
			((PickingQuadratico)pickingHandler).setTipoOttimizzazione(algoritmo);
		}
		try {
			pickingHandler.ottimizza(sessionePicking);
		}
		catch (TimeoutException e) {
			NullLogger.getLogger("").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");			
		}
		// Elapsed time is measured from the start value returned by eseguiPrePicking. The solver
		// must have set a response with a status, because this line reads it.
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() +
				" CON STATUS: " + sessionePicking.getRisposta().getStatus().toString() +
				" IN: " + (System.currentTimeMillis()-start));

		// Setta il sessionePicking (come restituito dall'ottimizzatore) nella richiesta
		richiesta51.setSessionePicking(sessionePicking);
		// The result is always true, so failures reach the caller only as exceptions.
		return true;

	}

	/**
	 * Determina la percentuale del minimo e del massimo per ogni titolo ricontratto.
	 * 
	 * **/
	private void determinaPercManVincRic(Richiesta51 richiesta51) {
		// Turns each NEW euro constraint with a single ISIN item into fractions of the investable
		// amount. For example, min 20,000 and max 50,000 on 100,000 investable give 0.2 and 0.5. A
		// later constraint on the same code overwrites an earlier one. Every constraint is cast to
		// VincoloEsteso.
		List<Vincolo> listaVincoli = richiesta51.getVincoli();

		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();		
		
		while (vincoliIterator.hasNext()) {

			VincoloEsteso v = (VincoloEsteso)vincoliIterator.next();
			//controllo se è un vincolo sull'ISIN di un titolo
			//ovvero se sono soddisfatte contemporaneamente le condizioni
			//1) tipo NEW e unita EURO
			//2) e se i vincoli sono un array di dimensone 1 con
			//attributo : ISIN

			if (("NEW".equalsIgnoreCase(v.getTipo()) 
					&& "EURO".equalsIgnoreCase(v.getUnita())) && (v.getItems().size()==1)) {

				if("ISIN".equalsIgnoreCase(v.getItems().get(0).getAttributo())) {

					String codice = v.getItems().get(0).getValore();
					// Null or empty ISIN values are skipped, so they never enter the percentage
					// maps.
					if (!(codice == null)&&!("".equalsIgnoreCase(codice))) {						
						
						double minp = v.getMin()/richiesta51.getParametriPicking().getImportoInvestibile();
						double maxp = v.getMax()/richiesta51.getParametriPicking().getImportoInvestibile();
						richiesta51.getPercVincTitRicMap().put(codice, minp);
						richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);						
					}
				}
			}
		}
		
	}
		
	/**
	* Metodo che effettua il calcolo del ptfMantengo, ovvero è il ptfInEssere delta sottratto ai vincoli di esclusione.
	* E' il portafoglio che mantengo nell'essere, modificato con i vincoli di esclusione.
	*
	* @param	richiesta51		Richiesta con tutte le info fornite dal processo di picking.
	* @return					Portafoglio con i saldi da mantenere nell'essere.
	* 
	*/
	@Override
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		
		// The starting keep portfolio comes from the static helper on Richiesta51, combining the
		// in-place portfolio with its delta.
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
				
		// titMan holds every code already kept. detCheckInfCr later uses it to decide blacklist
		// exclusions and critical-position additions.
		Set<String> titMan = new HashSet<String>();
		
		for (Saldo saldo : ptfMantengo.getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) saldo;
			titMan.add(s.getCodiceCompleto());
		}

		//Leggo i vincoli sull'ISIN per gestire il caso del ricontratto:
		//prendo i titoli e le percentuali di vincolo
		
		determinaPercManVincRic(richiesta51);
		// The percentage maps filled just above must exist before the delta loop reads them. ii is
		// the base for every fraction here.
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		int td= EngineDateUtils.dateToInt(new Date());
		
		// Stores each held position's ctv as a share of the investable amount, e.g. 10,000 on
		// 200,000 gives 0.05.
		for (Saldo origTemp : orig.getSaldi()) {
			SaldoSuitability saldoOrig = (SaldoSuitability) origTemp;	
			richiesta51.getPercOrigMap().put(saldoOrig.getCodiceCompleto(), saldoOrig.getCtv()/ii);
		}

		for (Saldo deltaTemp : delta.getSaldi()) {
			
			SaldoSuitability saldoDelta = (SaldoSuitability) deltaTemp;
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			
			// Only delta balances whose ctv is NaN are examined. All other delta balances leave
			// ptfMantengo unchanged here.
			if(Double.isNaN(saldoDelta.getCtv())){				
				
				GestoreProdottiPPE16 gpPPE = (GestoreProdottiPPE16)GestoreProdottiPPEAbstract.getInstance();
				ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
				
				// Codes without cached product parameters are skipped.
				if (pp == null) {
					continue;
				}
				
				// titolo in scadenza entro 30 giorni
				String ds = pp.getValore("DATA_SCADENZA");
				// DATA_SCADENZA is parsed as an integer date and compared with today plus 30 days.
				// A non-numeric value makes Integer.valueOf throw.
				boolean ins = (ds != null && !"".equalsIgnoreCase(ds) && Integer.valueOf(ds)<= EngineDateUtils.aggiungiGiorni(td, 30));
				
				// For illiquid, whitelisted or soon-maturing products, every original balance with
				// the same code (ignoring case) is added whole and marked as kept. This happens
				// only when that code has an ISIN percentage constraint.
				if (pp.isIlliquido("ILLIQUIDO", "1") 
						|| pp.isSelectable("ISWHITELIST", "1") 
						|| ins) {
					
					for (Saldo origTemp : orig.getSaldi()) {
						SaldoSuitability saldoOrig = (SaldoSuitability) origTemp;
						SaldoSuitability saldoOrigN = (SaldoSuitability)saldoOrig.clone();
						
						if (
								(saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) &&											
								(percVinc != null)) {
							
							
							saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), 
									percVinc*ii));
							titMan.add(codiceCompleto);
							ptfMantengo.add(saldoOrig);
							
						}
					}
				} else {
					
					// Other products are kept only under an ISIN constraint, capped at
					// percVinc*ii. For example, ctv 30,000 with 0.1 on 200,000 keeps 20,000. A cap
					// of zero or less adds nothing.
					if (percVinc != null) {
					
						for (Saldo origTemp : orig.getSaldi()) {
							SaldoSuitability saldoOrig = (SaldoSuitability) origTemp;
							SaldoSuitability saldoOrigN = (SaldoSuitability)saldoOrig.clone();
							if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
								
								saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), 
										percVinc*ii));
								
								if (saldoOrigN.getCtv() > 0) {
									titMan.add(codiceCompleto);
									ptfMantengo.add(saldoOrigN);
								}
							}
						}						
					}
				}
			}
			
		}
		
		// This step also loads the model portfolio onto the request and may add balances driven by
		// critical positions.
		detCheckInfCr(richiesta51, ptfMantengo, titMan);

		return ptfMantengo;
	}

	/**
	 * The flag is read from configuration on every call.
	 */
	private boolean checkInfCr() {
		return PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue();
	}

	/**
	 * The model portfolio is set on the request before inspPC runs, because dPC copies it into the
	 * type-55 request.
	 */
	private void detCheckInfCr(Richiesta51 richiesta51, PtfIsr ptf, Set<String> titMan) throws RiskEngineException {
		// Determino l'AA del portafoglio modello
		
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);
		
		// A missing model portfolio raises error 09 and is followed by an explicit throw.
		if (ptfModello == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
			throw new RiskEngineException(null);
		}
		
		if (ptfModello.getAssetAllocationItem() == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		// Se la lista di asset allocation item è vuota, errore 09
		if (ptfModello.getAssetAllocationItem().isEmpty()) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}		
		richiesta51.setPtfModello(ptfModello);
		
		// il controllo delle info critiche è attivato da un flag di configurazione
		boolean check = checkInfCr();
		
		// The map is empty when the critical-information check is off.
		HashMap<String, Double> tManPC = inspPC(richiesta51);
		
		// do un min
		GestoreProdottiPPE16 gpPPE = (GestoreProdottiPPE16)GestoreProdottiPPEAbstract.getInstance();
		for (Saldo saldo : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) saldo;
			String codiceCompleto = s.getCodiceCompleto();
			// Leggo da cache parameti titolo
				ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
				// Held positions without product parameters are ignored in both branches.
				if (pp == null) {
					continue;
				}
			boolean man = titMan.contains(codiceCompleto);
			Double m = tManPC.get(codiceCompleto);
			boolean manPc = m != null && m > 0;

			
			// A blacklisted position that is not kept is excluded, keyed by catalogue code plus
			// risk code. Otherwise, with the check on, an unkept position with a positive critical
			// value is added capped at min(ctv, value). For example, ctv 8,000 and value 5,000
			// keep 5,000, which is also recorded in tManPC.
			if (!man && pp.isSelectable("ISBLACKLIST", "1")) {
				 richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(s.getCodiceCatalogo()+s.getCodiceRischio());
			} else {
				if (check && !man && manPc) {
					SaldoSuitability sm = (SaldoSuitability) s.clone();
					double mf = Math.min(sm.getCtv(), m);
					richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
					sm.setCtv(mf);
					ptf.add(sm);
				}
			}
		}
		
	}
	
	@Override
	public long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {
		
		// This timestamp is returned so that eseguiPicking can log the total time.
		long start = System.currentTimeMillis();
		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();		
		
		// The preferential catalogue is loaded into both managers before getPtfMantengo reads
		// product parameters.
		if (richiesta51.getCatalogoPreferenziale() != null && !richiesta51.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
		}			
	
		PtfIsr ptfMantengo = getPtfMantengo(richiesta51);
		richiesta51.setPtfMantengo(ptfMantengo);
		double ctvMantengo = GestorePortafogliSE.getCtvPtf(ptfMantengo);
		richiesta51.setCtvMantengo(ctvMantengo);
		richiesta51.setCtvOld(GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere()));

		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		// The strategy amount is the original investable amount minus the kept ctv, computed with
		// BigDecimal. For example, 100,000 minus 30,000 gives 70,000, stored as the share 0.7.
		double iiStrat = BigDecimal.valueOf(richiesta51.getImportoInvestibileOriginale())
            .subtract(BigDecimal.valueOf(ctvMantengo)).doubleValue();
		
		richiesta51.setIiStratP(iiStrat / richiesta51.getImportoInvestibileOriginale());
		
		
		// The relaxed kept ctv is computed only under its flag. The constraints manager is cast to
		// GestoreVincoli16.
		if(PPEVariablesI.CALCOLO_MANTENGO_RELAXED.booleanValue())
		{
			richiesta51.setCtvMantengoRelaxed(((GestoreVincoli16)GestoreVincoliFactory.getInstance().getGestoreVincoliImpl()).calcolaCtvManRel(richiesta51));
		}
		
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		// Missing PPE parameters for the bank network raise error X11 with the network code.
		if (GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		// The strategy is chosen from the bank parameters using the strategy amount computed
		// above.
		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta51, iiStrat);
		if(strategiaEffettiva == null)
		{
			LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione("04");
		}

		// The constraints manager receives the strategy and bank network. The request itself
		// stores a copy made by cloneMe.
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());
		
		if(strategiaEffettiva != null) {			
			Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
			richiesta51.setStrategiaEffettiva(strategiaPerRichiesta);			
		}
		
		// The checks run after the kept figures and the strategy are stored on the request.
		eseguiControlliPreliminari(richiesta51);
		
		// The session is created last, from the fully prepared message, and stored for
		// eseguiPicking.
		SessionePickingAbstract sp =  SessionePickingFactory.getInstance().getSessionePickingImpl();
		sp.initS(messaggio);
		richiesta51.setSessionePicking(sp);
		return start;
	}
	
	/*
	 * Se ATTIVA_CONTROLLO_INFO_CRITICHE è attivo, chiama il servizio posizioni critiche (richiesta 55)
	 * e restituisce, per ogni titolo, il valore dell'attributo FLAG_VENDITA.
	 */
	private HashMap<String, Double> inspPC(Richiesta51 richiesta51) throws RiskEngineException {
		HashMap<String, Double> tManPC = new HashMap<String, Double>();
		if (checkInfCr()) {
			
			// The supplier processes the type-55 message, and the results are read back from that
			// same request object.
			Messaggio messaggio = dPC(richiesta51);
			SupplierPPE16 supp = new SupplierPPE16();
			
			supp.processRequest(messaggio);
			
			Richiesta55 reqPC = (Richiesta55) messaggio.getRichiesta();
			for (TitoloPosizioniCritiche t : reqPC.getPortafoglioPosizioniCritiche()) {
				// Estraggo l'attributo FLAG_VENDITA
				for (TitoloPosizioniCritiche.Attributo item : t.getListaAttributi()) {
					String att = item.getCodiceAttributo();
					String val = item.getValoreAttributo();
					if (PPEVariablesI.FLAG_VENDITA.getValue().equalsIgnoreCase(att)) {
						// Null, empty and "-1" values are ignored. For each title, the first valid
						// attribute that matches the configured FLAG_VENDITA name wins.
						// Double.valueOf throws on non-numeric text.
						if (val != null && !"".equalsIgnoreCase(val) && !"-1".equalsIgnoreCase(val)) {
							tManPC.put(t.getCodiceTitolo(), new Double(Double.valueOf(val)));
							break;
						}
					}
				}
			}
		}
		
	return tManPC;
		
	}
	
	private Messaggio dPC(Richiesta51 richiesta51) {
		// Builds a type-55 message for client "PC" that hands over the request's parameters,
		// portfolios, model portfolio and constraints.
		Messaggio messaggio = new Messaggio();
		Testata testata = new Testata();
		testata.setCliente("PC");
		testata.setTipoRichiesta(55);
		messaggio.setTestata(testata);
		Richiesta55 richiesta55 = new Richiesta55();
		richiesta55.setParametriPicking(richiesta51.getParametriPicking());
		richiesta55.setParametriMifid(richiesta51.getParametriMifid());
		richiesta55.setPtfInEssere(richiesta51.getPtfInEssere());
		richiesta55.setPtfInEssereDelta(richiesta51.getPtfInEssereDelta());
		richiesta55.setPtfInEssereSomma(richiesta51.getPtfInEssereSomma());
		richiesta55.setPtfModello(richiesta51.getPtfModello());
		richiesta55.setVincoli(richiesta51.getVincoli());
		
		messaggio.setRichiesta(richiesta55);
		return messaggio;
	}
	
	/**
	 * Effettua i controlli pre-picking
	 * 
	 * @param 	richiesta51 	Richiesta con tutte le info fornite dal processo di picking.
	 * @exception RiskEngineException Eccezione in caso di anomalie dovute al portafoglio in ingresso
	 */
	@Override
	protected void eseguiControlliPreliminari(Richiesta51 richiesta51) throws RiskEngineException {		
	
		// The checks run in this order, and each may report an error through the error manager.
		checkEsistenzaModelloServizio(richiesta51);
		
		checkTitoliInCatalogo(richiesta51);
		checkConsistenzaOperazioniChiamata(richiesta51);

		checkConsistenzaParametriMifid(richiesta51);		
		checkCtvMantengo(richiesta51);		
		checkComperturaMantengo(richiesta51);

	}

	@Override
	protected void checkTitoliInCatalogo(Richiesta51 richiesta51) throws RiskEngineException {
		
		// Every in-place position must have catalogue parameters. Otherwise error 16 is raised
		// with its full code.
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			String codiceCompleto = saldo.getCodiceCompleto();
			if(GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto)==null){
				LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
				((GestoreErrori16)GestoreErroriAbstract.getInstance()).generaEccezione("16",saldo.getCodiceCompleto());				
			}
		}
	}
}
