/*
 * Builds the optimisation input for one picking session from a Richiesta51 request. initS fixes
 * the order of work: call id, model portfolio, pre-optimisation adherence limit, session
 * parameters, then loading and shrinking the security list, product count bounds, the two
 * position/security maps, and finally the constraint list with its normalisation. Inherited fields
 * link the steps: listaTitoli, parametri, p2t and t2p are filled by earlier steps and read by
 * later ones. The maximum number of new positions comes from the request's effective strategy.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative18;
import it.eltavan.ppe.gestori.GestoreParametriPPE18;
import it.eltavan.ppe.gestori.GestoreTitoli18;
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
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

public class SessionePicking18 extends SessionePickingAbstract {

	@Override
	public void initS(Messaggio messaggio) throws RiskEngineException {

		this.setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(messaggio));
		this.caricaPtfModello(messaggio);

		// The cast to Richiesta51 throws ClassCastException for any other request type, so every
		// step below assumes this request class.
		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

		this.calcolaLimiteAderenzaPreOttimizzazione(richiesta);
		this.lte(richiesta);
		// lpar runs before lt because lt reads the session parameters through getParam.
		this.lpar(messaggio);
		this.lt(messaggio);
		this.et(messaggio);
		this.aggiornaPvRichiestaTitoliOrig(messaggio);
		this.calcolaNumeroMaxProdotti(messaggio);
		this.calcolaNumeroMinProdotti(messaggio);
		// Both maps are built from the list already reduced by et, and lv passes them to the
		// constraint loaders, so this pair must stay between et and lv.
		this.detP2T((List) this.getListaTitoli());
		this.detT2P((List) this.getListaTitoli());
		this.lv(messaggio);
		// ev also runs inside lv, so compveq, compvgeleNonComm, evdup and evcoeff01 are applied a
		// second time to the finished constraint list.
		this.ev(messaggio);
		// devo settare le maxPosizioni
		this.setNumeroMaxDelta(richiesta.getStrategiaEffettiva().getMaxPosizioniAllocate());

	}

	/**
	 * Concentration constraints go unchanged to the shared constraint manager, together with the
	 * integer-to-security and string-to-integer maps built in initS.
	 */
	@Override
	protected void lvconc(Richiesta51 richiesta, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,
			Map<String, Integer> t2p) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().lvconc(richiesta, listaVincoli, p2t, t2p);
	}

	/**
	 * Complex concentration constraints use the same delegation and the same two maps.
	 */
	@Override
	protected void lvconcCompl(Richiesta51 richiesta, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,
			Map<String, Integer> t2p) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().lvconcCompl(richiesta, listaVincoli, p2t, t2p);
	}

	/**
	 * parametri = leggiParametri(richiesta)
	 * 
	 * 
	 * if parametri NOT NULL
	 * 
	 * then
	 * parametri.aderenza = determinaaderenza(richiesta)
	 * parametri.rischioMercato = determinarischioMercato(richiesta)
	 * parametri.rischioCredito = determinarischioCredito(richiesta)
	 * endif
	 */
	@Override
	public void lpar(Messaggio messaggio) throws RiskEngineException {
		// Casting the singleton to GestoreParametriPPE18 throws ClassCastException if another
		// manager version is installed. When caricaParametri returns null, the three derived
		// values are skipped and parametri stays null.
		GestoreParametriPPE18 gestoreI = (GestoreParametriPPE18) GestoreParametriPPEAbstract.getInstance();
		parametri = gestoreI.caricaParametri((Richiesta51) messaggio.getRichiesta());
		if (parametri != null) {
			parametri.setAderenza(GestoreParametriSessionePickingAbstract.getInstance()
					.determinaAderenza((Richiesta51) messaggio.getRichiesta()));
			parametri.setRischioMercato(
					GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(messaggio));
			parametri.setRischioCredito(
					GestoreParametriSessionePickingAbstract.getInstance().determinaRischioCredito(messaggio));
		}
	}

	/**
	 * Carica la lista dei titoli applicando i filtri ppe, PV rischio, mercato e solvibilita'.
	 */
	@Override
	public void lt(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
		ParametriSessionePicking parametri = (ParametriSessionePicking) this.getParam();

		List<TitoloPPE> listaTitoli = (List<TitoloPPE>) this.getListaTitoli();

		// The four filters return nothing and all receive the same list object. In this version
		// the order is PPE, PV risk, market, then solvency, followed by llt.
		ldppe(richiesta, listaTitoli);

		ldpvr(richiesta, listaTitoli);

		ldp(richiesta, parametri, listaTitoli);

		ldpvs(richiesta, parametri, listaTitoli);

		GestoreTitoliAbstract.getInstance().llt(richiesta, listaTitoli);
	}

	/**
	 * Riduce il dominio dei titoli applicando in sequenza i filtri.
	 */
	@Override
	public void et(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
		// Each reduction returns a list that replaces the listaTitoli field, so each filter sees
		// only what the previous one kept. Order: risk filter, EspCon, liquidity, RC, RM, complex
		// concentration.
		listaTitoli = riduciDominioPerFiltroRischio(richiesta, listaTitoli);
		listaTitoli = riduciDominioPerEspCon(richiesta, listaTitoli);
		listaTitoli = riduciDominioLiq(richiesta, listaTitoli);
		listaTitoli = riduciDominioRC(richiesta, listaTitoli);
		listaTitoli = riduciDominioRM(richiesta, listaTitoli);
		listaTitoli = riduciDominioPerConcentrazioneComplessa(richiesta, listaTitoli);
	}

	/**
	 * Like the other reduction helpers, this casts a shared singleton to its version-18 class and
	 * forwards the request and current list, returning whatever that manager returns.
	 */
	private List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta,
			List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative18) GestoreMigliorativeAbstract.getInstance())
				.riduciDominioPerConcentrazioneComplessa(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioLiq(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative18) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerLiq(richiesta,
				listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRC(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative18) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRC(richiesta,
				listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRM(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative18) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRM(richiesta,
				listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta,
			List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli18) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerFiltroRischio(Richiesta51 richiesta,
			List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli18) GestoreTitoliAbstract.getInstance()).riduciDominioPerFiltroRischio(richiesta,
				listaTitoli);
	}

	@Override
	public void lv(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();
		// Constraints accumulate in the list from getVincoli. ev runs before
		// evNonCommSintUpdMinMax and lvcvar, so those two steps work on the normalised list.
		lvptfo(richiesta, listaVincoli);
		lver(richiesta, listaVincoli);
		lves(richiesta, listaVincoli);
		lvconc(richiesta, listaVincoli, this.p2t, this.t2p);
		lvconcCompl(richiesta, listaVincoli, this.p2t, this.t2p);
		lvliq(richiesta, listaVincoli, this.p2t, this.t2p);
		lvPMinMax(richiesta, listaVincoli, this.p2t, this.t2p);
		lvc(richiesta, listaVincoli, this.parametri, this.p2t);
		this.ev(messaggio);
		this.evNonCommSintUpdMinMax(listaVincoli, this.p2t);
		lvcvar(richiesta, listaVincoli, this.parametri, this.p2t);
	}

	@Override
	public void ev(Messaggio messaggio) throws RiskEngineException {

		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();

		// Normalisation order: compveq first, then compvgeleNonComm and evdup, with evcoeff01
		// last.
		compveq(listaVincoli);

		// application of transformation rules
		compvgeleNonComm(listaVincoli);
		evdup(listaVincoli);

		evcoeff01(listaVincoli);
	}

	@Override
	public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException {

		// The model portfolio is copied straight from the request, with no null or emptiness check
		// in this version.
		this.setPTFModello(((Richiesta51) messaggio.getRichiesta()).getPtfModello());
	}

	@Override
	public List<Double> getListaAlpha() {
		// A new empty list is built on every call, so each caller gets its own empty list.
		List<Double> listaAlphas = new ArrayList<Double>();
		return listaAlphas;
	}

}
