/*
 * Prepares a picking session from a request message by filling the shared session state in a fixed
 * order: model portfolio, parameters, candidate securities, the reduced domain, the LOAD budget,
 * the position-to-security maps and finally the constraint list. initS drives the sequence. Its
 * later steps read fields filled by earlier ones (listaTitoli, parametri, p2t, t2p), so the order
 * of calls matters. Every domain reduction and constraint load is delegated to a manager
 * singleton. Several calls cast that singleton to its "1" implementation, so a differently
 * configured manager fails with a ClassCastException.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative1;
import it.eltavan.ppe.gestori.GestoreParametriPPE1;
import it.eltavan.ppe.gestori.GestoreTitoli1;
import it.eltavan.ppe.gestori.GestoreVincoli1;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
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
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloFrequenza1;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * definizione delle caratteristiche degli algoritmi specializzati sulla base della richiesta.
 */
public class SessionePicking1 extends SessionePickingAbstract
{
	@Override
	public void initS(Messaggio messaggio) throws RiskEngineException
	{
		setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(messaggio));

		// The model portfolio is taken as-is from the request, with no check for null or
		// emptiness.
		caricaPtfModello(messaggio);

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		
		calcolaLimiteAderenzaPreOttimizzazione(richiesta51);
		
		lte(richiesta51);

		lpar(messaggio);

		lt(messaggio);

		et(messaggio);
		
		// Runs after et, so the LOAD marking applies only to securities that survived the domain
		// reductions.
		gestisciTitoliLoad(messaggio);
		
		aggiornaPvRichiestaTitoliOrig(messaggio);
		
		GestorePPEUtils.aggiornaPesiTitoliMantengo(richiesta51, getListaTitoli());
		
		calcolaNumeroMaxProdotti(messaggio);

		calcolaNumeroMinProdotti(messaggio);

		// The position maps are built from the final reduced list; lv reads p2t and t2p, so these
		// two calls must stay before it.
		detP2T((List) getListaTitoli());

		detT2P((List) getListaTitoli());

		lv(messaggio);

		// lv already calls ev internally, so the constraint list goes through those passes a
		// second time here.
		ev(messaggio);

		setNumeroMaxDelta(richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate());
	}

	@Override
	protected void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException
	{
		GestoreVincoliAbstract.getInstance().lvconc(richiesta51, listaVincoliPPE, p2t, mappaTitoli2Posizioni);

	}

	@Override
	protected void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException
	{
		GestoreVincoliAbstract.getInstance().lvconcCompl(richiesta51, listaVincoliPPE, p2t, mappaTitoli2Posizioni);
	}

	private void lvSottoPtfGP(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException
	{

		((GestoreVincoli1) GestoreVincoliAbstract.getInstance()).lvSottoPtfGP(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni);
	}

	@Override
	public void lpar(Messaggio messaggio) throws RiskEngineException
	{
		// Requires the parameter manager singleton to be a GestoreParametriPPE1.
		parametri = ((GestoreParametriPPE1) GestoreParametriPPEAbstract.getInstance()).caricaParametri((Richiesta51) messaggio.getRichiesta());

		// When no parameters are loaded, adherence and the market and credit risk values stay
		// unset, and parametri is passed on as null to lvc and lvcvar.
		if (parametri != null)
		{
			parametri.setAderenza(GestoreParametriSessionePickingAbstract.getInstance().determinaAderenza((Richiesta51) messaggio.getRichiesta()));
			parametri.setRischioMercato(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(messaggio));
			parametri.setRischioCredito(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioCredito(messaggio));
		}
	}

	@Override
	public void lt(Messaggio messaggio) throws RiskEngineException
	{
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		ParametriSessionePicking param = (ParametriSessionePicking) getParam();
		List<TitoloPPE> listaTitoli = (List<TitoloPPE>) getListaTitoli();

		// Fills the sub-portfolio account list before the securities are loaded.
		determinaRapportoLibero(richiesta51);

		// Each loader appends to or updates the same shared listaTitoli, in this order.
		ldppe(richiesta51, listaTitoli);
		ldpvr(richiesta51, listaTitoli);
		ldp(richiesta51, param, listaTitoli);
		ldpvs(richiesta51, param, listaTitoli);
		GestoreTitoliAbstract.getInstance().llt(richiesta51, listaTitoli);
	}

	/**
	 * Collects the single account code shared by the GP-type balances flagged RAPPORTO_INCR = "S".
	 * For example, balances A(R1) and B(R1) give R1, while adding C(R2) triggers error R51_TRS.
	 * Balances whose catalogue entry is missing or not GP are skipped.
	 */
	private void determinaRapportoLibero(Richiesta51 richiesta51) throws RiskEngineException
	{
		String rapportoLibero = "";
		for (Saldo saldoObject : richiesta51.getPtfInEssere().getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
			if (pc != null && pc.isTipoGP() && "S".equals(saldo.getProperty("RAPPORTO_INCR")))
			{
				String rapporto = saldo.getCodiceAggregante();
				// A conflict is detected only against the first code already found; an equal
				// repeat is accepted.
				if (!rapportoLibero.isEmpty() && !rapportoLibero.equals(rapporto))
				{
					GestoreErroriAbstract.getInstance().generaEccezione("R51_TRS");
				}

				rapportoLibero = rapporto;
			}
		}
		// The list always has exactly one element; when no balance matches, it holds the starting
		// empty value.
		List<String> rapportiLiberi = new ArrayList<String>(1);
		rapportiLiberi.add(rapportoLibero);
		setRapportiSottoPtf(rapportiLiberi);
	}

	@Override
	public void et(Messaggio messaggio) throws RiskEngineException
	{
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// Each reduction receives the survivors of the previous one, so reordering these calls can
		// change the final domain.
		listaTitoli = riduciDominioPerEspCon(richiesta51, listaTitoli);

		listaTitoli = riduciDominioPolizze(richiesta51, listaTitoli);

		listaTitoli = riduciDominioRC(richiesta51, listaTitoli);

		listaTitoli = riduciDominioRM(richiesta51, listaTitoli);

		listaTitoli = riduciDominioLiq(richiesta51, listaTitoli);

		listaTitoli = riduciDominioPerConcentrazioneComplessa(richiesta51, listaTitoli);

		listaTitoli = riduciDominioPerConcentrazione(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
	{
		return ((GestoreMigliorative1) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerConcentrazioneComplessa(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioLiq(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreMigliorative1) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerLiq(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreMigliorative1) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRC(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreMigliorative1) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRM(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		return ((GestoreTitoli1) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPerConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
	{
		return ((GestoreMigliorative1) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerConcentrazione(richiesta51, listaTitoli);
	}

	private List<? extends TitoloType> riduciDominioPolizze(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
	{
		return ((GestoreMigliorative1) GestoreMigliorativeAbstract.getInstance()).riduciDominioPolizze(richiesta51, listaTitoli);
	}

	@Override
	public void lv(Messaggio messaggio) throws RiskEngineException
	{
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// All loaders below append to or modify this same session-owned constraint list.
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();

		lvptfo(richiesta51, listaVincoli);
		lver(richiesta51, listaVincoli);
		lves(richiesta51, listaVincoli);
		// p2t and t2p must already have been built by initS before lv runs.
		lvconc(richiesta51, listaVincoli, p2t, t2p);
		lvconcCompl(richiesta51, listaVincoli, p2t, t2p);
		lvPMinMax(richiesta51, listaVincoli, p2t, t2p);
		lvc(richiesta51, listaVincoli, parametri, p2t);
		// Requires the constraint manager singleton to be a GestoreVincoli1.
		lvSottoPtfGP(richiesta51, listaVincoli, t2p);
		// Runs the normalisation passes before evNonCommSintUpdMinMax and before the lvcvar
		// constraints are added, so the lvcvar constraints are not processed by this pass.
		ev(messaggio);
		evNonCommSintUpdMinMax(listaVincoli, p2t);
		
		lvcvar(richiesta51, listaVincoli, parametri, p2t);
	}

	@Override
	public void ev(Messaggio messaggio) throws RiskEngineException
	{
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();

		// Four passes run over the shared constraint list in a fixed order.
		compveq(listaVincoli);
		compvgeleNonComm(listaVincoli);
		evdup(listaVincoli);
		evcoeff01(listaVincoli);
	}

	@Override
	public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException
	{
		setPTFModello(((Richiesta51) messaggio.getRichiesta()).getPtfModello());
	}

	@Override
	public List<Double> getListaAlpha()
	{
		// Returns a new empty list on each call.
		return new ArrayList<Double>();
	}
	
	/**
	 * Caps how many LOAD securities the optimiser may use from what remains of the monthly and
	 * yearly thresholds, then flags those securities in listaTitoli.
	 */
	private void gestisciTitoliLoad(Messaggio messaggio){
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		
		//Soglia mensile delle operazioni LOAD
		int sogliaOperazioniFrequenzaMMLoad = ControlloFrequenza1.getSogliaOperazioniFrequenzaMMLoad(richiesta51);
		
		//Operazioni mensili consumate per il controllo
		int numOperazioniFrequenzaMMLoad = ControlloFrequenza1.getNumOperazioniFrequenzaMMLoad(richiesta51);
		
		//Operazioni già consumate sulla richiesta corrente
		int opLoad= ControlloFrequenza1.getNumOperazioniLoad(richiesta51);
		
		int sogliaOperazioniFrequenzaYYYYLoad = ControlloFrequenza1.getSogliaOperazioniFrequenzaYYYYLoad(richiesta51);
		
		// Operazioni annuali consumate per il controllo
		int numOperazioniFrequenzaYYYYLoad = ControlloFrequenza1.getNumOperazioniFrequenzaYYYYLoad(richiesta51);
		
		// Remaining monthly budget: threshold minus operations already counted minus those in this
		// request. For example, 5 - 2 - 1 = 2.
		int ml=sogliaOperazioniFrequenzaMMLoad-numOperazioniFrequenzaMMLoad-opLoad;
		int al=sogliaOperazioniFrequenzaYYYYLoad-numOperazioniFrequenzaYYYYLoad-opLoad;
		
		 int loadMantengo = 0;
		// Operazioni totali rimenenti sulla soglia loads
		LOGGER.debug("Operazioni residuali mensili totali LOAD: " + ml);	
		LOGGER.debug("Operazioni residuali annuali totali LOAD: " + al);
		// The tighter of the two budgets wins and negatives are floored at zero. With ml = 2 and
		// al = 20 - 18 - 1 = 1, the cap is 1; with al = -3, the cap is 0. loadMantengo is always 0
		// here.
		setMaxTitoliLoad(Math.max(0, Math.min(al, ml)+loadMantengo));
		
		//marca nella lista i titoli LOAD
		((GestoreTitoli1)GestoreTitoliAbstract.getInstance()).marcaTitoliLoad(richiesta51, listaTitoli);
	}
}
