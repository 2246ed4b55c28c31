/*
 * Finds the critical positions of a portfolio request and writes one flag record per holding.
 * execute builds the asset allocations of the current, target and test portfolios. It then runs
 * the adherence check and the suitability checks, and these fill per-risk candidate lists on the
 * Richiesta55. gestisciSceltaTitoli merges those lists into the final list in a fixed seven-level
 * order. gestisciPosizioniCritiche then reads every list to set each holding's attributes. All
 * intermediate state lives on the shared Richiesta55, so the calls must keep the order execute
 * uses.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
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
import eltavan.riskEngine.ppe.model.ConRCdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoCritiche0;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.MvarpDecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Holds no fields of its own besides the logger; every list, portfolio and counter it reads or
 * writes belongs to the Richiesta55 passed in.
 */
public class AlgoritmoPosizioniCritiche0 extends AlgoritmoPosizioniCriticheAbstract {

	private static final Logger LOGGER = Logger
			.getLogger(AlgoritmoPosizioniCritiche0.class);

	public AlgoritmoPosizioniCritiche0() {
	}

	/**
	 * The message must carry a Richiesta55, or the cast below throws. The steps run in a fixed
	 * order: allocations first, then checks that fill candidate lists and bump the failed-check
	 * counter, then selection, then flag records.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {

		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();

		// determinaPortafoglioTargetAC
		if (richiesta55.getPtfModello().getAssetAllocationItem().isEmpty()) {
			// The target portfolio is computed only when the model portfolio has no asset
			// allocation items; a model already filled in is kept as is.
			richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));
		}

		GestoreAssetAllocationPPE gaa = GestoreAssetAllocationPPE.getInstance();
		
		// AssetAllocation del portafoglio in essere
		AssetAllocation assetAllocationPtfT = gaa.creaAssetAllocationPAAPerPtf(determinaPtfTestAd(richiesta55));
		
		// AssetAllocation del portafoglio Target
		AssetAllocation assetAllocationPtfModello = gaa.creaAssetAllocationPAAPerPtfModello(richiesta55.getPtfModello());

		// Both allocations are stored before gestisciControlloAderenza, which reads them back from
		// the request to compute adherence.
		richiesta55.setAssetAllocationPtfOld(assetAllocationPtfT);
		richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello);
		
		// Ptf test per la somma Posizioni Critiche per la creazione di InfoTitoloPosizioniCritiche
		richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		// The request must determine this test portfolio before its getter is read here, which is
		// why the determina call comes first.
		AssetAllocation assetAllocationPtfTest = gaa.creaAssetAllocationPAAPerPtf(richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche()); 
		richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);

		// creaPortafoglioTest
		richiesta55.determinaPtfTestPosizioniCritiche();
		richiesta55.stampaPtfTestPosizioniCritiche();
			
		// Adherence runs before suitability because both add to numeroControlliInadeguati, and the
		// market-risk selection later caps its picks using that total.
		gestisciControlloAderenza(richiesta55);
		
		// Fills the market-risk, credit-risk and liquidabilita candidate lists from the
		// suitability results on the test portfolio.
		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);
		
		gestisciSceltaTitoli(richiesta55);
		
		// Must come last: each holding's FLAG_CRITICO is read from the final list, which is
		// complete only after gestisciSceltaTitoli.
		gestisciPosizioniCritiche(richiesta55);
		
	}

	/**
	 * Level order decides which entries reach the final list. RCST adds its whole list and RM adds
	 * up to h entries, neither checking for duplicates. RC, A and HP each add at most one entry
	 * not already present. C and L add every entry not already present. The concentration level
	 * runs after levels 1-3, so it skips issuers picked there but not those of later levels.
	 */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55) {
		
		// Livello 1 - RCST
		gestisciSceltaTitoliPerRischioCreditoST(richiesta55);
		
		// Livello 2 - RC
		gestisciSceltaTitoliPerRischioCredito(richiesta55);
		
		// Livello 3 - RM
		gestisciSceltaTitoliPerRischioMercato(richiesta55);
	
		// Livello 4 - C						
		gestisciSceltaTitoliPerRischioConcentrazione(richiesta55);
		
		// Livello 5 - L						
		gestisciSceltaTitoliPerLiquidita(richiesta55);
		
		// Livello 6 - A						
		gestisciSceltaTitoliPerAderenza(richiesta55);
		
		// Livello 7 - HP						
		gestisciSceltaTitoliPerLiquidabilita(richiesta55);
		
	}

	/**
	 * No method in this class adds to the RCST list; it is copied whole into the final list
	 * without the duplicate check that later levels use.
	 */
	private void gestisciSceltaTitoliPerRischioCreditoST(
			Richiesta55 richiesta55) {

		List<InfoTitoloPosizioniCritiche> lrcst = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST();
		if (lrcst.isEmpty()) return;
		
		// The guard keeps the loop from running when debug output is off; the list is then only
		// appended.
		if (LOGGER.isDebugEnabled()) {
			Iterator<InfoTitoloPosizioniCritiche> iterator = lrcst.iterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
				LOGGER.debug("Posizione critica RCST: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			}
		}
		
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().addAll(lrcst);
		
	}

	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioMercato =
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		
		if (listaPosizioniCritichePerRischioMercato.isEmpty()) return;
		
		// h = max(1, min(numeroControlliInadeguati-1, numeroTitoliDaAnalizzare-1))
		int q = richiesta55.getNumeroControlliInadeguati();
		int n = richiesta55.getNumeroTitoliDaAnalizzare();
		// Caps how many market-risk entries are taken, never below one. Example: q=3, n=5 gives
		// min(2,4)=2, so h=2. With q=0 the inner min is -1 and max brings h back to 1.
		int h = Math.max(1, Math.min(q - 1, n - 1));
		
		int numTitoli = 0;
		
		Iterator<InfoTitoloPosizioniCritiche> iterator = listaPosizioniCritichePerRischioMercato.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			
			// Logged before the cap check, so the entry that triggers the break is logged even
			// though it is not added.
			LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			
			// Entries are taken in list order, which is MVaRp-descending after
			// gestisciControlloRischioMercato, so the h largest remaining contributors are chosen.
			if (numTitoli == h) break;

			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(
					infoTitoloPosizioniCritiche);
			numTitoli++;
		}
		
	}

	/**
	 * Adds the first adherence candidate not yet in the final list. Because the list is sorted by
	 * CTev descending, this is the largest remaining CTev contributor. Unlike the other levels,
	 * this one also tolerates a null list.
	 */
	private void gestisciSceltaTitoliPerAderenza(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lad =	
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		
		if (lad == null || lad.isEmpty()) return;
		
		Iterator<InfoTitoloPosizioniCritiche> iterator = lad.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(),
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Posizione critica per aderenza: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				// Stops after one addition, so this level contributes at most one position.
				break;
			} 
		}
		
	}

	/**
	 * Adds at most one entry: the first liquidabilita candidate not already in the final list. The
	 * candidates are in ascending ctv order, so this is the smallest such position.
	 */
	private void gestisciSceltaTitoliPerLiquidabilita(Richiesta55 richiesta55) {
		
		List<InfoTitoloPosizioniCritiche> lliq =
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita();
		
		if (lliq.isEmpty()) return;
		
		Iterator<InfoTitoloPosizioniCritiche> iterator = lliq.iterator();
		while (iterator.hasNext()) {
			
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();

			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), 
						listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Posizione critica per HP: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			} 
		}
	}

	/**
	 * Picks the first credit-risk candidate not already in the final list, for example one not
	 * already taken by the RCST level. Candidates are sorted by conRC descending, so it takes the
	 * highest remaining one, and it stops after a single addition.
	 */
	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta55) {
		
		List<InfoTitoloPosizioniCritiche> lrc = 
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		
		if (lrc.isEmpty()) return;
		
		Iterator<InfoTitoloPosizioniCritiche> iterator = lrc.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), 
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Posizione critica RC: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			} 
		}
	}

	private void gestisciSceltaTitoliPerLiquidita(Richiesta55 richiesta55) {
		
		// The liquidity candidates are built here, inside selection, rather than in execute's
		// check phase. A null liquidity control result leaves the list as it already was.
		gestisciControlloLiquidita(richiesta55);
		
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerLiquidita = 
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita();
		
		if (listaPosizioniCritichePerLiquidita.isEmpty()) return;
		
		Iterator<InfoTitoloPosizioniCritiche> iterator = 
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
		
			// Every candidate is logged, including those skipped because they are already in the
			// final list.
			LOGGER.debug("Posizione critica per liquidita': " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			
			// No break here, so every liquidity candidate not already selected is added, in the
			// order set by gestisciControlloLiquidita.
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), 
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(
							infoTitoloPosizioniCritiche);
			} 
		}
		
	}

	private void gestisciSceltaTitoliPerRischioConcentrazione(
			Richiesta55 richiesta55) {
		
		// Must run at this point in selection, because it excludes issuers of positions already in
		// the final list. Moving it would change which issuers are skipped.
		gestisciControlloConcentrazione(richiesta55);
		
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioConcentrazione = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione();
		
		if (listaPosizioniCritichePerRischioConcentrazione.isEmpty()) return;
		
		Iterator<InfoTitoloPosizioniCritiche> iterator = 
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
	
			LOGGER.debug("Posizione critica per concentrazione: " + 
						infoTitoloPosizioniCritiche.getCodiceCompleto());
			
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = 
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			
			// Adds every remaining concentration candidate not already in the final list; there is
			// no one-entry cap at this level.
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), 
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(
						infoTitoloPosizioniCritiche);
			} 
		}

	}

	/**
	 * When adherence to the model portfolio falls below the minimum, counts one failed check and
	 * collects holdings with positive CTev and enough weight. It then keeps only those whose CTev
	 * is above a share of the largest. Entries already on the request's list are kept and take
	 * part in the sort and the cutoff.
	 */
	private void gestisciControlloAderenza(Richiesta55 richiesta55)
			throws RiskEngineException {
		// Determinazione soglia di aderenza
		richiesta55.determinaSogliaAderenza(null);
		
		// A <- A(Ptf,Modello)
		double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza55(
				richiesta55.getAssetAllocationPtfOld(), richiesta55.getAssetAllocationPtfModello(), 2);
		
		// se A < Amin
		if (aderenza < richiesta55.getMinAderenza()) {
			List<InfoTitoloPosizioniCritiche> lad =	
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
			
			// Counted once per request, however many holdings end up in the candidate list.
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati()+1);
			
			// LA <- [ T/Posizioni_Critiche_i | T/CTev>0 e CTV/Imp_Inv >= SOGLIA_MIN_CRIT_AD ]
			Iterator<Saldo> iterator = richiesta55.getPtfInEssere().getSaldi().iterator();
			while (iterator.hasNext()) {
				// Requires every saldo of the current portfolio to be a SaldoSuitability, or the
				// cast throws.
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();
				
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = 
					richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
				
				// Holdings with no entry in the info map cannot be candidates and are skipped.
				if (infoTitoloPosizioniCritiche == null) continue;
				
				if (infoTitoloPosizioniCritiche.getCTev() > 0) {					
					double ctv = saldo.getCtv();
					double importoInvestibile = richiesta55.getParametriPicking().getImportoInvestibile();					
					
					// Weight is ctv over the investable amount in double arithmetic. Example: ctv
					// 20000 over 100000 gives 0.2, which is then compared with SOGLIA_MIN_CRIT_AD.
					// With a zero investable amount, a positive ctv gives Infinity and passes,
					// while 0/0 gives NaN and fails.
					if (ctv/importoInvestibile >= PPEVariablesI.SOGLIA_MIN_CRIT_AD.doubleValue()) {
						lad.add(infoTitoloPosizioniCritiche);
					}
				}
			}
				
			// Ordina gli elementi di LA in modo decrescente rispetto a CTev
			// ordinamentoDecrescente(LA,CTev)	
			Collections.sort(lad, new CTEVdecrescenteTitoliPosizioniCriticheComparator());
			
			// With one candidate there is nothing to compare, so it is kept. Example: top CTev 10
			// and PERC_CTEV 0.5 give k=5, and candidates with CTev at most 5 are removed. The top
			// one survives whenever the percentage is below 1. The product is formed in BigDecimal
			// and turned back to double.
			if (lad.size() > 1) {
				
				// k = perc_CTev*CTev(LA1)
				double min = BigDecimal.valueOf(lad.get(0).getCTev()).
					multiply(BigDecimal.valueOf(PPEVariablesI.PERC_CTEV.doubleValue())).doubleValue();

				// LA <- [ T | CTev > k ]
				ListIterator<InfoTitoloPosizioniCritiche> iteratorLad = lad.listIterator();
				while (iteratorLad.hasNext()) {
					InfoTitoloPosizioniCritiche itpc = iteratorLad.next();
					// The ListIterator's remove is used so entries are dropped in place while
					// walking the list.
					if (itpc.getCTev() <= min) {
						iteratorLad.remove();
					}
				}
			}
			
		}	
	}

	/**
	 * Points the request's original, delta and combined portfolios at the critical-positions test
	 * portfolios, runs the inherited processaRichiesta31 on the same request, and then evaluates
	 * the esito and control results that call leaves on it.
	 */
	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(
			Richiesta55 richiesta55) throws RiskEngineException {
		
		PtfIsr ptfOrig = richiesta55.getPtfOrigTestPosizioniCritiche();
		PtfIsr ptfDelta = richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
		
		richiesta55.setPtfOriginale(ptfOrig);
		richiesta55.setPtfDelta(ptfDelta);
		richiesta55.setPtf(ptfSomma);
		
		// A new Messaggio wraps the same Richiesta55 instance, so the results land on the request
		// this algorithm keeps using.
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta55);
		processaRichiesta31(messaggio);

		gestisciControlliSuitability(richiesta55);
		
	}

	private void gestisciControlliSuitability(Richiesta55 richiesta55)
			throws RiskEngineException {
		// Acts only when the overall outcome is 2. Each control with outcome 2 and one of the
		// three codes (matched ignoring case) counts once and fills its candidate list. Controls
		// with other codes are neither counted nor handled.
		if (richiesta55.getEsito() == 2) {
			
			int nConSEsignInad = 0;
			
			Iterator<RisultatoControlloCompleto> iterator = richiesta55.getRisultatiControlli().iterator();
			while (iterator.hasNext()) {
	
				RisultatoControlloCompleto risContComp = iterator.next();
		
				if (risContComp.getRisultatoComplessivo().getEsito() == 2) {
			
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL")) {
						// Controllo sul Rischio-Mercato
						nConSEsignInad++;
						// Passes the per-security failures; an empty or null map makes the handler
						// fall back to the whole test portfolio.
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
						continue;
					}
				
					if (risContComp.getCodice().equalsIgnoreCase("TMDMIGL")) {
						// Controllo sulla Liquidabilita'
						nConSEsignInad++;
						gestisciControlloLiquidabilita(richiesta55, risContComp);
						continue;
					}
				
					if (risContComp.getCodice().equalsIgnoreCase("RCMIGL")) {
						// Controllo sul Rischio-Credito
						nConSEsignInad++;
						gestisciControlloRischioCredito(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					}
				}	
			}
		
			// Added in one step after the loop. Example: RMMIGL and RCMIGL both failing adds 2 to
			// any count already left by the adherence check.
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + nConSEsignInad);
			
		}
	}

	/**
	 * Sorts the liquidity control's holdings in place, then appends each one that has an info
	 * entry to the liquidity candidate list in that order.
	 */
	private void gestisciControlloLiquidita(Richiesta55 richiesta55) {
		RisultatoControlloCompleto risContComp = richiesta55.getRisContCompLiquidita();
		
		if (risContComp == null) {
			return;
		}
		
		List<SaldoSuitability> l = (List<SaldoSuitability>)risContComp.getGenericData();
		
		if (l == null || l.isEmpty()) return;
		
		// Collections.sort is stable, so this ctv-descending pass sets the tie-break for the next
		// sort. Example: A(risk 0.3, ctv 100), B(0.3, 500), C(0.5, 50) end as C, B, A.
		Collections.sort(l, new Comparator<SaldoSuitability>(){
			@Override
			public int compare(SaldoSuitability s1, SaldoSuitability s2){
				return -Double.compare(s1.getCtv(), s2.getCtv());
			}
		});
		Collections.sort(l, new Comparator<SaldoSuitability>(){
			@Override
			public int compare(SaldoSuitability s1, SaldoSuitability s2){
				// Main key is liquidity risk, descending; equal risks keep the ctv-descending
				// order from the first pass.
				return -Double.compare(s1.getMisureIsrSaldo().getRischioLiquidita(), s2.getMisureIsrSaldo().getRischioLiquidita());
			}
		});
		
		Iterator<SaldoSuitability> iterator = l.iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = iterator.next();

			InfoTitoloPosizioniCritiche i = 
					richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
			
			if (i == null) continue;
			
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita().add(i);
		}
		
	}

	/**
	 * Makes holdings of the concentration control candidates, largest ctv first. A holding is
	 * skipped when its issuer already appears among the final-list positions. Issuers come from
	 * the catalog parameters. A holding with no catalog parameters is never skipped for issuer
	 * reasons.
	 */
	private void gestisciControlloConcentrazione(Richiesta55 richiesta55) {
		RisultatoControlloCompleto risContComp = richiesta55.getRisContCompConcentrazione();
		
		if (risContComp == null) {
			return;
		}
		
		List<SaldoSuitability> l = (List<SaldoSuitability>)risContComp.getGenericData();
		
		if (l == null || l.isEmpty()) return;

		Collections.sort(l, new Comparator<SaldoSuitability>(){
			@Override
			public int compare(SaldoSuitability s1, SaldoSuitability s2){
				return -Double.compare(s1.getCtv(), s2.getCtv());
			}
		});

		// Issuer codes of positions already selected. Example: if the final list holds a security
		// from issuer X, every concentration holding from X is skipped below.
		Set<String> emit = new HashSet<String>();
		Iterator<InfoTitoloPosizioniCritiche> iterator = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche i = iterator.next();
			String codiceCatalogo = i.getCodiceCatalogo();
			ParametriCatalogo13 pc = (ParametriCatalogo13) 
					GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			if (pc != null) {
				emit.add(pc.getCodEmittente());
			}
		}
		
		Iterator<SaldoSuitability> iteratorSaldi = l.iterator();
		while (iteratorSaldi.hasNext()) {
			SaldoSuitability s = iteratorSaldi.next();
			
			ParametriCatalogo13 pc = (ParametriCatalogo13) 
					GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
			
			// pc is looked up again for the holding itself; when it is null the issuer filter does
			// not apply and the holding can still be added.
			if (pc != null && emit.contains(pc.getCodEmittente())) continue;
			
			InfoTitoloPosizioniCritiche i = 
						richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
			
			if (i == null) continue;
			
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().
				add(i);
		}
		
	}

	/**
	 * Builds the market-risk candidates. With per-security failures, only those securities are
	 * scanned. Otherwise the failure concerned the whole portfolio, and every holding of the
	 * combined test portfolio is scanned. Only positive MVaRp is kept, the list is sorted by MVaRp
	 * descending, and entries at or below PERC_RM times the top value are then removed.
	 */
	@SuppressWarnings("unchecked")
	private void gestisciControlloRischioMercato(Richiesta55 richiesta55,
			Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap)
			throws RiskEngineException {
	 
		List<InfoTitoloPosizioniCritiche> lrm = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();

		/**
		 * LM <- [ (titoli per i quali RMRM>RMRM(PFMARKET,tau,alpha)
		 *                            oppure RMRM(PFMARS)>CEM)
		 *               &
		 *          (MVaRp>0)
		 *             ]
		 */
		
		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()) {
			
			// se il controllo falliva per RMRM(PFMARS)>CEM (portafoglio)
		
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

			// Every saldo of the combined test portfolio must be a SaldoSuitability for this cast
			// to succeed.
			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
			
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = 
					richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
			
				if (infoTitoloPosizioniCritiche == null) continue;
				
				// MVaRp > 0
				if (infoTitoloPosizioniCritiche.getMVarP() > 0) {
					lrm.add(infoTitoloPosizioniCritiche);
				}
			}
			
		} else {
			
			// se il controllo falliva per RMRM(PFMARKET,tau,alpha)(titoli)
			
			for (String codiceTitolo: controlliPerTitoloNonAdeguatiMap.keySet()) {
											
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = 
						richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
					
				// Failed securities missing from the info map are skipped silently.
				if (infoTitoloPosizioniCritiche == null) continue;
					
				// MVaRp > 0
				if (infoTitoloPosizioniCritiche.getMVarP() > 0) {
					lrm.add(infoTitoloPosizioniCritiche);
				}	
					
			}
			
		}

		// Ordina gli elementi di LM in modo decrescente rispetto a MVaR
		// ordinamentoDecrescente(LM,MVaR)
		Collections.sort(lrm, new MvarpDecrescenteTitoliPosizioniCriticheComparator());

		// Example: top MVaRp 8 and PERC_RM 0.25 give k=2, so candidates with MVaRp 2 or less are
		// dropped. A single candidate is always kept.
		if (lrm.size() > 1) {

			// k = perc_RM*MVaRp_T_LM1
			double min = BigDecimal.valueOf(lrm.get(0).getMVarP()).
				multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RM.doubleValue())).doubleValue();

			// elimina gli elementi di LM con MVaRp <= k
			ListIterator<InfoTitoloPosizioniCritiche> iterator = lrm.listIterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				if (itpc.getMVarP() <= min) {
					iterator.remove();
				}
			}
		}

	}

	/**
	 * Builds the credit-risk candidates the same way as the market-risk ones, with conRC as the
	 * measure. The per-security failures are used when present, and otherwise every holding of the
	 * combined test portfolio. Only positive conRC is kept, the list is sorted descending, and
	 * entries at or below PERC_RC times the top conRC are removed.
	 */
	@SuppressWarnings("unchecked")
	private void gestisciControlloRischioCredito(Richiesta55 richiesta55,
			Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap)
			throws RiskEngineException {
		
		List<InfoTitoloPosizioniCritiche> lrc = 
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		
		/**
		 * LC <- [ (titoli per i quali RCRM>RMRC(PFMARKET,tau,alpha)
		 *                            oppure RCRM(PFMARS)>CEC)
		 *               &
		 *          (conRC>0)
		 *             ]
		 */
		
		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()) {
			
			// se il controllo falliva per RMRC(PFMARS)>CEC (portafoglio)
			
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
			
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = 
					richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
			
				// Holdings with no info entry are skipped before conRC is read.
				if (infoTitoloPosizioniCritiche == null) continue;
				
				// conRC > 0
				if (infoTitoloPosizioniCritiche.getConRC() > 0) {
					lrc.add(infoTitoloPosizioniCritiche);
				}
			}
			
		} else {
			
			// se il controllo falliva per RMRC(PFMARKET,tau,alpha)(titoli)
					
			for (String codiceTitolo: controlliPerTitoloNonAdeguatiMap.keySet()) {
											
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = 
							richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
					
				if (infoTitoloPosizioniCritiche == null) continue;
					
				// conRC > 0
				if (infoTitoloPosizioniCritiche.getConRC() > 0) {
					lrc.add(infoTitoloPosizioniCritiche);
				}
			}
		}
		
		// Ordinamento decrescente rispetto a conRC
		Collections.sort(lrc, new ConRCdecrescenteTitoliPosizioniCriticheComparator());
			
		// Example: top conRC 12 and PERC_RC 0.5 give k=6, so a candidate with conRC 6 is removed
		// and one with 7 is kept.
		if (lrc.size() > 1) {
		
			// k = perc_RC*conRC_T_LC1
			double min = BigDecimal.valueOf(lrc.get(0).getConRC()).
				multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RC.doubleValue())).doubleValue();
				
			// elimina gli elementi di LC con conRC <= k
			ListIterator<InfoTitoloPosizioniCritiche> iterator = lrc.listIterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				if (itpc.getConRC() <= min) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The control's generic data must be a non-null list of SaldoSuitability. It is sorted in
	 * place by ascending ctv, and each holding with an info entry is appended to the liquidabilita
	 * candidates in that order, so the HP level later picks the smallest ctv first.
	 */
	private void gestisciControlloLiquidabilita(Richiesta55 richiesta55,
			RisultatoControlloCompleto risContComp) {
		
		// titoli in bucket di liquidita' fallito o successivi
		List<SaldoSuitability> saldiBucketFallitoConSuccessivi = (List<SaldoSuitability>) 
					risContComp.getGenericData();
		
		// ordinamento in ordine crescente rispetto al ctv
		ordinaListaSaldiPerCtvCrescente(saldiBucketFallitoConSuccessivi);
				
		// This loop only builds debug messages; it has no effect on the candidate list.
		Iterator<SaldoSuitability> iterator = saldiBucketFallitoConSuccessivi.iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = iterator.next();
			LOGGER.debug("Titolo in Bucket fallito o successivi: " + saldo.getCodiceCompleto());
		}
		
		Iterator<SaldoSuitability> iteratorSaldi = saldiBucketFallitoConSuccessivi.iterator();
		while (iteratorSaldi.hasNext()) {
			SaldoSuitability saldo = iteratorSaldi.next();
			
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = 
					richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
			
			if (infoTitoloPosizioniCritiche == null) continue;
			
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().add(
					infoTitoloPosizioniCritiche);
		}		
	}

	/**
	 * Writes one flag record for each holding of the current portfolio that has product
	 * parameters. Holdings without them are not PPE products and get no record.
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55)
			throws RiskEngineException {
		
		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();
		for (Object saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObject;

			// The product manager instance must be a GestoreProdottiPPE13, or this cast throws.
			GestoreProdottiPPE13 gp = (GestoreProdottiPPE13) GestoreProdottiPPEAbstract.getInstance();
			ParametriProdotto pp = gp.getParametriProdotto(saldoPtfInEssere.getCodiceCompleto());
			
			// caso Prodotto No PPE viene scartato
			if (pp == null) continue;
			
			// InfoCritiche0 supplies the black list, white list, expiry, illiquid and
			// default-handling answers used for the first five attributes.
			InfoCritiche infoCritiche = new InfoCritiche0(richiesta55, pp, saldoPtfInEssere);
			aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), 
							infoCritiche);
		}
		
	}

	/**
	 * Appends attributes in a fixed order. Five come from infoCritiche, then FLAG_CRITICO from
	 * final-list membership, then seven per-category flags. The finished record is added to the
	 * request's portfolio without checking for an existing record with the same code.
	 */
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55,
			String codiceCompleto, InfoCritiche infoCritiche) {
		
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);
		
		String codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue();
		String valoreAttributo = infoCritiche.isTitoloInBlackList() 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_WHITE_LIST.getValue();
		valoreAttributo = infoCritiche.isTitoloInWhiteList() 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_SCADENZA.getValue();
		valoreAttributo = infoCritiche.isTitoloInScadenzaEntroPeriodoScadenza() 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_ILLIQUIDO.getValue();
		valoreAttributo = infoCritiche.isTitoloIlliquido() 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		// Unlike the other flags, this one takes the keep or sell default values rather than the
		// 1/0 pair.
		valoreAttributo = infoCritiche.isTitoloMantieniDefault() 
				? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue() :
					PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		// A holding is critical only if it reached the final list; being a candidate in some
		// category is not enough.
		valoreAttributo = isTitoloInLista(codiceCompleto,
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) 
					? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
						PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		// Saved so that every category flag below can require the critical flag to be active.
		String valoreAttributoFlagCritico = valoreAttributo;
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue();
		// Active only when the holding is both a market-risk candidate and critical. Example: a
		// candidate beyond the cap h never reaches the final list, so FLAG_CRITICO is 0 and this
		// flag is 0 as well. A critical holding that is also a market-risk candidate gets 1 even
		// if another level selected it.
		valoreAttributo = isTitoloInLista(codiceCompleto,
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(
					valoreAttributoFlagCritico) 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto,
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(
					valoreAttributoFlagCritico) 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO_ST.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto,
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(
					valoreAttributoFlagCritico) 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
						PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
				
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_HP.getValue();
		// Same rule for liquidabilita: several HP candidates can exist, but only those in the
		// final list can have this flag active.
		valoreAttributo = isTitoloInLista(codiceCompleto,
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(
					valoreAttributoFlagCritico) 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CONCENTRAZIONE.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto,
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(
					valoreAttributoFlagCritico) 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));		
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_LIQUIDITA.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto,
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(
					valoreAttributoFlagCritico) 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ADERENZA.getValue();
		// Category lists are read after their cutoffs, so an adherence candidate removed by the
		// CTev threshold always gets 0 here.
		valoreAttributo = isTitoloInLista(codiceCompleto,
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(
					valoreAttributoFlagCritico) 
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() :
					PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		// Records are appended in the iteration order of the current portfolio's saldi.
		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);
		
	}

}
