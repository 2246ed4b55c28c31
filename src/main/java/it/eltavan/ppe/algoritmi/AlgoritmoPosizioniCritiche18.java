package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;

import java.math.BigDecimal;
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
import eltavan.riskEngine.ppe.model.InfoCritiche18;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.MvarpDecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Finds the critical positions of the portfolio in being and picks the titles to flag for credit
 * risk, market risk and adherence. It then writes one TitoloPosizioniCritiche per balance with its
 * list and critical flags.
 */
public class AlgoritmoPosizioniCritiche18 extends AlgoritmoPosizioniCriticheAbstract {

	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPosizioniCritiche18.class);
	
	/**
	 * The order of steps matters. The adherence check and the suitability check both raise
	 * numeroControlliInadeguati and fill the candidate lists, so both must run before
	 * gestisciSceltaTitoli. The flags are written last because they read the final list.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		// recupera la richiesta
		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();
		
		// determina il portafoglio target (se necessario)
		if (richiesta55.getPtfModello().getAssetAllocationItem().size() == 0) {
			richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));
		}

		// determina i portafogli test e aderenze per il ptf test ad
		AssetAllocation assetAllocationPtfT = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(determinaPtfTestAd(richiesta55));
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta55.getPtfModello());
		richiesta55.setAssetAllocationPtfOld(assetAllocationPtfT);
		richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello);
		
		// determina il portafoglio test (somma delle posizioni critiche)
		richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		AssetAllocation assetAllocationPtfTest = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
		richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);

		// determina il portafoglio test (posizioni critiche)
		richiesta55.determinaPtfTestPosizioniCritiche();
		
		// interroga il suitability engine (nessuna movimentazione)
		interrogaSuitabilitySenzaMovimentazioni(richiesta55);

		// log  
		richiesta55.stampaPtfTestPosizioniCritiche();
		
		// gestisce il controllo aderenza
		gestisciControlloAderenza(richiesta55);
		
		// gestisce l'adeguatezza del controllo suitability per il portafoglio test posizioni critiche
		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);
		
		// gestisce la scelta dei titoli da segnalare per tutte le tipologie di rischio
		gestisciSceltaTitoli(richiesta55);
		
		// aggiorna la lista delle posizioni critiche
		gestisciPosizioniCritiche(richiesta55);
	}
	
    /**
     * Metodo che gestisce la scelta dei titoli da segnalare per tutte le tipologie di rischio.
     */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55) {
		// il metodo gestisce la scelta dei titoli da segnalare per rischio di credito
		gestisciSceltaTitoliPerRischioCredito(richiesta55);
		// il metodo gestisce la scelta dei titoli da segnalare per rischio di mercato		
		gestisciSceltaTitoliPerRischioMercato(richiesta55);
		// il metodo gestisce la scelta dei titoli da segnalare per aderenza		
		gestisciSceltaTitoliPerAderenza(richiesta55);
	}

	/**
	 * Metodo che gestisce la scelta dei titoli da segnalare per rischio di credito.
	 * 
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta55) {
		// lista che contiene i titoli delle posizioni critiche da segnalare per rischio di credito
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();

		// se la lista e' vuota non fare niente
		if (lrc.isEmpty()) {
			return;
		}
		
		// lista che contiene i titoli delle posizioni critiche da segnalare 
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();

		// a seconda della tipologia di configurazione scegli il titolo da segnalare
		if (PPEVariablesI.SEGNALA_LISTA_CRITICI_POTENZIALI.booleanValue()) {
			// When SEGNALA_LISTA_CRITICI_POTENZIALI is true, every candidate is appended with no
			// cap and no mode. A mode value other than 0, 1 or 2 adds nothing. Adherence selection
			// has no such branch and always follows the mode.
			listaInfoTitoloPosizioniCriticheDaSegnalareFinale.addAll(lrc);
		} else if ("0".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			// Mode 0 looks only at the first candidate. The break runs whether or not it was
			// added, so a full final list means nothing is added for this risk.
			for (InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche : lrc) {
				// se la lista finale non e' piena
				if (! isListaPiena(listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
					LOGGER.debug("Posizione critica RC: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				}
				// seleziona il primo
				break;
			}
		} else if ("1".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			// scegli il primo titolo della lista
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheRC = lrc.get(0);
			// Unlike market and adherence, credit mode 1 does not check whether a candidate is
			// already in the final list.
			LOGGER.debug("Posizione critica RC: " + infoTitoloPosizioniCriticheRC.getCodiceCompleto());
			listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCriticheRC);
		} else if ("2".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			int q = richiesta55.getNumeroControlliInadeguati();
			int n = richiesta55.getNumeroTitoliDaAnalizzare();
			// Mode 2 credit count is h = max(1, min(q-1, n-1)), so at least one title is flagged.
			// Example: q=3 inadequate controls and n=5 titles give min(2,4)=2, so h=2. With q=1
			// the result is min(0,4)=0, raised to 1.
			int h = Math.max(1, Math.min(q - 1, n - 1));
			int numTitoli = 0;
			LOGGER.debug("RC h=" + h);

			for (InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche : lrc) {
				// se siamo arrivati al termine esci
				if (numTitoli == h) {
					break;
				}

				LOGGER.debug("Posizione critica RC: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);				
				numTitoli++;				
			}
		}
	}

	/**
	 * Metodo che gestisce la scelta dei titoli da segnalare per rischio di mercato.
	 * 
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55) {
		// lista che contiene i titoli delle posizioni critiche da segnalare per rischio di mercato
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();

		// se la lista e' vuota non fare niente
		if (lrm.isEmpty()) {
			return;
		}
		
		// lista che contiene i titoli delle posizioni critiche da segnalare 
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();

		// a seconda della tipologia di configurazione scegli il titolo da segnalare
		if (PPEVariablesI.SEGNALA_LISTA_CRITICI_POTENZIALI.booleanValue()) {
			listaInfoTitoloPosizioniCriticheDaSegnalareFinale.addAll(lrm);
		} else if ("0".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			for (InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche : lrm) {
				// se la lista finale non e' piena
				if (! isListaPiena(listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
					LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				}
				// seleziona il primo
				break;
			}
		} else if ("1".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			// salta se almeno un titolo e' gia' presente nella lista finale
			if (isAlmenoUnTitoloInLista(lrm, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				// Credit is selected before market. In modes 1 and 2, market adds nothing when any
				// of its candidates already sits in the final list.
				LOGGER.debug("Titoli critici per RM gia' segnalati in lista finale, skip");
				return;
			}
			
			// scegli il primo titolo della lista
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = lrm.get(0);
			LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
		} else if ("2".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			// salta se almeno un titolo e' gia' presente nella lista finale
			if (isAlmenoUnTitoloInLista(lrm, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Titoli critici per RM gia' segnalati in lista finale, skip");
				return;
			}

			int q = richiesta55.getNumeroControlliInadeguati();
			int n = richiesta55.getNumeroTitoliDaAnalizzare();
			int listaFinaleSize = listaInfoTitoloPosizioniCriticheDaSegnalareFinale.size();
			// Market count is t = max(min(q,n) - max(size,1), 1), where size is what credit
			// already put in the final list. An empty final list counts as one. Example: q=4, n=3
			// and two credit titles give 3-2=1, so t=1. With q=5, n=6 and an empty list, t=5-1=4.
			int t = Math.max(Math.min(q, n) - Math.max(listaFinaleSize, 1), 1);
			int numTitoli = 0;
			LOGGER.debug("RM t=" + t);

			for (InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche : lrm) {
				// se siamo arrivati al termine esci
				if (numTitoli == t) {
					break;
				}

				LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);				
				numTitoli++;				
			}
		}
	}

	/**
	 * Metodo che gestisce la scelta dei titoli da segnalare per aderenza.
	 * 
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerAderenza(Richiesta55 richiesta55) {
		// lista che contiene i titoli delle posizioni critiche da segnalare per aderenza
		List<InfoTitoloPosizioniCritiche> lad = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();

		// se la lista e' vuota non fare niente
		if (lad.isEmpty()) {
			return;
		}
		
		// lista che contiene i titoli delle posizioni critiche da segnalare 
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();

		// a seconda della tipologia di configurazione scegli il titolo da segnalare
		if ("0".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			for (InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche : lad) {
				// se la lista finale non e' piena
				if (! isListaPiena(listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
					LOGGER.debug("Posizione critica AD: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				}
				// seleziona il primo
				break;
			}
		} else if ("1".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue()) || "2".equals(PPEVariablesI.MODALITA_RITORNO_POS_CRITICHE.getValue())) {
			// salta se almeno un titolo e' gia' presente nella lista finale
			if (isAlmenoUnTitoloInLista(lad, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				// Runs after credit and market, so in modes 1 and 2 adherence adds nothing if any
				// of its candidates was already flagged for either risk.
				LOGGER.debug("Titoli critici per AD gia' segnalati in lista finale, skip");
				return;
			}
			
			// per le modalita' 1 e 2 sceglie il titolo con il ctev piu' alto
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = lad.get(0);
			// The first element is the highest ctev only because lad was sorted descending in
			// gestisciControlloAderenza.
			LOGGER.debug("Posizione critica AD: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
		}
	}
	
	/**
	 * Checks adherence of the test-ad portfolio to the model and, on a breach, fills the adherence
	 * candidates sorted and truncated by ctev. The threshold must be determined before
	 * getMinAderenza is read.
	 */
	private void gestisciControlloAderenza(Richiesta55 richiesta55) throws RiskEngineException {
		// determina la soglia di aderenza
		richiesta55.determinaSogliaAderenza(null);
		// controlla il superamento della soglia di aderenza
		double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza55(richiesta55.getAssetAllocationPtfOld(), richiesta55.getAssetAllocationPtfModello(), 2);
		// Compares ptfOld, set in execute to the test-ad allocation, with the model. Only a value
		// strictly below the minimum triggers the check.
		if (aderenza < richiesta55.getMinAderenza()) {
			// prepara la lista di titoli critici per aderenza
			List<InfoTitoloPosizioniCritiche> lad = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();

			// nuovo controllo inadeguato
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + 1);

			// cerca i critici nel ptf in essere
			for (Iterator iterator = richiesta55.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
				if (infoTitoloPosizioniCritiche != null) {
					// aggiungi alla lista solo se critico e con peso non inferiore alla soglia minima
					if (infoTitoloPosizioniCritiche.getCTev() > 0 && saldo.getCtv() / richiesta55.getParametriPicking().getImportoInvestibile() >= PPEVariablesI.SOGLIA_MIN_CRIT_AD.doubleValue()) {
						lad.add(infoTitoloPosizioniCritiche);
					}
				}
			}

			// riordina i titoli per ctev decrescente
			Collections.sort(lad, new CTEVdecrescenteTitoliPosizioniCriticheComparator());
			
			// a seconda della percentuale presente in configurazione, tronca la lista 
			if (lad.size() > 1) {
				// Keeps only titles whose ctev is strictly above leader times PERC_CTEV; the list
				// is sorted descending, so the leader is the largest. Example: leader 10.0 and
				// PERC_CTEV 0.6 give a threshold of 6.0, so 6.0 is removed and 6.5 kept. With
				// PERC_CTEV at 1 or more the leader itself is removed too. A single-element list
				// is never truncated.
				double min = BigDecimal.valueOf(lad.get(0).getCTev()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_CTEV.doubleValue())).doubleValue();
				for (Iterator<InfoTitoloPosizioniCritiche> iterator = lad.listIterator(); iterator.hasNext();) {
					InfoTitoloPosizioniCritiche itpc = iterator.next();
					// Removal goes through the iterator; removing through the list inside the loop
					// would throw ConcurrentModificationException.
					if (itpc.getCTev() <= min) {
						// cancella il corrente elemento dalla lista in quanto non e' compatibile con il primo elemento
						iterator.remove();
					}
				}
			}
		}
	}

	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		PtfIsr ptfOrig = richiesta55.getPtfOrigTestPosizioniCritiche();
		PtfIsr ptfDelta = richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

		// sovrascrive i portafogli della richiesta
		richiesta55.setPtfOriginale(ptfOrig);
		richiesta55.setPtfDelta(ptfDelta);
		richiesta55.setPtf(ptfSomma);
		
		// interroga il suitability engine (con movimentazioni)
		Messaggio messaggio = new Messaggio();
		// The new message wraps the same request, so the outcome and control results are read back
		// from richiesta55 afterwards.
		messaggio.setRichiesta(richiesta55);		
		processaRichiesta31(messaggio);		

		// gestisce il risultato del controllo suitability
		gestisciControlliSuitability(richiesta55);
	}
	
	/**
	 * Counts the market and credit controls that breached the profile thresholds and collects
	 * their candidates. The count adds to numeroControlliInadeguati, which already includes any
	 * adherence breach.
	 */
	private void gestisciControlliSuitability(Richiesta55 richiesta55) throws RiskEngineException {
		// se il controllo e' stato inadeguato ho una segnalazione per almeno un titolo che puo' essere di rischio mercato e/o rischio di credito 
		LOGGER.debug("risultato suitability per posizioni critiche");
		// Market and credit candidates are collected only when the overall outcome is 2. For any
		// other outcome the counter stays unchanged and both lists are left as they are.
		if (richiesta55.getEsito() == 2) {
			int nConSEsignInad = 0;
			String rischio = richiesta55.getParametriMifid().getRischio();
			ParametriSuitabilityI parametriSuitability = GestoreSuitability.getInstance().getParametri();

			ProfiloTolleranzaI profiloTolleranza = parametriSuitability.getProfiloTolleranza(rischio);
			double sogliaRM = profiloTolleranza.getSogliaVar();
			double sogliaRC = profiloTolleranza.getSogliaRC();

			for (Iterator iterator = richiesta55.getRisultatiControlli().iterator(); iterator.hasNext();) {
				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator.next();
				LOGGER.debug(risContComp.getCodice() + " : " + risContComp.getRisultatoComplessivo().getEsito());

				if (risContComp.getRisultatoComplessivo().getEsito() == 2) {
					double valore = risContComp.getRisultatoComplessivo().getValore();
					// Only these two codes count, compared ignoring case, and only when the value
					// strictly exceeds the threshold of the client's risk profile. Other
					// inadequate controls, or a value equal to the threshold, neither raise the
					// counter nor add candidates.
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL_18") && valore > sogliaRM) {
						nConSEsignInad++;
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati()); 
					} else if (risContComp.getCodice().equalsIgnoreCase("RCMIGL_18") && valore > sogliaRC) {
						nConSEsignInad++;
						gestisciControlloRischioCredito(richiesta55, risContComp.getControlliPerTitoloNonAdeguati()); 
					}
				}
			}
			
			// nuovo controllo inadeguato per ogni controllo nel portafoglio test che ha superato la soglia
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + nConSEsignInad);
		}
	}

	/**
	 * Metodo che gestisce i titoli delle posizioni critiche da segnalare per rischio di mercato.
	 * 
	 * @param richiesta55
	 * @param controlliPerTitoloNonAdeguatiMap
	 * @throws RiskEngineException
	 */
	private void gestisciControlloRischioMercato(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		// prepara la lista di titoli critici per rischio mercato
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();

		// With a null or empty per-title map, every balance of the sum test portfolio is scanned
		// with the same criticality test.
		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()) {
			// senza controlli per titolo non adeguati analizza tutti i titoli del ptf somma
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if (infoTitoloPosizioniCritiche != null) {
					// se critico aggiungi alla lista
					if (infoTitoloPosizioniCritiche.getMVarP() > 0 && ! infoTitoloPosizioniCritiche.isInSogliaRischioMercato()) {
						lrm.add(infoTitoloPosizioniCritiche);
					}
				}
			}
		} else {
			// prendi i codici dei titoli che hanno fallito il controllo rischio mercato
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				if (infoTitoloPosizioniCritiche != null) {
					// se critico aggiungi alla lista
					if (infoTitoloPosizioniCritiche.getMVarP() > 0 && ! infoTitoloPosizioniCritiche.isInSogliaRischioMercato()) {
						lrm.add(infoTitoloPosizioniCritiche);
					}
				}
			}
		}

		// riordina i titoli per mvarp decrescente
		Collections.sort(lrm, new MvarpDecrescenteTitoliPosizioniCriticheComparator());
		
		// a seconda della percentuale presente in configurazione, tronca la lista 
		if (lrm.size() > 1) {
			// Same truncation as for adherence, on MVarP with PERC_RM. Every entry has a positive
			// MVarP, so a PERC_RM below 1 always keeps the leader.
			double min = BigDecimal.valueOf(lrm.get(0).getMVarP()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RM.doubleValue())).doubleValue();
			for (Iterator iterator = lrm.listIterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator.next();
				if (itpc.getMVarP() <= min) {
					// cancella il corrente elemento dalla lista in quanto non e' compatibile con il primo elemento
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Metodo che gestisce i titoli delle posizioni critiche da segnalare per rischio di credito.
	 * 
	 * @param richiesta55
	 * @param controlliPerTitoloNonAdeguatiMap
	 * @throws RiskEngineException
	 */
	private void gestisciControlloRischioCredito(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		// prepara la lista di titoli critici per rischio credito
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();

		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()) {
			// senza controlli per titolo non adeguati analizza tutti i titoli del ptf somma
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if (infoTitoloPosizioniCritiche != null) {
					// se critico aggiungi alla lista
					if (infoTitoloPosizioniCritiche.getConRC() > 0 && ! infoTitoloPosizioniCritiche.isInSogliaRischioCredito()) {
						lrc.add(infoTitoloPosizioniCritiche);
					}
				}
			}
		} else {
			// prendi i codici dei titoli che hanno fallito il controllo rischio credito
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				if (infoTitoloPosizioniCritiche != null) {
					// se critico aggiungi alla lista
					if (infoTitoloPosizioniCritiche.getConRC() > 0 && ! infoTitoloPosizioniCritiche.isInSogliaRischioCredito()) {
						lrc.add(infoTitoloPosizioniCritiche);
					}
				}
			}
		}

		// riordina i titoli per conrc decrescente
		Collections.sort(lrc, new ConRCdecrescenteTitoliPosizioniCriticheComparator());
		
		// a seconda della percentuale presente in configurazione, tronca la lista 
		if (lrc.size() > 1) {
			// Same truncation on ConRC with PERC_RC. Every entry has a positive ConRC, so a
			// PERC_RC below 1 always keeps the leader.
			double min = BigDecimal.valueOf(lrc.get(0).getConRC()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RC.doubleValue())).doubleValue();
			for (Iterator iterator = lrc.listIterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator.next();
				if (itpc.getConRC() <= min) {
					// cancella il corrente elemento dalla lista in quanto non e' compatibile con il primo elemento
					iterator.remove();
				}
			}
		}
	}

	/*
	 * Metodo che aggiorna la lista delle posizioni critiche.
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();
		for (Object saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObject;
			
			// This cast throws ClassCastException if the product manager instance is not
			// GestoreProdottiPPE18.
			GestoreProdottiPPE18 gp = (GestoreProdottiPPE18) GestoreProdottiPPEAbstract.getInstance();
			ParametriProdotto pp = gp.getParametriProdotto(saldoPtfInEssere.getCodiceCompleto());
			// Balances with no product parameters get no entry in portafoglioPosizioniCritiche.
			if (pp != null) {
				InfoCritiche infoCritiche = new InfoCritiche18(richiesta55, pp, saldoPtfInEssere);
				
				aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), infoCritiche);
			}
		}
	}

	/**
	 * Metodo che aggiorna la lista delle posizioni critiche.
	 * 
	 * @param richiesta55
	 * @param codiceCompleto
	 * @param infoCritiche
	 */
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55, String codiceCompleto, InfoCritiche infoCritiche) {
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);
		
		String codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue();
		String valoreAttributo = infoCritiche.isTitoloInBlackList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		// Attributes are appended in a fixed order: black list, white list, default handling,
		// critical, market, credit, adherence.
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_WHITE_LIST.getValue();
		valoreAttributo = infoCritiche.isTitoloInWhiteList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		valoreAttributo = infoCritiche.isTitoloMantieniDefault() ? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue() : PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		// The per-risk flags below are active only when the title is also flagged critical here. A
		// candidate left out by the selection gets the inactive value for every risk.
		String valoreAttributoFlagCritico = valoreAttributo;
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ADERENZA.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);
	}	
}
