/*
 * Runs a picking session for a Richiesta51 request with a version-2 filter and constraint set.
 * initS follows the same skeleton as the other session: call id, model portfolio, adherence limit,
 * parameters, security loading and reduction, product maximum, position/security maps, then
 * constraints. The steps share the inherited listaTitoli, parametri, p2t and t2p. Here the model
 * portfolio comes from the asset-class manager and is written back into the request. Reduction
 * starts with Isvap and policy-exclusion filters, and the new-position limit is derived from the
 * product maximum minus the positions already kept.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative2;
import it.eltavan.ppe.gestori.GestoreParametriPPE2;
import it.eltavan.ppe.gestori.GestoreTitoli2;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

public class SessionePicking2 extends SessionePickingAbstract {

	@Override
	public void et(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// Isvap control and policy exclusion run before the four shared reductions. Each result
		// replaces listaTitoli, so later filters see only the titles kept so far.
		listaTitoli = riduciDominioPerControlloIsvap(richiesta51, listaTitoli);
		listaTitoli = riduciDominioPerEsclusionePolize(richiesta51, listaTitoli);
		listaTitoli = riduciDominioPerEspCon(richiesta51, listaTitoli);
		listaTitoli = riduciDominioLiq(richiesta51, listaTitoli);
		listaTitoli = riduciDominioRC(richiesta51, listaTitoli);
		listaTitoli = riduciDominioRM(richiesta51, listaTitoli);
		listaTitoli = riduciDominioPerConcentrazioneComplessa(richiesta51, listaTitoli);
	}

	@Override
	public void lv(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();
		lvptfo(richiesta51, listaVincoli);
		lver(richiesta51, listaVincoli);
		lves(richiesta51, listaVincoli);
		// Only complex concentration constraints are loaded here; lvconc is not called in this
		// version.
		lvconcCompl(richiesta51, listaVincoli, this.p2t, this.t2p);
		lvliq(richiesta51, listaVincoli, this.p2t, this.t2p);
		lvPMinMax(richiesta51, listaVincoli, this.p2t, this.t2p);
		lvc(richiesta51, listaVincoli, this.parametri, this.p2t);
		this.ev(messaggio);
		this.evNonCommSintUpdMinMax(listaVincoli, this.p2t);
		lvcvar(richiesta51, listaVincoli, this.parametri, this.p2t);
	}
	
	/**
	 * Delegates to the shared constraint manager with both position/security maps.
	 */
	@Override
	protected void lvconcCompl(Richiesta51 richiesta, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,
			Map<String, Integer> t2p) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().lvconcCompl(richiesta, listaVincoli, p2t, t2p);
	}

	@Override
	public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// The asset-class manager supplies the model portfolio for this request.
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance()
				.caricaPortafogliModelloAssetClass(richiesta51);
		// A null portfolio or a null item list skips this block and reaches the error path below.
		if (ptfModello != null && ptfModello.getAssetAllocationItem() != null) {
			// An empty item list requests error code 09 from the error manager; the lines after it
			// run only if that call returns.
			if (ptfModello.getAssetAllocationItem().isEmpty()) {
				GestoreErroriAbstract.getInstance().generaEccezione("09");
			}
			setPTFModello(ptfModello);
			((Richiesta51) messaggio.getRichiesta()).setPtfModello(ptfModello);
			return;
		}
		// portafoglio modello assente: errore "09"
		GestoreErroriAbstract.getInstance().generaEccezione("09");
		// The explicit throw means this path never returns normally, whatever generaEccezione
		// does.
		throw new RiskEngineException(null, -1, "");
	}
	
	private List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta,
			List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative2) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerConcentrazioneComplessa(
				richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioLiq(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative2) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerLiq(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRC(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative2) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRC(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRM(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreMigliorative2) GestoreMigliorativeAbstract.getInstance())
				.riduciDominioPerRM(richiesta, listaTitoli);
	}

	/**
	 * Each reduction helper casts a shared singleton to its version-2 class, so another installed
	 * version throws ClassCastException.
	 */
	private List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerControlloIsvap(Richiesta51 richiesta,
			List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).riduciDominioPerControlloIsvap(richiesta, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerEsclusionePolize(Richiesta51 richiesta,
			List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).riduciDominioPerEsclusionePolizze(richiesta,
				listaTitoli);
	}

	@Override
	public void initS(Messaggio messaggio) throws RiskEngineException {
		this.setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(messaggio));
		this.caricaPtfModello(messaggio);
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		this.calcolaLimiteAderenzaPreOttimizzazione(richiesta51);
		// lpar precedes lt because lt reads the parameters through getParam. Unlike the other
		// session, calcolaNumeroMinProdotti is not called and ev does not run again after lv.
		this.lte(richiesta51);
		this.lpar(messaggio);
		this.lt(messaggio);
		this.et(messaggio);
		this.aggiornaPvRichiestaTitoliOrig(messaggio);
		this.calcolaNumeroMaxProdotti(messaggio);
		// The maps reflect the list reduced by et, and lv consumes them.
		this.detP2T((List) this.getListaTitoli());
		this.detT2P((List) this.getListaTitoli());
		this.lv(messaggio);
		// prodotti ammessi oltre i saldi gia' mantenuti, mai negativo
		this.setNumeroMaxDelta(Math.max(this.getMaxNumeroProdotti()-richiesta51.getPtfMantengo().getSaldi().size(), 0));
	}

	/**
	 * <br>
	 * <code>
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
	 * </code></br>
	 */
	@Override
	public void lpar(Messaggio messaggio) throws RiskEngineException {
		// If caricaParametri returns null, the derived values are not set and parametri stays
		// null.
		GestoreParametriPPE2 gestoreI = (GestoreParametriPPE2) GestoreParametriPPEAbstract.getInstance();
		parametri = gestoreI.caricaParametri((Richiesta51) messaggio.getRichiesta());
		if (parametri != null) {
			parametri.setAderenza(GestoreParametriSessionePickingAbstract.getInstance().determinaAderenza(
					(Richiesta51) messaggio.getRichiesta()));
			parametri.setRischioMercato(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(messaggio));
			parametri.setRischioCredito(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioCredito(messaggio));
		}
	}

	/**
	 * Carica la lista dei titoli applicando i filtri ppe, mercato, PV rischio e solvibilita'.
	 */
	@Override
	public void lt(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		ParametriSessionePicking parametri = (ParametriSessionePicking) this.getParam();
		List<TitoloPPE> listaTitoli = (List<TitoloPPE>) this.getListaTitoli();

		// Here ldp runs before ldpvr, the reverse of the other session. The filters return nothing
		// and all share one list.
		ldppe(richiesta51, listaTitoli);

		ldp(richiesta51, parametri, listaTitoli);

		ldpvr(richiesta51, listaTitoli);

		ldpvs(richiesta51, parametri, listaTitoli);

		GestoreTitoliAbstract.getInstance().llt(richiesta51, listaTitoli);
	}

	@Override
	public void ev(Messaggio messaggio) throws RiskEngineException {
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();
		// Normalisation order: compveq, then compvgeleNonComm and evdup, with evcoeff01 last.
		compveq(listaVincoli);
		compvgeleNonComm(listaVincoli);
		evdup(listaVincoli);

		evcoeff01(listaVincoli);
	}

	@Override
	public List<Double> getListaAlpha() {
		// Returns a fresh empty list on every call.
		List<Double> listaAlphas = new ArrayList<Double>();
		return listaAlphas;
	}

}
