package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

/**
 * Picking session whose initS runs a fixed loading sequence. Later steps read the lists and maps
 * that earlier steps fill, so the order of the calls matters.
 */
public class SessionePicking8 extends SessionePickingAbstract {
	
	
	private static final Logger LOGGER = Logger.getLogger(SessionePicking8.class);
	
	/**
	 * Va invocato dal main dopo la creazione della sessione
	 * @param m
	 * @throws RiskEngineException
	 */	
	public void initS(Messaggio m) throws RiskEngineException {
		setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(m));
				
		// The adherence limit is computed before the model portfolio is loaded and before any
		// security is read from the request.
		calcolaLimiteAderenzaPreOttimizzazione();
		caricaPtfModello(m);
		
		Richiesta51 r = (Richiesta51) m.getRichiesta();			
	
		lte(r);													//carica parametri algoritmo PPE
		
		lpar(m);
		lt(m);   			
		et(m);   					
		aggiornaPvRichiestaTitoliOrig(m);			
		calcolaNumeroMaxProdotti(m);										
		// p2t and t2p are built from the list already reduced by et. lv and checkCompVincPerPrec
		// index securities through p2t, so these two calls must stay before them.
		detP2T(getListaTitoli());
		detT2P(getListaTitoli());
		
		lv(m);	  
		ev(m);
		
		//in caso di ctv di mantengo maggiore di zero l'importo investibile e' parziale rispetto a quello complessivo.
		//Se l'output delle percentuali non e' in centesimi, gli importi in euro rappresentati dalle percentuali minime 
		//di allocazione corrispondono a percentuali ancora piu' piccole rispetto all'importo investibile originale.
		//Esempio 1% di 4 ptf da 10M di euro corrisponde a 400000 euro e non a 100000 se l'importo investibile originario
		//e' di 400M di euro !
		//Per questo motivo, la percentuale minima di allocazione viene aggiornata per ripristinare i valori in euro
		
		detPercMinAll(r);
		// New products allowed besides those already held, never negative. Example: a maximum of
		// 10 with 3 held balances gives 7; with 12 held it gives 0.
		setNumeroMaxDelta(Math.max(this.getMaxNumeroProdotti() - r.getPtfMantengo().getSaldi().size(), 0));
		

		// Runs only when the flag is on, and after detPercMinAll, so the check sees the updated
		// securities and the constraints loaded by lv and ev.
		if (PPEVariablesI.CHECK_COMP_VINC_PREC.booleanValue()){
			checkCompVincPerPrec(r, (List<TitoloPPE>) this.getListaTitoli(), (List<VincoloPPE>) this.getVincoli());
		}
	}

	/**
	 * Identifica le incompatibilita' tra vincoli e precisioni richieste:
	 * - Vincoli di eguaglianza su singoli titoli espressi in %
	 * - Vincoli di eguaglianza su singoli titoli espressi in valori assoluti che risultano non compatibili (arrotondamenti superiori alla precisione richiesta)
	 * - Vincoli di eguaglianza su piu' titoli (reali e sintetici) che non forzano un singolo titolo (o un sintetico, nel qual caso si rimandono
	 * 			ai titoli che soccombono al sintetico) e che risultano non compatibili perche' i valori calcolati con la precisione senza arrotondamento 
	 * 			non sono uguali ai valori ottenuti con la precisione di output richiesta
	 * @param r
	 * @param lt
	 * @param lv
	 * @throws RiskEngineException 
	 */
	private void checkCompVincPerPrec(Richiesta51 r, List<TitoloPPE> lt, List<VincoloPPE> lv) throws RiskEngineException {
		if (lt!=null && lv!=null){	
			double ii = r.getParametriPicking().getImportoInvestibile();
			BigDecimal iiBD = BigDecimal.valueOf(ii);
			
			//controllo i titoli
			Iterator<TitoloPPE> it = lt.iterator();
			while (it.hasNext()){
				TitoloPPE t = it.next();
				
				// Securities whose code is in the percentage-constraint map of the request are not
				// checked.
				if (r.getPercVincTitRicMap().containsKey(t.getCodice())) continue;
				
				double min = t.getMin();
				double max = t.getMax();
				// A minimum of -1 or 0 is skipped, so a zero amount is never tested.
				if (EngineUtils.areEqual(min, -1.0) || EngineUtils.areEqual(min, 0.0)) continue;

				// Only equality bounds are checked: the amount investable times min must already
				// be a whole number of cents. Example: 1000 * 0.12345 = 123.45 passes; 1000 *
				// 0.123456 = 123.456 rounds to 123.46, and the difference 0.004 is at least 1e-05,
				// so it fails.
				if (EngineUtils.areEqual(min, max)){
				 	BigDecimal ctvMinBD = iiBD.multiply(BigDecimal.valueOf(min));
					BigDecimal ctvMinBDarr = BigDecimal.valueOf(
							Math.round(iiBD.multiply(
								BigDecimal.valueOf(min)).multiply(BigDecimal.valueOf(100.0)).doubleValue())).divide(
								BigDecimal.valueOf(100.0), 25, RoundingMode.HALF_UP);
					
					BigDecimal diff = ctvMinBD.subtract(ctvMinBDarr);
					if (Math.abs(diff.doubleValue())>=1e-05){
						LOGGER.debug("Vincolo di uguaglianza su titolo " + t.getCodice() + " non compatibile con precisione di output richiesta");
						// The flag is only ever set to false here and never back to true, so one
						// failing security or constraint marks the whole request.
						r.setSolAmmConPrec(false);
					}
				}					
			}	
			//controllo i vincoli
			Iterator<VincoloPPE> itv = lv.iterator();
		
			while(itv.hasNext()){
				VincoloPPE v = itv.next();
				double limite = v.getLimite();
		
				// Same cent test for constraints whose type is not 2, whose comparison type is 0
				// and whose limit is non-zero.
				if (v.getTipoVincolo()!=2 && v.getTipoConfronto()==0
						&& !EngineUtils.areEqual(limite, 0.0)){
					BigDecimal ctvLimBD = iiBD.multiply(BigDecimal.valueOf(limite));
					BigDecimal ctvLimBDArr = BigDecimal.valueOf(
							Math.round(iiBD.multiply(
								BigDecimal.valueOf(limite)).multiply(BigDecimal.valueOf(100.0)).doubleValue())).divide(
								BigDecimal.valueOf(100.0), 25, RoundingMode.HALF_UP);
								
					BigDecimal diff = ctvLimBD.subtract(ctvLimBDArr);
									
					if (Math.abs(diff.doubleValue())>=1e-05){
	
						// The loop over the coefficients runs only when debug is enabled. It logs
						// the codes of the securities with coefficient 1, found through p2t by
						// coefficient index, and skips indexes with no mapping.
						if (LOGGER.isDebugEnabled()){
							LOGGER.debug("Vincolo di uguaglianza su piu' titoli non compatibile con precisione di output richiesta: " +
								v.toString() + ": ");
							double[] valori = v.getValori();
							for(int i=0; i< valori.length; i++){
								double val = valori[i];
								if (EngineUtils.areEqual(val, 1.0)){
								  TitoloType t = p2t.get(i);
								  if (t!=null){
									  LOGGER.debug(t.getCodice());
								  }
								}
							}				
					  }
						r.setSolAmmConPrec(false);
					}
				}
			}
	    }
	}
	
	private void detPercMinAll(Richiesta51 r) {
		// With a positive retained amount the minimum is rescaled to the net amount; otherwise it
		// is only rounded.
		if (r.getCtvMantengo()>0){
			updatePercMinAllDelta(r, (List<TitoloType>)this.getListaTitoli());
		}
		else {
			updatePercMinAll(r);
		}
	}

	/**
	 * In caso di arrotondamentoPercentualiIntere == 1, sugli asset class che non cosano nulla, effettua
	 * l'arrotondamento della percentuale minima di allocazione alla potenza di 10^-2
	 * @param r
	 */
	@SuppressWarnings("unchecked")
	private void updatePercMinAll(Richiesta51 r) {
		Strategia s = r.getStrategiaEffettiva();
		
		if (s.getArrotondamentoPercentualiIntere()==1){
			//se il min e il max sono a -1, allora l'asset class e' un asset class che non cosa nulla
			Iterator<TitoloType> it = (Iterator<TitoloType>)this.listaTitoli.iterator();
			while (it.hasNext()){
				TitoloType t = it.next();
				// Uses exact comparison with -1.0, so only a stored -1.0 for both min and max
				// qualifies.
				if (t.getMin()==-1.0 && t.getMax()==-1.0){
					double pmaOld = t.getPercMinimaAllocazione();
					// Rounds up to two decimals. Example: 0.0123 gives ceil(1.23) / 100 = 0.02.
					double pmaNew = Math.ceil(pmaOld*100.0)/100.0;
					
					((TitoloPPE)t).setPercMinimaAllocazione(pmaNew);
				}								
			}
		}		
	}

	/**
	 * In caso di arrotondamentoPercentualiIntere == 1, arrotonda per eccesso a 10^-2 la percentuale minima di allocazione
	 * riferita all'importo al netto del mantengo e la riporta sull'importo investibile originale
	 * @param r
	 * @param lt
	 */
	private void updatePercMinAllDelta(Richiesta51 r, List<TitoloType> lt){
		Strategia s = r.getStrategiaEffettiva();
		
		if (s.getArrotondamentoPercentualiIntere()==1){
			//se il min e il max sono a -1, allora l'asset class e' un asset class che non cosa nulla
			double ii = r.getImportoInvestibileOriginale();
			double ctvM = r.getCtvMantengo();

			Iterator<TitoloType> it = lt.iterator();
			while (it.hasNext()){
				TitoloType t = it.next();
				if (t.getMin()==-1.0 && t.getMax()==-1.0){
					double pmaOld = t.getPercMinimaAllocazione();
					double delta = ii-ctvM;
					// With the retained amount equal to or above the original, delta is not
					// positive and the minimum is left unchanged, which avoids a division by zero.
					if (delta>0){
						// Rounds up on the net amount and then converts back. Example: ii=400,
						// ctvM=300, pmaOld=0.003 gives 0.012 on the net amount, rounded up to
						// 0.02, which is 0.005 of 400.
						double pmaNew = Math.ceil(pmaOld*ii/delta*100.0)/100.0 * delta/ii;
						
						((TitoloPPE)t).setPercMinimaAllocazione(pmaNew);
					}
				}								
			}
		}			
	}
	
	
		
	
	/**
	 * Carica parametri sessione picking
	 * @param m
	 * @throws RiskEngineException
	 */
	@Override
	public void lpar(Messaggio m)  throws RiskEngineException {
		
		// With no parameters loaded, adherence and market risk are not set.
		if (this.parametri!=null){		
			this.parametri.setAderenza(GestoreParametriSessionePickingAbstract.getInstance().determinaAderenza());			
			this.parametri.setRischioMercato(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(m));
		}
	}
	
	/**
	 * Carica gli oggetti TIT compatibili con il portafoglio in condizioni dinamiche, la lista di tutti i TIT selezionabili, lista dei titoli veri
	 * lista dei sintetici, lista dei titoli in mantengo 
	 * @param m
	 * @throws RiskEngineException
	 */	
	public void lt(Messaggio m) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();								  //input						
		ParametriSessionePicking param = (ParametriSessionePicking) getParam();		  //algoritmo											
		List<TitoloPPE> listaTitoli = (List<TitoloPPE>) this.getListaTitoli();        //algoritmo        		       		
		ldppe(r, listaTitoli);
		ldpvr(r, listaTitoli);
		ldpvs(r, param, listaTitoli);
		
		// Must follow ldpvs, which fills the filter and per-ISIN constraint maps read here.
		determinaVincoliNonFiltroNonPerIsin(r); //l'intersezione tra mantengo e vincoli filtro non per isin e' gia' determinata in ldpvs
		
		//insiemi risultanti dall'intersezione tra mantengo e univo
		Iterator<String> itI = r.getMvPtfO().keySet().iterator();
		
		// Retained codes outside the intersection set go into MantNoIntersezSet. This must run
		// before llt.
		while (itI.hasNext()){
			String codTit = itI.next();
			if (!r.getIntersezioneMantTitoliSet1().contains(codTit)){ //mantengo non intersezione TO
				r.getMantNoIntersezSet().add(codTit);
			}			
		}	
		
		GestoreTitoliAbstract s = GestoreTitoliAbstract.getInstance();
		s.llt(r, listaTitoli);
	}

	/**
	 * Elimina da listaTitoli i Titoli che non soddisfano il limite di aderenza
	 * @param m
	 * @throws RiskEngineException
	 */	
	public void et(Messaggio m) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();
		// Replaces the field with the reduced list, so it must run after lt has loaded the
		// securities.
		listaTitoli = this.riduciDominioPerAderenza(r, listaTitoli);		
	}
	
		
	
	/**
	 * Aggiunge alla richiesta i vincoli di input e di strategia che non sono vincoli filtro ne' vincoli per isin
	 * @param r
	 */
	private void determinaVincoliNonFiltroNonPerIsin(Richiesta51 r){
		//crea insieme dei vincoli filtro e per isin
		Set<Vincolo> vincoli = new HashSet<Vincolo>();
		
		Map<String, Set<Vincolo>> vfnpi = r.getVincoliFiltroNonPerIsin();
		Iterator<Set<Vincolo>> it = vfnpi.values().iterator();
		
		while (it.hasNext()){
			Set<Vincolo> sv = it.next();
			Iterator<Vincolo> itSv = sv.iterator();
			
			while (itSv.hasNext()){
				Vincolo v = itSv.next();
				vincoli.add(v);
			}
		}
		

		Map<String, Set<Vincolo>> vfpi = r.getVincoliFiltroPerIsin();
		it = vfpi.values().iterator();
		
		while (it.hasNext()){
			Set<Vincolo> sv = it.next();
			Iterator<Vincolo> itSv = sv.iterator();
			
			while (itSv.hasNext()){
				Vincolo v = itSv.next();
				vincoli.add(v);
			}
			
		}
		
				
		Set<Vincolo> vnfpi = r.getVincoliNonFiltroPerIsin();		
		vincoli.addAll(vnfpi);
		
		List<Vincolo> lvr = r.getVincoli();
		Iterator<Vincolo> itLvr = lvr.iterator();
		while (itLvr.hasNext()){
			Vincolo v = itLvr.next();
			// Only request and strategy constraints absent from that union are added to
			// VincoliNonFiltroNonPerIsin.
			if (!vincoli.contains(v)){
				r.getVincoliNonFiltroNonPerIsin().add(v);
			}
		}
		
		Strategia s = r.getStrategiaEffettiva();		
		List<VincoloEsteso> lvs = s.getVincoli();
		Iterator<VincoloEsteso> itLvs = lvs.iterator();
		
		while (itLvs.hasNext()){
			VincoloEsteso v = itLvs.next();

			if (!vincoli.contains(v)){
				r.getVincoliNonFiltroNonPerIsin().add(v);
			}
		}
	}
	
		
	/**
	 * Riduce il dominio dei titoli in base all'aderenza
	 * @param r
	 * @param listaTitoli1
	 * @return lista dei titoli ridotta
	 * @throws RiskEngineException
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioPerAderenza(Richiesta51 r, List<? extends TitoloType> listaTitoli1) throws RiskEngineException {
		return GestoreTitoliAbstract.getInstance().etap(r, (List<TitoloPPE>)listaTitoli1);
	}
	
	
	/*
	 * Carica filtri e vincoli per singolo titolo + vincoli di portafoglio + vincoli sull'universo
	 * @param m
	 * @throws RiskEngineException
	 */



	@Override
	public void lv(Messaggio m) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();	
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();
		
		// vincoli portafoglio input
		lvptfo(r, listaVincoli);
		// vincoli provenienti da esperto
		lver(r, listaVincoli);
	
		// vincoli effettivi provenienti da strategia/profilo rischio
		lves(r, listaVincoli);
		
		// vincoli di covarianza
		lvcvar(r, listaVincoli, super.p2t);
			
	}

	@Override
	public void ev(Messaggio m) throws RiskEngineException {
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();
		compveq(listaVincoli);						
		compvgeleNonComm(listaVincoli);
		evdup(listaVincoli);
		evcoeff01(listaVincoli);
		// The min and max update for non-commercial synthetics runs last, after duplicates and 0/1
		// coefficients are handled.
		evNonCommSintUpdMinMax(listaVincoli, super.p2t);
	}


	@Override
	public void caricaPtfModello(Messaggio m) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();
		Strategia s = r.getStrategiaEffettiva();
		
		String algoritmoPPE = s.getAlgoritmoPPE();
		
		// getAlgoritmoPPE must be non-null, or equalsIgnoreCase throws. For any other algorithm no
		// model portfolio is loaded here.
		if (algoritmoPPE.equalsIgnoreCase(PPEVariablesI.ALGORITMO_ASSET_ALLOCATION.getValue())){
				super.caricaPtfModello(m);		
		}		
	}



	/**
	 * Returns a new empty list on each call, so changes by the caller are not kept.
	 */
	@Override
	public List<Double> getListaAlpha() {
		return  new ArrayList<Double>();
	}

	
	

}
