/*
 * Finds the critical positions of a client portfolio, running in the order set by execute. It
 * first builds the test and model portfolios and their asset allocations, then runs suitability on
 * the summed test portfolio. Each failed control, together with the needs and single-title credit
 * checks, fills one candidate list per risk family on richiesta55. gestisciSceltaTitoli then moves
 * at most one candidate per family into the final list. Last, each held position gets a
 * TitoloPosizioniCritiche whose flags are read from the final and per-risk lists. All state lives
 * on richiesta55, so the fill steps must run before selection, and selection before the flags are
 * written.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE3;
import it.eltavan.utility.CodeUtility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ConRCdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoCritiche3;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.MvarpDecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo3;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione3;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCredito3;
import eltavan.utility.RiskEngineException;

/**
 * Holds no state of its own: every method reads and writes the lists and portfolios carried by the
 * Richiesta55 it receives, plus singleton managers reached through getInstance().
 */
public class AlgoritmoPosizioniCritiche3 extends AlgoritmoPosizioniCriticheAbstract {

	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPosizioniCritiche3.class);

	/**
	 * Runs the whole pass; steps share state on richiesta55, so reordering them changes what later
	 * steps read.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		// Only a Richiesta55 request is supported; any other request type fails here with
		// ClassCastException.
		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();
		
		//STEP 1: PORTAFOGLIO MODELLO
		if(richiesta55.getPtfModello().getAssetAllocationItem().isEmpty()) {
			// The target portfolio is computed only when the caller supplied a model portfolio
			// with no items; a non-empty one is kept as given.
			richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));
		}

		// Allocation of the test portfolio from the inherited determinaPtfTestAd, stored below as
		// the "old" allocation so it can be compared with the model allocation.
		AssetAllocation assetAllocationPtfT = GestoreAssetAllocationPPEAbstract.getInstance()
				.creaAssetAllocationPAAPerPtf(determinaPtfTestAd(richiesta55));

		// Target AC
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance()
				.creaAssetAllocationPAAPerPtfModello(richiesta55.getPtfModello());

		// Both allocations are stored before the summed test portfolio is built, so the determina
		// call on the next line can already read them.
		richiesta55.setAssetAllocationPtfOld(assetAllocationPtfT);
		richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello);

		//STEP 1: PORTAFOGLIO TEST SOMMA
		richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		// The summed portfolio exists only after the determina call just above, so the two lines
		// must stay in this order.
		AssetAllocation assetAllocationPtfTest = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
		richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);
		//STEP 1: VARIAZIONE PORTAFOGLIO/PORTAFOGLIO TEST
		richiesta55.determinaPtfTestPosizioniCritiche();

		//STEP 0: CONTROLLO SUITABILITY PER PTF TEST
		interrogaSuitabilitySenzaMovimentazioni(richiesta55);
		richiesta55.stampaPtfTestPosizioniCritiche();
		// Depends on determinaPtfTestPosizioniCritiche having filled the orig, delta and sum test
		// portfolios, and on the suitability query just above.
		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);

		// The needs check reads the summed test portfolio and the info map built earlier, and
		// fills its own candidate list independently of the suitability outcome.
		gestisciControlloAllineamentoAssetMixBisogni(richiesta55);
		
		// Runs on every request, whatever the suitability outcome; the map argument is not used by
		// the method, so null is passed.
		gestisciControlloRischioCreditoST(richiesta55, null);
		
		//STEP 5: SCELTA TITOLI
		gestisciSceltaTitoli(richiesta55);
		
		//STEP 6: GESTISCI POSIZIONI CRITICHE
		gestisciPosizioniCritiche(richiesta55);
	}

	/**
	 * Order is priority: market risk is picked first without any duplicate check, and each later
	 * family is skipped when any of its candidates is already in the final list. Moving a call
	 * changes which family claims a shared title.
	 */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55) {

		// Market risk goes first, so its top candidate always enters the final list when the
		// market list is not empty.
		gestisciSceltaTitoliPerRischioMercato(richiesta55);
		gestisciSceltaTitoliPerRischioCredito(richiesta55);
		gestisciSceltaTitoliPerRischioCreditoST(richiesta55);
		gestisciSceltaTitoliPerLiquidabilita(richiesta55);
		gestisciSceltaTitoliPerRischioConcentrazione(richiesta55);
		gestisciSceltaTitoliPerRischioEspCon(richiesta55);
		gestisciSceltaTitoliPerRischioConcentrazioneComplessi(richiesta55);
		gestisciSceltaTitoliPerAssetMixBisogni(richiesta55);

	}

	/**
	 * Adds the first market-risk candidate to the final list. Unlike the other families, it makes
	 * no check against titles already selected.
	 */
	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioMercato = richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		if (listaPosizioniCritichePerRischioMercato.isEmpty()) {
			return;
		}

		// When gestisciControlloRischioMercato filled this list, it also sorted it by MVarP
		// descending and pruned it, so index 0 is the largest MVarP.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheLiq = listaPosizioniCritichePerRischioMercato.get(0);
		LOGGER.debug("Posizione critica per RM: " + infoTitoloPosizioniCriticheLiq.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheLiq);

	}

	/**
	 * Picks the credit-risk candidate, unless a title from this list was already chosen by an
	 * earlier family.
	 */
	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		if (lrc.isEmpty()) {
			return;
		}
		
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		// Example: if market risk already put title X in the final list and X is also in lrc, no
		// credit title is added at all, not even a different one.
		if (isAlmenoUnTitoloInLista(lrc, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per RC gia' segnalati in lista finale, skip");
			return;
		}

		// Index 0 has the highest ConRC, because gestisciControlloRischioCredito sorts the list
		// descending.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheLiq = lrc.get(0);
		LOGGER.debug("Posizione critica per RC: " + infoTitoloPosizioniCriticheLiq.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheLiq);
	}
	
	/**
	 * Same rule for the single-title credit list; that list is sorted by ConRC descending in
	 * gestisciControlloRischioCreditoST.
	 */
	private void gestisciSceltaTitoliPerRischioCreditoST(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lrcst = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST();
		if (lrcst.isEmpty()) {
			return;
		}
		
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		if (isAlmenoUnTitoloInLista(lrcst, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per RC singolo titolo gia' segnalati in lista finale, skip");
			return;
		}

		// Taken only if no title of this list is already final; otherwise the whole family is
		// skipped.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheLiq = lrcst.get(0);
		LOGGER.debug("Posizione critica per RC singolo titolo: " + infoTitoloPosizioniCriticheLiq.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheLiq);
	}

	/**
	 * Liquidity candidates come from the COSTIMIGL_3 result and are ordered by the inherited ctv
	 * sort before being copied here.
	 */
	private void gestisciSceltaTitoliPerLiquidabilita(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lliq = richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita();
		if (lliq.isEmpty()) {
			return;
		}
		
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		if (isAlmenoUnTitoloInLista(lliq, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per liquidita' gia' segnalati in lista finale, skip");
			return;
		}

		// First element in the order the liquidity list was filled; nothing here re-sorts it.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheLiq = lliq.get(0);
		LOGGER.debug("Posizione critica per liquidita': " + infoTitoloPosizioniCriticheLiq.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheLiq);
	}

	/**
	 * Concentration candidates are grouped by issuer, with the issuer furthest over its threshold
	 * first, then by the ctv sort inside each issuer.
	 */
	private void gestisciSceltaTitoliPerRischioConcentrazione(Richiesta55 richiesta55) {

		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioConcentrazione = richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione();
		if (listaPosizioniCritichePerRischioConcentrazione.isEmpty()) {
			return;
		}
		
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		if (isAlmenoUnTitoloInLista(listaPosizioniCritichePerRischioConcentrazione, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per concentrazione gia' segnalati in lista finale, skip");
			return;
		}

		// Index 0 is the first title of the first issuer in that order.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheConc = listaPosizioniCritichePerRischioConcentrazione
				.get(0);
		LOGGER.debug("Posizione critica per concentrazione: " + infoTitoloPosizioniCriticheConc.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheConc);

	}

	/**
	 * Candidates come from the COMPL_3 result, in the order given by the complexity sort followed
	 * by the ctv sort.
	 */
	private void gestisciSceltaTitoliPerRischioEspCon(Richiesta55 richiesta55) {

		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerEspCon = richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon();
		if (listaPosizioniCritichePerEspCon.isEmpty()) {
			return;
		}

		
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		if (isAlmenoUnTitoloInLista(listaPosizioniCritichePerEspCon, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per espCon gia' segnalati in lista finale, skip");
			return;
		}

		// Only one title is chosen, even when several failed the check.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheEspCon = listaPosizioniCritichePerEspCon.get(0);
		LOGGER.debug("Posizione critica per espCon: " + infoTitoloPosizioniCriticheEspCon.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheEspCon);

	}
	
	/**
	 * Candidates come from the RCONCCOMPL_3 result, ordered like the COMPL_3 ones.
	 */
	private void gestisciSceltaTitoliPerRischioConcentrazioneComplessi(Richiesta55 richiesta55) {

		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioConcentrazioneComplessi = richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi();
		if (listaPosizioniCritichePerRischioConcentrazioneComplessi.isEmpty()) {
			return;
		}

		
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		if (isAlmenoUnTitoloInLista(listaPosizioniCritichePerRischioConcentrazioneComplessi, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per concentrazione complessi gia' segnalati in lista finale, skip");
			return;
		}

		// First element of the list, as left by gestisciControlloConcentrazioneComplessi.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheConcCompl = listaPosizioniCritichePerRischioConcentrazioneComplessi.get(0);
		LOGGER.debug("Posizione critica per concentrazione complessi: " + infoTitoloPosizioniCriticheConcCompl.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheConcCompl);

	}
	
	/**
	 * Needs runs last, so it is the family most often skipped when its titles were already claimed
	 * by a risk family.
	 */
	private void gestisciSceltaTitoliPerAssetMixBisogni(Richiesta55 richiesta55) {

		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerAssetMixBisogni = richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni();
		if (listaPosizioniCritichePerAssetMixBisogni.isEmpty()) {
			return;
		}

		
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
		if (isAlmenoUnTitoloInLista(listaPosizioniCritichePerAssetMixBisogni, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per asset mix bisogni gia' segnalati in lista finale, skip");
			return;
		}

		// Needs candidates are grouped by need in priority order, with each group ordered by ctv,
		// so index 0 belongs to the highest-priority failed need.
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheAssetMixBisogni = listaPosizioniCritichePerAssetMixBisogni.get(0);
		LOGGER.debug("Posizione critica per asset mix bisogni: " + infoTitoloPosizioniCriticheAssetMixBisogni.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheAssetMixBisogni);

	}

	// Vincoli sui bisogni ordinati secondo la priorita' configurata; posizioni senza vincolo restano null
	private List<Vincolo> getVincoliBisogniOrdinati(Richiesta55 richiesta55) {
		// The result always has as many slots as PRIORITA_CONTROLLI_BISOGNI_552 has values; slot i
		// holds the constraint for the i-th need code.
		List<Vincolo> listaVincoli = richiesta55.getVincoli();
		List<String> prioritaBisogni = PPEVariablesI.PRIORITA_CONTROLLI_BISOGNI_552.getListValues();

		// An array is used so each constraint lands at its priority index, whatever its position
		// in getVincoli().
		Vincolo[] vinc = new Vincolo[prioritaBisogni.size()];
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext()) {
			Vincolo vincolo = vincoliIterator.next();
			// Only constraints with exactly one item whose attribute is NEED_CODE (compared
			// ignoring case) count as need constraints; all other constraints are ignored.
			if (vincolo.getItems().size() == 1 && "NEED_CODE".equalsIgnoreCase(vincolo.getItems().get(0).getAttributo())) {
				String bisogno = vincolo.getItems().get(0).getValore();
				// A need code missing from the priority list gives -1 and is dropped.
				int priorita = prioritaBisogni.indexOf(bisogno);
				if (priorita != -1) {
					// If two constraints name the same need, the later one in getVincoli()
					// overwrites the earlier.
					vinc[priorita] = vincolo;
				}
			}
		}
		// Example: priorities [A, B, C] with constraints on C and A give [vA, null, vC]; null
		// slots are kept for the caller to skip.
		List<Vincolo> out = new ArrayList<>();
		for (Vincolo v : vinc) {
			out.add(v);
		}
		return out;
	}

	/**
	 * Vincolo asset mix bisogni
	 * 
	 * @param richiesta55
	 * @throws RiskEngineException
	 */
	private void gestisciControlloAllineamentoAssetMixBisogni(Richiesta55 richiesta55) throws RiskEngineException {
		// For each need in priority order, compares the share of investible amount held in
		// products selectable for that need against the constraint maximum.
		LOGGER.debug("Controllo bisogni:");
		List<Vincolo> vincoliBisogni = getVincoliBisogniOrdinati(richiesta55);
		ListIterator<Vincolo> vincoliIterator = vincoliBisogni.listIterator();
		while (vincoliIterator.hasNext()) {
			Vincolo vincolo = vincoliIterator.next();
			// Needs in the priority list without a constraint leave null slots, which are skipped
			// here.
			if (vincolo == null) {
				continue;
			}
			String bisogno = vincolo.getItems().get(0).getValore();
			// The threshold is the constraint maximum, later compared with a fraction of
			// importoInvestibile.
			double soglia = vincolo.getMax();
			// EURO maxima become a fraction of the investible amount: 20000 on 100000 gives 0.2.
			// PERC maxima are used unchanged; any other unit aborts the pass with
			// RiskEngineException.
			if ("EURO".equals(vincolo.getUnita())) {
				soglia = soglia / richiesta55.getParametriPicking().getImportoInvestibile();
			} else if (!"PERC".equals(vincolo.getUnita())) {
				throw new RiskEngineException(LOGGER, 2,
									 	 "Tipo vincolo su bisogni non supportato (2.9) "+vincolo.getUnita());
			}
			
			double percBisogno = 0;
			List<SaldoSuitability> titoliPerBisogno = new ArrayList<SaldoSuitability>();
			// Sums the ctv of every balance in the summed test portfolio whose product is
			// selectable for this need, keeping those balances for ranking.
			for (Object saldoObject : richiesta55.getPtfSommaTestPosizioniCritiche().getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				// Assumes the product manager singleton is a GestoreProdottiPPE3; any other
				// implementation fails with ClassCastException.
				ParametriProdottoKey ppk = ((GestoreProdottiPPE3) GestoreProdottiPPEAbstract.getInstance()).createParametriProdottoKey(saldo);
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk);
				// Balances without product parameters contribute nothing to any need.
				if (pp != null && pp.isSelectable("NEED_CODE", bisogno)) {
					percBisogno += saldo.getCtv();
					titoliPerBisogno.add(saldo);
				}
			}
			// Example: ctv 30000 and 10000 on 100000 investible give 0.4, which fails against a
			// 0.2 threshold.
			percBisogno = percBisogno / richiesta55.getParametriPicking().getImportoInvestibile();
			LOGGER.debug("perc su " + bisogno + ": " + percBisogno + ", soglia: " + soglia);
			// The comparison is strict, so a share equal to the threshold passes.
			if (percBisogno > soglia) {
				// Every selectable title of a failed need becomes a candidate, in the order the
				// inherited ctv sort gives; a title selectable for two failed needs is added
				// twice.
				ordinaListaSaldiPerCtvDecrescente(titoliPerBisogno);
				for (SaldoSuitability s : titoliPerBisogno) {
					InfoTitoloPosizioniCritiche i = richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
					if (i == null) {
						continue;
					}
					// Only titles present in the info map can be flagged; others are skipped.
					richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni().add(i);
					LOGGER.debug("Titolo fallito per bisogno " + bisogno + ": " + i.getCodiceCompleto());
				}
			}
		}
	}

	/**
	 * Runs suitability on the test portfolios and turns failed controls into per-risk candidate
	 * lists.
	 */
	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(Richiesta55 richiesta55)
			throws RiskEngineException {

		PtfIsr ptfOrig = richiesta55.getPtfOrigTestPosizioniCritiche();
		PtfIsr ptfDelta = richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

		// Overwrites the request's own portfolios with the test ones, so processaRichiesta31
		// evaluates the test portfolio; they are not restored afterwards.
		richiesta55.setPtfOriginale(ptfOrig);
		richiesta55.setPtfDelta(ptfDelta);
		richiesta55.setPtf(ptfSomma);

		// A new Messaggio wraps the same richiesta55, so results land on the request this class
		// keeps using.
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta55);
		processaRichiesta31(messaggio);

		// Reads the esito and control results that processaRichiesta31 just stored, so it must
		// follow that call.
		gestisciControlliSuitability(richiesta55);

	}

	/**
	 * Acts only when the overall esito is 2; any other esito leaves all suitability-driven
	 * candidate lists untouched.
	 */
	private void gestisciControlliSuitability(Richiesta55 richiesta55) throws RiskEngineException {
		LOGGER.debug("risultato suitability per posizioni critiche");
		// esito 2: non adeguato
		if (richiesta55.getEsito() == 2) {
			// Counts only failed controls whose code is one of the six handled below; other failed
			// codes are logged but neither counted nor handled.
			int nConSEsignInad = 0;
			for (Iterator iterator = richiesta55.getRisultatiControlli().iterator(); iterator.hasNext();) {
				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator
						.next();
				LOGGER.debug(risContComp.getCodice() + " : " + risContComp.getRisultatoComplessivo().getEsito());
				// Codes are matched ignoring case; only results with esito 2 are dispatched.
				if (risContComp.getRisultatoComplessivo().getEsito() == 2) {
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL_3")) {
						nConSEsignInad++;
						// Market risk receives the per-title failures; when that map is null or
						// empty, the handler scans the whole summed portfolio instead.
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					} else if (risContComp.getCodice().equalsIgnoreCase("COSTIMIGL_3")) {
						nConSEsignInad++;
						gestisciControlloLiquidabilita(richiesta55, risContComp);
					} else if (risContComp.getCodice().equalsIgnoreCase("COMPL_3")) {
						nConSEsignInad++;
						gestisciControlloEspCon(richiesta55, risContComp);
					} else if (risContComp.getCodice().equalsIgnoreCase("RCMIGL_3")) {
						nConSEsignInad++;
						// The credit handler ignores the control's own details and rescans the
						// summed portfolio by ConRC.
						gestisciControlloRischioCredito(richiesta55, null);
					} else if (risContComp.getCodice().equalsIgnoreCase("RCONC_3")) {
						nConSEsignInad++;
						gestisciControlloConcentrazione(richiesta55, risContComp);
					} else if (risContComp.getCodice().equalsIgnoreCase("RCONCCOMPL_3")) {
						nConSEsignInad++;
						gestisciControlloConcentrazioneComplessi(richiesta55, risContComp);
					}
				}
			}
			// Adds to any count already stored rather than replacing it.
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() +nConSEsignInad );
		}
	}

	/**
	 * Turns issuers over threshold into concentration candidates: issuers furthest over come
	 * first, and their titles follow in ctv order.
	 */
	private void gestisciControlloConcentrazione(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp)
			throws RiskEngineException {
		// Assumes the generic data of RCONC_3 is a list of EmittenteFuoriSoglia; the list is
		// sorted in place inside the result object.
		List<ControlloRischioConcentrazione3.EmittenteFuoriSoglia> emitKo = (List) risContComp.getGenericData();
		// Negating Double.compare gives descending order: excesses 0.05 and 0.12 sort as 0.12,
		// 0.05.
		Collections.sort(emitKo, new Comparator<ControlloRischioConcentrazione3.EmittenteFuoriSoglia>() {
			@Override
			public int compare(ControlloRischioConcentrazione3.EmittenteFuoriSoglia e1, 
					ControlloRischioConcentrazione3.EmittenteFuoriSoglia e2) {
				return -Double.compare(e1.getFuoriSoglia(), e2.getFuoriSoglia());
			}
		});
		
		List<SaldoSuitability> saldi = richiesta55.getPtfSommaTestPosizioniCritiche().getSaldi();
		
		for (Iterator<ControlloRischioConcentrazione3.EmittenteFuoriSoglia> iteratorEmittenti = emitKo.iterator(); iteratorEmittenti.hasNext();) {
			String emittente = iteratorEmittenti.next().getCodEmittente();
			List<SaldoSuitability> saldiPerEmittente = new ArrayList<SaldoSuitability>();
			for (Iterator<SaldoSuitability> iteratorSaldi = saldi.iterator(); iteratorSaldi.hasNext();) {
				SaldoSuitability s = iteratorSaldi.next();
				// Titles without catalog parameters cannot be tied to an issuer and are skipped.
				ParametriCatalogo3 pc = (ParametriCatalogo3) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
				if (pc == null) {
					continue;
				}
				// Matching is by substring: the title matches when its catalog issuer appears
				// anywhere inside the failing issuer code, so one title can match, and be added
				// for, several issuers.
				if (emittente.contains(pc.getEmittente())) {
					saldiPerEmittente.add(s);
				}
			}
			// An issuer with no matching title in the summed portfolio adds nothing.
			if (saldiPerEmittente.isEmpty()) {
				continue;
			}
			ordinaListaSaldiPerCtvDecrescente(saldiPerEmittente);
			// Titles not in the info map are skipped after sorting, so they never reach the
			// candidate list.
			for (SaldoSuitability s : saldiPerEmittente) {
				InfoTitoloPosizioniCritiche i = richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
				if (i == null) {
					continue;
				}
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().add(i);
				LOGGER.debug("Titolo fallito per concentrazione: " + i.getCodiceCompleto());
			}
		}
			
	}

	/**
	 * Appends every title with positive ConRC to the credit list, sorts by ConRC descending and
	 * keeps only those clearly above a share of the top value. The map argument is not used.
	 */
	private void gestisciControlloRischioCredito(Richiesta55 richiesta55, Map<String,RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

		// Scans the whole summed test portfolio, not only titles named by the failed control.
		for (Object saldoObject : ptfSomma.getSaldi()) {

			SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;

			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());

			if (infoTitoloPosizioniCritiche == null) {
				continue;
			}
			// Written as !(x > 0), so zero, negative and NaN values are all excluded.
			if (!(infoTitoloPosizioniCritiche.getConRC() > 0)) {
				continue;
			}
			lrc.add(infoTitoloPosizioniCritiche);
		}
		
		// Sorts the whole list, including entries added before this call.
		Collections.sort(lrc, new ConRCdecrescenteTitoliPosizioniCriticheComparator());
		
		if (lrc.size() > 1) {
			// Example: top ConRC 10 with PERC_RC 0.5 gives min 5, so 10, 7, 5 and 2 become 10 and
			// 7. The top entry survives only when PERC_RC is below 1.
			double min = BigDecimal.valueOf(lrc.get(0).getConRC())
					.multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RC.doubleValue())).doubleValue();
			
			ListIterator<InfoTitoloPosizioniCritiche> iterator = lrc.listIterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				// Values equal to the threshold are removed too. A single-element list skips
				// pruning entirely.
				if (itpc.getConRC() <= min) {
					iterator.remove();
				}
			}
		}
		
		// The surviving list is only logged here; selection happens later in gestisciSceltaTitoli.
		if (LOGGER.isDebugEnabled()) {
			
			for (Iterator<InfoTitoloPosizioniCritiche> iterator = lrc.iterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				LOGGER.debug("Titolo fallito per rc: " + itpc.getCodiceCompleto());
			}
		}
				
	}

	/**
	 * Collects titles with positive MVarP, sorts them by MVarP descending and prunes them against
	 * PERC_RM times the top value, in the same way as credit risk.
	 */
	private void gestisciControlloRischioMercato(Richiesta55 richiesta55, Map<String,RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		
		// Non-empty per-title failures from RMMIGL_3 restrict the candidates to those titles; the
		// map's iteration order does not matter because the list is sorted afterwards.
		if(controlliPerTitoloNonAdeguatiMap != null && !controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()){
			
			for (Iterator iterator = controlliPerTitoloNonAdeguatiMap.keySet().iterator(); iterator.hasNext();) {
				String codiceTitolo = (String) iterator.next();
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);

				if (infoTitoloPosizioniCritiche == null) {
					continue;
				}
				if (!(infoTitoloPosizioniCritiche.getMVarP() > 0)) {
					continue;
				}
				
				lrm.add(infoTitoloPosizioniCritiche);
			}
		}else{
			// Without per-title failures, every title of the summed portfolio with positive MVarP
			// is a candidate.
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

			for (Object saldoObject : ptfSomma.getSaldi()) {

				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());

				if (infoTitoloPosizioniCritiche == null) {
					continue;
				}
				if (!(infoTitoloPosizioniCritiche.getMVarP() > 0)) {
					continue;
				}
				lrm.add(infoTitoloPosizioniCritiche);
			}
		}
		// Descending MVarP, so gestisciSceltaTitoliPerRischioMercato can take index 0 as the
		// largest.
		Collections.sort(lrm, new MvarpDecrescenteTitoliPosizioniCriticheComparator());
		
		// Example: MVarP 8, 6 and 3 with PERC_RM 0.5 give min 4, leaving 8 and 6; equal values are
		// dropped.
		if (lrm.size() > 1) {
			double min = BigDecimal.valueOf(lrm.get(0).getMVarP())
					.multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RM.doubleValue())).doubleValue();
			
			Iterator<InfoTitoloPosizioniCritiche> iterator = lrm.listIterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				if (itpc.getMVarP() <= min) {
					iterator.remove();
				}
			}
		}
		
		if (LOGGER.isDebugEnabled()) {
			
			for (Iterator<InfoTitoloPosizioniCritiche> iterator = lrm.iterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				LOGGER.debug("Titolo fallito per rm: " + itpc.getCodiceCompleto());
			}
		}
		
	}
	
	/**
	 * Flags titles whose one-year ul1y_perc exceeds the single-title credit threshold, then ranks
	 * and prunes them by ConRC. It runs from execute regardless of the suitability esito.
	 */
	private void gestisciControlloRischioCreditoST(Richiesta55 richiesta55, Map<String,RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		// The map is only passed to fakeParamsUsage; it plays no part in the result.
		CodeUtility.fakeParamsUsage(controlliPerTitoloNonAdeguatiMap);
		List<InfoTitoloPosizioniCritiche> lrcst = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST();
		
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
		
		for (Object saldoObject : ptfSomma.getSaldi()) {

			SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;

			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());

			if (infoTitoloPosizioniCritiche == null || saldoPtfSomma.getMisureIsrSaldo() == null) {
				continue;
			}
			
			// ul1y_perc is scaled by 100 before comparing: 0.035 becomes 3.5, checked against
			// ControlloRischioCredito3's single-title threshold for this request.
			double ul1yPerc = saldoPtfSomma.getMisureIsrSaldo().getUl1y_perc() * 100;
			// Strictly greater: a title exactly at the threshold is not flagged.
			if (ul1yPerc > ControlloRischioCredito3.getSogliaRCSingoloTitolo(richiesta55)) {
				lrcst.add(infoTitoloPosizioniCritiche);
			}
			
		}
		
		// Selection uses ul1y, but ordering and pruning use ConRC, so a title that breached the
		// threshold can still be removed below.
		Collections.sort(lrcst, new ConRCdecrescenteTitoliPosizioniCriticheComparator());
		
		// Same rule as credit risk: with more than one entry, titles with ConRC at or below
		// PERC_RC times the top ConRC are dropped.
		if (lrcst.size() > 1) {
			double min = BigDecimal.valueOf(lrcst.get(0).getConRC())
					.multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RC.doubleValue())).doubleValue();
			
			Iterator<InfoTitoloPosizioniCritiche> iterator = lrcst.listIterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				if (itpc.getConRC() <= min) {
					iterator.remove();
				}
			}
		}
		
		if (LOGGER.isDebugEnabled()) {
			for (Iterator<InfoTitoloPosizioniCritiche> iterator = lrcst.iterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				LOGGER.debug("Titolo fallito per rc singolo titolo: " + itpc.getCodiceCompleto());
			}
		}
	}

	/**
	 * Copies the titles from the failed liquidity bucket and the buckets after it into the
	 * liquidity list, in ctv order.
	 */
	private void gestisciControlloLiquidabilita(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp) {
		// Assumes COSTIMIGL_3 generic data is an Object array whose element 1 is the list of
		// balances; a different shape fails with ClassCastException or
		// ArrayIndexOutOfBoundsException.
		Object[] obj = (Object[]) risContComp.getGenericData();
		// The list is sorted in place, so the control result object sees the new order too.
		List<SaldoSuitability> saldiBucketFallitoConSuccessivi = (List<SaldoSuitability>) obj[1];
		
		ordinaListaSaldiPerCtvDecrescente(saldiBucketFallitoConSuccessivi);
		
		if (LOGGER.isDebugEnabled()) {
			for (Iterator<SaldoSuitability> iterator = saldiBucketFallitoConSuccessivi.iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = iterator.next();
				LOGGER.debug("Titolo fallito per liq: " + saldo.getCodiceCompleto());
			}
		}
		
		for (Iterator<SaldoSuitability> iterator = saldiBucketFallitoConSuccessivi.iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = iterator.next();
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());

			if (infoTitoloPosizioniCritiche == null) {
				continue;
			}
			
			// No pruning is applied: every failed title found in the info map becomes a candidate.
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().add(infoTitoloPosizioniCritiche);
		}
	}
	
	/**
	 * Copies the balances that failed COMPL_3 into the espCon list after sorting them.
	 */
	private void gestisciControlloEspCon(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp) {
		List<SaldoSuitability> saldiFallitoEspCon = (List<SaldoSuitability>) risContComp.getGenericData();
		
		// Complexity is sorted first and ctv second, so complexity can only decide the order of
		// balances the ctv sort leaves tied, and only if that sort keeps ties in place.
		ordinaListaPerComplessitaDecrescente(saldiFallitoEspCon);
		ordinaListaSaldiPerCtvDecrescente(saldiFallitoEspCon);
		
		if (LOGGER.isDebugEnabled()) {
			for (Iterator<SaldoSuitability> iterator = saldiFallitoEspCon.iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = iterator.next();
				LOGGER.debug("Titolo fallito per espCon: " + saldo.getCodiceCompleto());
			}
		}
		
		// Titles missing from the info map are skipped; the rest are appended in the sorted order.
		for (Iterator<SaldoSuitability> iterator = saldiFallitoEspCon.iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = iterator.next();
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());

			if (infoTitoloPosizioniCritiche == null) {
				continue;
			}
			
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon().add(infoTitoloPosizioniCritiche);
		}
	}
	
	/**
	 * Same handling as espCon, applied to the RCONCCOMPL_3 result and its own list.
	 */
	private void gestisciControlloConcentrazioneComplessi(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp) {
		List<SaldoSuitability> saldiFallitoConcentrazioneComplessi = (List<SaldoSuitability>) risContComp.getGenericData();
		
		// As for espCon, the later ctv sort decides the order, and complexity only breaks ties.
		ordinaListaPerComplessitaDecrescente(saldiFallitoConcentrazioneComplessi);
		ordinaListaSaldiPerCtvDecrescente(saldiFallitoConcentrazioneComplessi);
		
		if (LOGGER.isDebugEnabled()) {
			for (Iterator<SaldoSuitability> iterator = saldiFallitoConcentrazioneComplessi.iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = iterator.next();
				LOGGER.debug("Titolo fallito per concentrazione complessi: " + saldo.getCodiceCompleto());
			}
		}
		
		for (Iterator<SaldoSuitability> iterator = saldiFallitoConcentrazioneComplessi.iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = iterator.next();
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());

			if (infoTitoloPosizioniCritiche == null) {
				continue;
			}
			// Every failing title found in the info map is added, without a threshold.
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi().add(infoTitoloPosizioniCritiche);
		}
	}
	
	/**
	 * Sorts balances in place by the integer complexity from their catalog parameters, with
	 * balances lacking a usable value last.
	 */
	private void ordinaListaPerComplessitaDecrescente(List<SaldoSuitability> listaSaldi) {
		Collections.sort(listaSaldi, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				SaldoSuitability s1 = (SaldoSuitability) o1;
				SaldoSuitability s2 = (SaldoSuitability) o2;
				
				ParametriCatalogo3 pp1 = (ParametriCatalogo3) GestoreSuitability.getInstance()
				.getParametroCatalogo(s1.getCodiceCatalogo());
				ParametriCatalogo3 pp2 = (ParametriCatalogo3) GestoreSuitability.getInstance()
				.getParametroCatalogo(s2.getCodiceCatalogo());

				// Missing catalog parameters, a null complexity and non-numeric text all end as
				// null, since Integer.parseInt throws NumberFormatException for each.
				Integer c1 = null;
				if (pp1 != null) {
					try {
						c1 = Integer.parseInt(pp1.getComplessita());
					} catch (NumberFormatException e) {
						c1 = null;
					}
				}
				Integer c2 = null;
				if (pp2 != null) {
					try {
						c2 = Integer.parseInt(pp2.getComplessita());
					} catch (NumberFormatException e) {
						c2 = null;
					}
				}

				// Nulls rank after every number and tie with each other.
				if (c1 == null) {
					return c2 == null ? 0 : 1;
				}

				if (c2 == null) {
					return -1;
				}
				
				// Numbers compare in natural order: complexities "3", "1" and "x" sort as 1, 3,
				// then the "x" entry.
				return c1.compareTo(c2);
			}
		});
	}

	/**
	 * Builds the output for each held balance of ptfInEssere that has product parameters, not only
	 * for critical ones.
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();
		
		for (Object saldoObject : ptfInEssere.getSaldi()) {

			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObject;
			
			// Requires the GestoreProdottiPPE3 implementation, which offers lookup by full code.
			GestoreProdottiPPE3 gp = (GestoreProdottiPPE3) GestoreProdottiPPEAbstract.getInstance();
			ParametriProdotto pp = gp.getParametriProdotto(saldoPtfInEssere.getCodiceCompleto());
			
			// Balances without product parameters get no entry in the output portfolio.
			if (pp != null) {
				InfoCritiche infoCritiche = new InfoCritiche3(richiesta55,pp, saldoPtfInEssere);
				aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), infoCritiche);
			}
		}
		
	}

	/**
	 * Adds a TitoloPosizioniCritiche whose attributes follow a fixed order: expiry, illiquid, not
	 * sellable, default type, critical, then one flag per risk family.
	 */
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55,
			String codiceCompleto, InfoCritiche infoCritiche) {
		
		// A new object is built on every call, so two calls with the same code give two entries.
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		
		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);
		
		// The flags use the configured active and inactive values, not Java booleans.
		String codiceAttributo = PPEVariablesI.FLAG_SCADENZA.getValue();
		String valoreAttributo = infoCritiche.isTitoloInScadenzaEntroPeriodoScadenza() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_ILLIQUIDO.getValue();
		valoreAttributo = infoCritiche.isTitoloIlliquido() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		
		codiceAttributo = PPEVariablesI.FLAG_NON_VENDIBILE.getValue();
		valoreAttributo = ((InfoCritiche3) infoCritiche)
				.isTitoloFlagNonVendibile() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		// The default-type attribute holds a keep or sell value instead of an on/off flag.
		valoreAttributo = infoCritiche.isTitoloMantieniDefault() ? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue()
				: PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		// The title is critical only if it is in the final list and not flagged as not sellable;
		// this cast assumes an InfoCritiche3.
		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale())
				&& !((InfoCritiche3) infoCritiche).isTitoloFlagNonVendibile() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		// Kept so every per-risk flag below can require the overall critical flag.
		String valoreAttributoFlagCritico = valoreAttributo;
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		// Example: a title in the market list but not in the final list, or not sellable, gets 0
		// here.
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO_ST.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_HP.getValue();
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CONCENTRAZIONE.getValue();
		valoreAttributo = isTitoloInLista(
				codiceCompleto,
				richiesta55
						.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione())
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ESPCON.getValue();
		valoreAttributo = isTitoloInLista(
				codiceCompleto,
				richiesta55
						.getListaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon())
						&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CONCENTRAZIONE_COMPLESSI.getValue();
		valoreAttributo = isTitoloInLista(
				codiceCompleto,
				richiesta55
						.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi())
						&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));
		
		// Needs uses the same rule as the other families: membership in its own list plus an
		// active critical flag.
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_BISOGNI.getValue();
		valoreAttributo = isTitoloInLista(
				codiceCompleto,
				richiesta55
						.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni())
						&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1
				.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(
						codiceAttributo, valoreAttributo));


		// The entry is added to the request's output portfolio in the order of ptfInEssere's
		// balances.
		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);
	}

}
