package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative9;
import it.eltavan.ppe.gestori.GestoreParametriPPE9;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass9;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

/**
 * Picking session that reduces the securities through a chain of filters and adds concentration,
 * liquidity and credit constraints.
 */
public class SessionePicking9 extends SessionePickingAbstract {
	
	/**
	 * Va invocato dal main dopo la creazione della sessione
	 * @param m
	 * @throws RiskEngineException
	 */
	public void initS(Messaggio m) throws RiskEngineException {
		// determina idChiamata
		setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(m));
		
		// The model portfolio is loaded and trimmed before the adherence limit is computed from
		// the request.
		caricaPtfModello(m);
		
		Richiesta51 r = (Richiesta51) m.getRichiesta();		
		calcolaLimiteAderenzaPreOttimizzazione(r);
		lte(r);														//carica parametri algoritmo PPE
		
		lpar(m);
		lt(m);
		et(m);
		
		aggiornaPvRichiestaTitoliOrig(m);
		calcolaNumeroMaxProdotti(m);
		
		detP2T(getListaTitoli());
		detT2P(getListaTitoli());
		
		lv(m);
		// At least one product beyond those retained. Example: 2 retained and a minimum of 0
		// positions give 3; a minimum of 4 gives 6.
		setMinNumeroProdotti(Math.max(1+r.getNumProdottiInMantengo(), r.getStrategiaEffettiva().getMinPosizioniAllocate()+r.getNumProdottiInMantengo()));

	}

	/**
	 * Carica parametri sessione picking
	 * @param m
	 * @throws RiskEngineException
	 */	
	@Override
	public void lpar(Messaggio m) throws RiskEngineException {
		// Replaces any previous parameters. When the loader returns null, adherence and risks are
		// not set. The cast needs the singleton to be GestoreParametriPPE9, otherwise it throws
		// ClassCastException.
		this.parametri = ((GestoreParametriPPE9)GestoreParametriPPEAbstract.getInstance()).caricaParametri((Richiesta51)m.getRichiesta());	
		
		if (this.parametri!=null){		
			this.parametri.setAderenza(GestoreParametriSessionePickingAbstract.getInstance().determinaAderenza((Richiesta51)m.getRichiesta()));
			this.parametri.setRischioMercato(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(m));
			this.parametri.setRischioCredito(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioCredito(m));		
		}
	}

	public void lt(Messaggio m) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();					//input			
		ParametriSessionePicking param = (ParametriSessionePicking) getParam();		//algoritmo											
		List<TitoloPPE> listaTitoli = (List<TitoloPPE>) this.getListaTitoli();       	//algoritmo
		ldppe(r, listaTitoli);
		// ldp runs between ldppe and ldpvr, with the session parameters.
		ldp(r, param, listaTitoli);
		ldpvr(r, listaTitoli);
		ldpvs(r, param, listaTitoli);			
		
		GestoreTitoliAbstract s = GestoreTitoliAbstract.getInstance();
		s.llt(r, listaTitoli);
	}

	/**
	 * Riduce il dominio dei titoli applicando in sequenza i filtri per esperto contabile, complessita'/profilo di rischio,
	 * prodotti finanziario-assicurativi, liquidita', rischio credito, rischio mercato e GP
	 * @param m
	 * @throws RiskEngineException
	 */		
	public void et(Messaggio m) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();
			
		// Each filter receives the result of the previous one, so a security removed early is
		// never seen by later filters. The casts to the class-9 managers throw ClassCastException
		// for any other singleton.
		listaTitoli = this.riduciDominioPerEspCon(r, listaTitoli);
		listaTitoli = this.riduciDominioPerComplessitaProfiloRischio(r, listaTitoli);
		listaTitoli = this.riduciDominioProdottiFinanziarioAssicurativi(r, listaTitoli);
		
		listaTitoli = this.riduciDominioLiq(r, listaTitoli);
		listaTitoli = this.riduciDominioRC(r, listaTitoli);
		listaTitoli = this.riduciDominioRM(r, listaTitoli);
		listaTitoli = this.riduciDominioGP(r, listaTitoli);
	}


	/**
	 * Riduce il dominio dei titoli per liquidita'
	 * @param r
	 * @param listaTitoli
	 * @return lista dei titoli ridotta
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioLiq(Richiesta51 r,
			List<? extends TitoloType> listaTitoli) {
		GestoreMigliorative9 gm = (GestoreMigliorative9)GestoreMigliorativeAbstract.getInstance();
		return gm.riduciDominioPerLiq(r, (List<TitoloPPE>)listaTitoli);
	}

	/**
	 * Riduce il dominio dei titoli per rischio credito
	 * @param r
	 * @param listaTitoli
	 * @return lista dei titoli ridotta
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioRC(Richiesta51 r,
			List<? extends TitoloType> listaTitoli) {
		GestoreMigliorative9 gm = (GestoreMigliorative9)GestoreMigliorativeAbstract.getInstance();
		return gm.riduciDominioPerRC(r, (List<TitoloPPE>)listaTitoli);
	}

	/**
	 * Riduce il dominio dei titoli per rischio mercato
	 * @param r
	 * @param listaTitoli
	 * @return lista dei titoli ridotta
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioRM(Richiesta51 r,
			List<? extends TitoloType> listaTitoli) {
		GestoreMigliorative9 gm = (GestoreMigliorative9)GestoreMigliorativeAbstract.getInstance();
		return gm.riduciDominioPerRM(r, (List<TitoloPPE>)listaTitoli);
	}
	

	/**
	 * Riduce il dominio dei titoli per GP
	 * @param r
	 * @param listaTitoli
	 * @return lista dei titoli ridotta
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioGP(Richiesta51 r,
			List<? extends TitoloType> listaTitoli) {
		GestoreMigliorative9 gm = (GestoreMigliorative9)GestoreMigliorativeAbstract.getInstance();
		return gm.riduciDominioPerGP(r, (List<TitoloPPE>)listaTitoli);
	}
	
	/**
	 * Riduce il dominio dei titoli per prodotti finanziario-assicurativi
	 * @param r
	 * @param listaTitoli
	 * @return lista dei titoli ridotta
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioProdottiFinanziarioAssicurativi(
			Richiesta51 r, List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).riduciDominioProdottiFinanziarioAssicurativi(r, (List<TitoloPPE>)listaTitoli);	
	}


	/**
	 * Riduce il dominio dei titoli per esperto contabile
	 * @param r
	 * @param listaTitoli
	 * @return lista dei titoli ridotta
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 r,
			List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli9) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(r, (List<TitoloPPE>)listaTitoli);
	}
	
	/**
	 * Riduce il dominio dei titoli per complessita' e profilo di rischio
	 * @param r
	 * @param listaTitoli
	 * @return lista dei titoli ridotta
	 */
	@SuppressWarnings("unchecked")
	private List<? extends TitoloType> riduciDominioPerComplessitaProfiloRischio(
			Richiesta51 r, List<? extends TitoloType> listaTitoli) {
		return ((GestoreTitoli9) GestoreTitoliAbstract.getInstance()).riduciDominioPerComplessitaProfiloRischio(r, (List<TitoloPPE>)listaTitoli);
	}


	
	/**
	 * Carica i vincoli del problema
	 * @param m
	 * @throws RiskEngineException
	 */
	@SuppressWarnings("unchecked")
	public void lv(Messaggio m) throws RiskEngineException {
		Richiesta51 r = (Richiesta51) m.getRichiesta();			//input					
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();			// lista di tutti i vincoli del problema
		
		// vincoli portafoglio input
		lvptfo(r, listaVincoli);
		// vincoli provenienti da esperto
		lver(r, listaVincoli);


		// vincoli effettivi provenienti da strategia/profilo rischio
		lves(r, listaVincoli);
	
		// Concentration and liquidity constraints use both p2t and t2p, so both must be built
		// before lv.
		lvconc(r, listaVincoli, super.p2t, super.t2p);		
		lvliq(r, listaVincoli, super.p2t, super.t2p);
		
		lvc(r, listaVincoli, parametri, super.p2t);		
		
		// Consistency checks and duplicate removal run before the min and max update and before
		// the zero-limit removal below.
		ev(m);
		
		evNonCommSintUpdMinMax(listaVincoli, super.p2t);

		
				
		// Removing through the iterator shrinks listaVincoli itself.
		Iterator<VincoloPPE> it = listaVincoli.iterator();
		// rimuove i vincoli di tipo diverso da 1 con limite nullo e tipo confronto 2
		while (it.hasNext()){
			VincoloPPE vincoloPPE = it.next();
			// Drops constraints whose type is not 1, whose limit is zero and whose comparison type
			// is 2. Type 1 constraints are always kept.
			if ( !(vincoloPPE.getTipoVincolo()==1)){
				if ( EngineUtils.areEqual(vincoloPPE.getLimite(), 0.0) && vincoloPPE.getTipoConfronto()==2){
					it.remove();
				}
			}		
		}
	

		
			
		// vincoli di covarianza
		lvcvar(r, listaVincoli, parametri, super.p2t);
		
	}

	
	@Override
	public void ev(Messaggio m) throws RiskEngineException {
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) this.getVincoli();
		compveq(listaVincoli);						
		compvgeleNonComm(listaVincoli);
		evdup(listaVincoli);	
		evcoeff01(listaVincoli);
	}


	
	@Override
	public void caricaPtfModello(Messaggio m) throws RiskEngineException {
			
		super.caricaPtfModello(m);	
		
		GestorePortafogliModelloAssetClassAbstract gmactAbst = GestorePortafogliModelloAssetClassAbstract.getInstance();
		GestorePortafogliModelloAssetClass9 gmact = (GestorePortafogliModelloAssetClass9)gmactAbst;
		// The model portfolio loaded by super is replaced by the one returned from rimPtf.
		this.setPTFModello(gmact.rimPtf((Richiesta51)m.getRichiesta(), (PortafoglioModelloPPE)this.getPTFModello()));							
	}



	@Override
	public List<Double> getListaAlpha() {
		return  new ArrayList<Double>();
	}
	
}
