/*
 * Prepares one picking session from an incoming message: the model portfolio, the parameters, a
 * filtered list of securities, the position maps, bounds on the product count and a reduced list
 * of constraints. initS fixes the order. Parameters are loaded before securities are built, and
 * securities are filtered before p2t and t2p are derived. The maps exist before constraints are
 * built, because the constraint builders receive them. Most steps delegate to singleton managers
 * from getInstance(), cast to their 21 variants, so a singleton of any other type makes the cast
 * throw ClassCastException.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative21;
import it.eltavan.ppe.gestori.GestoreParametriPPE21;
import it.eltavan.ppe.gestori.GestoreTitoli21;
import it.eltavan.ppe.gestori.GestoreVincoli21;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

/**
 * Declares no fields of its own. All session state lives in inherited fields such as parametri,
 * listaTitoli, p2t and t2p, which the step methods read and write.
 */
public class SessionePicking21 extends SessionePickingAbstract {

	/** {@inheritDoc} */
	@Override
	public void initS(Messaggio messaggio) throws RiskEngineException {
		// setto il codice assegnato alla richiesta dal RiskEngine
		setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(messaggio));

		// setto il ptf modello da utilizzare, prendendolo in input dal messaggio oppure selezionandolo fra quelli a disposizione
		caricaPtfModello(messaggio);

		// Every method here casts the request to Richiesta51, so a message carrying any other
		// request type fails with ClassCastException.
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		calcolaLimiteAderenzaPreOttimizzazione(richiesta51);
				
		// inizializza i limiti dei vincoli di concentrazione a partire dalle matrici e vettori contenuti nell'oggetto Richiesta Precongelata
		lte(richiesta51);
						
		// calcolo i ParametriSessionePicking
		lpar(messaggio); // la variabile "parametri" viene settata qui
				
		// creo la lista di TitoloPPE (non filtrata)
		lt(messaggio);

		// applico dei filtri per ridurre la lista dei titoli di dimensione
		et(messaggio);
						
		// aggiorno pvRichiesta dei titoli originali modificando il pvRichiesta nel caso in cui l'isin del prodotto e' contenuto nella PV all'interno delle anagrafiche
		aggiornaPvRichiestaTitoliOrig(messaggio);

		// calcola il numero max di prodotti
		calcolaNumeroMaxProdotti(messaggio);

		// calcola il numero min di prodotti
		calcolaNumeroMinProdotti(messaggio);

		// creo le mappe utilizzate nei calcoli
		detP2T((List) getListaTitoli());
		// Both maps index the list as et left it, so positions refer to the reduced set. They must
		// be built before lv, which passes p2t and t2p to the constraint builders.
		detT2P((List) getListaTitoli());

		// crea la lista di vincoli sui prodotti (oggetti di classe VincoloPPE)
		lv(messaggio);

		// riduce la lista dei vincoli
		ev(messaggio);
		
		// The delta cap is the strategy's maximum number of allocated positions, the same value
		// that caps nMin in calcolaNumeroMinProdotti.
		setNumeroMaxDelta (richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate());
	}

	/** {@inheritDoc} */
	@Override
	protected void lvconc( Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t, 
			Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().lvconc(richiesta51, listaVincoliPPE, p2t, mappaTitoli2Posizioni);
	}

	/** {@inheritDoc} */
	@Override
	protected void lvconcCompl( Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t, 
			Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Passes every argument unchanged to the constraint manager singleton.
		GestoreVincoliAbstract.getInstance().lvconcCompl( richiesta51, listaVincoliPPE, p2t, mappaTitoli2Posizioni);
	}

	/**
	 * lvPadri exists only on GestoreVincoli21, so the constraint singleton must be that type.
	 */
	private void lvPadri(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> t2p) 
			throws RiskEngineException {
		((GestoreVincoli21) GestoreVincoliAbstract.getInstance()).lvPadri(richiesta51, listaVincoli, p2t, t2p);
	}

	/** {@inheritDoc}  */
	@Override
	public void lpar(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// calcolo i ParametriSessionePicking
		parametri = ((GestoreParametriPPE21) GestoreParametriPPEAbstract.getInstance())
				.caricaParametri((Richiesta51) messaggio.getRichiesta());

		// If the parameter manager returns null, no adherence or risk values are set and parametri
		// stays null for later users such as lvc and lvcvar.
		if (parametri != null) {
			// Adherence is computed only when the adherence type is neither "BS" nor "M"; for
			// those two it is forced to 0.0. A null type takes the computed branch, because
			// "BS".equals(null) is false.
			if (!"BS".equals(richiesta51.getTipoAderenza()) && !"M".equals(richiesta51.getTipoAderenza()))
				parametri.setAderenza(GestoreParametriSessionePickingAbstract.getInstance().determinaAderenza((Richiesta51)messaggio.getRichiesta()));
			else
				parametri.setAderenza(0.0);

			// Market and credit risk are derived from the whole message, not from the request
			// alone.
			parametri.setRischioMercato(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(messaggio));
			parametri.setRischioCredito(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioCredito(messaggio));
		}
	}

	/** {@inheritDoc}  */
	@Override
	public void lt(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		ParametriSessionePicking param = (ParametriSessionePicking) this.getParam();
		// The loaders fill the inherited list in place. lt never reassigns the field, unlike et.
		List<TitoloPPE> listaTitoli = ((List<TitoloPPE>) getListaTitoli());
		// The loaders run in a fixed sequence (ldppe, ldpvr, ldp, ldpvs, then the manager's llt),
		// each working on the same list.
		ldppe(richiesta51, listaTitoli);
		ldpvr(richiesta51, listaTitoli);
		ldp(richiesta51, param, listaTitoli);
		ldpvs(richiesta51, param, listaTitoli);
		GestoreTitoliAbstract.getInstance().llt(richiesta51, listaTitoli);

		// Runs last so the FITD gamma sees every security the loaders above added.
		calcolaGammaFITD(richiesta51, listaTitoli);
	}

	/** {@inheritDoc}  */
	@Override
	public void et(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// Each filter returns a list that replaces the field, so every later filter sees only what
		// earlier ones kept. Reordering these lines changes which securities survive.
		listaTitoli = eliminaFondiSuIsinPolizze(richiesta51, listaTitoli);

		listaTitoli = riduciDominioPerEspCon(richiesta51, listaTitoli);
		listaTitoli = riduciDominioLiq(richiesta51, listaTitoli);
		listaTitoli = riduciDominioRC(richiesta51, listaTitoli);
		listaTitoli = riduciDominioRM(richiesta51, listaTitoli);
		listaTitoli = riduciDominioPerConcentrazioneComplessa(richiesta51, listaTitoli);
		// The result of this last filter is the list that initS indexes into p2t and t2p.
		listaTitoli = riduciDominioPerVincoliBisogni(richiesta51, listaTitoli);
	}

	private void calcolaGammaFITD(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE)
			throws RiskEngineException {
		((GestoreTitoli21) GestoreTitoliAbstract.getInstance()).calcolaGammaFITD(richiesta51, listaTitoliPPE);
	}

	/**
	 * This and the four wrappers below cast the improvement manager to GestoreMigliorative21 and
	 * return its result unchanged.
	 */
	private List<? extends TitoloType> eliminaFondiSuIsinPolizze(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative21) GestoreMigliorativeAbstract.getInstance()).eliminaFondiSuIsinPolizze(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerVincoliBisogni(
			Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative21) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerVincoliBisogni(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(
			Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative21) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerConcentrazioneComplessa(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioLiq(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative21) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerLiq(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRC(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative21) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRC(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRM(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative21) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRM(richiesta, listaTitoli);
	}

	/**
	 * Riduzione dominio per esperienza e conoscenza.
	 */
	private List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		// Unlike the other domain filters, this one goes through the securities manager, which
		// must be a GestoreTitoli21.
		return ((GestoreTitoli21) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(richiesta, listaTitoli);
	}

	/** {@inheritDoc}  */
	@Override
	public void lv(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();
		// The builders share one constraint list and run in this fixed order, so everything built
		// up to lvPadri is seen by the reduction in ev.
		lvptfo(richiesta51, listaVincoli);
		lver(richiesta51, listaVincoli);
		lves(richiesta51, listaVincoli);
		// This session uses the complex concentration builder here rather than lvconc.
		lvconcCompl(richiesta51, listaVincoli, p2t, t2p);
		lvliq(richiesta51, listaVincoli, p2t, t2p);
		lvPMinMax(richiesta51, listaVincoli, p2t, t2p);
		lvc(richiesta51, listaVincoli, parametri, p2t);
		lvPadri(richiesta51, listaVincoli, p2t, t2p);
		// Reduction runs here, before evNonCommSintUpdMinMax and lvcvar. initS calls ev again
		// after lv, so the reduction steps also run over the constraints lvcvar adds.
		ev(messaggio);
		evNonCommSintUpdMinMax(listaVincoli, p2t);
		lvcvar(richiesta51, listaVincoli, parametri, p2t);
	}

	/** {@inheritDoc}  */
	@Override
	public void ev(Messaggio messaggio) throws RiskEngineException {
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();
		// The multi-REIT check runs before any constraint is merged or removed.
		checkMultiReit(listaVincoli);
		compveq(listaVincoli);
		compvgeleNonComm(listaVincoli);
		evdup(listaVincoli);
		evcoeff01(listaVincoli);
	}

	private void checkMultiReit(List<VincoloPPE> listaVincoli) throws RiskEngineException {
		((GestoreVincoli21) GestoreVincoliAbstract.getInstance()).checkMultiReit(listaVincoli);
	}

	/** {@inheritDoc}  */
	@Override
	public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException {
		// The model portfolio is taken straight from the request, with no selection among other
		// portfolios.
		setPTFModello(((Richiesta51) messaggio.getRichiesta()).getPtfModello());
	}

	/** {@inheritDoc}  */
	@Override
	protected void calcolaNumeroMinProdotti(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		// The free component is the original investable amount minus the value of the holdings
		// being kept.
		double componenteLibera = richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo();
		double lottoRicchezzaAggiuntivaInvestibile = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numeroMinimoPosizioni = strategia.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		int maxCap = strategia.getMaxPosizioniAllocate();

		// posizioni minime per ogni lotto di ricchezza libera, limitate al massimo di posizioni allocabili
		int nMin = (int) Math.min(Math.ceil(componenteLibera / lottoRicchezzaAggiuntivaInvestibile) * numeroMinimoPosizioni, maxCap);

		// Example: free component 250000, lot 100000, 2 positions per lot, cap 5. ceil(2.5) = 3
		// lots, 3 × 2 = 6, capped to 5, plus 3 kept products gives a minimum of 8. With a free
		// component of 0 the minimum is just the kept count.
		setMinNumeroProdotti(nMin + numProdottiInMantengo);
	}

	/** {@inheritDoc}  */
	@Override
	public List<Double> getListaAlpha() {
		// Builds a new empty list on every call, so this session supplies no alpha values.
		List<Double>alpha = new ArrayList<>();
		return alpha;
	}
}
