/*
 * Decides which positions of the client's current portfolio to flag as critical, and builds the
 * output portfolio with a set of flags for each position. execute first builds the model
 * portfolio, the needs-based target, and the asset allocations of the current, model and test
 * portfolios. It then runs an adherence check and the suitability controls, which fill one
 * candidate list for each failure type (adherence, market risk, liquidity, concentration) and add
 * to the count of failed controls. gestisciSceltaTitoli uses that count to move a limited number
 * of candidates into the final list. gestisciPosizioniCritiche then writes one flagged entry per
 * position. All state is carried on the Richiesta55 object, so the call order in execute must be
 * kept.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.factory.InfoCriticheFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CTEVdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.MvarpDecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogliBisogno;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo6;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Default algorithm for the "Posizioni critiche" endpoint.
 *
 */
public class AlgoritmoPosizioniCriticheDefault extends AlgoritmoPosizioniCriticheAbstract {

	/**
	 * Only used to log each candidate position at debug level while lists are scanned.
	 */
	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPosizioniCriticheDefault.class);

	/**
	 * Executes the   PPE default algorithm
	 * @param messaggio the request message
	 * @throws RiskEngineException in case of error
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {

		// The request must be a Richiesta55; any other request type fails here with a
		// ClassCastException.
		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();

		GestorePPEUtils.determinaVersioneNonCumulataPercHpBucketCliente(richiesta55);

		// Sets the model portfolio read at 66. gestisciControlloAderenza sets it again unless
		// skipped, but the model asset allocation built at 70 keeps this first value.
		richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));
				
		richiesta55.setPtfTargetBisogniDeterminato(GestorePortafogliBisogno.getInstance().determinaPtfTargetBisogni(richiesta55));		
		
		PortafoglioModelloPPE ptfModello = richiesta55.getPtfModello();
		
		// Both allocations are stored on the request at 72-74 because getAderenza55 in
		// gestisciControlloAderenza reads them from there rather than from these locals.
		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta55.getPtfInEssere());
		
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		richiesta55.setAssetAllocationPtfOld(assetAllocationPtfOld);
		
		richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello);
		
		// Must run before 78, which reads the test portfolio this call prepares.
		richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		
		AssetAllocation assetAllocationPtfTest = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
		
		richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);
		
		// Runs before gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche, which
		// reads the original, delta and sum test portfolios from the request.
		richiesta55.determinaPtfTestPosizioniCritiche();		

		// Adherence runs first so that its failure is counted in getNumeroControlliInadeguati
		// before the suitability failures are added and before the selection step uses the total.
		gestisciControlloAderenza(richiesta55);

		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);
		
		// Selection needs the candidate lists and the failure count filled by the two previous
		// calls, and gestisciPosizioniCritiche needs the final list selection produces.
		gestisciSceltaTitoli(richiesta55);

		gestisciPosizioniCritiche(richiesta55);
		
	}
	
	/**
	 * Determina se ci sono emittenti da non considerare in controllo di concentrazione sulla base della
	 * lista di titoli per cui segnalare la posizione critica per controllo di concentrazione
	 * 
	 * @param richiesta55
	 * @param listaInfoTitoloPosizioniCriticheDaSegnalareFinale
	 */
	private void determinaEmittentiDaNonConsiderareInControlloConcentrazione(Richiesta55 richiesta55, List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale) {
		
		// With an empty or null final list the exempt-issuer set is left untouched.
		if (listaInfoTitoloPosizioniCriticheDaSegnalareFinale != null && !listaInfoTitoloPosizioniCriticheDaSegnalareFinale.isEmpty()) {
			// The loop walks a copy so it can remove issuers from the request's own set without
			// disturbing its iterator. An issuer stays exempt only if some credit-risk security
			// (getRischioCredito() == 1) in the final list has the same issuer code, compared
			// ignoring case. Example: set {A, B}, final list holds one credit security of issuer
			// "a": B is removed and A stays.
			Set<String> emittentiDaNonConsiderareInControlloConcentrazioneSet = new HashSet<>(richiesta55.getEmittentiDaNonConsiderareInControlloConcentrazioneSet());
			Iterator iterator = emittentiDaNonConsiderareInControlloConcentrazioneSet.iterator();
			while (iterator.hasNext()) {
				String emittente = (String) iterator.next();
				boolean titoloTrovato = false;
				ListIterator iteratorTitoli = listaInfoTitoloPosizioniCriticheDaSegnalareFinale.listIterator();
				while (iteratorTitoli.hasNext()) {
					InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = (InfoTitoloPosizioniCritiche) iteratorTitoli.next();
					// recupera i parametri catalogo associati all'oggetto
					ParametriCatalogo6 parametriCatalogo = (ParametriCatalogo6)GestoreSuitability.getInstance().getParametroCatalogo(infoTitoloPosizioniCritiche.getCodiceCatalogo());
					// verifica se uno dei titoli della lista di posizioni critiche è di credito e se ha lo stesso emittente di uno tra quelli restituiti dal controllo di concentrazione
					if (parametriCatalogo.getRischioCredito() == 1) {
						String codiceEmittente = parametriCatalogo.getCodiceemittente();
						if (codiceEmittente != null && codiceEmittente.equalsIgnoreCase(emittente)) {
							titoloTrovato = true;
							break;
						}
					}
				}
				// No credit-risk match was found for this issuer in the final list, so it will
				// again be checked for concentration in gestisciControlloConcentrazione.
				if (!titoloTrovato) {
					richiesta55.getEmittentiDaNonConsiderareInControlloConcentrazioneSet().remove(emittente);
				}
			}
			
		}
		
	}

	/**
	 * 
	 * main method for choosing bad titles
	 * 
	 */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55) {
			// Order matters. Market risk fills the final list first. Adherence and liquidity add
			// only when none of their candidates is already there. Concentration runs last because
			// its issuer filter reads the final list built so far.
			gestisciSceltaTitoliPerRischioMercato(richiesta55);
			gestisciSceltaTitoliPerAderenza(richiesta55);
			gestisciSceltaTitoliPerLiquidabilita(richiesta55);
			gestisciSceltaTitoliPerRischioConcentrazione(richiesta55);
	}
	
	/**
	 * Sceglie le posizioni critiche da segnalare in base a RM e alla logica
	 * 
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioMercato = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		if (listaPosizioniCritichePerRischioMercato.isEmpty()) {
			return;
		}
		
		// q is the number of failed controls (adherence plus suitability), and n is the number of
		// securities to analyse.
		int q = richiesta55.getNumeroControlliInadeguati();
		int n = richiesta55.getNumeroTitoliDaAnalizzare();
		// Market-risk quota: at least 1, otherwise one less than the smaller of q and n. Example:
		// q=3, n=5 gives min(2,4)=2, so two positions. With q=1, min(0,…)=0 and the floor gives 1.
		int h = Math.max(1, Math.min(q-1, n-1));
		int numTitoli = 0;
		Iterator<InfoTitoloPosizioniCritiche> iterator = listaPosizioniCritichePerRischioMercato.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			// The check comes before the add, so at most h candidates are taken. Because the list
			// is sorted by descending Mvarp, these are the top ones.
			if (numTitoli == h) break;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCritiche);
			numTitoli++;
		}
	}
	
	/**
	 * Main method for choosing bad titles because of Aderenza
	 * 
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerAderenza(Richiesta55 richiesta55) {

		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerAderenza = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		if (listaPosizioniCritichePerAderenza.isEmpty()) {
			return;
		}
		
		List<InfoTitoloPosizioniCritiche> listaPosizioniCriticheFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();

		// Adherence candidates are added only if the final list is empty or none of them is
		// already in it, as reported by isAlmenoUnTitoloInLista.
		if (listaPosizioniCriticheFinale == null || listaPosizioniCriticheFinale.isEmpty() || !isAlmenoUnTitoloInLista(listaPosizioniCritichePerAderenza, listaPosizioniCriticheFinale)) {	
			int q = richiesta55.getNumeroControlliInadeguati();
			int n = richiesta55.getNumeroTitoliDaAnalizzare();
			
			int listaFinaleSize = listaPosizioniCriticheFinale.size();
			// Quota: the smaller of q and n, minus the current final-list size (counted as at
			// least 1), floored at 1. Example: q=3, n=5, two already selected gives 3-2=1. With
			// q=4, n=4 and an empty list it gives 4-1=3.
			int t = Math.max(Math.min(q, n) - Math.max(listaFinaleSize, 1), 1);
					
			int numTitoli = 0;
			Iterator<InfoTitoloPosizioniCritiche> iterator = listaPosizioniCritichePerAderenza.iterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
				LOGGER.debug("Posizione critica per aderenza: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				// Candidates are sorted by descending C_TEV, so the first t with the highest C_TEV
				// are taken.
				if (numTitoli == t) break;
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCritiche);
				numTitoli++;
			}
		}	
	}
	
	/**
	 * Sceglie le posizioni critiche da segnalare in base a LIQ e alla logica
	 * 
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerLiquidabilita(Richiesta55 richiesta55) {

		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerLiquidabilita = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita();
		if (listaPosizioniCritichePerLiquidabilita.isEmpty()) {
			return;
		}
		
		List<InfoTitoloPosizioniCritiche> listaPosizioniCriticheFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();

		// Same gate as for adherence: liquidity adds only when none of its candidates is already
		// selected.
		if (listaPosizioniCriticheFinale == null || listaPosizioniCriticheFinale.isEmpty() || !isAlmenoUnTitoloInLista(listaPosizioniCritichePerLiquidabilita, listaPosizioniCriticheFinale)) {		
			// This loop only logs the candidates; it selects nothing.
			Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().iterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
				LOGGER.debug("Posizione critica per liquidabilita: " + infoTitoloPosizioniCritiche.getCodiceCompleto());	
			}
			
			// Only one liquidity position is ever added: the first in the order produced by
			// ordinaListaSaldiPerCtvCrescente.
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(listaPosizioniCritichePerLiquidabilita.get(0));
		}
	}
	
	/**
	 * Sceglie le posizioni critiche da segnalare in base a RC e alla logica
	 * 
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerRischioConcentrazione(Richiesta55 richiesta55) {

		// Concentration candidates are collected here, not during the suitability pass, because
		// the issuer exemption depends on the final list produced by the three earlier selections.
		gestisciControlloConcentrazione(richiesta55);
		
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioConcentrazione = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione();
		if (listaPosizioniCritichePerRischioConcentrazione.isEmpty()) {
			return;
		}

		Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			LOGGER.debug("Posizione critica per concentrazione: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			// Every concentration candidate is added unless its code is already in the final list.
			// This also drops repeats within the concentration list, which can hold the same
			// security more than once.
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
			}
		}
		
	}
	
	/**
	 * Verifica l'aderenza del portafoglio in essere al portafoglio modello e,
	 * se insufficiente, raccoglie i titoli da segnalare.
	 * 
	 * @param richiesta55
	 * @throws RiskEngineException
	 */
	private void gestisciControlloAderenza(Richiesta55 richiesta55) throws RiskEngineException {
		// Per i clienti 6.0 il controllo viene saltato se checkClProf è verificato
		boolean skClPf = Util.isCliente6() && GestoreSuitability.getInstance().checkClProf(richiesta55);
		
		if (skClPf) return;

		// Recomputes the model and needs targets already set in execute. The adherence below still
		// uses the model asset allocation stored in execute.
		richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));

		richiesta55.setPtfTargetBisogniDeterminato(GestorePortafogliBisogno.getInstance()
				.determinaPtfTargetBisogni(richiesta55));		
		
		// Determina se PtfInEssere vuoto e il DeltaInEssere vuoto:
		boolean pftOldVuotoOcc =  Util.isCliente6() && GestorePPEUtils.isPtfVuotoOcc(richiesta55.getPtfInEssere());
		boolean ptfDeltaVuotoOcc =  Util.isCliente6() && GestorePPEUtils.isPtfDeltaVuotoOcc(richiesta55.getPtfInEssereDelta());
		// Se solo uno tra ptfInEssere e deltaInEssere è vuoto, l'aderenza non viene passata alla determinazione della soglia
		boolean ptfOldVuotoOmonit = (pftOldVuotoOcc && !ptfDeltaVuotoOcc) || (!pftOldVuotoOcc && ptfDeltaVuotoOcc);
		
		
		// ADERENZA
		double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza55(
				richiesta55.getAssetAllocationPtfOld(), richiesta55.getAssetAllocationPtfModello(), 2);
		// Passes null to the threshold step when exactly one portfolio is empty, otherwise the
		// computed adherence. Example: current empty, delta not empty gives null; both empty gives
		// the value.
		Double ad = ptfOldVuotoOmonit ? null : aderenza;
		richiesta55.determinaSogliaAderenza(ad);
		
		// The comparison uses the raw adherence even when null was passed to
		// determinaSogliaAderenza, against the minimum read after that call.
		if (aderenza < richiesta55.getMinAderenza()) {
			// incrementa il numero di controlli inadeguati
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + 1);
			
			// Only positions of the current portfolio that have an info entry and a positive C_TEV
			// become adherence candidates.
			Iterator iterator = richiesta55.getPtfInEssere().getSaldi().iterator();
			while (iterator.hasNext()) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
				// se il titolo ha c_TEV positivo, lo aggiunge alla lista da segnalare
				if (infoTitoloPosizioniCritiche != null && infoTitoloPosizioniCritiche.getCTev() > 0) {
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza().add(infoTitoloPosizioniCritiche);
				}
			}
			
			// I titoli vengono ordinati in ordine decrescente secondo C_TEV
			Collections.sort(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza(), new CTEVdecrescenteTitoliPosizioniCriticheComparator());
			
		}
		
	}
	
	/**
	 * Applica il controllo di suitability ai portafogli test posizioni critiche.
	 * 
	 * @param richiesta55
	 * @throws RiskEngineException
	 */
	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		
		// Impostazione dei 3 portafogli Orig. Delta e Somma da sottoporre al controllo di Suitability:
		
		PtfIsr ptfOrig =  richiesta55.getPtfOrigTestPosizioniCritiche();
		// The request's working portfolios are overwritten with the three test portfolios, so that
		// the suitability run below evaluates them instead.
		PtfIsr ptfDelta =  richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma =  richiesta55.getPtfSommaTestPosizioniCritiche();
		richiesta55.setPtfOriginale(ptfOrig);
		richiesta55.setPtfDelta(ptfDelta);
		richiesta55.setPtf(ptfSomma);
		
		// The new message wraps the same request object, so results written by processaRichiesta31
		// land on richiesta55 and are read by gestisciControlliSuitability.
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta55);
		
		processaRichiesta31(messaggio);
		
		gestisciControlliSuitability(richiesta55);
		
	}
	
	/**
	 * Analizza i risultati dei controlli di suitability con esito inadeguato.
	 * 
	 * @param richiesta55
	 * @throws RiskEngineException
	 */
	private void gestisciControlliSuitability(Richiesta55 richiesta55) throws RiskEngineException {
		// verifica se l'esito complessivo è inadeguato
		if (richiesta55.getEsito() == 2) {
			int numeroContSuitInadeguati = 0;
			
			RisultatoControlloCompleto risContCompConcentrazione = null; // risultato controllo concentrazione;
			
			Iterator iterator = richiesta55.getRisultatiControlli().iterator();
			while (iterator.hasNext()) {
				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator.next();
				// Every control with outcome 2 is counted, including codes with no handler below.
				// Codes are compared ignoring case.
				if (risContComp.getRisultatoComplessivo().getEsito() == 2) {
					numeroContSuitInadeguati++;
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL_6")) {
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					} else if (risContComp.getCodice().equalsIgnoreCase("TMDMIGL_6")) {
						gestisciControlloLiquidabilita(richiesta55, risContComp);
					} else if (risContComp.getCodice().equalsIgnoreCase("RCONC_6")) {
						// The concentration result is only kept here; it is processed later by
						// gestisciControlloConcentrazione. If more than one matches, the last one
						// wins.
						risContCompConcentrazione = risContComp;
					}
				}
			}
			// Set only when found, so any earlier value on the request stays when no concentration
			// control failed.
			if (risContCompConcentrazione != null) richiesta55.setRisContCompConcentrazione(risContCompConcentrazione);
			// incrementa il numero di controlli inadeguati
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + numeroContSuitInadeguati);
		}
		
	}
	
	/**
	 * Raccoglie i titoli da segnalare per rischio di mercato.
	 * 
	 * @param richiesta55
	 * @param controlliPerTitoloNonAdeguatiMap
	 * @throws RiskEngineException
	 */
	private void gestisciControlloRischioMercato(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		
		// With no per-security failures, every position of the sum test portfolio outside the
		// market-risk threshold becomes a candidate.
		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()) {
			// Se non ci sono controlli per titolo non adeguati, si testa il PF somma
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				// si segnalano tutti i titoli del PF somma che sforano la soglia di rischio eccessivo
				if (infoTitoloPosizioniCritiche != null && !infoTitoloPosizioniCritiche.isInSogliaRischioMercato()) {
					
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato().add(infoTitoloPosizioniCritiche);
				}
			}
		} else {
			Iterator<String> iterator = controlliPerTitoloNonAdeguatiMap.keySet().iterator();
			while (iterator.hasNext()) {
				// Si segnalano tutti i titoli che hanno sforato la soglia di rischio, presi dalla mappa
				// dei controlli per titolo non adeguati della classe <tt>RisultatoControlloCompleto</tt>.
				String codiceTitolo = iterator.next();
				// Securities from the failure map that lack an info entry, or are within the
				// threshold, are skipped.
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				if (infoTitoloPosizioniCritiche != null && !infoTitoloPosizioniCritiche.isInSogliaRischioMercato()) richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato().add(infoTitoloPosizioniCritiche);		
			}
		}
		// Sorted by descending Mvarp so that gestisciSceltaTitoliPerRischioMercato takes the
		// riskiest first.
		Collections.sort(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato(), new MvarpDecrescenteTitoliPosizioniCriticheComparator());
		
	}
	
	/**
	 * Raccoglie i titoli da segnalare per liquidabilità.
	 * 
	 * @param richiesta55
	 * @param risContComp
	 */
	private void gestisciControlloLiquidabilita(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp) {
		
		@SuppressWarnings("unchecked")
		List<SaldoSuitability> saldiBucketFallitoConSuccessivi = (List<SaldoSuitability>) risContComp.getGenericData();
		// The list is ordered before the scan, so the liquidity candidates follow the order set by
		// ordinaListaSaldiPerCtvCrescente.
		ordinaListaSaldiPerCtvCrescente(saldiBucketFallitoConSuccessivi);
		
		// Logging only; the candidates are gathered by the second loop.
		Iterator<SaldoSuitability> iterator = saldiBucketFallitoConSuccessivi.iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = iterator.next();
			LOGGER.debug("Titolo in Bucket fallito o successivi: " + saldo.getCodiceCompleto());
		}
		
		// Si segnalano tutti i titoli che appartengono al bucket che ha fallito e ai bucket successivi,
		// nell'ordine di controvalore crescente.
		boolean primoSaldo = true;
		Iterator<SaldoSuitability> iteratorSaldi = saldiBucketFallitoConSuccessivi.iterator();
		while (iteratorSaldi.hasNext()) {
			SaldoSuitability saldo = iteratorSaldi.next();
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
			// Balances without an info entry are skipped. All others are added, in the sorted
			// order.
			if (infoTitoloPosizioniCritiche != null) {
				if (primoSaldo) {
					primoSaldo = false;
				}
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().add(infoTitoloPosizioniCritiche);
			}
		}
	}
	
	/**
	 * Raccoglie i titoli da segnalare per rischio di concentrazione.
	 * 
	 * @param richiesta55
	 */
	private void gestisciControlloConcentrazione(Richiesta55 richiesta55) {
		
		RisultatoControlloCompleto risContComp = richiesta55.getRisContCompConcentrazione();
		
		// With no failed concentration control nothing is collected, and the concentration
		// selection returns at its empty-list check.
		if (risContComp == null) return;
				
		// Prunes the exempt-issuer set against the final list as it stands after the market-risk,
		// adherence and liquidity selections.
		determinaEmittentiDaNonConsiderareInControlloConcentrazione(richiesta55, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale());
		
		@SuppressWarnings("unchecked")
		Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> mappaEmittenti = (Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>>) risContComp.getGenericData();
		
		// Iterates over a copy of the keys so exempt issuers can be removed from the map itself.
		// This removal changes the map held by the control result.
		Set<String> emittentiSet = new HashSet<>(mappaEmittenti.keySet());
		Iterator iterator = emittentiSet.iterator();
		while (iterator.hasNext()) {
			String emittente = (String) iterator.next();
			if (richiesta55.getEmittentiDaNonConsiderareInControlloConcentrazioneSet().contains(emittente)) {
				mappaEmittenti.remove(emittente);
			}
		}
		
		Collection<Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> collMappe = mappaEmittenti.values();
		
		Iterator<Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> iteratorMappe = collMappe.iterator();
		while (iteratorMappe.hasNext()) {
			Map<SogliaConcentrazioneKey, List<SaldoSuitability>> mappaSoglie = iteratorMappe.next();
			
			Collection<List<SaldoSuitability>> collListe = mappaSoglie.values();
			
			Iterator<List<SaldoSuitability>> iteratorListe = collListe.iterator();
			while (iteratorListe.hasNext()) {
				List<SaldoSuitability> list = iteratorListe.next();
				
				// per ogni lista si segnala solo il primo titolo presente tra le info posizioni critiche
				Iterator<SaldoSuitability> iteratorSaldi = list.iterator();
				while (iteratorSaldi.hasNext()) {
					SaldoSuitability saldo = iteratorSaldi.next();
					InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
					if (infoTitoloPosizioniCritiche != null) {
						richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().add( infoTitoloPosizioniCritiche);
						break;
					}
					
				}
				
			}
			
		}
	}
	
	/**
	 * Costruisce il portafoglio delle posizioni critiche a partire dai saldi del portafoglio in essere.
	 * 
	 * @param richiesta55
	 * @throws RiskEngineException 
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		
		// analizza i saldi del ptf in essere
		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();
		
		// Every current position whose catalogue code has product parameters gets an output entry;
		// positions without parameters are left out.
		for (Object saldoObject : ptfInEssere.getSaldi()) {
			
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObject;

			ParametriProdotto pp  = GestoreProdottiPPE.getInstance().getParametriProdotto(saldoPtfInEssere.getCodiceCatalogo());
			
			if (pp != null) {
				// Builds the per-position data (list membership, liquidity class and so on) that
				// aggregaListaPosizioniCritiche turns into attributes.
				InfoCritiche infoCritiche = InfoCriticheFactory.getInstance().getInfoCritichePPE(richiesta55, pp, saldoPtfInEssere);
				aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), infoCritiche);		
			}
			
		}

	}

	
	/**
	 * Aggiunge il titolo con i suoi attributi al portafoglio delle posizioni critiche.
	 * 
	 * @param richiesta55
	 * @param codiceCompleto
	 * @param infoCritiche
	 */
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55, String codiceCompleto,	InfoCritiche infoCritiche) {
		// One entry per position, holding an ordered list of code/value attributes.
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		titoloPosizioniCritiche.setCodiceTitolo(infoCritiche.getSaldo().getCodiceCompleto());
		
		// FLAG_BLACK_LIST
		String codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue();
		// Boolean properties are written as the configured active or inactive flag values.
		String valoreAttributo = infoCritiche.isTitoloInBlackList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		// Attributo is an inner class, so each attribute is created bound to the entry it belongs
		// to.
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));
		
		// FLAG_WHITE_LIST
		codiceAttributo = PPEVariablesI.FLAG_WHITE_LIST.getValue();
		valoreAttributo = infoCritiche.isTitoloInWhiteList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));

		// FLAG_PAC
		codiceAttributo = PPEVariablesI.FLAG_PAC.getValue();
		valoreAttributo = infoCritiche.isTitoloPacAttivo() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));
		
		// FLAG_ILLIQUIDO
		codiceAttributo = PPEVariablesI.FLAG_ILLIQUIDO.getValue();
		valoreAttributo = infoCritiche.isTitoloIlliquido() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));

		// FLAG_CLASSE_LIQUIDITA
		codiceAttributo = PPEVariablesI.FLAG_CLASSE_LIQUIDITA.getValue();
		// The liquidity class is copied as given rather than mapped to an active or inactive
		// value.
		valoreAttributo = infoCritiche.getValoreClasseDiLiquita();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));

		// FLAG_TIPO_DEFAULT
		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		// The default-type attribute uses its own keep or sell values instead of the active or
		// inactive pair.
		valoreAttributo = infoCritiche.isTitoloMantieniDefault() ? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue() :  PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));
		
		// FLAG_CRITICO
		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		// Active only when the position was selected into the final list.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) ? 
				PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		// Kept so each per-cause flag below can require that the position was actually selected.
		String valoreAttributoFlagCritico = valoreAttributo;
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));
		
		// FLAG_CRITICO_MERCATO
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue();
		// A cause flag is active only if the position is both a candidate for that cause and
		// selected. Example: five market-risk candidates with quota 2 give this flag only to the
		// two selected, unless another selection also put one of the rest in the final list.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato()) && 
				PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ?
						PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();		
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));

		// FLAG_CRITICO_CONCENTRAZIONE
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CONCENTRAZIONE.getValue();
		// Same rule for concentration candidates.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione()) && 
				PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ?
						PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();		
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));
		
		// FLAG_CRITICO_HP
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_HP.getValue();
		// Same rule for liquidity; usually just the one added from that list, or any liquidity
		// candidate selected for another cause.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita()) && 
				PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ?
						PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();		
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));

		// FLAG_CRITICO_ADERENZA
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ADERENZA.getValue();
		// Same rule for adherence candidates.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza()) && 
				PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ?
						PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :  PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();	
		
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche. new Attributo(codiceAttributo, valoreAttributo));		
		
		// aggiunge il titolo al portafoglio delle posizioni critiche
		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);	
		
	}

}
