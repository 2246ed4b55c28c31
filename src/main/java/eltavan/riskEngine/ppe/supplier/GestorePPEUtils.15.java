package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CtvCumulatoPerDataScadenza;
import eltavan.riskEngine.ppe.model.DataScadenzaDecrescenteComparator;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Static helpers that build, add and compact picking constraints (VincoloPPE). Each public method
 * converts the incoming list with convertiListaVincoli and returns that list with its additions or
 * removals.
 */
public class GestorePPEUtils {

	// ********************************************************************************************************************************************************
	// VARIABILI
	// ********************************************************************************************************************************************************

	// Logger
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(GestorePPEUtils.class);
	

	// ********************************************************************************************************************************************************
	// ROUTINE UTILIZZATE NELLA PROCEDURA DI RINNOVO PER DETERMINARE IL VINCOLO DA RISPETTARE (SUITABILITY-BASED)
	// ********************************************************************************************************************************************************
	
	/**
	 * <p>Restituisce i vincoli di rinnovo da imporre al picking: per ogni saldo del portafoglio di picking
	 * con doppio codice, non composto e con tipologia coerente con la procedura di rinnovo,
	 * assente nel portafoglio originale e presente in picking, aggiunge un vincolo sul titolo.</p>
	 * <p>Se uno dei portafogli (originale, delta, picking) manca o &egrave; vuoto, 
	 * restituisce i soli vincoli ricevuti.</p>
	 * 
	 * @param richiesta51 richiesta con i portafogli per la compensazione
	 * @param listaTitoli titoli del picking
	 * @param listaVincoli vincoli gia' definiti
	 * @return la lista dei vincoli con quelli di rinnovo aggiunti
	 */
	public static List<VincoloPPE> creaVincoliSuitabilityBasedRinnovoPO(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli, 
			List<? extends VincoloType> listaVincoli) {
		
		// se necessario, inizializzo
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

		PtfIsr ptfPickingOrig = richiesta51.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO();
		PtfIsr ptfPickingDelta = richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO();
		PtfIsr ptfPicking = richiesta51.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO();
		boolean ctvMaxRN = (richiesta51.getCtvMaxRN() != null);

		// in tal caso non gestisco il vincolo di sostituzione suitability-based
		if (ptfPickingOrig == null || ptfPickingDelta == null || ptfPicking == null || ptfPickingOrig.getSaldi().size() <= 0 || ptfPickingDelta.getSaldi().size() <= 0 || ptfPicking.getSaldi().size() <= 0)
			return listaVincoliPPE;
		
		// per ogni titolo in Picking 
		for (Iterator iterator = ptfPicking.getSaldi().iterator(); iterator.hasNext();) {
			// Every saldo of the picking portfolio must be a SaldoSuitability, otherwise the cast
			// fails.
			SaldoSuitability saldoPtfPicking = (SaldoSuitability) iterator.next();
			
			// leggo i codici
			String primoCodice = saldoPtfPicking.getCodice();
			String secondoCodice = saldoPtfPicking.getSecondoCodice();
			String codiceCompleto = saldoPtfPicking.getCodiceCompleto();
			
			// dati del titolo per codice completo
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceCompleto);
			if (saldoPtfPicking.isSaldoPresenteDoppioCodice() && !saldoPtfPicking.isSaldoCodiceComposto()) {
				// se il titolo ha una tipologia non coerente con la procedura di rinnovo vado al prossimo elemento
				if(infoTitoloPPE == null || !infoTitoloPPE.isTitoloConTipologiaCoerenteConProceduraRinnovoPO()) {
					continue;
				}
				// determino il CTV in Picking
				double ctvInPtfPicking = saldoPtfPicking.getCtv();
				// determino il CTV nel portafoglio originale
				double ctvInPtfOrig = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfPickingOrig, primoCodice, secondoCodice, codiceCompleto);
				
				// se non c'era CTV nel portafoglio originale ma c'e' CTV in picking definisco il vincolo di rinnovo
				if(ctvInPtfOrig == 0d && ctvInPtfPicking > 0d) {
					
					logger.debug("Titolo in vincolo rinnovo \t" + codiceCompleto);
					
					// creo il nuovo vincolo di strategia
					VincoloPPE vincoloPPE = new VincoloPPE();
					// When a maximum CTV is set, the constraint is an upper bound (1); otherwise
					// it is a lower bound (2).
					vincoloPPE.setTipoConfronto(ctvMaxRN ? 1 : 2);
					
					// limite relativo all'importo investibile decurtato
					double limite = (ctvInPtfPicking / richiesta51.getImportoInvestibileDecurtatoPerRinnovoPO());
					logger.debug("Limite rinnovo \t " + limite);
					vincoloPPE.setLimite(limite);
					
					// vincolo sul singolo titolo
					vincoloPPE.settaVincolo(codiceCompleto, listaTitoli);
					// aggiungo il vincolo alla lista dei vincoli
					listaVincoliPPE.add(vincoloPPE);
					vincoloPPE.setTag("rinnovoPO");
					// infoTitoloPPE is not null here, because null entries were skipped above.
					infoTitoloPPE.setTitoloInVincoloRinnovoPO(true);
					
				} // if titolo in vincolo di rinnovo
				
			} // if saldo con doppio codice non composto
		
		} 	// for-titoli in picking
		
		return listaVincoliPPE;
	}

	/**
	 * Determina il vincolo di rinnovo: a partire dalla data di scadenza piu' lontana verifica 
	 * se esistono titoli utilizzabili per il rinnovo emessi dopo la scadenza e, in tal caso, 
	 * aggiunge un vincolo sul CTV cumulato. Se non esistono titoli utilizzabili 
	 * o date di scadenza, l'esito della richiesta e' KO.
	 * 
	 * @param richiesta51 richiesta con le date di scadenza e i dati dei titoli
	 * @param listaTitoli titoli del picking
	 * @param listaVincoli vincoli gia' definiti
	 * @return la lista dei vincoli con quello di rinnovo aggiunto
	 * @throws RiskEngineException se non e' possibile definire il vincolo di sostituzione
	 */
	public static List<VincoloPPE> creaVincoloRinnovoPO(
			Richiesta51 richiesta51, 
			List<? extends TitoloType> listaTitoli, 
			List<? extends VincoloType> listaVincoli) throws RiskEngineException {
		
		// se necessario, inizializzo la lista dei vincoli
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
			// determino la struttura cumulata dei CTV sulle singole date
			List<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenza = convertiValoriDateScadenza2CtvInEssereDecurtatiCumulatiMap(richiesta51.getDateScadenza2CtvInEssereDecurtatiCumulatiMap().values());
			
			if (listCtvCumulatoPerDataScadenza != null && listCtvCumulatoPerDataScadenza.size() > 0) {
				
				// ordino per data di scadenza decrescente
				Collections.sort(listCtvCumulatoPerDataScadenza, new DataScadenzaDecrescenteComparator());

				// a partire dalla data + lontana, scendo verso date piu' vicine e verifico se esistono titoli non in scadenza >> uso l'iteratore
				ListIterator<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenzaIterator = listCtvCumulatoPerDataScadenza.listIterator();
				boolean titoloTrovato = false;
				double limiteVincolo = -1;
				// Dates are visited from the latest backwards, and the loop stops at the first
				// date for which at least one eligible title qualifies. limiteVincolo therefore
				// keeps the cumulated CTV of that date, not of the nearest one.
				while (listCtvCumulatoPerDataScadenzaIterator.hasNext() && !titoloTrovato) {
					CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza = listCtvCumulatoPerDataScadenzaIterator.next();
					
					// il limite del vincolo segue il CTV cumulato alla data di scadenza
					limiteVincolo = ctvCumulatoPerDataScadenza.getCtvCumulato();
					int dataScadenza = ctvCumulatoPerDataScadenza.getDataScadenza();

					// scorro la lista dei titoli per vedere se esiste un titolo emesso dopo la data di scadenza,
					// tenuto conto dei giorni di regolamento del rinnovo
					ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
					while (listaTitoliIterator.hasNext() ) {
						TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
						int dataEmissioneTitolo = getDataInt(titoloPPE.getParametriProdottoTitolo().getValore(PPEVariablesI.HEADER_DATA_EMISSIONE_INT.getValue()));
						
						InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(titoloPPE.getCodice());
						// considero solo i titoli utilizzabili con le regole di rinnovo
						if(infoTitoloPPE == null || infoTitoloPPE.isTitoloInScadenza() || infoTitoloPPE.isTitoloPrenotato() 
								|| !infoTitoloPPE.isTitoloConTipologiaCoerenteConProceduraRinnovoPO())
							continue;
						// A title qualifies only if its issue date minus the settlement days is
						// strictly after the expiry date. For example, with issue 100, 3
						// settlement days and expiry 96, 97 > 96 qualifies, but with expiry 97 it
						// does not. The inner loop does not stop at the first match, so every
						// qualifying title for that date gets flagged.
						if(dataEmissioneTitolo - GestoreSuitability.getInstance().getGiorniRegolamentoRinnovo() > dataScadenza) {
							// ho trovato almeno un titolo
							titoloTrovato = true;
							// metto un flag sul titolo in vincolo
							infoTitoloPPE.setTitoloInVincoloRinnovoPO(true);
							
						} // if titolo emesso dopo la data di scadenza
					} // while - altri titoli nella lista
				} // while - scorrere tra le date di scadenza 

				// controllo sulla presenza di titoli
				if(!titoloTrovato) {
					// ESITO KO
					richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
					// sara' errore
					settaRisultatoKO(richiesta51);
					logger.debug("Non \ufffd possibile definire il vincolo di sostituzione");
					if(Util.isCliente0())
						throw new RiskEngineException(logger, 2, "Non e' disponibile alcun titolo per sostituire il titolo in scadenza (2.3)");
					else
						throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.3)");
					
				}
				
				// valorizzo il vincolo
				if(limiteVincolo != -1 && richiesta51.getImportoInvestibileDecurtatoPerRinnovoPO() > 0){
					// creo il nuovo vincolo di strategia
					VincoloPPE vincoloPPE = new VincoloPPE();
					vincoloPPE.setTipoConfronto(2);
					
					// limite relativo all'importo investibile decurtato
					double limite = (limiteVincolo / richiesta51.getImportoInvestibileDecurtatoPerRinnovoPO());
					
					vincoloPPE.setLimite(limite);
					vincoloPPE.settaVincoloRinnovoPO(richiesta51, listaTitoli);
					// e lo aggiungo alla lista
					listaVincoliPPE.add(vincoloPPE);
				}
				
				return listaVincoliPPE;
			}

		// nessuna data di scadenza: ESITO KO
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		// Reached both when the conversion gives null and when it gives no expiry dates.
		settaRisultatoKO(richiesta51);
		logger.debug("Non \ufffd possibile definire il vincolo di sostituzione");
		if(Util.isCliente0())
			throw new RiskEngineException(logger, 2, "Non e' disponibile alcun titolo per sostituire il titolo in scadenza (2.3)");
		else
			throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.3)");
	}

	// ********************************************************************************************************************************************************
	// ROUTINE PER I VINCOLI SULLE ASSET CLASS
	// ********************************************************************************************************************************************************
	
	/**
	 * Restituisce i vincoli di contenimento sulle asset class 
	 * della strategia effettiva
	 * 
	 * @param richiesta51 richiesta con la strategia effettiva
	 * @param parametri parametri della sessione di picking
	 * @param listaVincoli vincoli gia' definiti
	 * @param listaTitoli titoli del picking
	 * @return la lista dei vincoli con quelli sulle asset class aggiunti
	 */
	public static List<VincoloPPE> caricaVincoliAC(
			Richiesta51 richiesta51,
			ParametriSessionePicking parametri, 
			List<? extends VincoloType> listaVincoli, 
			List<? extends TitoloType> listaTitoli) {
		
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		
		Set<String> setContAC = strategia.getSetContenimentoAC();

		// se non ci sono contenimenti non aggiungo vincoli
		if(setContAC == null || setContAC.size() == 0)
			return listVincoloPPE;
		
			// AUSILIARIA - determino il peso da utilizzare per definire i limiti AC
			Map<String, InfoAssetClass> iacMap = GestoreMigliorative.getInstance().detPtfMiglVincAC(richiesta51); 

			// AUSILIARIA - determino i limiti per asset class
			Map<String, Double> lvac = detLimVincAC(setContAC, iacMap);
			
			
			// A CASCATA 
			
			// AUSILIARIA - determino i titoli e la loro posizione in picking e le asset class
			Map<String, Map<String, Double>> mact = detMapACt(listaTitoli);
			Map<String, Integer> posTit = detPosTit(listaTitoli);

			
			// vincoli specifici
			listVincoloPPE.addAll(detVincAC(mact, posTit, lvac));

		return listVincoloPPE;
	}

	/**
	 * Builds one asset class constraint for each limit that passes the filter below.
	 */
	private static List<VincoloPPE> detVincAC(Map<String, Map<String,Double>> mact, Map<String, Integer> posTit, Map<String,Double> lvac) {
		List<VincoloPPE> listVincAC = new ArrayList<VincoloPPE>();
		
			// un vincolo per ogni asset class con limite inferiore a 1 presente nei titoli
			String ac;
			Double l;
			Iterator iterator = lvac.keySet().iterator();
			while (iterator.hasNext()) {
				ac = (String) iterator.next();		
				l = (Double) lvac.get(ac);
				// Only limits below 1 produce a constraint, and only for asset classes that at
				// least one title actually holds.
				if(l != null && l < 1 && isACinTit(ac, mact))
					listVincAC.add(detVincAC(ac, mact, posTit, l.doubleValue()));
			}
			return listVincAC;
	}
		
		
	/**
	 * Upper-bound constraint (tipoConfronto 1) of tipoVincolo 4 on the asset allocation of the
	 * titles, with limit l.
	 */
	private static VincoloPPE detVincAC(String ac, Map<String, Map<String, Double>> mact, Map<String,Integer> posTit, double l) {

		// CREAZIONE DEL VINCOLO
		VincoloPPE v = new VincoloPPE();

		/*
		 * 	Tipologia di vincolo: vincoli su AssetAllocation di titoli.
		 */			
		v.setTipoVincolo(4);

		/*
		 * 	di tipo <b>minore</b>
		 */			
		v.setTipoConfronto(1);

		v.setLimite(l);

		v.settaVincoloAC(ac, mact, posTit);
	
		return v;
	}

	/**
	 * Tells whether any title in the map holds the asset class.
	 */
	private static boolean isACinTit(String ac, Map<String, Map<String, Double>> mact) {		
		String key;
		Double p;
		Iterator<String> iterator = mact.keySet().iterator();
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			p = ((Map<String,Double>) mact.get(key)).get(ac);
			// An asset class counts as present only with a strictly positive weight in some title.
			if(p != null && p > 0.d)
				return true;
		}
		return false;
	}
	
	/**
	 * Limits for the asset classes under containment, keyed by asset class code.
	 */
	private static Map<String, Double> detLimVincAC(Set<String> setContAC, Map<String, InfoAssetClass> iacMap) {
		InfoAssetClass iac;
		String key;
		
		Map<String,Double> lvac = new HashMap<String, Double>();
		
		Iterator<String> iterator = setContAC.iterator();
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			iac  = (InfoAssetClass) iacMap.get(key);
			// Asset classes without information get no limit and therefore no constraint.
			if(iac == null)
				continue;
			
			// il limite non scende sotto la tolleranza assoluta
			lvac.put(key, Math.max(PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(), (iac.getPesoMigliorativaAderenza() * PPEVariablesI.TOLL_VINC_AC.doubleValue())));
		}
		return lvac;
	}

	/**
	 * Position of each title in listaTitoli, keyed by title code.
	 */
	private static Map<String, Integer> detPosTit(List<? extends TitoloType> listaTitoli) {
		Map<String, Integer> posTit = new HashMap<String, Integer>();
		TitoloPPE t;
		int p;
			
		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) {
			t = (TitoloPPE) iterator.next();
			p = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(t, listaTitoli);
			// Titles with position -1 are left out of the map. Repeated codes keep the last
			// position found.
			if(p == -1)
				continue;
			posTit.put(t.getCodice(), new Integer(p));
		}
		return posTit;
	}
	
	/**
	 * Asset class weights for each title, keyed by title code and then by asset allocation item
	 * code.
	 */
	private static Map<String, Map<String, Double>> detMapACt(List<? extends TitoloType> listaTitoli) {
		Map<String, Map<String, Double>> mact = new HashMap<String, Map<String, Double>>();
		TitoloType t;
		Iterator iterator;
		GestoreMappatura gm  = GestoreMappatura.getInstance();
		Map<String, Double> mac;

		iterator = listaTitoli.iterator();
		while (iterator.hasNext()) {
			t = (TitoloType) iterator.next();

			// determino l'asset allocation del titolo
			String codice = t.getCodice();
			String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
			it.eltavan.paaengine.model.impl.AssetAllocation aa = gm.getAATitolo(codMap, false);

			// salto i titoli senza asset allocation
			if(aa == null)
				continue;

			// analizzo ogni singolo asset allocation item
			it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA;
			for (Iterator iter = aa.getAssetAllocationItem().iterator(); iter.hasNext();) {
				aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();

				// Items are merged per title code. A code repeated in listaTitoli adds to the same
				// map, and a repeated item code overwrites the earlier weight.
				mac = mact.get(codice);
				if(mac != null) {
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
				} else {
					mac = new HashMap<String, Double>();
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
					mact.put(codice, mac);
				}
			}
		}
		return mact;
	}


	/**
	 * <p>Aggiunge il vincolo di CVaR sulla soglia di rischio di mercato.
	 * 
	 * <p>Nel caso della migliorativa la soglia tiene conto della parte
	 * fissa dei titoli con peso minimo positivo e viene riportata nei parametri.
	 * 
	 * @param richiesta51 richiesta in elaborazione
	 * @param parametri parametri della sessione di picking con la soglia di rischio
	 * @param listaVincoli vincoli gia' definiti
	 * @param listaTitoli titoli del picking
	 * @param isMigliorativa true per la migliorativa
	 * @param strategiaConVincoloReiterabile non utilizzato
	 * @return la lista dei vincoli con quello di CVaR aggiunto
	 */
	public static List<VincoloPPE> caricaVincoloCvar(
			Richiesta51 richiesta51,
			ParametriSessionePicking parametri, 
			List<? extends VincoloType> listaVincoli, 
			List<? extends TitoloType> listaTitoli, 
			boolean isMigliorativa, 
			boolean strategiaConVincoloReiterabile) {

		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);

		ListIterator<? extends TitoloType> listTitoloIterator = null;
		TitoloPPE titoloPPE = null;

		// per il cliente 6 la soglia e' ridotta a 1/10
		double sogliaCVar = (!Util.isCliente6() ? parametri.getRischioMercato() : parametri.getRischioMercato() / 10d);
		
		if(isMigliorativa){
			
			// la soglia e' la somma del CVaR della parte fissa dei titoli (peso minimo)
			// e della soglia corretta sulla parte restante
			double cVarFisso=0d;
			double pesiFissi=0d;
			double cVarMin=Double.MAX_VALUE, min, max;
			
			for (listTitoloIterator = listaTitoli.listIterator(); listTitoloIterator.hasNext();) {
				titoloPPE = (TitoloPPE) listTitoloIterator.next();
				
				min = titoloPPE.getMin();
				max = titoloPPE.getMax();
				// Titles with min or max equal to -1 contribute neither to the fixed CVaR nor to
				// the fixed weight.
				if(min == -1 || max == -1)
					continue;

				cVarMin = Math.min(cVarMin, titoloPPE.getCvar());
				if(min > 0d){
					cVarFisso += (titoloPPE.getCvar() * min);
					pesiFissi += min;
				}
						
			} // for - scorrere tra titoli
			
			// ricalcolo il nuovo valore
			sogliaCVar = cVarFisso + (1 - pesiFissi) * sogliaCVar * PPEVariablesI.VALORE_CORREZIONE_SOGLIA_MIGLIORATIVA_RM.doubleValue();
			
			// The adjusted value is written back into parametri, so any later reader of
			// getRischioMercato sees it. A second call for the migliorativa would start from the
			// adjusted value instead of the original one.
			parametri.setRischioMercato(sogliaCVar);
		}
		
		// ora che ho impostato il valore di CVar vado a costruire il vincolo
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(2);
		// di tipo minore 
		vincoloPPE.setTipoConfronto(1);

			double coefficienteConversioneVar = PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR.doubleValue();
			// The constraint limit is the CVaR threshold times the conversion coefficient, as an
			// upper bound of tipoVincolo 2.
			vincoloPPE.setLimite(coefficienteConversioneVar * sogliaCVar);

		vincoloPPE.settaVincoloCvar(richiesta51, listaTitoli, isMigliorativa);

		// tag sul vincolo
		vincoloPPE.setTag(isMigliorativa ? "cVar migl" : "cVar");
		
		// lo aggiungo
		listVincoloPPE.add(vincoloPPE);
		return listVincoloPPE;
	}
	
	
	// ********************************************************************************************************
	// ROUTINE PER COMPATTARE I VINCOLI DI UGUAGLIANZA, MAGGIORE ED UGUALE
	// ********************************************************************************************************

	/**
	 * Cancello tutti i vincoli analoghi di uguaglianza sul singolo titolo.
	 * 
	 * @param listaVincoli
	 * @return la lista dei vincoli compattata
	 */
	public static List<VincoloPPE> compattaVincoliUguaglianza(List<? extends VincoloType> listaVincoli) {

		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		VincoloPPE vincoloPPE;
		List<VincoloPPE> copiaListVincoloPPE;
		ListIterator<VincoloPPE> listIterator;

		if (listVincoloPPE != null) {
			// nel filtraggio uso la copia come riferimento
			copiaListVincoloPPE = new ArrayList<VincoloPPE>(listVincoloPPE);
			for (listIterator = copiaListVincoloPPE.listIterator(); listIterator.hasNext();) {
				vincoloPPE = (VincoloPPE) listIterator.next();
				// verifico se è una tipologia uguale
				if (vincoloPPE.getTipoConfronto() != 0 
							|| !GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori()))
						continue;				

				eliminaVincoliAnaloghiUguaglianza(vincoloPPE, listVincoloPPE);
				
			} // for analisi vincoli
		} // if listVincoloPPE esiste

		return listVincoloPPE;
	}

	/***
	 * Analizza i vincoli di tipo maggiore uguale e minore uguale eliminando
	 * quelli inutili
	 * 
	 * @param listaVincoli
	 * @return la lista dei vincoli compattata
	 */
	public static List<VincoloPPE> compattaVincoliMaggioreMinore(List<? extends VincoloType> listaVincoli) {

		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		VincoloPPE vincoloPPE, vincoloPPECorrente;
		List<VincoloPPE> listaVincoliAnaloghiMinore, listaVincoliAnaloghiMaggiore;
		ListIterator<VincoloPPE> listIterator1, listIterator2;
		if (listVincoloPPE != null) {
			for (listIterator1 = listVincoloPPE.listIterator(); listIterator1.hasNext();) {
				vincoloPPE = (VincoloPPE) listIterator1.next();

				// verifico se è una tipologia minore o maggiore
				if (vincoloPPE.getTipoConfronto() == 1
						&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMinore = GestorePPEUtils.getVincoliAnaloghiMinore(vincoloPPE,
							listVincoloPPE);
					if (!listaVincoliAnaloghiMinore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMinore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = (VincoloPPE) listIterator2.next();
							// For an upper-bound constraint, the one with the higher limit is the
							// looser one, so it is removed when an analogous constraint has a
							// lower limit. Equal limits remove neither, so both stay.
							if (vincoloPPE.getLimite() > vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} else if (vincoloPPE.getTipoConfronto() == 2
						&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMaggiore = getVincoliAnaloghiMaggiore(vincoloPPE, listVincoloPPE);
					if (!listaVincoliAnaloghiMaggiore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMaggiore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = (VincoloPPE) listIterator2.next();
							// For a lower-bound constraint, the one with the lower limit is the
							// looser one and is removed. Equal limits keep both.
							if (vincoloPPE.getLimite() < vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} // if vincolo tipo maggior/minore uguale

			} // for ogni singolo vincoli

		} // se lista vincoli esistente

		return listVincoloPPE;
	}

	/***
	 * Analizza i vincoli di tipo maggiore uguale e minore uguale eliminando
	 * quelli inutili, escludendo i vincoli di tipo 1
	 * 
	 * @param listaVincoli
	 * @return la lista dei vincoli compattata
	 */
	public static List<VincoloPPE> compattaVincoliMaggioreMinoreNonCommerciali(List<? extends VincoloType> listaVincoli) {
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		VincoloPPE vincoloPPE, vincoloPPECorrente;
		List<VincoloPPE> listaVincoliAnaloghiMinore, listaVincoliAnaloghiMaggiore;
		ListIterator<VincoloPPE> listIterator1, listIterator2;
		if (listVincoloPPE != null) {
			for (listIterator1 = listVincoloPPE.listIterator(); listIterator1.hasNext();) {
				vincoloPPE = (VincoloPPE) listIterator1.next();

				// verifico se è una tipologia minore o maggiore
				if (vincoloPPE.getTipoVincolo() != 1
							&& vincoloPPE.getTipoConfronto() == 1
							&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMinore = GestorePPEUtils.getVincoliAnaloghiMinore(vincoloPPE,
							listVincoloPPE);
					if (!listaVincoliAnaloghiMinore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMinore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = (VincoloPPE) listIterator2.next();
							if (vincoloPPE.getTipoVincolo() != 1
									&& vincoloPPE.getLimite() > vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} else if (vincoloPPE.getTipoVincolo() != 1
							&& vincoloPPE.getTipoConfronto() == 2
							&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMaggiore = getVincoliAnaloghiMaggiore(vincoloPPE, listVincoloPPE);
					if (!listaVincoliAnaloghiMaggiore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMaggiore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = (VincoloPPE) listIterator2.next();
							if (vincoloPPE.getTipoVincolo() != 1
									&& vincoloPPE.getLimite() < vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} // if vincolo tipo maggior/minore uguale

			} // for ogni singolo vincoli

		} // se lista vincoli esistente

		return listVincoloPPE;
	}

	
	
	/**
	 * Saldo-by-saldo CTV difference between picking and original, keyed by the complete code of
	 * the picking saldo.
	 */
	private static PtfIsr determinaPtfDelta(PtfIsr ptfPicking, PtfIsr ptfOriginale) {
		if (ptfPicking == null || ptfOriginale == null)
			return null;
		
		PtfIsr ptfDelta = new PtfIsr();
		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		List<Saldo> saldiOriginali = ptfOriginale.getSaldi();
		
		// Null saldi lists give an empty delta portfolio, not null. Only null portfolios give
		// null.
		if (saldiPicking == null || saldiOriginali == null)
			return ptfDelta;
		
		// differenza di CTV saldo per saldo
		for (int i=0; i<saldiPicking.size(); i++) {
			String codice = ((SaldoSuitability)saldiPicking.get(i)).getCodiceCompleto();
			double ctvPicking = ((SaldoSuitability)saldiPicking.get(i)).getCtv();
			// Saldi are paired by position, so the original portfolio must list at least as many
			// saldi as picking, in the same order. The delta can be negative: 1000 in picking
			// against 1500 originally gives -500.
			double ctvOriginale = ((SaldoSuitability)saldiOriginali.get(i)).getCtv();
			double ctvDelta = ctvPicking - ctvOriginale;
			
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvDelta, 0, 0, null, null);
			ptfDelta.add(saldo);
		}
		
		return ptfDelta;
	}

}
