/*
 * Prepares a Richiesta51 portfolio request and then runs an optimiser on it. eseguiPrePicking
 * loads any preferential catalogue and switches per-request parameter reloading on or off. It then
 * builds the kept ("mantengo") portfolio and its values, derives the amount left for the strategy,
 * runs the preliminary checks, attaches the effective strategy and creates the picking session.
 * eseguiPicking must run afterwards, because it reads that session and takes the start time
 * returned by pre-picking for its elapsed-time log. Building the kept portfolio fills several maps
 * on the request, computes an operation count and, when enabled, adds critical-position holdings
 * obtained through an internal type-55 request.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation1;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.GestoreErrori1;
import it.eltavan.ppe.gestori.GestoreVincoli1;
import it.eltavan.ppe.gestori.factory.GestoreVincoliFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE1;
import it.eltavan.ppe.supplierImpl.SupplierPPE1;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloFrequenza1;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Overrides the pre-picking, picking, kept-portfolio and preliminary-check steps of
 * AlgoritmoPicking9; the private helpers write their results onto the Richiesta51 that later steps
 * read.
 */
public class AlgoritmoPicking1 extends AlgoritmoPicking9 {

    /**
     * Runs the optimiser on the session that eseguiPrePicking attached to the request, and returns
     * true whenever no exception escapes.
     */
    @Override
    public  boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        SessionePickingType sessionePicking = richiesta51.getSessionePicking();
        
        PickingEngineInterface ottimizzatore;
        String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
        // The literal is the receiver, so a null configured value selects the quadratic branch,
        // which is then given null as its optimisation type.
        if ("uryasev".equalsIgnoreCase(algoritmo)) {
        	ottimizzatore = new PickingAssetAllocation1();
        } else {
        	ottimizzatore = new PickingQuadratico();
 	       	((PickingQuadratico)ottimizzatore).setTipoOttimizzazione(algoritmo);
        }
 
        try {
        	ottimizzatore.ottimizza(sessionePicking);
        } catch (TimeoutException e) {
        	// An optimiser timeout is turned into the error manager's code "38" instead of
        	// propagating as TimeoutException.
        	GestoreErroriAbstract.getInstance().generaEccezione("38");
        }
        

        // Elapsed milliseconds are measured from the start value returned by eseguiPrePicking; the
        // session must carry a response with a status after optimisation.
        LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sessionePicking.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
                    
        richiesta51.setSessionePicking(sessionePicking);
        
        return true;
    }

	/**
	 * Turns each constraint of type NEW in EURO whose only item is a non-empty ISIN into fractions
	 * of the investible amount, stored per code as a minimum and a maximum. Example: min 5000, max
	 * 20000 and an investible amount of 100000 give 0.05 and 0.20. A later constraint on the same
	 * code overwrites an earlier one, and a zero investible amount yields infinite or NaN
	 * fractions.
	 */
	private void determinaPercManVincRic (Richiesta51 richiesta51) {
		
			List<Vincolo> listaVincoli = richiesta51.getVincoli();
			ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
			while (vincoliIterator.hasNext()) {
				// Every element of the constraint list must be a VincoloEsteso, or the cast fails.
				VincoloEsteso v = (VincoloEsteso) vincoliIterator.next();
				if (("NEW".equalsIgnoreCase(v.getTipo())) && ("EURO".equalsIgnoreCase(v.getUnita()))){
					if ((v.getItems().size() == 1) && ("ISIN".equalsIgnoreCase(v.getItems().get(0).getAttributo()))) {
						String codice = v.getItems().get(0).getValore();
						if (codice != null && !"".equalsIgnoreCase(codice)) {
							double minp = v.getMin() / richiesta51.getParametriPicking().getImportoInvestibile();
							double maxp = v.getMax() / richiesta51.getParametriPicking().getImportoInvestibile();
							richiesta51.getPercVincTitRicMap().put(codice, minp);
							richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);
						}
					}
				}					
			}
	}
	
    @Override
    public long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException
    {

      // The start time is returned so the caller can pass it on to eseguiPicking.
      long start = System.currentTimeMillis();


	   
      Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

      // The catalogue is loaded into both the product manager and the suitability manager before
      // checkTitoliInCatalogo runs, so the catalogue check sees it.
      if (richiesta51.getCatalogoPreferenziale() != null
    		  && !richiesta51.getCatalogoPreferenziale().isEmpty()){
    	  GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
    	  GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
      }      

      if (! "".equals(PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getValue())){
    	  // The reload flag is reset on every request before being re-enabled only for a listed
    	  // user, so it cannot carry over from a previous request.
    	  GestorePPE.resetReloadParametriPPEPerRichiesta();
    	  String utente = richiesta51.getUtente();
	      if (utente != null && PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getListValues().contains(utente)){
	    	  LOGGER.info("abilitazione del ricaricamento in richiesta dei parametriPPE");
	    	  GestorePPE.attivaReloadParametriPPEPerRichiesta();
	      }
      }      
      
      // Besides returning the kept portfolio, this call fills the percentage maps, the operation
      // count and the model portfolio on the request.
      PtfIsr ptfMantengo = getPtfMantengo(richiesta51);
      richiesta51.setPtfMantengo(ptfMantengo);
      double ctvMantengo = GestorePortafogliSE.getCtvPtf(ptfMantengo);
      richiesta51.setCtvMantengo(ctvMantengo);
      richiesta51.setCtvOld (GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere()));
      
      richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
      
      
      // importo destinato alla strategia, arrotondato al centesimo
      double iiStrat = Math.round(((richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo())*100))/100.0;
      // Example: an original amount of 100000 with a kept value of 30000.456 gives 69999.544,
      // which rounds to 69999.54, so the strategy share is 0.6999954; a zero original amount makes
      // this NaN or infinite.
      richiesta51.setIiStratP(iiStrat/richiesta51.getImportoInvestibileOriginale());
      
      if (PPEVariablesI.CALCOLO_MANTENGO_RELAXED.booleanValue()) {
    	  // The relaxed kept value is computed only when the flag is on, and the factory's
    	  // implementation must be a GestoreVincoli1 for the cast to hold.
    	  richiesta51.setCtvMantengoRelaxed(((GestoreVincoli1)GestoreVincoliFactory.getInstance().getGestoreVincoliImpl()).calcolaCtvManRel(richiesta51));
      }
      
      
      // The checks run after the kept and original values have been stored on the request, so they
      // see the filled request.
      eseguiControlliPreliminari(richiesta51);

      
      String bancaRete = richiesta51.getParametriPicking().getBancaRete();
      // The strategy is looked up by bank network, using the rounded strategy amount rather than
      // the original investible amount.
      Strategia strategiaEffettiva = 
    	   	  GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta51, Double.valueOf(iiStrat));
      if (strategiaEffettiva == null) {
          LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
         	  GestoreErroriAbstract.getInstance().generaEccezione("04");
      }
      GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva,richiesta51.getParametriPicking().getBancaRete());
      if (strategiaEffettiva != null)	{
    	  // The request receives the object returned by cloneMe, not the instance held by the PPE
    	  // parameters.
    	  Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
    	  richiesta51.setStrategiaEffettiva(strategiaPerRichiesta);
      } 
      
      // The session is set on the request before initS is called; eseguiPicking later reads it
      // back from the request.
      SessionePickingAbstract sp = SessionePickingFactory.getInstance().getSessionePickingImpl();
      richiesta51.setSessionePicking(sp);
      sp.initS(messaggio);
      
      return start;

    }
    
    /**
     * Starts from the portfolio that Richiesta51 derives from the original and delta portfolios
     * and records its codes. It then computes the constraint maps and operation count, and adds
     * original holdings whose delta value is NaN according to product rules and ISIN constraints.
     * Finally it adds critical-position holdings through detCheckInfCr.
     */
    @Override
    protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) 
    													throws RiskEngineException 
    {
    	PtfIsr orig = richiesta51.getPtfInEssere();
    	PtfIsr delta = richiesta51.getPtfInEssereDelta();
    	
    	PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
    	
        Set<String> titMan= new HashSet<String>();
        Iterator<Saldo> iterator = ptfMantengo.getSaldi().iterator();
    	while(iterator.hasNext()){
    		SaldoSuitability s = (SaldoSuitability) iterator.next();
    		titMan.add(s.getCodiceCompleto());
    	}
    	// Must run before the delta loop below, which reads the minimum-percentage map this call
    	// fills.
    	determinaPercManVincRic(richiesta51);	
    	detOpImp(richiesta51,orig,delta);
    	
        double ii = richiesta51.getParametriPicking().getImportoInvestibile();
        // Today's date in the integer form that EngineDateUtils uses, as the base for the 30-day
        // maturity window.
        int td = EngineDateUtils.dateToInt(new Date());

    	Iterator<Saldo> iterator1 = orig.getSaldi().iterator();
    	while(iterator1.hasNext()){
    		SaldoSuitability saldoOrig = (SaldoSuitability) iterator1.next();
    		// Records each original holding as a fraction of the investible amount; a repeated
    		// code keeps the last value.
    		richiesta51.getPercOrigMap().put(saldoOrig.getCodiceCompleto(),saldoOrig.getCtv() / ii);
    	}    	
    	Iterator<Saldo> iterator2 = delta.getSaldi().iterator();
    	while(iterator2.hasNext()){
    		SaldoSuitability saldoDelta = (SaldoSuitability) iterator2.next();
    		String codiceCompleto = saldoDelta.getCodiceCompleto();
    		Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
    		// Only delta entries whose value is NaN are considered for adding original holdings;
    		// the others are skipped.
    		if (Double.isNaN(saldoDelta
						.getCtv())) {
    			
            	GestoreProdottiPPE1 gpPPE = (GestoreProdottiPPE1) GestoreProdottiPPEAbstract.getInstance();            	
            	ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
                if (pp ==  null) {
    	    		continue;
    	    		}
                // titolo in scadenza entro 30 giorni
                String ds = pp.getValore("DATA_SCADENZA");
                // DATA_SCADENZA must parse as an integer date, or Integer.valueOf throws
                // NumberFormatException.
                boolean ins = (ds != null && !"".equalsIgnoreCase(ds) &&  Integer.valueOf(ds) <= EngineDateUtils.aggiungiGiorni(td, 30)); 
            	// Applies to products that are not illiquid, not whitelisted and not maturing
            	// soon; for these, a holding is kept only up to its ISIN constraint minimum.
            	if (!pp.isIlliquido("ILLIQUIDO","1") && !pp.isSelectable("ISWHITELIST","1") && !ins) {
					if (percVinc != null) {
						Iterator<Saldo> iterator21 = orig.getSaldi().iterator();
						while(iterator21.hasNext()){
							SaldoSuitability saldoOrig = (SaldoSuitability) iterator21.next();
							SaldoSuitability saldoOrigN = (SaldoSuitability) saldoOrig.clone();
							// Codes are compared ignoring case, and every original entry with a
							// matching code is added.
							if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
								// Example: an original value of 50000, a minimum fraction of 0.05
								// and an investible amount of 100000 cap the holding at 5000; a
								// zero cap makes the value 0, so nothing is added.
								saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc * ii));
								if (saldoOrigN.getCtv() > 0d) {
									titMan.add(codiceCompleto);
									ptfMantengo.add(saldoOrigN);

								}
							}
						}
					}
                    // Skips the second loop, so these products are never added a second time.
                    continue;
            	}
                
            	// Applies to illiquid, whitelisted or maturing products: when an ISIN constraint
            	// exists, the original holding object itself is added to the kept portfolio.
            	Iterator<Saldo> iterator21 = orig.getSaldi().iterator();
				while(iterator21.hasNext()){
					SaldoSuitability saldoOrig = (SaldoSuitability) iterator21.next();
					SaldoSuitability saldoOrigN = (SaldoSuitability) saldoOrig.clone();
					if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
						if (percVinc != null) {
							saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc * ii));
							titMan.add(codiceCompleto);							
							ptfMantengo.add(saldoOrig);
						}
					}
				}            	

    		}
    	}
    	detCheckInfCr(richiesta51,ptfMantengo,titMan);
    	return ptfMantengo;
    }
    
	/**
	 * Counts the operations implied by the delta portfolio. An entry with a non-zero delta counts,
	 * while a NaN delta counts only when its constraint minimum differs exactly from the current
	 * share. Example: deltas of -2000, 0 and -0.0 count 1, 0 and 0.
	 */
	private void detOpImp(Richiesta51 richiesta51, PtfIsr orig, PtfIsr delta) {
		int op = 0;
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		for (int i = 0; i < delta.getSaldi().size(); i++) {
			SaldoSuitability sD = (SaldoSuitability) delta.getSaldi().get(i);
			String codComp = sD.getCodiceCompleto();
			double ctvD = sD.getCtv();
			Double minVp = richiesta51.getPercVincTitRicMap().get(codComp);
			if (Double.isNaN(ctvD)) {
				if (minVp != null) {
					// Delta and original portfolios are matched by position, so the original must
					// have at least as many entries, in the same order.
					SaldoSuitability sO = (SaldoSuitability) orig.getSaldi().get(i);
					double ctvOp = sO.getCtv() / ii;
					if (Double.compare(minVp, ctvOp) != 0)
						op++;
				}
			} else if (Double.compare(Math.abs(ctvD), 0d) != 0)
				op++;
		}
		richiesta51.setOpImp(op);
	}    
    
    private boolean checkInfCr() {
    	return PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue();
	}

	/**
	 * Loads the model portfolio and raises "09" when it is null, has no allocation items, or has
	 * an empty list. It stores the model on the request before inspPC runs, because dPC copies it
	 * into the type-55 request.
	 */
	private void detCheckInfCr(Richiesta51 richiesta51,PtfIsr ptf, Set<String> titMan) throws RiskEngineException
    {  	
    	PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);
	    if (ptfModello == null) {
			 GestoreErroriAbstract.getInstance().generaEccezione("09");   
	    } 
	    if (ptfModello.getAssetAllocationItem() == null) {
	        GestoreErroriAbstract.getInstance().generaEccezione("09");   
	    }          							
	    if (ptfModello.getAssetAllocationItem().isEmpty()) 
	    {
	        GestoreErroriAbstract.getInstance().generaEccezione("09");   
	    }			
		richiesta51.setPtfModello(ptfModello);
		
		boolean check = checkInfCr();
		HashMap<String, Double> tManPC = inspPC(richiesta51);
    	GestoreProdottiPPE1 gpPPE = (GestoreProdottiPPE1) GestoreProdottiPPEAbstract.getInstance();
    	Iterator<Saldo> iterator = richiesta51.getPtfInEssere().getSaldi().iterator();
    	while(iterator.hasNext()){
    		SaldoSuitability s = (SaldoSuitability) iterator.next();
    		String codiceCompleto = s.getCodiceCompleto();
        	ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
            if (pp ==  null) {
	    		continue;
	    		}
            // A code counts as kept only if it was recorded in titMan during getPtfMantengo.
            boolean man = titMan.contains(codiceCompleto);
            Double m = tManPC.get(codiceCompleto);
        	boolean manPc = m != null && m > 0d;
			// Blacklisting is tested first, so a blacklisted holding that is not kept goes to the
			// exclusion list, keyed by catalogue code plus risk code, even when it has a critical
			// value.
			if (!man && pp.isSelectable("ISBLACKLIST", "1")) {
    			richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(s.getCodiceCatalogo() + s.getCodiceRischio());
			} else if (check && !man && manPc) {
	    			SaldoSuitability sm = (SaldoSuitability) s.clone();
					// Example: a holding of 8000 with a critical value of 5000 adds a clone worth
					// 5000 and records 5000 in the map.
					double mf = Math.min(sm.getCtv(), m);
					richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
					sm.setCtv(mf);
					ptf.add(sm);
			}
    	}	
    }

	/**
	 * Returns an empty map when the control is disabled. Otherwise it processes a type-55 request
	 * and, for each critical title, takes the first attribute named by FLAG_VENDITA whose value is
	 * neither empty nor "-1". A non-numeric value makes Double.valueOf throw.
	 */
	private HashMap<String, Double> inspPC(Richiesta51 richiesta51) throws RiskEngineException {
		HashMap<String,Double> tManPC = new HashMap<String,Double>();
		if (checkInfCr()) {
			Messaggio messaggio =  dPC(richiesta51);
	        SupplierPPE1 supp = new SupplierPPE1();
	        supp.processRequest(messaggio);
	        Richiesta55 reqPC = (Richiesta55) messaggio.getRichiesta();
	        Iterator<TitoloPosizioniCritiche> iterator = reqPC.getPortafoglioPosizioniCritiche().iterator();
			while (iterator.hasNext()) {
				TitoloPosizioniCritiche t = iterator.next();
				for (TitoloPosizioniCritiche.Attributo item:t.getListaAttributi() ) {
					String att = item.getCodiceAttributo();
					String val = item.getValoreAttributo();
					if (PPEVariablesI.FLAG_VENDITA.getValue().equalsIgnoreCase(att)) {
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
    
    /**
     * Builds the type-55 message with client "PC" from the request's picking and MiFID parameters,
     * portfolios, model portfolio and constraints; the model portfolio must already be set.
     */
    private Messaggio dPC(Richiesta51 richiesta51) {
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
     * Runs the checks in a fixed order, each able to raise through the error manager; the
     * catalogue check relies on the catalogue loaded earlier in eseguiPrePicking.
     */
    @Override
    protected void eseguiControlliPreliminari(Richiesta51 richiesta) 
																throws RiskEngineException 
	{
	    checkEsistenzaModelloServizio(richiesta);
	    checkTitoliInCatalogo(richiesta);

	    checkConsistenzaOperazioniChiamata(richiesta);
	    
	    checkConsistenzaParametriMifid(richiesta);    
	    
	    checkCtvMantengo(richiesta);
	    
	    checkComperturaMantengo(richiesta);
	    
	    checkParametriFrequenza(richiesta);
	    

	}


	/**
	 * Any of the six frequency counts equal to -1 raises "R51_PF".
	 */
	private void checkParametriFrequenza(Richiesta51 richiesta) throws RiskEngineException {
		int a = ControlloFrequenza1.getNumOperazioniFrequenzaMMLoad(richiesta);
		int b = ControlloFrequenza1.getNumOperazioniFrequenzaYYYYLoad(richiesta);
		
		int c = ControlloFrequenza1.getNumOperazioniFrequenzaMMNoLoad(richiesta);
		int d = ControlloFrequenza1.getNumOperazioniFrequenzaYYYYNoLoad(richiesta);
		
		int e = ControlloFrequenza1.getNumOperazioniLoad(richiesta);
		int f = ControlloFrequenza1.getNumOperazioniNoLoad(richiesta);
		
		if (a == -1 || b == -1 || c == -1 || d == -1 || e == -1 || f == -1) {
			GestoreErroriAbstract.getInstance().generaEccezione("R51_PF"); 	
		}
			
	}

	/**
	 * The request's service must equal the code of one of the bank network's service models,
	 * otherwise "15" is raised; each model's code must be non-null for equals to work.
	 */
	@Override
	protected void checkEsistenzaModelloServizio(Richiesta51 richiesta) throws RiskEngineException {

	    
	    ParametriPPE p = GestoreParametriPPEAbstract.getInstance()
	    		.getParametriPPE(richiesta.getParametriPicking().getBancaRete());
	    
	    Iterator<ModelloServizio> iteratorModelliServizio = p.getModelliServizio().iterator();
		boolean trovato = false;
	    while (iteratorModelliServizio.hasNext()){
	    	ModelloServizio ms = iteratorModelliServizio.next();
	    	if (ms.getCodice().equals( richiesta.getParametriMifid().getServizio())){
	    		trovato = true;
	    		break;
	    	}
	    }
		if (! trovato){
	        LOGGER.debug("Modello di servizio non valido");
	        GestoreErroriAbstract.getInstance().generaEccezione("15");
	    }
	}

	/**
	 * Each current holding is looked up by its catalogue code; a missing product raises "16" with
	 * the holding's complete code attached.
	 */
	@Override
	protected void checkTitoliInCatalogo(Richiesta51 richiesta51)	throws RiskEngineException {
		for  (Object saldoObject:richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			String codiceCompleto = saldo.getCodiceCatalogo();
			if (GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto) == null){
				LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
				((GestoreErrori1)GestoreErroriAbstract.getInstance()).generaEccezione("16", saldo.getCodiceCompleto());
			}
		}

	}




}
