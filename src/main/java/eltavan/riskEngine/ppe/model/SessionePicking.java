/*
 * Builds and holds the inputs for one picking run: the filtered title list, the constraint list,
 * the model portfolio, the parameters, the investable amount, the product-count limits and the
 * adherence floor. initSessione casts the message's request to Richiesta51 and loads the
 * parameters. It then narrows the title list through successive filters, and only then builds the
 * constraints on the surviving titles. initSessioneRinnovoPO first recomputes amounts and the
 * maintained portfolio for a renewal request, then hands over to initSessione. The remaining
 * members are accessors for these values, and fields keep their defaults until an init method has
 * run.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.ParametriType;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioModelloType;
import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogliBisogno;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * One object serves as both SessionePickingType and Parameters, so titles, constraints and limits
 * come from the same mutable state that initSessione writes.
 */
public class SessionePicking implements SessionePickingType, Parameters {
	private static final Logger	logger = Logger.getLogger(SessionePicking.class);
	
	/**
	 * Reassigned at almost every filter step of initSessione, so a reference taken before
	 * initialisation finishes may point to a superseded list.
	 */
	private List<? extends TitoloType> listaTitoli;
	/**
	 * Set only through setPesiTitoliMantengo; initSessione updates maintained weights on the
	 * request, not here.
	 */
	private double[] pesiTitoliMantengo;
	private PortafoglioModelloPPE ptfModello;
	private ParametriSessionePicking parametri;
	private List<? extends VincoloType> listaVincoli;
	/**
	 * Filled, when Util.isCliente6() holds, by salvaVincoliOriginaliDaStrategia receiving this
	 * session, right after the base constraints load and before client-specific constraints are
	 * appended.
	 */
	private List<? extends VincoloType> listaVincoliOriginaliDaStrategia;
	/**
	 * initSessione sets this from the request's original investable amount;
	 * importoInvestibileOriginale below is written only through its setter.
	 */
	private double importoInvestibile;
	private double importoInvestibileOriginale;
	private RispostaType risposta;
	/**
	 * Stays at its previous value (0 on a fresh object) when none of the client branches in
	 * initSessione matches.
	 */
	private int minNumeroProdotti;
	private int maxNumeroProdotti;
	private int maxNumeroDelta;
	/**
	 * Has no setter; initSessione copies it from PAAEngineVariablesI.percInvestimentoMinimo.
	 */
	private double percMinimaAllocazione;
	private String idChiamata;
	/**
	 * -1 marks "not yet computed"; initSessione replaces it with the pre-optimisation adherence
	 * limit near its end.
	 */
	private double floorAderenza = -1.;
	private List<Double> listaAlpha;
	/**
	 * -1 until setTipoPicking is called; neither init method sets it.
	 */
	private int tipoPicking = -1;
	
	public List<? extends TitoloType> getListaTitoli(){
		return listaTitoli;
	}

	public void setListaTitoli(List<? extends TitoloType> l){
		this.listaTitoli = l;
	}

	/**
	 * Exposed as the interface type, while the setter requires the concrete PortafoglioModelloPPE.
	 */
	public PortafoglioModelloType getPTFModello(){
		return ptfModello;
	}

	public void setPTFModello(PortafoglioModelloPPE portafoglioModello){
		this.ptfModello = portafoglioModello;
	}

	public ParametriType getParam(){
		return parametri;
	}

	public void setParam(ParametriSessionePicking p){
		this.parametri = p;
	}

	public List<? extends VincoloType> getVincoli(){
		return this.listaVincoli;
	}

	public void setVincoli(List<? extends VincoloType> v){
		this.listaVincoli = v;
	}
	public List<? extends VincoloType> getVincoliOriginaliDaStrategia(){
		return this.listaVincoliOriginaliDaStrategia;
	}

	public void setVincoliOriginaliDaStrategia(List<? extends VincoloType> v){
		this.listaVincoliOriginaliDaStrategia = v;
	}

	@Override
	public RispostaType getRisposta(){
		return this.risposta;
	}

	public void setRisposta(RispostaType r){
		this.risposta = r;
	}

	public int getMinNumeroProdotti(){
		return minNumeroProdotti;
	}

	public void setMinNumeroProdotti(int minNumeroProdotti)
	{
		this.minNumeroProdotti = minNumeroProdotti;
	}

	public int getMaxNumeroProdotti(){
		return maxNumeroProdotti;
	}

	public void setMaxNumeroProdotti(int v){
		this.maxNumeroProdotti = v;
	}

	public double getPercMinimaAllocazione(){
		return percMinimaAllocazione;
	}

	public int getTipoPicking() {
		return tipoPicking;
	}

	public void setTipoPicking(int tipo) {
		this.tipoPicking = tipo;
	}

	public String getIdChiamata() {
		return idChiamata;
	}

	public void setIdChiamata(String idChiamata){
		this.idChiamata = idChiamata;
	}

	public void setFloorAderenza(double floorAderenza)
	{
		this.floorAderenza = floorAderenza;
	}

	public double getFloorAderenza() {
		return floorAderenza;
	}

	public List<Double> getListaAlpha() {
		return listaAlpha;
	}

	public void setListaAlpha(List<Double> listaAlpha) {
		this.listaAlpha = listaAlpha;
	}

	/**
	 * Holds the strategy's maximum number of allocated positions, copied in initSessione.
	 */
	public int getNumeroMaxDelta() {
		return this.maxNumeroDelta;
	}

	public void setNumeroMaxDelta(int num) {
		this.maxNumeroDelta = num;
	}
	
	/**
	 * Builds the picking inputs in a fixed order. The title list is filtered first, the
	 * constraints are built on the filtered list, then limits and product counts are set. On
	 * failure the request is marked KO and a RiskEngineException is thrown: code 2 (2.2) for
	 * incoherent constraints, code 1 (1.3) for minimum allocation, code 1 (3.2) for cliente4
	 * product counts. Any other failure while loading the constraints propagates unchecked. It
	 * never returns false.
	 */
	public boolean initSessione(Messaggio messaggio) throws RiskEngineException {
		// Throws ClassCastException if the message carries a request of another type.
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// Computed before any request data is changed; at the end it combines with migl to decide
		// whether adherence is switched off.
		boolean relAD = (Util.isCliente6() && !GestoreMigliorative.getInstance().checkSE(richiesta51.getPtfInEssere(), richiesta51.getParametriMifid()));
		// When true, the concentration filters and constraints are skipped and adherence ends at
		// 0.
		boolean skClPf = (Util.isCliente6() && GestoreSuitability.getInstance().checkClProf(richiesta51));
		// Collects whether the market-risk, liquidability or (for Util.isCliente6()) unified
		// liquidability-cost threshold was not respected; the credit and cost flags never feed it.
		boolean migl = false;
		// The grouping type is replaced in place on the request before the parameters are loaded
		// from it.
		richiesta51.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta51.getTipologiaRaggruppamento()));
		parametri = GestorePPE.getInstance().caricaParametri(richiesta51);
		setIdChiamata(richiesta51.getTicketPatrimonioOld());
		// For a renewal this is already the reduced amount, because initSessioneRinnovoPO
		// overwrote the original before calling here.
		setImportoInvestibile(richiesta51.getImportoInvestibileOriginale());
		
		// These request adjustments must come before the title list is loaded; determinaVincAlt
		// also receives this session.
		if (Util.isCliente6()) {
			GestorePPEUtils.determinaCriteriEsclusioneLoadNoLoad(richiesta51);
			GestorePPEUtils.determinaVincNumMax(richiesta51);
			GestorePPE.getInstance().determinaVincAlt(richiesta51, this);
		}
		
		listaTitoli = GestorePPE.getInstance().caricaListaTitoli(richiesta51, parametri);
		// First coherence check, on the unfiltered list; a false result marks the request KO and
		// throws code 2, with the message chosen by client.
		if (!GestorePPEUtils.eliminaTitoliLottoMinimoInizialeMaggioreComponenteLibera(richiesta51, listaTitoli)) {
			logger.debug("Vincoli non coerenti");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			if (Util.isCliente6())
				throw new RiskEngineException(logger,2,"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.2)");
			else if (Util.isCliente0())
				throw new RiskEngineException(logger,2,"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli " +
						"inseriti, la strategia selezionata ed il catalogo (2.2)");
			else
				throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.2)");
		}
		// Its return value is not used, so it acts only through the request or the list it is
		// given.
		GestorePPEUtils.eliminaTitoliComplessitaNonCompatibile(richiesta51, listaTitoli);
		
		// Duplicates are removed with a different rule when Util.isCliente0() holds.
		listaTitoli = Util.isCliente0() ? GestorePPEUtils.eliminaTitoliDuplicatiTranneTitoliPz0(listaTitoli) : GestorePPEUtils.eliminaTitoliDuplicatiTranneTitoliPz(listaTitoli);
		listaTitoli = GestorePPEUtils.eliminaTitoliConVincoliNonSoddisfacentiAllocazioneMinimaMassima(richiesta51, listaTitoli);
		listaTitoli = GestorePPEUtils.eliminaTitoliNonSoddifacentiLottoMinimoInizialeSuccessivo(richiesta51, listaTitoli);
		listaTitoli = GestorePPEUtils.eliminaGestioniNonCompatibili(richiesta51, listaTitoli);

		// The measurement portfolios are built here, after the generic filters but before the
		// threshold-driven removals below, so they still include titles that those removals drop.
		richiesta51.createPortafogliPerMisure(listaTitoli);
		
		// True means the market-risk threshold is not respected by the current list;
		// Util.isCliente6() uses its own check.
		boolean mig_cVar = (!Util.isCliente6() ? (!GestoreMigliorative.getInstance().rispettaSogliaRischioMercato(richiesta51, listaTitoli)) : 
					(!GestoreMigliorative.getInstance().rispettaSogliaRischioMercato6(richiesta51, listaTitoli)));
		migl |= mig_cVar;
		if(mig_cVar) logger.debug("Migliorativa Rischio Mercato");
		richiesta51.setMigliorativaCVar(mig_cVar);
		
		// The credit check runs only when Util.isCliente6() is false; its flag is stored but not
		// added to migl.
		boolean mig_credito = false;
		if (!Util.isCliente6())
			mig_credito = (!GestoreMigliorative.getInstance().rispettaSogliaRischioCredito(richiesta51, parametri, listaTitoli));
		richiesta51.setMigliorativaCredito(mig_credito);
		
		// Skipped for Util.isCliente0() and Util.isCliente4(); a failed liquidability check does
		// count towards migl.
		boolean mig_liquidabilita = false;
		if (!Util.isCliente0() && !Util.isCliente4())
			mig_liquidabilita = (!GestoreMigliorative.getInstance().rispettaSogliaLiquidabilita(richiesta51, listaTitoli));
		migl |= mig_liquidabilita;
		richiesta51.setMigliorativaLiquidabilita(mig_liquidabilita);
		
		boolean mig_costi = false;
		if (!Util.isCliente0() && !Util.isCliente6())
			mig_costi = (!GestoreMigliorative.getInstance().rispettaSogliaCosti(richiesta51, listaTitoli));
		richiesta51.setMigliorativaCosti(mig_costi);
		
		// Result discarded; any effect is on the request or the list.
		if (Util.isCliente2())
			GestoreMigliorative.getInstance().filtroControlloIsvap(richiesta51, listaTitoli);
		
		if (mig_cVar)
			listaTitoli = !Util.isCliente6() ? GestoreMigliorative.getInstance().eliminaTitoliPerPropostaMigliorativaMercato(richiesta51, listaTitoli) : 
						GestoreMigliorative.getInstance().eliminaTitoliPerPropostaMigliorativaMercato6(richiesta51, listaTitoli);
		// For Util.isCliente3() the credit removal runs even when the credit threshold is
		// respected; Util.isCliente0() never runs it.
		if (!Util.isCliente0() && (mig_credito || Util.isCliente3()))
			listaTitoli = GestoreMigliorative.getInstance().eliminaTitoliPerPropostaMigliorativaCredito(richiesta51, listaTitoli);
		if (mig_costi)
			listaTitoli = GestoreMigliorative.getInstance().eliminaTitoliPerPropostaMigliorativaCosti(richiesta51, listaTitoli);
		
		// The list is rebuilt using the constraints carried in the request, after all removals, so
		// those titles can come back in.
		if ((Util.isCliente0() && PPEVariablesI.CARICA_VINC_RICH.booleanValue()) || Util.isCliente6()) 
					listaTitoli = GestorePPEUtils.caricaListaTitoliDaVincoliInRichiesta(richiesta51, listaTitoli);
		if (Util.isCliente6())
			listaTitoli = GestorePPEUtils.caricaListaTitoliPerOpzioneLoadNoLoad(richiesta51, listaTitoli);
		// Concentration removals apply only to Util.isCliente6() without skClPf.
		if(Util.isCliente6() && !skClPf) {
			listaTitoli = GestorePPEUtils.eliminaTitoliPerConcentrazioneComplessa(richiesta51, listaTitoli);
			listaTitoli = GestorePPEUtils.eliminaTitoliPerConcentrazione(richiesta51, listaTitoli);
		}
		
		// Second coherence check on the final list: every strategy constraint and every request
		// constraint must have at least one title left, else KO with code 2 as above.
		if (!GestorePPE.getInstance().isAlmenoUnTitoloPerOgniVincoloDaStrategiaInListaTitoli(richiesta51, listaTitoli) ||
			!GestorePPEUtils.isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli(richiesta51, listaTitoli)) {
			logger.debug("Vincoli non coerenti");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			if (Util.isCliente6())
				throw new RiskEngineException(logger,2,"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.2)");
			else if (Util.isCliente0())
				throw new RiskEngineException(logger,2,"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli " +
						"inseriti, la strategia selezionata ed il catalogo (2.2)");
			else
				throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.2)");
		}
		
		// Fixes the order for Util.isCliente0() by code, ignoring case, so "abc" sorts before
		// "ABD" ('c' < 'd'); a null code throws NullPointerException.
		if (Util.isCliente0())
			Collections.sort(listaTitoli, new Comparator<TitoloType>(){
				@Override
				public int compare(TitoloType o1, TitoloType o2) {
					return o1.getCodice().compareToIgnoreCase(o2.getCodice());
				}
			});
		if(Util.isCliente6())
			GestorePPE.getInstance().setInfoListaTitoliDaVincAlt(richiesta51, listaTitoli);
		
		// A RiskEngineException is rethrown as is. Any other exception is logged and rethrown
		// unchecked, so the caller reports the request KO instead of picking on a partial list.
		try	{
			// Base constraints are built on the final list; each later step takes the current list
			// and returns an extended one.
			listaVincoli = GestorePPEUtils.caricaVincoli(richiesta51, listaTitoli);
			if (Util.isCliente6())
				GestorePPEUtils.salvaVincoliOriginaliDaStrategia(this);
			if (Util.isCliente6())	{
				// The target needs portfolio is stored on the request before the needs-based
				// constraints are added.
				richiesta51.setPtfTargetBisogniDeterminato(GestorePortafogliBisogno.getInstance().determinaPtfTargetBisogni(richiesta51));
				listaVincoli = !skClPf ? GestorePPEUtils.caricaVincoliPerPtfModelloInBisogni(richiesta51, listaTitoli, listaVincoli) : listaVincoli;
				listaVincoli = GestorePPEUtils.caricaVincoliPerEmissioneObbligazionaria(richiesta51, listaTitoli, listaVincoli);
			}
			
			if(Util.isCliente6() && !skClPf) {	
				listaVincoli = GestorePPEUtils.caricaVincoliPerConcentrazioneComplessaUcg(richiesta51, listaTitoli, listaVincoli);
				listaVincoli = GestorePPEUtils.caricaVincoliPerConcentrazione(richiesta51, listaTitoli, listaVincoli);
			}
			
			if( richiesta51.isRichiestaRinnovoPO() ){
				listaVincoli = GestorePPEUtils.creaVincoliSuitabilityBasedRinnovoPO(richiesta51, listaTitoli, listaVincoli);
			}
			
			if (PPEVariablesI.CONTROLLO_MAPPATURA_ATTIVO.booleanValue()){
				listaVincoli = GestorePPEUtils.caricaVincoloPerTitoliNonInMantengoMappatiAssetTypeAltro(richiesta51, listaTitoli, listaVincoli);
				listaVincoli = GestorePPEUtils.caricaVincoliPerTitoliInVincoloEsclusioneACinRichiesta(richiesta51, listaTitoli, listaVincoli, parametri);
			}
			// Three branches: Util.isCliente6() adds the unified liquidability-cost constraints
			// and feeds migl; other non-Cliente0 clients use the liquidity constraints driven by
			// mig_liquidabilita and mig_costi; Util.isCliente0() adds single-title, unified and
			// complex-concentration constraints without touching migl.
			if (Util.isCliente6()) {
				GestorePPEUtils.determinaVersioneNonCumulataPercHpBucketCliente(richiesta51);
				boolean migliorativa = !GestoreMigliorative.getInstance().rispettaSogliaControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli);
				migl |= migliorativa;
				listaVincoli = GestorePPEUtils.caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, listaVincoli, migliorativa);
			} else if (!Util.isCliente0())
				listaVincoli = GestorePPEUtils.caricaVincoliLiquiditaLiquidabilita(listaTitoli, listaVincoli, richiesta51, parametri, mig_liquidabilita, mig_costi);
			else	{
				listaVincoli = GestorePPEUtils.caricaVincoliSingoloTitoloControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, listaVincoli, parametri);
				boolean migliorativa = !GestoreMigliorative.getInstance().rispettaSogliaControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli);
				listaVincoli = GestorePPEUtils.caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, listaVincoli, migliorativa);
				boolean migliorativa_conc_compl = !GestoreMigliorative.getInstance().rispettaSogliaControlloConcentrazioneComplessiUbi(richiesta51, listaTitoli);
				listaVincoli = GestorePPEUtils.caricaVincoliPerConcentrazioneComplessaUbi(richiesta51, listaTitoli, listaVincoli, migliorativa_conc_compl);
			}
			
			if((Util.isCliente4() || Util.isCliente6()))	listaVincoli = GestorePPEUtils.caricaVincoliPercMinMax(richiesta51, listaTitoli, listaVincoli);
			
			// Equality constraints are merged first, then non-commercial inequality ones, so the
			// duplicate removal after the try sees the merged forms.
			listaVincoli = GestorePPEUtils.compattaVincoliUguaglianza(listaVincoli);
			listaVincoli = GestorePPEUtils.compattaVincoliMaggioreMinoreNonCommerciali(listaVincoli);
		}
		catch (RiskEngineException e){
			throw e;
		}
		catch (Exception e)	{
			e.printStackTrace();
			Logger.getRootLogger().error("", e);
			throw new RuntimeException(e);
		}
		
		// These clean-up steps sit outside the try and run on the fully built constraint list.
		listaVincoli = GestorePPEUtils.eliminaVincoliDuplicati(listaVincoli);
		// Constraints whose coefficients are all zero or all one are dropped, with a separate rule
		// for Util.isCliente6().
		listaVincoli = !Util.isCliente6() ? GestorePPEUtils.eliminaVincoliConCoefficientiTuttiZeroTuttiUno(listaVincoli) : GestorePPEUtils.eliminaVincoliConCoefficientiTuttiZeroTuttiUno6(listaVincoli);
		// Non-commercial constraints on a single title are removed and folded into that title's
		// own min and max.
		listaVincoli = GestorePPEUtils.eliminaVincoliNonCommercialiSuSingoloTitoloAggiornaMinMaxTitolo(richiesta51, listaVincoli, listaTitoli);

		if (Util.isCliente0())
			GestorePPEUtils.aggiornaPesiTitoliMantengo(richiesta51, listaTitoli);
		// Lot minimums are applied only after constraints are final and, for Util.isCliente0(),
		// after maintained weights are updated; false ends in KO code 1 (1.3).
		if (!GestorePPEUtils.aggiornaMinTitoloPerRispettoLottiMinimi(richiesta51, listaTitoli)) {
			logger.debug("Percentuale minima di allocazione non compatibile con vincoli");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			if (Util.isCliente6())
				throw new RiskEngineException(logger,1,"allocazione minima su prodotti non compatibile con i vincoli della richiesta - (1.3)");
			else if (Util.isCliente0())
				throw new RiskEngineException(logger,1,"Non e' stato possibile produrre una proposta adeguata al profilo cliente. Vendi posizioni in mantengo o " +
						"aggiungi liquidita' (1.3)");
			else
				throw new RiskEngineException(logger, 1, "Impossibile produrre una soluzione (1.3)");
		}
		
		// Util.isCliente6() only sets a CVaR limit in the parameters; every other client gets a
		// CVaR constraint built with the mig_cVar flag.
		if (Util.isCliente6())
			GestorePPEUtils.caricaLimiteVincoloCvar6(richiesta51, parametri);
		else 
			listaVincoli = GestorePPEUtils.caricaVincoloCvar(richiesta51, parametri, listaVincoli, listaTitoli, mig_cVar, richiesta51.isStrategiaConVincoloReiterabile());
		if (Util.isCliente0())
			GestorePPEUtils.aggiornaLimiteVincoliCommerciali(richiesta51, listaVincoli, listaTitoli);
		
		// The model portfolio is also stored on the request so later steps can read it from there.
		if (!Util.isCliente6())
			ptfModello = GestoreAssetAllocationPPE.getInstance().caricaPtfModello(richiesta51);
		else
			ptfModello = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta51);
		richiesta51.setPtfModello(ptfModello);
		// Adherence is the threshold plus a margin, capped at 1: a threshold of 0.80 with margin
		// 0.05 gives 0.85, while 0.98 with 0.05 gives 1.0.
		if (Util.isCliente6() || Util.isCliente0())
			parametri.setAderenza(Math.min(GestorePPEUtils.getSogliaAderenza6(richiesta51)+PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue(), 1.));
		
		setNumeroMaxDelta(richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate());
		percMinimaAllocazione = PAAEngineVariablesI.percInvestimentoMinimo;
		
		// Only the four listed client kinds set a minimum; for any other client the field keeps
		// its earlier value.
		if (Util.isCliente6())
			minNumeroProdotti = GestorePPEUtils.calcolaNumeroMinimoProdotti6(richiesta51, listaTitoli);
		else if (Util.isCliente3())
			minNumeroProdotti = GestorePPEUtils.calcolaNumeroMinimoProdotti3(richiesta51, listaTitoli);
		else if (Util.isCliente4()){
			minNumeroProdotti = GestorePPEUtils.calcolaNumeroMinimoProdotti4(richiesta51, listaTitoli);
			logger.debug("Numero minimo prodotti: " + minNumeroProdotti);
		}
		else if (Util.isCliente0())
			minNumeroProdotti = GestorePPEUtils.calcolaNumeroMinimoPosizioniAmmissibiliPtfDelta(richiesta51);
		
		if (PPEVariablesI.ATTIVA_MASSIMO_POSIZIONI_AMMISSIBILI_PTFDELTA.booleanValue())
			maxNumeroProdotti = GestorePPEUtils.calcolaNumeroMassimoPosizioniAmmissibiliPtfDelta(richiesta51, listaTitoli);
		else
			maxNumeroProdotti = GestorePPEUtils.calcolaNumeroMassimoPosizioniAmmissibili(richiesta51, listaTitoli);
		// Only Util.isCliente4() validates the limits: min 3 with max 2 fails, and so does max 0
		// even when min is 0.
		if (Util.isCliente4() && (maxNumeroProdotti == 0 || maxNumeroProdotti < minNumeroProdotti) ){
			logger.debug("Min e Max numero prodotti non compatibili con il numero di operazioni previste per il cliente");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			throw new RiskEngineException(logger,1,"Min e Max numero prodotti non compatibili con il numero di operazioni previste per il cliente (3.2)");
		}
		
		// Excluded positions are marked after the constraints are built, and the list is
		// reassigned to the marked result.
		listaTitoli = GestorePPEUtils.marcaPosizioniDaEscludereInListaTitoli(listaTitoli);
		GestorePPEUtils.settaMinMaxVincoloTitoloInInfoTitoloPPE(richiesta51, listaTitoli);

		floorAderenza = GestoreAssetAllocationPPE.getInstance().calcolaLimiteAderenzaPreOttimizzazione(richiesta51);
		logger.debug("floor aderenza: " + floorAderenza);
		
		// && binds tighter than ||, so this reads skClPf || (relAD && !migl): with skClPf false,
		// relAD true and migl true, the adherence from above is kept.
		if (skClPf || relAD && !migl)
		 	parametri.setAderenza(0.);

		// The only return; every failure above leaves by exception.
		return true;
	}
	
	/**
	 * Prepares a renewal request and then runs the full initSessione, which loads parameters and
	 * titles again and overwrites idChiamata with the request's ticketPatrimonioOld.
	 */
	public boolean initSessioneRinnovoPO(Messaggio messaggio) throws Exception{
	
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		richiesta51.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta51.getTipologiaRaggruppamento()));
		parametri = GestorePPE.getInstance().caricaParametri(richiesta51);
		setIdChiamata(messaggio.getTestata().getInfo2());

		// The preliminary maintained value is computed before the title list is loaded.
		GestorePPEUtils.determinaCtvMantengoComplessivoFasePrelinimareRinnovoPO(richiesta51);
		listaTitoli = GestorePPE.getInstance().caricaListaTitoli(richiesta51, parametri);

		richiesta51.setMappaInfoTitoloPPEdaAggiornare(true);

		// Order matters: current value net of expiring titles, then the reduced investable amount
		// using the loaded titles, then the cumulated reduced value.
		GestoreTitoli.getInstance().determinaCtvInEssereDecurtatoTitoliInScadenza( richiesta51 ); 		
		GestoreTitoli.getInstance().determinaImportoInvestibileDecurtatoPerRinnovoPO(messaggio,  listaTitoli );
		GestoreTitoli.getInstance().determinaCtvInEssereDecurtatoCumulatoPerTitoliInScadenza(richiesta51);

		// Replaces the original amount on the request, so initSessione picks up the reduced
		// figure.
		richiesta51.setImportoInvestibileOriginale(richiesta51.getImportoInvestibileDecurtatoPerRinnovoPO());
		setImportoInvestibile(richiesta51.getImportoInvestibileOriginale());


		GestoreTitoli.getInstance().determinaCompensazioneSuitabilityBasedRinnovoPO(messaggio);	
		GestoreTitoli.getInstance().aggiornaPortafogliRichiestaRinnovoPOperPicking(richiesta51);
		
		
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		// The maintained portfolio is derived from the current portfolio and its delta after the
		// renewal updates above.
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta); 

		richiesta51.setPtfMantengo(ptfMantengo);
		
		
		CheckRichiesta checkRichiesta = new CheckRichiesta();
		// Any exception from these checks propagates and initSessione is not reached.
		checkRichiesta.eseguiControlliPreliminariRinnovoPOfase2(richiesta51);
		
		// initSessione either returns true or throws, so the result here follows it.
		if(!initSessione(messaggio)){
			return false;
		}
		
		return true;
		
	}
	
	public double getImportoInvestibile() {
		return importoInvestibile;
	}

	public void setImportoInvestibile(double importoInvestibile) {
		this.importoInvestibile = importoInvestibile;
	}

	public double getImportoInvestibileOriginale() {
		return importoInvestibileOriginale;
	}

	public void setImportoInvestibileOriginale(double importoInvestibileOriginale) {
		this.importoInvestibileOriginale = importoInvestibileOriginale;
	}
	
	public double[] getPesiTitoliMantengo() {
		return pesiTitoliMantengo;
	}
	
	public void setPesiTitoliMantengo(double[] value) {
		pesiTitoliMantengo = value;
	}
	
	public double[] getLimitiSottoPtf(){
		return null;
	}
	
	@Override
	public List<String> getRapportiSottoPtf(){
		return null;
	}
	
	@Override
	public void setLimitiSottoPtf(double[] limiti){
	}
	public void setRapportiSottoPtf(List<String> rapporti){
	}

	public int getMaxTitoliLoad() {
		return -1;
	}
}
