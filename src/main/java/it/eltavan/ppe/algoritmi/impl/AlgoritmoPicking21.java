package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation21;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.AlgoritmoPropostaManuale21;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.GestoreErrori21;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.ppe.gestori.GestoreVincoli21;
import it.eltavan.ppe.gestori.factory.GestoreVincoliFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE21;
import it.eltavan.ppe.supplierImpl.SupplierPPE21;
import it.eltavan.utility.NullLogger;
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
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazionePtf21;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * @description Algoritmo di picking.
 */
public class AlgoritmoPicking21 extends AlgoritmoPicking9 {

	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();
		
		/*
		 * PICKING QUADRATICO
		 */
		PickingEngineInterface picking;
		// Only "uryasev", in any case, selects the asset allocation engine. Any other value,
		// including null, goes to the quadratic engine as its optimization type.
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			picking = new PickingAssetAllocation21();
		} else {
			picking = new PickingQuadratico();
			((PickingQuadratico) picking).setTipoOttimizzazione(algoritmo);
		}
		try {
			picking.ottimizza(sessionePicking);
		} catch (TimeoutException e) {
			NullLogger.getLogger("").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");
		}
		
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sessionePicking.getRisposta().getStatus().toString() + " IN: " + ((System.currentTimeMillis() - start)));
		
		// The session is stored back on the request so that later steps read the optimized result.
		richiesta51.setSessionePicking(sessionePicking);
		
		return true;
	}
	
	private void determinaPercManVincRic(Richiesta51 richiesta51) {
		
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext()) {
			VincoloEsteso v = (VincoloEsteso) vincoliIterator.next();
			// Only NEW constraints in EURO with exactly one ISIN item and a non-empty code become
			// percentages; all others are ignored here.
			if ("NEW".equalsIgnoreCase(v.getTipo())
					&& "EURO".equalsIgnoreCase(v.getUnita())) {
				// controllo che sia uno solo in lista (perche' su titolo)
				if (v.getItems().size() == 1) {
					if ("ISIN".equalsIgnoreCase((v.getItems()
							.get(0)).getAttributo())) {
						String codice = v.getItems().get(0)
								.getValore();
						if (codice != null && !"".equalsIgnoreCase(codice)) {
							// in percentuale

							double minp = v.getMin()
									/ richiesta51
											.getImportoInvestibileOriginale();
							double maxp = v.getMax()
									/ richiesta51
											.getImportoInvestibileOriginale();
							// add in maps
							richiesta51.getPercVincTitRicMap().put(codice, minp);
							richiesta51.getPercMaxVincTitRicMap().put(codice,
									maxp);
						}
					}
				}
			}
		}
	}
	
	@Override
	public long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {

		long start = System.currentTimeMillis();

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		
		detProfSint(richiesta51);

		// This must be read before the transformation below replaces the delta portfolio;
		// afterwards only the post-PAC value is available.
		double ctvDeltaPrePac = calcolaSommaCtvTitoliPac(richiesta51.getPtfInEssereDelta());
		
		/*
		 * Chiamata che esegue l'algoritmo di trasformazione di portafoglio anche detto "Portafoglio Doppio"
		 */
		LogicaTrasformazionePtf21 ltp =  new LogicaTrasformazionePtf21();
		
		ltp.eseguiAlgoritmo(richiesta51, richiesta51.getPtfInEssere(), richiesta51.getPtfInEssereDelta(), richiesta51.getPtfInEssereSomma());
		
		/*
		 * Prendo i nuovi portafogli elaborati
		 */
		richiesta51.setPtfInEssere(ltp.getPtfElaborati().getO());
		richiesta51.setPtfInEssereDelta(ltp.getPtfElaborati().getD());
		richiesta51.setPtfInEssereSomma(ltp.getPtfElaborati().getN());

		
		double ctvDeltaPostPac = calcolaSommaCtvTitoliPac(richiesta51.getPtfInEssereDelta());
		/*
		 * Ricalcolo l'importo investibile prendendo quello che passa il gestore piu'
		 * le differenze tra delta senza PAC e delta con PAC
		 * in quanto i titoliPac considerano l'intero saldo
		 */
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile()+ctvDeltaPostPac-ctvDeltaPrePac);
		richiesta51.getParametriMifid().setDimensionePatrimonio(
				richiesta51.getImportoInvestibileOriginale());

		// ptf da mantenere
		PtfIsr ptfMantengo = getPtfMantengo(richiesta51);
		richiesta51.setPtfMantengo(ptfMantengo);

		double ctvMantengo = GestorePortafogliSE.getCtvPtf(ptfMantengo);

		richiesta51.setCtvMantengo(ctvMantengo);
		richiesta51.setCtvOld(GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere()));
		// importo investibile della strategia = importo investibile originale - ctv mantengo
		double iiStrat = richiesta51.getImportoInvestibileOriginale()
				- ctvMantengo;

		// The relaxed value is computed only when the flag is on; otherwise it is left untouched.
		if (PPEVariablesI.CALCOLO_MANTENGO_RELAXED.booleanValue()) {
			richiesta51.setCtvMantengoRelaxed(((GestoreVincoli21) GestoreVincoliFactory
					.getInstance().getGestoreVincoliImpl())
					.calcolaCtvManRel(richiesta51));
		}
		
		
		
		// The checks run after the kept value and the old value have been stored on the request.
		eseguiControlliPreliminari(richiesta51);

		// recupero la strategia effettiva per la banca rete
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance()
				.getParametriPPE(bancaRete)
				.getStrategiaEffettiva(richiesta51, Double.valueOf(iiStrat));
		
		// A missing strategy for the computed strategy amount is reported as error "04".
		if (strategiaEffettiva == null) {
			LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione("04");
		}
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva,
				richiesta51.getParametriPicking().getBancaRete());
		
		if (strategiaEffettiva != null) {
			Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
			richiesta51.setStrategiaEffettiva(strategiaPerRichiesta);
		}

		/*
		 * Controllo sulla sufficienza dei vincoli bisogni
		 */
		if (("ADBS".equalsIgnoreCase(richiesta51.getTipoAderenza()) || "BS"
				.equalsIgnoreCase(richiesta51.getTipoAderenza()))
				&& GestorePortafogliBisogno21.mancanoVincoliBisogni(richiesta51
						.getVincoli())) {
			LOGGER.debug("Non sono stati passati tutti i vincoli bisogni in richiesta");
			GestoreErrori21.getInstance().generaEccezione("R51_1");
		}

		SessionePickingAbstract sp = SessionePickingFactory.getInstance()
				.getSessionePickingImpl();
		// The session gets the strategy amount net of the kept value, and also the original
		// amount.
		sp.initS(messaggio);
		sp.setImportoInvestibile(iiStrat);
		sp.setImportoInvestibileOriginale(richiesta51
				.getImportoInvestibileOriginale());
		richiesta51.setSessionePicking(sp);

		return start;
	}
	
	/**
	 * Calcola la sommatoria del CtvPortafoglio dei titoli che provengono dal piano di accumulo
	 */
	public static double calcolaSommaCtvTitoliPac(PtfIsr ptf){
		// Every saldo must be a SaldoSuitability or the cast fails. An empty portfolio, or one
		// without PAC saldi, gives 0.
		double sommaCtv = 0.0;
		Iterator<Saldo> iterator = ptf.getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if(s.isPac()){
				sommaCtv+=s.getCtv();
		}
		}
		return sommaCtv;
	}

	/**
	 * Genera il portafoglio da mantenere, combinando quello da mantenere
	 * passato in chiamata con i titoli sui quali vi sono dei vincoli di
	 * partecipazione minima calcolati a partire dai vincoli in
	 * richiesta e dal ptf delta.
	 * 
	 * Le varie informazioni calcolate sono inoltre passate all'oggetto
	 * richiesta51, in quanto mapper di valori nelle varie parti del picking.
	 * Infine viene effettuato il check sulle informazioni critiche.
	 */
	@Override
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51)
			throws RiskEngineException {
		
		/* 
		 * Portafogli in input;
		 */
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		/* inizializzo il ptf da mantenere */
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);

		/* in questo set ci finira' tutto cio' che e' gia' stato mantenuto */
		Set<String> titMan = new HashSet<String>();
		
		/*
		 * aggiungo in titMan quelli da ptfMantengo
		 */
		Iterator<Saldo> iterator = ptfMantengo.getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			titMan.add(s.getCodiceCompleto());
		}

		/*
		 * determino i titoli inseriti con vincoli di partecipazione minima o
		 * massima
		 */
		// calcolo dei vincoli relativi ai titoli inseriti
		determinaPercManVincRic(richiesta51);
		// valorizzo
		detOpImp(richiesta51, orig, delta);
		double ii = richiesta51.getImportoInvestibileOriginale();
		// Today's date in int form is the base for the 30-day expiry window below.
		int td = EngineDateUtils.dateToInt(new Date());

		/*
		 * percentuali di peso di ogni titolo dell'originario rispetto
		 * all'importo investibile
		 */
		Iterator<Saldo> iterator1 = orig.getSaldi().iterator();
		while (iterator1.hasNext()) {
			SaldoSuitability saldoOrig = (SaldoSuitability) iterator1.next();
			// For example, a saldo worth 25,000 on 100,000 investible weighs 0.25.
			richiesta51.getPercOrigMap().put(saldoOrig.getCodiceCompleto(), saldoOrig.getCtv() / ii);
		}
		
		/*
		 * Titoli del delta senza operazione (ctv NaN): vengono aggiunti al
		 * mantengo in base al vincolo di partecipazione in richiesta
		 */
		Iterator<Saldo> iterator2 = delta.getSaldi().iterator();
		while (iterator2.hasNext()) {
			SaldoSuitability saldoDelta = (SaldoSuitability) iterator2.next();
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);

			// Only saldi without an operation are considered; traded securities never join the
			// kept portfolio here.
			if (Double.isNaN(saldoDelta.getCtv())) {
				GestoreProdottiPPE21 gpPPE = (GestoreProdottiPPE21) GestoreProdottiPPEAbstract.getInstance();
				ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);

				// Securities without product parameters are skipped and never reach the kept
				// portfolio.
				if (pp == null) {
					continue;
				}
				String ds = pp.getValore("DATA_SCADENZA");

				// titolo in scadenza entro 30 giorni
				boolean ins = (ds != null && !"".equalsIgnoreCase(ds)) ? Integer.valueOf(ds) <= EngineDateUtils.aggiungiGiorni(td, 30) : false;
				
				if (!pp.isIlliquido("ILLIQUIDO", "1")
						&& !pp.isSelectable("ISWHITELIST", "1") && !ins) {
					
					Iterator<Saldo> iterator21 = orig.getSaldi().iterator();
					while (iterator21.hasNext()) {
						SaldoSuitability saldoOrig = 
							(SaldoSuitability) iterator21.next();
						
						// Each original saldo is cloned so that setCtv below leaves the saldo in
						// the current portfolio unchanged.
						SaldoSuitability saldoOrigN = 
							(SaldoSuitability) saldoOrig.clone();
						
						
						if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(
								saldoDelta.getCodiceCompleto())) {
							if (percVinc != null) {
								// mi tengo il minimo tra l'originale e il
								// vincolo di partecipazione
								saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(),
										percVinc * ii));
								// solo se ctv positivo, perche' i titoli da
								// mantenere non possono avere un ctv
								// negativo
								if (saldoOrigN.getCtv() > 0) {
									titMan.add(codiceCompleto);
									ptfMantengo.add(saldoOrigN);
								}
							} 
						}
					}
				} else {
					/*
					 * titolo illiquido, in whitelist o in scadenza: con
					 * vincolo di partecipazione viene mantenuto il saldo
					 * originale
					 */
					Iterator<Saldo> iterator21 = orig.getSaldi().iterator();
					while (iterator21.hasNext()) {
						SaldoSuitability saldoOrig = 
							(SaldoSuitability) iterator21.next();
						
						SaldoSuitability saldoOrigN = 
							(SaldoSuitability) saldoOrig.clone();
						
						if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(
								saldoDelta.getCodiceCompleto())) {
							if (percVinc != null) {
								// mi tengo il minimo tra l'originale e il vincolo partecipazione
								saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(),
										percVinc * ii));
								// il titolo viene messo nel mantengo in qualsiasi caso
								titMan.add(codiceCompleto);
								ptfMantengo.add(saldoOrig);
							} 
						}
					}
					
				}
			}
		}
		detCheckInfCr(richiesta51, ptfMantengo, titMan);
		return ptfMantengo;
	}

	/**
	 * Conta le operazioni implicite tra ptf originale e ptf delta
	 */
	private void detOpImp(Richiesta51 richiesta51, PtfIsr orig, PtfIsr delta) {
		int op = 0;
		double ii = richiesta51.getImportoInvestibileOriginale();
		for (int i = 0; i < delta.getSaldi().size(); i++) {
			SaldoSuitability sD = (SaldoSuitability) delta.getSaldi().get(i);
			String codComp = sD.getCodiceCompleto();
			double ctvD = sD.getCtv();
			Double minVp = richiesta51.getPercVincTitRicMap().get(codComp);

			if (Double.isNaN(ctvD)) {
				// titoli inseriti novi vincoli
				if (minVp != null) {
					// The original saldo is read at the same index as the delta saldo, so this
					// relies on both portfolios listing the same securities in the same order.
					SaldoSuitability sO = (SaldoSuitability) orig.getSaldi().get(i);
					double ctvOp = sO.getCtv() / ii;
					// Double.compare is an exact match, so even a rounding difference between the
					// constraint percentage and the current weight counts as an operation. For
					// example, 0.2 against 20,000 / 100,000 = 0.2 does not count.
					if (Double.compare(minVp, ctvOp) != 0) {
						op++;
					}
				}
			} else {
				// Math.abs turns -0.0 into 0.0, so a negative zero does not count as an operation.
				// Any other non-NaN amount, buying or selling, counts as one.
				if (Double.compare(Math.abs(ctvD), 0) != 0) {
					op++;
				}
			}
		}
		richiesta51.setOpImp(op);
	}
	
	/**
	 * Controllo se devo effettuare il controllo delle informazioni critiche
	 */
	private boolean checkInfCr(){
		return PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue();
	}
	
	
	/**
	 * Carica il portafoglio modello e aggiunge al ptf da mantenere i titoli
	 * con posizioni critiche; i titoli in blacklist non mantenuti vengono
	 * esclusi dal ptf in essere.
	 */
	private void detCheckInfCr(Richiesta51 richiesta51, PtfIsr ptf,
			Set<String> titMan) throws RiskEngineException {
		
		/* 
		 * Carico il portafoglio modello
		 */
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);
		
		if(ptfModello==null){
			GestoreErroriAbstract.getInstance().generaEccezione("09");
			throw new RiskEngineException(null);
		}
		
		if(ptfModello.getAssetAllocationItem()==null){
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		if(ptfModello.getAssetAllocationItem().isEmpty()){
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		
		richiesta51.setPtfModello(ptfModello);

		
		/* se il check e' attivo */
		/* recupero i titoli con flag di vendita dalle posizioni critiche */
		boolean check = checkInfCr();
		
		
		// The model portfolio must already be on the request, because the request 55 built in dPC
		// copies it. When the check is off, the map is empty, so no critical position is added.
		HashMap<String, Double> tManPC = inspPC(richiesta51);
		GestoreProdottiPPE21 gpPPE = (GestoreProdottiPPE21) GestoreProdottiPPEAbstract.getInstance();
		Iterator<Saldo> iterator = richiesta51.getPtfInEssere().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			String codiceCompleto = s.getCodiceCompleto();
			
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			
			if (pp == null) {
				continue;
			}
			
			boolean man = titMan.contains(codiceCompleto);
			Double m = tManPC.get(codiceCompleto);
			boolean manPc = m != null && m>0;
			// A blacklisted security is excluded only if it was not already kept. The exclusion
			// key is the catalog code followed by the risk code.
			if (!man && pp.isSelectable("ISBLACKLIST","1")) {
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere()
						.add(s.getCodiceCatalogo()+s.getCodiceRischio());
			} else {
				/* altrimenti */
				if (check) {
					if (!man) {
						if (manPc) {
							SaldoSuitability sm = (SaldoSuitability) s.clone();
							// The kept amount never exceeds the current value. For example, a
							// value of 10,000 with a sale flag of 4,000 keeps 4,000.
							double mf = Math.min(sm.getCtv(), m);
							richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
							sm.setCtv(mf);
							ptf.add(sm);
						}

					}
				}
			}
		}
		
		
	}


	
	
	/**
	 * Recupera, per ogni titolo con posizioni critiche, il valore del flag di vendita
	 */
	private HashMap<String, Double> inspPC(Richiesta51 richiesta51) throws RiskEngineException {
		HashMap<String, Double> tManPC = new HashMap<String, Double>();
		if (checkInfCr()) {
			Messaggio messaggio = dPC(richiesta51);
			// elaborazione della richiesta 55 delle posizioni critiche
			SupplierPPE21 supp = new SupplierPPE21();
			supp.processRequest(messaggio);
			Richiesta55 reqPC = (Richiesta55) messaggio.getRichiesta();
			Iterator<TitoloPosizioniCritiche> iterator = reqPC
					.getPortafoglioPosizioniCritiche().iterator();
			while (iterator.hasNext()) {
				TitoloPosizioniCritiche t = iterator
						.next();
				for (TitoloPosizioniCritiche.Attributo item : t
						.getListaAttributi()) {
					String att = item.getCodiceAttributo();
					String val = item.getValoreAttributo();
					if (PPEVariablesI.FLAG_VENDITA.getValue().equalsIgnoreCase(
							att)) {
						// Only the sale-flag attribute is read, and only when it is non-empty and
						// not "-1". A non-numeric value makes Double.valueOf throw.
						if (val != null && !"".equalsIgnoreCase(val)
								&& !"-1".equalsIgnoreCase(val)) {
							// If a security appears more than once, the later entry replaces the
							// earlier one in the map.
							tManPC.put(t.getCodiceTitolo(), new Double(Double
									.valueOf(val).doubleValue()));
							// The first valid sale flag of each security is used, and the
							// remaining attributes are skipped.
							break;
						}
					}
				}
			}
		}
		return tManPC;
	}
	
	/**
	 * Builds a type 55 request for client "PC" that carries the picking and MiFID parameters, the
	 * three portfolios, the model and the constraints of the 51 request.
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
	 * Controlli preliminari sulla richiesta
	 *
	 * @throws RiskEngineException
	 */
	@Override
	protected void eseguiControlliPreliminari(Richiesta51 richiesta51)
			throws RiskEngineException {
	
		this.checkEsistenzaModelloServizio(richiesta51);
		/*
		 * Controllo presenza titoli in Catalogo
		 */
		this.checkTitoliInCatalogo(richiesta51);
		
		/*
		 * Controllo sulla consistenza dell'operazione cliente
		 */
		this.checkConsistenzaOperazioniChiamata(richiesta51);
				
		/*
		 * Controllo consistenza dei parametri mifid
		 */
		this.checkConsistenzaParametriMifid(richiesta51);
		
		
		/*
		 * Controllo sul CtvMantengo
		 */
		this.checkCtvMantengo(richiesta51);
		
		/*
		 * Controllo sulla compertura Maggiore del Mantengo
		 */
		
		this.checkComperturaMantengo(richiesta51);
		
	}
	
	/**
	 * Verifica che il modello di servizio richiesto sia tra quelli
	 * configurati per la banca rete.
	 * 
	 * @param richiesta51
	 * @throws RiskEngineException 
	 */
	@Override
	protected void checkEsistenzaModelloServizio(Richiesta51 richiesta51) throws RiskEngineException {	
		ParametriPPE p = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete());
		if (p == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", richiesta51.getParametriPicking().getBancaRete());
		}
		Iterator<ModelloServizio> iteratorModelliServizio = p.getModelliServizio().iterator();
		boolean trovato = false;
		while(iteratorModelliServizio.hasNext()){
			ModelloServizio ms = iteratorModelliServizio.next();
			// The match on the service code is exact and case-sensitive, unlike most comparisons
			// in this class. A null code on a configured service makes it throw.
			if(ms.getCodice().equals(richiesta51.getParametriMifid().getServizio())){
				trovato = true;
				break;
			}
		}
		if(!trovato){
			LOGGER.debug("Modello di servizio non valido");
			GestoreErroriAbstract.getInstance().generaEccezione("15");
		}
		
	}
	
	/**
	 * @description Controllo se i titoli del ptf in essere sono in catalogo
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	@Override
	protected void checkTitoliInCatalogo(Richiesta51 richiesta51) throws RiskEngineException {
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			// The catalog lookup uses the catalog code, while the error message reports the
			// complete code.
			String codiceCompleto = saldo.getCodiceCatalogo();
			
				/*
				 * Controllo se il titolo è in Catalogo altrimenti segnalo l'assenza di quest'ultimo
				 */
				if (GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto) == null) {
					LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
					( (GestoreErrori21) GestoreErroriAbstract.getInstance() ).generaEccezione("16", saldo.getCodiceCompleto());
					
				}
			
		}
	}
	
	/**
	 * Determino il profilo sintetico del cliente
	 * @param richiesta51
	 */
	private void detProfSint(Richiesta51 richiesta51){
		// Called once with true and once with false, so both variants are set before the
		// portfolios are transformed.
		AlgoritmoPropostaManuale21.detProfSint(richiesta51, true,richiesta51.isAttRipr(),LOGGER);
		AlgoritmoPropostaManuale21.detProfSint(richiesta51, false,richiesta51.isAttRipr(),LOGGER);
	}

	
}
