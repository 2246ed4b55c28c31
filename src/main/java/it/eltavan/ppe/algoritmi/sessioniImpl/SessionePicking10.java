/*
 * Builds a picking session whose model portfolio is loaded from the asset-class manager rather
 * than taken from the request. initS runs the inherited steps in order: parameters, securities,
 * domain reduction, product limit, position maps, then constraints. et narrows the domain through
 * six delegated reductions, each fed the previous result. lv assembles the constraint list and
 * relies on p2t and t2p already built by initS. The private helpers cast manager singletons to
 * their "10" implementations.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative10;
import it.eltavan.ppe.gestori.GestoreTitoli10;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.List;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

/**
 * definizione delle caratteristiche degli algoritmi specializzati sulla base della richiesta.
 */
public class SessionePicking10 extends SessionePicking9
{

	@Override
	public void initS(Messaggio messaggio) throws RiskEngineException
	{
		setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(messaggio));

		caricaPtfModello(messaggio);

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		calcolaLimiteAderenzaPreOttimizzazione(richiesta51);

		lte(richiesta51);

		lpar(messaggio);

		lt(messaggio);

		et(messaggio);

		// Runs after et, so it works on the reduced domain.
		aggiornaPvRichiestaTitoliOrig(messaggio);

		calcolaNumeroMaxProdotti(messaggio);

		// The maps are rebuilt from the reduced list and must exist before lv, which reads them.
		detP2T((List) getListaTitoli());

		detT2P((List) getListaTitoli());

		// No separate ev call follows, because lv runs ev itself.
		lv(messaggio);

		setNumeroMaxDelta(richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate());
	}

	@Override
	public void et(Messaggio messaggio) throws RiskEngineException
	{
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// Order matters: each reduction sees only the securities kept by the previous one.
		listaTitoli = riduciDominioPerEspCon(richiesta51, listaTitoli);

		listaTitoli = riduciDominioLiq(richiesta51, listaTitoli);

		listaTitoli = riduciDominioRC(richiesta51, listaTitoli);

		listaTitoli = riduciDominioRM(richiesta51, listaTitoli);

		listaTitoli = riduciDominioGP(richiesta51, listaTitoli);

		listaTitoli = riduciDominioPerConcentrazioneComplessa(richiesta51, listaTitoli);
	}

	@Override
	public void lv(Messaggio messaggio) throws RiskEngineException
	{
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();

		lvptfo(richiesta51, listaVincoli);
		lver(richiesta51, listaVincoli);
		lves(richiesta51, listaVincoli);
		// Uses p2t and t2p, so initS must have built them beforehand.
		lvconcCompl(richiesta51, listaVincoli, p2t, t2p);
		lvliq(richiesta51, listaVincoli, p2t, t2p);
		lvc(richiesta51, listaVincoli, parametri, p2t);
		// Normalises the constraints collected so far; the lvcvar ones are added afterwards and
		// skip this pass.
		ev(messaggio);
		evNonCommSintUpdMinMax(listaVincoli, p2t);
		lvcvar(richiesta51, listaVincoli, parametri, p2t);
	}

	@Override
	public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException
	{
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// A null result or a null item list is fatal; an empty item list only reports error 09.
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);

		if (ptfModello == null
			|| ptfModello.getAssetAllocationItem() == null)
		{
			GestoreErroriAbstract.getInstance().generaEccezione("09");
			// Throws even if generaEccezione returns, so setPTFModello is never reached with an
			// unusable model.
			throw new RiskEngineException(null, -1, "");
		}
		else if (ptfModello.getAssetAllocationItem().isEmpty())
		{
			// No throw follows here, so when generaEccezione returns, the empty model is still
			// stored.
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}

		// The model is stored in the session and also written back into the request, so later
		// steps that read it from the request see the loaded one.
		setPTFModello(ptfModello);
		((Richiesta51) messaggio.getRichiesta()).setPtfModello(ptfModello); // ricopia il modello nella richiesta
	}

	private List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		// Requires the improvement manager singleton to be a GestoreMigliorative10.
		return ((GestoreMigliorative10) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerConcentrazioneComplessa(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioLiq(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreMigliorative10) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerLiq(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreMigliorative10) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRC(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreMigliorative10) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRM(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreTitoli10) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioGP(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		// Filters GP-related securities through the "10" improvement manager; it runs just before
		// the complex-concentration reduction.
		return ((GestoreMigliorative10) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerGP(richiesta51, listaTitoli);
	}
}
