package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE52;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CTEVdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.ConRCdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoCritiche52;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.MvarpDecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Critical positions algorithm. It builds the test portfolio, runs the adherence and suitability
 * checks on it, and picks the titles to report. It then writes one TitoloPosizioniCritiche for
 * each held title that has product parameters.
 */
public class AlgoritmoPosizioniCritiche52 extends AlgoritmoPosizioniCriticheAbstract {
	
	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPosizioniCritiche52.class);

	
	/**
	 * The order of steps matters. The allocations and the test portfolio must exist before the
	 * checks read them. Both checks add to the adverse-control counter that the selection quotas
	 * use. gestisciPosizioniCritiche runs last because its flags read the lists that the selection
	 * builds.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		
		// prendo la richiesta dal messaggio
		Richiesta55 richiesta55 = (Richiesta55)messaggio.getRichiesta();
		
		//ricerca Ptf Modello 
		richiesta55.setPtfModello( 
				GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));

//		creo AA per Ptf in essere
		AssetAllocation assetAllocationPtfT = 						
			GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(
							determinaPtfTestAd(richiesta55));
//		creo AA per PtfModello
		AssetAllocation assetAllocationPtfModello = 
			GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(
								richiesta55.getPtfModello());
			
		// Both allocations must be stored before gestisciControlloAderenza, which reads them back
		// from the request to compute adherence.
		richiesta55.setAssetAllocationPtfOld(assetAllocationPtfT);
		richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello);
		
//		###########################################################
//		ricereo recuperoPosizioniCritiche (espressi in percentuale)
//		###########################################################

		// -----------------------------------------------------------------------------
		// creo il PtfTest come Ptf in proiezione = plus tutte le condizioni critiche
		// -----------------------------------------------------------------------------
		
		// recupero il Ptf test addizionando tutti i titoli con condizione critica
		richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		
		// creo l'asset allocation del portafoglio test (=Ptf proiezione + posizioni critiche)
		AssetAllocation assetAllocationPtfTest = 	
			GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(
					richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
		// The test allocation is stored before determinaPtfTestPosizioniCritiche, which builds the
		// per-title info map that all later checks look titles up in.
		richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);
		
		// ricerco i valori posizioni critiche descritte nelle classi
		// "InfoTitoloPosizioniCritiche" e "InfoTitoliPosizioniCritiche"
		richiesta55.determinaPtfTestPosizioniCritiche();
		
		richiesta55.stampaPtfTestPosizioniCritiche();
		
//		#########################################
//		ricerca controllo aderenza ai massimi WM
//		#########################################
		gestisciControlloAderenza(richiesta55);
		
//		##################################################
//		ricerca adeguatezza per i controlli di suitability
//		##################################################
		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);
		
//		#############################################################
//		scelgo i titoli critici da segnalare in base ai controlli 
//		posizioni critiche e in base ai controlli Adeguatezza/PAC
//		############################################################
		gestisciSceltaTitoli(richiesta55);
		
//		#################################
//		ricerca posizioni critiche base 0
//		#################################
		gestisciPosizioniCritiche(richiesta55);
	}

	/*
	 * Gestione scelta titoli per i controlli: adeguatezza, aderenza, liquidabilità
	 */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55) {
		
		// The order matters. Market risk fills the final list first. Adherence and liquidity then
		// skip themselves on any overlap, and adherence reduces its quota by the list size. Credit
		// risk runs last, so its duplicate check covers every earlier pick.
		gestisciSceltaTitoliPerRischioMercato(richiesta55);
		
		gestisciSceltaTitoliPerAderenza(richiesta55);
		
		gestisciSceltaTitoliPerLiquidabilita(richiesta55);
		
		gestisciSceltaTitoliPerRischioCredito(richiesta55);
		
	}

	/*
	 * Gestione scelta titoli per rischio mercato in base al numero di Controlli Di Adeguatezza/PAC con esito avverso
	 * Scelgo i primi max(1, min(Q-1, N-1)) titoli con MVaRp piu' alte partendo dalla piu' alta
	 */
	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55) {
		
//		estraggo la lista dei titoli in segnalazione per rischio mercato
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioMercato = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		if (listaPosizioniCritichePerRischioMercato.isEmpty()) return;
		
		// estraggo quanti controlli sono in esito avverso
		int Q = richiesta55.getNumeroControlliInadeguati();
		// Q already includes one count for a failed adherence check plus every adverse suitability
		// check. For example, Q = 3 and N = 5 give h = max(1, min(2, 4)) = 2. Q of 0 or 1 still
		// gives h = 1.
		int N = richiesta55.getNumeroTitoliDaAnalizzare();
		// determino il numero di titoli da estrarre dalla lista dei titoli per rischio mercato
		int h = Math.max(1, Math.min((Q - 1), (N - 1)));
		
		int numTitoli = 0;
		
		Iterator<InfoTitoloPosizioniCritiche> iterator = listaPosizioniCritichePerRischioMercato.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			// The limit is checked before adding, so at most h titles are added. When the list is
			// longer, the title logged at the break is not added. The list is sorted by descending
			// MVaRp, so the h highest are taken.
			if (numTitoli == h) break;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCritiche);
			numTitoli++;
		}
		
	}

	/*
	 * Gestione scelta titoli aderenza in base al numero di Controlli Di Adeguatezza/PAC con esito avverso
	 * Dalla lista listaInfoTitoloPosizioniCriticheDaSegnalareFinale ho m titoli gia' esposti
	 * Scelgo percio' i primi max(min(q, t) - max(m, 1), 1) titoli con CtE% piu' alte partendo dalla piu' alta
	 */
	private void gestisciSceltaTitoliPerAderenza(Richiesta55 richiesta55) {
		
		// recupero la lista delle posizioni critiche per aderenza
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerAderenza = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		if (listaPosizioniCritichePerAderenza.isEmpty()) return;
		
		// aggiorno la lista dalle posizioni critiche finali da segnalare
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritiche_Finale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		
		// controllo se uno dei titoli delle posizioni critiche per aderenza è già stato esposto tra i titoli esposti nella lista finale
		if (listaPosizioniCritiche_Finale != null && !listaPosizioniCritiche_Finale.isEmpty()) {
			// If any adherence candidate is already on the final list, the whole adherence step is
			// skipped, not just the overlapping title. Because market risk runs first, its picks
			// decide this.
			if (isAlmenoUnTitoloInLista(listaPosizioniCritichePerAderenza, listaPosizioniCritiche_Finale)) 
				return;
		}
		
		// ricerco quanti controlli sono in esito avverso e quanti titoli sono stati analizzati
		int q = richiesta55.getNumeroControlliInadeguati();
		int t = richiesta55.getNumeroTitoliDaAnalizzare();
		
		// #titoli già esposti 
		int tmp = listaPosizioniCritiche_Finale.size();
	
		// Titles already on the final list reduce the quota, and at least one is subtracted even
		// when none are listed. For example, q = 4, t = 6 with 2 already listed give w = max(4 -
		// 2, 1) = 2. With none listed, w = 4 - 1 = 3. The result is never below 1.
		int w = Math.max(Math.min(q, t) - Math.max(tmp, 1), 1);
		
		int numTitoli = 0;
		
		Iterator iterator = listaPosizioniCritichePerAderenza.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = (InfoTitoloPosizioniCritiche) iterator.next();
			LOGGER.debug("Posizione critica per aderenza: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			if (numTitoli == w) break;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCritiche);
			numTitoli++;
		}
		
	}

	/*
	 * Gestione scelta titoli liquidabilità in base al numero di Controlli Di Adeguatezza/PAC con esito avverso
	 * Dalla lista popolata dal metodo gestisciControlloLiquidabilita, 
	 * scelgo i titoli in bucket fallito con ctv% minore
	 */
	private void gestisciSceltaTitoliPerLiquidabilita(Richiesta55 richiesta55) {
		
		// recupero la lista dei titoli in segnalazione per liquidabilità contenente il bucket fallito con i suoi titoli e successivi
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerLiquidabilita = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita();
		if (listaPosizioniCritichePerLiquidabilita.isEmpty()) return;

		// controllo se almeno uno dei titoli in segnalazione per liquidabilità è già stato esposto tra i titoli esposti nella lista finale
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritiche_Finale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		if (listaPosizioniCritiche_Finale != null && !listaPosizioniCritiche_Finale.isEmpty()) {
			// This follows the same rule as adherence: any overlap with the final list skips the
			// liquidity step entirely.
			if (isAlmenoUnTitoloInLista(listaPosizioniCritichePerLiquidabilita, listaPosizioniCritiche_Finale)) 
				return;
		}
		
		// l'ordinamento per ctv% è stato fatto all'interno del metodo gestisciControlloLiquidabilita
		
		Iterator iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().iterator();
		// This loop only logs. Exactly one title is added below: the first of the list. The early
		// return above guarantees it exists, and it has the lowest ctv because of the ascending
		// sort in gestisciControlloLiquidabilita.
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = (InfoTitoloPosizioniCritiche) iterator.next();			
			LOGGER.debug("Posizione critica per liquidabilita: " + infoTitoloPosizioniCritiche.getCodiceCompleto());			
		}
		
		// aggiungo il primo titolo dei titoli con ctv% minori del bucket fallito
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(listaPosizioniCritichePerLiquidabilita.get(0));
		
	}
	
	/*
	 * Gestione scelta titoli per rischio di credito:
	 * si scelgono dalla lista i conTitoli in segnalazione per rischioCredito 
	 * 
	 */
	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta55) {
		
		// recupero la lista dei conTitoli in segnalazione per rischio credito
		List<InfoTitoloPosizioniCritiche> ListaInfoTitoloPosizioniCritiche_DaSegnalare_ConRC = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		if (ListaInfoTitoloPosizioniCritiche_DaSegnalare_ConRC.isEmpty()) return;
		
		// inserisco tutti i titoli con condizione critica di rischio credito
		Iterator iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = (InfoTitoloPosizioniCritiche) iterator.next();
			LOGGER.debug("Posizione critica RC: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			
			// controllo se il titolo è gia stato inserito tra le posizioni critiche da segnalare
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			// Credit titles are not capped. Every one is added unless a title with the same
			// codiceCompleto is already on the final list.
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
			}
		}
	}

	/*
	 *  
	 * **************************************
	 *  GESTIONE CONTROLLO DI ADERENZA AI MASSIMI WM
	 * **************************************
	 * 
	 *  VERIFICO L'ADERENZA DEL PTF IN ESSERE RISPETTO AL PTF MODELLO
	 *  
	 */
	 
	private void gestisciControlloAderenza(Richiesta55 richiesta55) throws RiskEngineException {
		// determino la soglia per l'aderenza
		richiesta55.determinaSogliaAderenza(null);

		// calcolo l'aderenza del ptf in essere rispetto al ptf modello
		double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza55(
				richiesta55.getAssetAllocationPtfOld(), richiesta55.getAssetAllocationPtfModello(),2);
		
		// A failed adherence check adds one to the same counter that gestisciControlliSuitability
		// increases later. The total feeds the quotas in gestisciSceltaTitoli.
		if (aderenza < richiesta55.getMinAderenza()) {
			// incremento il numero di controlli in esito avverso
			richiesta55.setNumeroControlliInadeguati(
					richiesta55.getNumeroControlliInadeguati() + 1);
			
//			popola lista dei titoli che hanno superato la soglia di aderenza
			
//			cicla sui saldi del ptf in essere
			Iterator iterator = richiesta55.getPtfInEssere().getSaldi().iterator();
			while (iterator.hasNext()) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche 
					= richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
				if (infoTitoloPosizioniCritiche == null) continue;				
				// The negated test skips zero, negative and NaN contributions alike.
				if(!(infoTitoloPosizioniCritiche.getCTev()>0)) continue;// aggiungo il titolo solo se il contributo della tracking errore variance è > 0				
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza().add(infoTitoloPosizioniCritiche);
			}
			
			// The list is sorted by descending CTev, so the adherence selection takes the largest
			// contributions first.
			Collections.sort(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza(), new CTEVdecrescenteTitoliPosizioniCriticheComparator());			
		} 
	}
	
	/*
	 * **************************************
	 *  GESTIONE CONTROLLO DI ADEGUATEZZA/PAC
	 * **************************************
	 * 
	 *  ESEGUO IL CONTROLLO DI ADEGUATEZZA/PAC PER IL PORTAFOGLIO TEST 
	 */
	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {

		// prendo dalla richiesta il ptfOriginale, quello delta e quello somma precedentemente
		// calcolati per il ptfTest
		PtfIsr ptfOriginale = richiesta55.getPtfOrigTestPosizioniCritiche();
		PtfIsr ptfDelta = richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

		// The request's portfolios are replaced with the test ones, so processaRichiesta31 runs on
		// the test portfolio through this same request object. Esito and risultatiControlli are
		// then read back from richiesta55.
		richiesta55.setPtfOriginale(ptfOriginale);
		richiesta55.setPtfDelta(ptfDelta);
		richiesta55.setPtf(ptfSomma);

		// creo il messaggio per la richiesta 31
		Messaggio messaggio = new Messaggio();
		// A new message wraps the same request, so everything processaRichiesta31 writes lands on
		// richiesta55.
		messaggio.setRichiesta(richiesta55);
		
		// lancio il processo della richiesta 31
		processaRichiesta31(messaggio);
				
		// controllo gli esiti dei controlli di suitability e aderenza
		// e se ci sono controlli con esito avverso aggiorno la lista
		// delle posizioni critiche per segnalare
		gestisciControlliSuitability(richiesta55);
	}
		
	/* 
	 * *******************************************************
	 * SE IL CONTROLLO DI ADEGUATEZZA HA DATO ESITO AVVERSO
	 * *******************************************************
	 * 
	 * CONTROLLO GLI ESITI DEI CONTROLLI DI SUITABILITY E AGGIUNGO I TITOLI CON
	 * CONDIZIONE CRITICA DI RISCHIO MERCATO ALLA LISTA DEI TITOLI PER LA SEGNALAZIONE
	 */ 
	private void gestisciControlliSuitability(Richiesta55 richiesta55) throws RiskEngineException {
		
		// esito 2 = avverso
		if (richiesta55.getEsito() == 2) {
			//tra i controlli eseguiti cerco i controlli con esito avverso
			int numeroContSuitInadeguati = 0;
			Iterator iterator = richiesta55.getRisultatiControlli().iterator();
			while (iterator.hasNext()) {
				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator.next();
				// Every adverse control is counted, including codes that none of the branches
				// below handle. Codes are compared ignoring case.
				if (risContComp.getRisultatoComplessivo().getEsito() == 2) {
					// incremento in numero di controlli di adeguatezza in esito avverso
					numeroContSuitInadeguati++;
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL_52")) {
						//gestisco controllo di rischio mercato
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					} else if (risContComp.getCodice().equalsIgnoreCase("TMDMIGL_52")) {
						//gestisco controllo di liquidabilità
						gestisciControlloLiquidabilita(richiesta55, risContComp);
					} else if (risContComp.getCodice().equalsIgnoreCase("RCMIGL_52")) {
						//gestisco controllo rischio di credito
						gestisciControlloRischioCredito(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					}
				}
			}
			
//			aggiorno il numero di controlli di adeguatezza in esito avverso
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + numeroContSuitInadeguati);
		}
	}

	/*
	 *  =====================================
	 *  FUNZIONI PER LA GESTIONE DEI CONTROLLI
	 *  =====================================
	 */
	
	/*
	 * GESTISCO CONTROLLO DI RISCHIO MERCATO
	 * 
	 * Popolo la lista dei titoli in segnalazione per rischio mercato
	 * prendendo i titoli che non sono in soglia di rischio mercato
	 */
	private void gestisciControlloRischioMercato(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		
		// With no per-title results, every title of the sum test portfolio is a candidate. Either
		// way, only titles outside the market risk threshold are added, and the list is then
		// sorted by descending MVaRp for the selection.
		if (controlliPerTitoloNonAdeguatiMap != null && !controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()) {
			Iterator iteratorME = controlliPerTitoloNonAdeguatiMap.keySet().iterator();
			while (iteratorME.hasNext()) {
				// recupero il titolo con condizione RM
				String codiceTitolo = (String) iteratorME.next();
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche 
					= richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				if (infoTitoloPosizioniCritiche == null) continue;
				
				// aggiungo il titolo alla lista solo se non è in soglia RM
				if (!infoTitoloPosizioniCritiche.isInSogliaRischioMercato()) {
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato().add(infoTitoloPosizioniCritiche);
				}
 				
			}
			
			
		} else {
			
			// prendo dal ptf somma i titoli

			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			
			Iterator iteratorMC = ptfSomma.getSaldi().iterator();
			while (iteratorMC.hasNext()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) iteratorMC.next();

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche 
					= richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if (infoTitoloPosizioniCritiche == null) continue;

				// aggiungo il titolo alla lista solo se non è in soglia RM
				if (!infoTitoloPosizioniCritiche.isInSogliaRischioMercato()) {
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato().add(infoTitoloPosizioniCritiche);
				}
			}
		}
		
		// ordino la lista per i titoli per MVARp che si vanno a segnalare per valore descrescente
		Collections.sort(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato(), new MvarpDecrescenteTitoliPosizioniCriticheComparator());
	}
	
	/*
	 * GESTISCO CONTROLLO DI RISCHIO DI CREDITO
	 * 
	 * Popolo la lista dei titoli con condizione critica di rischio credito
	 * prendendo i titoli che non sono in soglia di rischio credito
	 */
	private void gestisciControlloRischioCredito(Richiesta55 richiesta55, 
			Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		
		// This uses the same fallback as market risk. With no per-title results, every title of
		// the sum test portfolio is checked against the credit threshold before the list is sorted
		// by descending conRC.
		if (controlliPerTitoloNonAdeguatiMap != null && !controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()) {
			Iterator iteratorRC = controlliPerTitoloNonAdeguatiMap.keySet().iterator();
			while (iteratorRC.hasNext()) {
				// recupero il titolo con condizione RC
				String codiceTitolo = (String) iteratorRC.next();
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche 
					= richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				if (infoTitoloPosizioniCritiche == null) continue;
				
				// aggiungo il titolo alla lista solo se non è in soglia di rischio credito
				if (!infoTitoloPosizioniCritiche.isInSogliaRischioCredito()) {
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito().add(infoTitoloPosizioniCritiche);
				}
				
			}
			
		} else {
				// prendo dal ptf somma i titoli
				PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
				
				Iterator iteratorMC = ptfSomma.getSaldi().iterator();
				while (iteratorMC.hasNext()) {
					SaldoSuitability saldoPtfSomma = (SaldoSuitability) iteratorMC.next();

					InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche 
						= richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
					if (infoTitoloPosizioniCritiche == null) continue;

					// aggiungo il titolo alla lista solo se non è in soglia di rischio credito
					if (!infoTitoloPosizioniCritiche.isInSogliaRischioCredito()) {
						richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito().add(infoTitoloPosizioniCritiche);
					}
				}

		}
		
		// ordino la lista per i titoli da segnalare per conRC in ordine decrescente
		Collections.sort(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito(), new ConRCdecrescenteTitoliPosizioniCriticheComparator());
	}
	
	/* 
	 * GESTISCO IL CONTROLLO DI LIQUIDABILITA'
	 * 
	 * Popolo la lista dei titoli in segnalazione per liquidabilità
	 * con bucket fallito >=1
	 * con titoli del bucket fallito e successivi
	 * con titoli ordinati in maniera crescente del valore del ctv
	 */
	private void gestisciControlloLiquidabilita(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp) {
		
//		recupero la lista dei titoli del/dei bucket interessati	
		List<SaldoSuitability> saldiBucketFallitoConSuccessivi = (List<SaldoSuitability>) risContComp.getGenericData();
		
		// This sorts in place the list held by the control result, so its order changes for any
		// later reader. The generic data must be a list of SaldoSuitability, or the cast fails
		// when it is iterated.
		ordinaListaSaldiPerCtvCrescente(saldiBucketFallitoConSuccessivi);
		Iterator iteratorBfCs = saldiBucketFallitoConSuccessivi.iterator();
		while (iteratorBfCs.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iteratorBfCs.next();
			LOGGER.debug("Titolo in Bucket fallito o successivi: " + saldo.getCodiceCompleto() );
		}
		
//		recupero i titoli del bucket fallito e successivi che stanno anche nello stesso ptf origTest
		Iterator iterator = saldiBucketFallitoConSuccessivi.iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche 
				= richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
			// Titles without an entry in the info map are dropped, so the liquidity list keeps the
			// ascending ctv order of the remaining ones.
			if (infoTitoloPosizioniCritiche == null) continue;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().add(infoTitoloPosizioniCritiche);
		}
	}
	
	/*
	 * GESTISCO LA DETERMINAZIONE DI TUTTE LE CONDIZIONI CRITICHE
	 * 
	 * 
	 * HP: in questa parte, la lista delle posizioni critiche da segnalare, gia dovrebbe essere stata popolata 
	 * 
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {

		//cicla sui titoli del ptf in essere
		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();
		Iterator iterator = ptfInEssere.getSaldi().iterator();
		while (iterator.hasNext()) {
			
			// recupero il titolo i-esimo
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iterator.next();
			
			//determina infoCritiche
			ParametriProdotto pp = ((GestoreProdottiPPE52)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldoPtfInEssere.getCodiceCompleto());
			// Titles of the current portfolio without product parameters get no entry in the
			// critical positions portfolio.
			if(pp!=null){
				InfoCritiche infoCritiche = new InfoCritiche52(richiesta55, pp, saldoPtfInEssere);
//				popola la lista dei titoli con tutte le condizioni critiche
//				(con crit = dati in input, blackList, whiteList, etc...)
				aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), infoCritiche);
			}
			
		}
		
	}
	/*
	 * AGGIORNO LA LISTA DELLE POSIZIONI CRITICHE
	 */
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55, String codiceCompleto, 
			InfoCritiche infoCritiche) {
		
		// creo un nuovo oggetto titoloPosizioniCritiche
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);
		
		//codiceAttributo = (TBB), (TWB), (PAC) bloccati a 0
		
		
// 		flag blacklist fisso a 0
		String codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue();
		// Blacklist, whitelist and PAC flags are always 0 here. Only the illiquid, default and
		// critical flags depend on the data. Attributes are appended in a fixed order.
		String valoreAttributo =PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
				
//		flag whitelist fisso a 0
		codiceAttributo = PPEVariablesI.FLAG_WHITE_LIST.getValue();
		valoreAttributo =PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
//		flag PAC fisso a 0
		codiceAttributo = PPEVariablesI.FLAG_PAC.getValue();
		valoreAttributo = PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
//		flag illiquido recuperato da InfoCritiche
		codiceAttributo = PPEVariablesI.FLAG_ILLIQUIDO.getValue();
		valoreAttributo = infoCritiche.isTitoloIlliquido() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
//		flag default recuperato da InfoCritiche
		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		// The default flag takes the keep or sell value, never the 0/1 flag values.
		valoreAttributo = infoCritiche.isTitoloMantieniDefault() ? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue() : PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
//		flag critico verifico se il titolo sta nella lista dei titoli critici esposti
		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		valoreAttributo = this.isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) 
			? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		// The critical flag is kept apart because valoreAttributo is reused below. Each per-cause
		// flag is 1 only when the title is on that cause's list and also on the final list, so a
		// title listed for a cause but not chosen reports 0 there.
		String valoreAttributoFlagCritico = valoreAttributo;
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

// 		flag critico per Rischio Mercato 
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue();		
		valoreAttributo = this.isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato()) 
			&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
//		 flag critico per rischioi credito
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO.getValue();		
		valoreAttributo = this.isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()) 
		&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
			? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
//		 flag critico per liquidabilita
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_HP.getValue();		
		// FLAG_CRITICO_HP is driven by the liquidity list.
		valoreAttributo = this.isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita()) 
			&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
//		 flag critico per aderenza
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ADERENZA.getValue();		
		valoreAttributo = this.isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza()) 
			&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
			 	? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
// 		aggiungo l'info al portafoglio posizioni critiche
		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);
		
	}

}
