package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative52;
import it.eltavan.ppe.gestori.GestoreParametriPPE9;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass9;
import it.eltavan.ppe.gestori.GestoreTitoli52;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

/**
 * Picking session for Richiesta51 requests. It uses the model portfolio after rimPtf and its own
 * filters, and adds no simple concentration constraints.
 */
public class SessionePicking52 extends SessionePickingAbstract {

	/** {@inheritDoc} */
	@Override
	public void initS(Messaggio messaggio) throws RiskEngineException {
		// setto il codice assegnato alla richiesta dal RiskEngine
		setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(messaggio));

		// setto il ptf modello da utilizzare, prendendolo in input dal messaggio oppure selezionandolo fra quelli a disposizione
		caricaPtfModello(messaggio);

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
		// Built after et, so positions index the filtered securities used by lv.
		detT2P((List) getListaTitoli());

		// crea la lista di vincoli sui prodotti (oggetti di classe VincoloPPE)
		lv(messaggio);

		// riduce la lista dei vincoli
		ev(messaggio);
		
		// The delta limit equals the strategy's maximum allocated positions.
		setNumeroMaxDelta (richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate());
	}

	/** {@inheritDoc} */
	@Override
	protected void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// non viene fatto nulla
	}

	/** {@inheritDoc}  */
	@Override
	public void lpar(Messaggio messaggio) throws RiskEngineException {
		// calcolo i ParametriSessionePicking
		parametri = ((GestoreParametriPPE9) GestoreParametriPPEAbstract.getInstance()).caricaParametri((Richiesta51) messaggio.getRichiesta());

		// Only market and credit risk are set here. The adherence value comes entirely from
		// caricaParametri. If it returns null, lvc and lvcvar receive null.
		if (parametri != null) {
			parametri.setRischioMercato(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(messaggio));
			parametri.setRischioCredito(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioCredito(messaggio));
		}
	}

	/** {@inheritDoc}  */
	@Override
	public void lt(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		ParametriSessionePicking param = (ParametriSessionePicking) getParam();
		List<TitoloPPE> listaTitoli = ((List<TitoloPPE>) getListaTitoli());
		ldppe(richiesta51, listaTitoli);
		ldpvr(richiesta51, listaTitoli);
		ldp(richiesta51, param, listaTitoli);
		ldpvs(richiesta51, param, listaTitoli);
		GestoreTitoliAbstract.getInstance().llt(richiesta51, listaTitoli);
	}

	/** {@inheritDoc}  */
	@Override
	public void et(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// Filters chain in this order, each taking the previous output. Experience and knowledge
		// are checked first, then the insurance-product filter.
		listaTitoli = riduciDominioPerEspCon(richiesta51, listaTitoli);
		listaTitoli = riduciDominioProdottiFinanziarioAssicurativi(richiesta51, listaTitoli);
		listaTitoli = riduciDominioLiq(richiesta51, listaTitoli);
		listaTitoli = riduciDominioRC(richiesta51, listaTitoli);
		listaTitoli = riduciDominioRM(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioLiq(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative52) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerLiq(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRC(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative52) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRC(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRM(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative52) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRM(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioProdottiFinanziarioAssicurativi(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli52) GestoreTitoliAbstract.getInstance()).riduciDominioProdottiFinanziarioAssicurativi(richiesta51, listaTitoli);
	}

	/**
	 * Riduzione dominio per esperienza e conoscenza.
	 */
	private List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli52) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(richiesta, listaTitoli);
	}

	/** {@inheritDoc}  */
	@Override
	public void lv(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();
		lvptfo(richiesta51, listaVincoli);
		lver(richiesta51, listaVincoli);
		lves(richiesta51, listaVincoli);
		// lvconc is empty in this class, so this call adds no constraints.
		lvconc(richiesta51, listaVincoli, p2t, t2p);
		lvliq(richiesta51, listaVincoli, p2t, t2p);
		lvc(richiesta51, listaVincoli, parametri, p2t);
		// Reduced here so evNonCommSintUpdMinMax and lvcvar see the compacted list. initS runs ev
		// again afterwards.
		ev(messaggio);
		evNonCommSintUpdMinMax(listaVincoli, p2t);
		lvcvar(richiesta51, listaVincoli, parametri, p2t);
	}

	/** {@inheritDoc}  */
	@Override
	public void ev(Messaggio messaggio) throws RiskEngineException {
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();
		compveq(listaVincoli);
		compvgeleNonComm(listaVincoli);
		evdup(listaVincoli);
		evcoeff01(listaVincoli);
	}

	/** {@inheritDoc}  */
	@Override
	public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException {
		// super loads the portfolio first. rimPtf then works on that result, so the two lines
		// cannot be swapped.
		super.caricaPtfModello(messaggio);
		setPTFModello(((GestorePortafogliModelloAssetClass9) GestorePortafogliModelloAssetClassAbstract.getInstance()).rimPtf((Richiesta51) messaggio.getRichiesta(),
				(PortafoglioModelloPPE)this.getPTFModello()));
	}

	/** {@inheritDoc}  */
	@Override
	protected void calcolaNumeroMinProdotti(Messaggio messaggio) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		double componenteLibera = richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo();
		double lottoRicchezzaAggiuntivaInvestibile = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numeroMinimoPosizioni = strategia.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		int maxCap = strategia.getMaxPosizioniAllocate();

		// posizioni minime per ogni lotto di ricchezza libera, limitate al massimo di posizioni allocabili
		int nMin = (int) Math.min(Math.ceil(componenteLibera / lottoRicchezzaAggiuntivaInvestibile) * numeroMinimoPosizioni, maxCap);

		// Example: 300000 - 100000 = 200000 free. With a lot of 50000 and 2 per lot, ceil(4.0) * 2
		// = 8, capped to maxCap 6. Adding 3 kept products gives 9, above the cap.
		setMinNumeroProdotti(nMin + numProdottiInMantengo);
	}

	/** {@inheritDoc}  */
	@Override
	public List<Double> getListaAlpha() {
		// Always a fresh empty list, so no alpha values are supplied.
		List<Double> alpha = new ArrayList<>();
		return alpha;
	}
}
