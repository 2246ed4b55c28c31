/*
 * Finds the critical positions of a customer portfolio. For each holding found in the product
 * registry, it writes a record of flags saying whether the holding is critical and why. The
 * request is first transformed and completed. Then a test portfolio of critical positions is built
 * and checked three ways: for adherence to a model portfolio, for suitability on market and credit
 * risk, and for allocation against need constraints, each check filling its own candidate list on
 * the request. A selection step moves at most one title per criterion into a final list, and the
 * last step turns the final and per-criterion lists into flag attributes. All state lives on the
 * Richiesta55 object, so the steps in execute must run in the order shown.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreErrori21;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE21;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import eltavan.riskEngine.ppe.model.InfoCritiche21;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.MvarpDecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazionePtf21;
import eltavan.utility.RiskEngineException;

/**
 * Concrete algorithm whose execute method drives the whole critical-position pipeline and
 * overrides the selection and record-building methods of its abstract parent. It keeps no instance
 * state of its own, only the shared logger.
 */
public class AlgoritmoPosizioniCritiche21 extends AlgoritmoPosizioniCriticheAbstract{
	private static final Logger LOGGER = Logger
		      .getLogger(AlgoritmoPosizioniCritiche21.class);
		    
	/**
	 * Runs the pipeline on the request carried by the message, which the cast assumes is a
	 * Richiesta55. Every intermediate result is written back onto that request rather than
	 * returned. The adherence type, matched ignoring case, selects the optional checks: ADBS
	 * enables both adherence and needs, AD only adherence, BS only needs. The suitability check
	 * and the selection always run.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException{
			Richiesta55 richiesta55 = (Richiesta55)messaggio.getRichiesta();
			// controllo se sono stati passati i vincoli di bisogni
			if(("ADBS".equalsIgnoreCase(richiesta55.getTipoAderenza()) || "BS".equalsIgnoreCase(richiesta55.getTipoAderenza()))
				&& GestorePortafogliBisogno21.mancanoVincoliBisogni(richiesta55.getVincoli())){
				LOGGER.debug("Non sono stati passati tutti i vincoli bisogni in richiesta");
				// The missing need constraints are reported through the shared error manager under
				// the code MANCBIS. The needs check later looks up each holding's maximum from
				// these constraints, so it depends on them being present.
				GestoreErrori21.getInstance().generaEccezione("MANCBIS");
			}
			// The transformation takes the current original, delta and sum portfolios. Its results
			// replace them on the request, with getO, getD and getN mapping to the plain, delta
			// and sum portfolios in that order. Every later step, including the final scan in
			// gestisciPosizioniCritiche, therefore sees the transformed portfolios.
			LogicaTrasformazionePtf21 ltp = new LogicaTrasformazionePtf21() ;
			ltp.eseguiAlgoritmo(richiesta55, richiesta55.getPtfInEssere(), richiesta55.getPtfInEssereDelta(), richiesta55.getPtfInEssereSomma()) ;
			// sostituisco i ptf in essere con quelli trasformati
			richiesta55.setPtfInEssere(ltp.getPtfElaborati().getO());
			richiesta55.setPtfInEssereDelta(ltp.getPtfElaborati().getD());
			richiesta55.setPtfInEssereSomma(ltp.getPtfElaborati().getN());
			
			// definisco il ptf modello quando la sua asset allocation e' vuota
			if(richiesta55.getPtfModello().getAssetAllocationItem().isEmpty()){
				// Only an empty asset allocation triggers the fallback, so a model portfolio sent
				// with its own allocation is kept as given. This must happen before the model's
				// asset allocation is computed just below.
				richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));
			}
			// 1. determinazione asset allocation del ptf di test aderenza e del ptf modello

			AssetAllocation assetAllocationPtfT = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(determinaPtfTestAd(richiesta55));
			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta55.getPtfModello());
			
			richiesta55.setAssetAllocationPtfOld(assetAllocationPtfT) ;
			richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello) ;

			// 2) determinazione portafoglio di test dei Prodotti Critici ( PtfTest )
			richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
			
			// creo l'asset allocation del ptf di test
			AssetAllocation assetAllocationPtfTest = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
			// The order is kept on purpose: the test allocation is stored first, then
			// determinaPtfTestPosizioniCritiche runs. Only after that are the orig, delta and sum
			// test portfolios read by the suitability and needs checks.
			richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);
			richiesta55.determinaPtfTestPosizioniCritiche();
			richiesta55.stampaPtfTestPosizioniCritiche();
			// 3) controllo aderenza
			if("ADBS".equalsIgnoreCase(richiesta55.getTipoAderenza()) || "AD".equalsIgnoreCase(richiesta55.getTipoAderenza()))
				gestisciControlloAderenza(richiesta55);
			
			// 4) controllo Adeguatezza
			gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);
			
			// 5) controllo allocazione per bisogni
			if("ADBS".equalsIgnoreCase(richiesta55.getTipoAderenza()) || "BS".equalsIgnoreCase(richiesta55.getTipoAderenza()))
				gestisciControlloAllocazioneBisogni(richiesta55);
			
			// 6) scelta titoli da segnalare
			gestisciSceltaTitoli(richiesta55);
			
			// Runs last because it reads both the final list filled by gestisciSceltaTitoli and
			// the per-criterion lists filled by the checks.
			gestisciPosizioniCritiche(richiesta55);
	}
	/**
	 * Picks titles in a fixed priority: market risk, credit risk, adherence, needs. Each criterion
	 * adds at most the first title of its list, and skips entirely when any of its candidates is
	 * already final, so one title can stand for several criteria. For example, with market-risk
	 * list [A, B] and credit-risk list [A, C], A is added for market risk and credit risk adds
	 * nothing. With credit-risk list [B, C] instead, B is added as well.
	 */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55){

		// 0) titolo per rischio mercato
		gestisciSceltaTitoliPerRischioMercato(richiesta55);
		
		// 1) titolo per rischio credito
		gestisciSceltaTitoliPerRischioCredito(richiesta55);
		
		// 2) titolo per aderenza
		gestisciSceltaTitoliPerAderenza(richiesta55);
		
		// 3) titolo per bisogno
		gestisciSceltaTitoliPerAllocazioneBisogni(richiesta55);
	}
	/**
	 * Adds the head of the market-risk list, which is the first title after the MVarP sort and
	 * pruning in gestisciControlloRischioMercato. An empty list adds nothing, for instance when
	 * that check did not fail or no title had a positive MVarP.
	 */
	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55){
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioMercato = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		if(listaPosizioniCritichePerRischioMercato.isEmpty())	{
			return;
		}
		// se almeno un titolo di questo criterio e' gia' nella lista finale skippo
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale(); 
		// The check covers the whole candidate list, not only its head. A title chosen earlier for
		// another criterion therefore blocks this one if it appears anywhere in this list.
		if(isAlmenoUnTitoloInLista(listaPosizioniCritichePerRischioMercato,listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per RM gia' segnalati in lista finale, skip");
			return;
		}
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheRM = listaPosizioniCritichePerRischioMercato.get(0);
		LOGGER.debug("Posizione critica per RM: "+infoTitoloPosizioniCriticheRM.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheRM);
	}
	/**
	 * Aggiunge alla lista finale il primo titolo critico per l'allocazione sui bisogni,
	 * se nessuno dei titoli critici per bisogni e' gia' segnalato.
	 * @param richiesta55
	 */
	private void gestisciSceltaTitoliPerAllocazioneBisogni(Richiesta55 richiesta55) {
		// Needs come last in the priority, so this list is skipped whenever a title picked for
		// market risk, credit risk or adherence is also among its candidates.
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerAssetMixBisogni = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni();
		if(listaPosizioniCritichePerAssetMixBisogni.isEmpty())	{
			return;
		}
		// se almeno un titolo di questo criterio e' gia' nella lista finale skippo
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale(); 
		if(isAlmenoUnTitoloInLista(listaPosizioniCritichePerAssetMixBisogni,listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per BISOGNI gia' segnalati in lista finale, skip");
			return;
		}
		//titolo posizioni critico per il bisogno
		InfoTitoloPosizioniCritiche  infoTitoloPosizioniCriticheBISOGNI = listaPosizioniCritichePerAssetMixBisogni.get(0);
		// The head is the first title after the gap and ctv ordering done in
		// gestisciControlloAllocazioneBisogni.
		LOGGER.debug("Posizione critica per bisogni: "+infoTitoloPosizioniCriticheBISOGNI.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheBISOGNI);
	}
	/**
	 * Adds the head of the adherence list, the first title after the CTev sort and pruning. The
	 * list stays empty when adherence met its minimum or the check was not run for this adherence
	 * type.
	 */
	private void gestisciSceltaTitoliPerAderenza(Richiesta55 richiesta55){
		List<InfoTitoloPosizioniCritiche> lad = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		if(lad.isEmpty())	{
			return;
		}
		// se almeno un titolo per aderenza e' gia' nella lista finale skippo
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale(); 
		if(isAlmenoUnTitoloInLista(lad,listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per AD gia' segnalati in lista finale, skip");
			return;
		}
		InfoTitoloPosizioniCritiche  infoTitoloPosizioniCriticheAD = lad.get(0);
		LOGGER.debug("Posizione critica per aderenza: "+infoTitoloPosizioniCriticheAD.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheAD);
	}
	/**
	 * Follows the same rule as market risk, applied to the credit-risk list pruned by ConRC. It
	 * runs second, so a market-risk pick that also appears in this list makes it skip.
	 */
	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta55){
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		if(lrc.isEmpty())	{
			return;
		}
		// se almeno un titolo per rischio credito e' gia' nella lista finale skippo
		List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale(); 
		if(isAlmenoUnTitoloInLista(lrc,listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
			LOGGER.debug("Titoli critici per RC gia' segnalati in lista finale, skip");
			return;
		}
		InfoTitoloPosizioniCritiche infoTitoloPosizioniCriticheRC = lrc.get(0);
		LOGGER.debug("Posizione critica per RC: "+infoTitoloPosizioniCriticheRC.getCodiceCompleto());
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCriticheRC);
	}
	/** 
	 * 3) controllo aderenza
	 * 
	 * calcolare l'aderenza A tra l'asset allocation del ptf di test e quella del ptf modello
	 *  1. se A >= AN : nessun titolo segnalato
	 *  2. se A < AN : il controllo e' inadeguato e si segnalano i titoli con CTev maggiore di x% rispetto al titolo a CTev maggiore
	 * @throws RiskEngineException 
	 */
	private void gestisciControlloAderenza(Richiesta55 richiesta55) throws RiskEngineException {
		//determino la soglia di aderenza
		richiesta55.determinaSogliaAderenza(null);
		// The minimum is set just above by determinaSogliaAderenza. The comparison uses the old
		// and model allocations stored in execute, so both must be set before this method runs.
		double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza55(richiesta55.getAssetAllocationPtfOld(), richiesta55.getAssetAllocationPtfModello(), 2);
		if(aderenza<richiesta55.getMinAderenza()){
			// A failed adherence counts as one inadequate control. Candidates are appended to the
			// list already held by the request instead of replacing it.
			List<InfoTitoloPosizioniCritiche> lad = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati()+1);
			// Candidates are holdings of the current portfolio that have critical-position info, a
			// positive CTev and a weight of at least SOGLIA_MIN_CRIT_AD of the investable amount.
			// For example, with 100000 investable and a threshold of 0.05, a holding worth 4000
			// (0.04) is left out and one worth 5000 (0.05) qualifies.
			for (Iterator iterator = richiesta55.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
				if(infoTitoloPosizioniCritiche==null)continue;
				// condizione sul CTev
				// condizione sul controvalore del saldo rispetto all'importo investibile
				if(infoTitoloPosizioniCritiche.getCTev()>0 && ((saldo.getCtv()/ richiesta55.getParametriPicking().getImportoInvestibile())>= PPEVariablesI.SOGLIA_MIN_CRIT_AD.doubleValue()))
					lad.add(infoTitoloPosizioniCritiche);
			}
			// The sort places the reference title first, and the pruning below measures every
			// other title against it.
			Collections.sort(lad, new CTEVdecrescenteTitoliPosizioniCriticheComparator());
			// rimuovo i titoli la cui posizione ha un ctev minore del x% rispetto al titolo con il ctev maggiore
			if(lad.size()>1){
				// The threshold is the first CTev times PERC_CTEV, multiplied in BigDecimal and
				// returned as a double. For instance, with a first CTev of 0.04 and PERC_CTEV of
				// 0.5, min is 0.02, so a title at 0.02 is dropped and one at 0.03 kept. A single
				// candidate is never pruned.
				double min = BigDecimal.valueOf(lad.get(0).getCTev()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_CTEV.doubleValue())).doubleValue();
				// Removal goes through the iterator so the list can shrink while it is being
				// scanned.
				for (Iterator it = lad.listIterator(); it.hasNext();) {
					InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) it.next();
					if(itpc.getCTev()<=min)
						it.remove();
				}
			}
		}
	}
	/**
	 * 4)controllo dell'allocazione per bisogni
	 * per ogni titolo del ptf in essere verifica se il ctv allocato sul suo bisogno supera il max allocabile;
	 * in tal caso il titolo viene aggiunto alla lista dei titoli critici per bisogni,
	 * ordinata per gap crescente e ctv decrescente
	 * @param richiesta55
	 * @throws RiskEngineException 
	 */
	private void gestisciControlloAllocazioneBisogni(Richiesta55 richiesta55) throws RiskEngineException {
		LOGGER.debug("Controllo bisogni:");
		// Only need constraints take part. The amount allocated per need is computed on the test
		// sum portfolio, while the holdings scanned below come from the current portfolio.
		List<Vincolo> vincoliBisogni = GestorePortafogliBisogno21.estraiVincoliBisogni(richiesta55.getVincoli());
		// calcolo l'allocato su ogni bisogno
		double[] ctvAllocatoSuBisogni =  GestorePortafogliBisogno21.calcolaCtvAllocatoSuAreeBisogni(richiesta55.getPtfSommaTestPosizioniCritiche(), vincoliBisogni);
		List<SaldoSuitability> titoliPerBisogno = new ArrayList<SaldoSuitability>();
		for (Iterator iterator = richiesta55.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
			if(infoTitoloPosizioniCritiche==null)continue;
			// recupero il bisogno del titolo
			ParametriProdotto pp = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(saldo);
			// Need codes are used as 1-based indexes into ctvAllocatoSuBisogni, so code 1 reads
			// slot 0. A code outside 1 to the array length raises ArrayIndexOutOfBoundsException.
			int codiceBisognoTitolo = GestorePortafogliBisogno21.getCodiceBisogno(pp);
			// recupero il max allocabile sul bisogno
			double maxAllocabileSubisogno = GestorePortafogliBisogno21.maxAllocabileSuBisogno(vincoliBisogni, richiesta55.getParametriPicking().getImportoInvestibile(), codiceBisognoTitolo, richiesta55.getPtfInEssereSomma());
			// esito negativo su questo bisogno
			if(ctvAllocatoSuBisogni[codiceBisognoTitolo-1]>maxAllocabileSubisogno){
				// determino il gap del bisogno
				double gapSuBisogno = ctvAllocatoSuBisogni[codiceBisognoTitolo-1]-maxAllocabileSubisogno;
				// The test is per need, not per holding: every holding whose need is over its
				// maximum is listed with the same gap. For example, 120000 allocated against a
				// maximum of 100000 gives a gap of 20000 for each holding of that need.
				if(LOGGER.isDebugEnabled())LOGGER.debug("Titolo "+saldo.getCodiceCompleto()+" fallito su bisogno "+codiceBisognoTitolo+" ("+ctvAllocatoSuBisogni[codiceBisognoTitolo-1]+" > "+maxAllocabileSubisogno+"), ctvtitolo:"+saldo.getCtv()+", gapSuBisogno:"+gapSuBisogno);
				// la quantita' del clone contiene il gap, usata per l'ordinamento
				SaldoSuitability ss = (SaldoSuitability)saldo.clone();
				// Writing the gap into the quantity of a clone lets the quantity sort order by
				// gap, while the holding in the current portfolio keeps its own quantity.
				ss.setQuantita(gapSuBisogno);
				titoliPerBisogno.add(ss);
			}
		}
		// When no need is over its limit, nothing is added and the request's needs list stays as
		// it was.
		if(titoliPerBisogno.isEmpty())
			return;
		// ordino la lista descrescente in base al ctv e crescente in base al gap del bisogno
		ordinaListaSaldiPerCtvDecrescente(titoliPerBisogno);
		// Sorting by ctv first and gap second makes gap the main key and ctv the tie-break only if
		// the second sort keeps the order of equal elements. Holdings of the same need share a
		// gap, so among them the larger ctv comes first.
		ordinaListaSaldiPerQtaCrescente(titoliPerBisogno);
		LOGGER.debug("ordinati per Gap minore e ctv maggiore:");
		for (SaldoSuitability s: titoliPerBisogno) {
			// Each clone is mapped back to its critical-position info by code. The needs list
			// holds those info objects, not the clones.
			InfoTitoloPosizioniCritiche i = richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
			if(i==null)continue;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni().add(i);
			if(LOGGER.isDebugEnabled())LOGGER.debug(s);
		}
	}
	
	/**
	 * Runs the suitability engine on the critical-position test portfolios by setting them as the
	 * request's original, delta and sum portfolios; they stay set after this method returns. The
	 * fresh message wraps the same request object. gestisciControlliSuitability then reads esito
	 * and risultatiControlli from richiesta55, so it relies on this run leaving them there.
	 */
	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		PtfIsr ptfOrig = richiesta55.getPtfOrigTestPosizioniCritiche();
		PtfIsr ptfDelta = richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
		richiesta55.setPtfOriginale(ptfOrig) ;
		richiesta55.setPtfDelta(ptfDelta) ;
		richiesta55.setPtf(ptfSomma) ;
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta55);
		SupplierSuitability supp = new SupplierSuitability();
		//utilizzo il metodo di processamento del 313
		supp.processaRichiesta313(messaggio);
		// determinazione titoli posizioni critiche
		gestisciControlliSuitability(richiesta55);	
	}
	/**
	 * Acts only when the request's esito is 2, and then only on the RMMIGL_21 and RCMIGL_21
	 * controls whose own overall esito is also 2, with codes compared ignoring case. Other failing
	 * controls are not counted here. The count is added in one step after the loop, on top of any
	 * increment already made by the adherence check.
	 */
	private void gestisciControlliSuitability(Richiesta55 richiesta55) throws RiskEngineException {
		LOGGER.debug("risultato suitability per posizioni critiche");
		if (richiesta55.getEsito() == 2) {
			int nConSEsignInad = 0;
			for (Iterator iterator = richiesta55.getRisultatiControlli().iterator(); iterator.hasNext();) {
				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator.next();
				if(LOGGER.isDebugEnabled())LOGGER.debug(risContComp.getCodice()+" : "+risContComp.getRisultatoComplessivo().getEsito());
				if (risContComp.getRisultatoComplessivo().getEsito() == 2) {
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL_21")){
						nConSEsignInad++;
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					}else if (risContComp.getCodice().equalsIgnoreCase("RCMIGL_21")){
						nConSEsignInad++;
						gestisciControlloRischioCredito(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					}
				}
			}
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati()+nConSEsignInad);
		}
	}
	/*
	 * Tra i titoli non adeguati (o, in assenza, tra quelli del ptf somma) seleziona quelli con MVaR percentuale
	 * maggiore del x% rispetto al titolo piu' critico
	 */
	private void gestisciControlloRischioMercato(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		// Appends to the request's market-risk list. When the non-adequate titles map is present
		// and non-empty, candidates are limited to its keys; otherwise every holding of the test
		// sum portfolio is a candidate.
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		if(controlliPerTitoloNonAdeguatiMap!=null && !controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()){
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				// A missing info or an MVarP that is not above zero excludes the title; the
				// negated comparison also excludes NaN.
				if(infoTitoloPosizioniCritiche==null || !(infoTitoloPosizioniCritiche.getMVarP()>0.0))continue;
				lrm.add(infoTitoloPosizioniCritiche);
			}
		}else{
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if(infoTitoloPosizioniCritiche==null || !(infoTitoloPosizioniCritiche.getMVarP()>0.0))continue;
				lrm.add(infoTitoloPosizioniCritiche);
			}
		}
		Collections.sort(lrm, new MvarpDecrescenteTitoliPosizioniCriticheComparator());
		// rimuovo i titoli la cui posizione ha un mvarp minore del x% rispetto al titolo piu' critico
		if(lrm.size()>1){
			// Pruning keeps only titles whose MVarP is above PERC_RM times the first one. For
			// instance, with a first MVarP of 10 and PERC_RM of 0.7, min is 7, so a title at 7 is
			// removed and one at 8 kept. A single candidate is never pruned.
			double min = BigDecimal.valueOf(lrm.get(0).getMVarP()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RM.doubleValue())).doubleValue();
			for (Iterator it = lrm.listIterator(); it.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) it.next();
				if(itpc.getMVarP()<=min)
					it.remove();
			}
		}
	}
	/*
	 * Tra i titoli non adeguati (o, in assenza, tra quelli del ptf somma) seleziona quelli con ConRC
	 * maggiore del x% rispetto al titolo piu' critico
	 */
	private void gestisciControlloRischioCredito(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		// Mirrors the market-risk method, using ConRC, PERC_RC and the credit-risk list with the
		// same rule for choosing candidates.
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		if(controlliPerTitoloNonAdeguatiMap!=null && !controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()){
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				// The negated test drops a missing info and any ConRC that is zero, negative or
				// NaN.
				if(infoTitoloPosizioniCritiche==null || !(infoTitoloPosizioniCritiche.getConRC()>0.0))continue;
				lrc.add(infoTitoloPosizioniCritiche);
			}
		}else{
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if(infoTitoloPosizioniCritiche==null || !(infoTitoloPosizioniCritiche.getConRC()>0.0))continue;
				lrc.add(infoTitoloPosizioniCritiche);
			}
		}
		Collections.sort(lrc, new ConRCdecrescenteTitoliPosizioniCriticheComparator());
		// rimuovo i titoli la cui posizione ha un ConRC minore del x% rispetto al titolo piu' critico
		if(lrc.size()>1){
			// For example, with a first ConRC of 0.08 and PERC_RC of 0.25, min is 0.02, so a title
			// at 0.02 is removed and one at 0.03 kept.
			double min = BigDecimal.valueOf(lrc.get(0).getConRC()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RC.doubleValue())).doubleValue();
			for (Iterator it = lrc.listIterator(); it.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) it.next();
				if(itpc.getConRC()<=min)
					it.remove();
			}
		}
	}
	/**
	 * Scorre ogni titolo contenuto nel ptf in essere presente in anagrafica prodotti
	 * e ne aggiunge al portafoglio posizioni critiche gli attributi critici
	 * (white list, black list, illiquidita', tipo default, criteri rm, rc, aderenza, bisogni)
	 * @param richiesta55 
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		// Scans the current portfolio as replaced by the transformation in execute. Records are
		// appended in the order of its saldi.
		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();
		for (Object saldoObject: ptfInEssere.getSaldi()){
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObject;
			// inserisco nella lista delle posizioni critiche tutti i titoli che sono sull'anagrafica dei prodotti
			GestoreProdottiPPE21 gp = (GestoreProdottiPPE21) GestoreProdottiPPEAbstract.getInstance();
			ParametriProdotto pp = gp.getParametriProdotto(saldoPtfInEssere.getCodiceCompleto());
			if(pp!=null){
				// calcolo le info critiche del titolo
				InfoCritiche infoCritiche = new InfoCritiche21(richiesta55, pp, saldoPtfInEssere);	
				aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), infoCritiche);	
			}
		}
	}
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55, String codiceCompleto, InfoCritiche infoCritiche) {
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);
		String codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue() ;
		String valoreAttributo = infoCritiche.isTitoloInBlackList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_WHITE_LIST.getValue() ;
		valoreAttributo = infoCritiche.isTitoloInWhiteList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_ILLIQUIDO.getValue() ;
		valoreAttributo = infoCritiche.isTitoloIlliquido() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue() ;
		valoreAttributo = infoCritiche.isTitoloMantieniDefault() ? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue() : PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue() ;
		// The overall flag is active only for titles in the final list chosen by
		// gestisciSceltaTitoli.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		//se il titolo e' critico nella lista
		String valoreAttributoFlagCritico = valoreAttributo; 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue() ;
		// Each per-criterion flag needs both membership in that criterion's list and an active
		// overall flag. A title left in the market-risk list but not selected, such as B in [A,
		// B], gets the inactive value here.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato()) 
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO.getValue() ;
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()) 
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ADERENZA.getValue() ;
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza()) 
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_BISOGNI.getValue() ;
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni()) 
				&& PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)
				? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		
		// flags calcolati dall'algoritmo per determinare se il titolo puo' essere allocabile
		codiceAttributo = PPEVariablesI.FLAG_TITOLO_GP.getValue() ;
		valoreAttributo = ((InfoCritiche21)infoCritiche).isTitoloGp() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_TITOLO_PAC.getValue() ;
		valoreAttributo = ((InfoCritiche21)infoCritiche).isTitoloPac() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_TITOLO_IN_GARANZIA.getValue() ;
		valoreAttributo = ((InfoCritiche21)infoCritiche).isTitoloInGaranzia() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_TITOLO_PARTITA_VINCOLATA.getValue() ;
		valoreAttributo = ((InfoCritiche21)infoCritiche).isTitoloPartitaVincolata() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_TITOLO_DA_RIASSORBIRE.getValue() ;
		valoreAttributo = ((InfoCritiche21)infoCritiche).isTitoloDaRiassorbire() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_TITOLO_FUORI_PERIMETRO.getValue() ;
		valoreAttributo = ((InfoCritiche21)infoCritiche).isTitoloFuoriPerimetro() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		codiceAttributo = PPEVariablesI.FLAG_TITOLO_MLR.getValue() ;
		valoreAttributo = ((InfoCritiche21)infoCritiche).isTitoloMLR() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue(); 
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo)) ;
		
		
		// The record is appended, so calling this twice for one title yields two records.
		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);
	}
	
	
}
