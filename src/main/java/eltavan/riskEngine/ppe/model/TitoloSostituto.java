/*
 * Models one candidate replacement security for a security being replaced (the sostituendo) and
 * decides whether it may stand in for it. After construction, init looks up the candidate's
 * product parameters and computes a credit-risk figure, a market-risk figure, three cost and
 * liquidity buckets, its sale status in the current portfolio, the request's exclusion constraints
 * and an asset-allocation adherence. It then compares each result with the sostituendo. When every
 * required check passes, the object appends itself to the sostituendo's list of substitutes. The
 * network and minimum-lot helpers are not invoked from init, and the resulting flags are read by
 * callers through the getters.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.utility.engines.EngineUtils;

import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiSostitutivi;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.utility.RiskEngineException;

/**
 * Rappresenta il titolo sostituto di un titolo sostituendo nella fase di generazione dei titoli sostitutivi.
 *
 */
public class TitoloSostituto implements Parameters {
	/**
	 * Used only by determinaCompatibilitaRete, to log the candidate's network at debug level.
	 */
	private static final Logger LOGGER = Logger.getLogger(TitoloSostituto.class);

	protected String codiceTitoloSostituto;
	protected String codiceTitoloSostituendo;
	/**
	 * Copied from the sostituendo by both constructors; the candidate's own risk code (next field)
	 * is filled only through its setter.
	 */
	protected String codiceRischioTitoloSostituendo;
	protected String codiceRischioTitoloSostituto;

	/**
	 * Stays -1 until a ParametriProdotto supplies the network; determinaCompatibilitaRete compares
	 * it with each bank code of the request.
	 */
	private int rete = -1;

	protected Richiesta53 richiesta53;
	protected TitoloSostituendo titoloSostituendo;
	protected ParametriProdotto parametriProdotto;
	protected double rischioCredito;
	protected double rischioMercato;
	/**
	 * Stays -1 until product parameters supply the commercial priority, either from the
	 * four-argument constructor or from the registry lookup in init.
	 */
	protected double priorita = -1.0;
	/**
	 * Starts at Double.MAX_VALUE and is changed only through setTevFull; nothing in this class
	 * computes it.
	 */
	private double tevFull = Double.MAX_VALUE;

	/**
	 * The three buckets stay -1 until init fills them from GestoreProdottiSostitutivi, then each
	 * one is compared with <= against the sostituendo's bucket.
	 */
	private int bucketControlloCosti = -1;
	private int bucketControlloLiquidabilita = -1;
	private int bucketControlloUnificatoLiquidabilitaCosti = -1;

	/**
	 * Set only by calcolaAderenza; it stays 0 when either side lacks product parameters, and 0
	 * never passes verificaTitoloCompatibilePerAderenzaMinima.
	 */
	protected double aderenzaConTitoloSostituendo;
	/**
	 * Absolute differences from the sostituendo's risks, set in init only when the matching risk
	 * measures are available.
	 */
	private double scostamentoDaRischioMercatoTitoloSostituendo;
	private double scostamentoDaRischioCreditoTitoloSostituendo;

	/**
	 * Changed only by determinaCompatibilitaLottiMinimi or its setter, never by init.
	 */
	private boolean lottiMinimiCompatibiliConTitoloSostituendo = false;

	// true se il codice del titolo termina con la marcatura delle componenti di polizza
	private boolean titoloComponentePolizza = false;

	/**
	 * Starts true, and init clears it when the two codes match ignoring case, which keeps the
	 * candidate out of the list.
	 */
	protected boolean titoloSostitutoDiversoDaSostituendo = true;
	/**
	 * Each compatibility flag starting false is set true only when its check passes, so a check
	 * that is skipped counts as a failure.
	 */
	private boolean complessitaCommercialeCompatibile = false;
	private boolean vincoloMacroraggruppamentoCompatibile = false;
	private boolean rischioCreditoCompatibileConTitoloSotituendo = false;
	protected boolean rischioMercatoCompatibileConTitoloSotituendo = false;
	private boolean bucketControlloCostiCompatibileConTitoloSotituendo = false;

	private boolean bucketControlloLiquidabilitaCompatibileConTitoloSotituendo = false;

	private boolean bucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo = false;

	private boolean titoloDaVendereTotalmente = false;
	private boolean titoloDaVendereParzialmente = false;
	private boolean titoloInPtfInEssere = false;
	/**
	 * Starts true and is cleared by the first exclusion constraint that matches the candidate.
	 */
	private boolean titoloCompatibileConVincoliEsclusioneInRichiesta = true;

	// true se rispetta l'aderenza minima
	private boolean titoloCompatibilePerAderenzaMinima = false;

	private boolean titoloCompatibilePerAreaBisogno = false;

	private boolean titoloCompatibilePerTipoProdotto = false;

	// se la rete del titolo sostituto è tra i codici banca della richiesta
	protected boolean titoloCompatibilePerRete = false;

	private boolean titoloCompatibilePerStatus = false;

	// se il titolo sostituto è in black list
	private boolean titoloBlackList = false;
	private boolean mappaturaCompatibile = false;

	/**
	 * Leaves every field at its default, so codes, request and sostituendo must come from setters
	 * before init can run.
	 */
	protected TitoloSostituto() {
	}

	/**
	 * Does not set parametriProdotto, priority or network; init supplies them when the
	 * GestoreProdottiPPE registry knows the code.
	 */
	public TitoloSostituto(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto) {

		this.richiesta53 = richiesta53;
		setTitoloSostituendo(titoloSostituendo);

		if (titoloSostituendo != null) {
			this.codiceTitoloSostituendo = titoloSostituendo.getCodice();
			this.codiceRischioTitoloSostituendo = titoloSostituendo.getCodiceRischioTitoloSostituendo();
		}

		this.codiceTitoloSostituto = codiceTitoloSostituto;
	}

	/**
	 * Takes priority and network from the supplied parameters, but init replaces all three if the
	 * registry has an entry for the same code.
	 */
	public TitoloSostituto(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto,
			ParametriProdotto ppTitoloSostituto) throws RiskEngineException {

		this.richiesta53 = richiesta53;
		this.titoloSostituendo = titoloSostituendo;

		if (titoloSostituendo != null) {
			this.codiceTitoloSostituendo = titoloSostituendo.getCodice();
			this.codiceRischioTitoloSostituendo = titoloSostituendo.getCodiceRischioTitoloSostituendo();
		}

		this.codiceTitoloSostituto = codiceTitoloSostituto;
		this.parametriProdotto = ppTitoloSostituto;

		if (ppTitoloSostituto != null) {
			this.priorita = ppTitoloSostituto.getPrioritaCommerciale();
			this.rete = ppTitoloSostituto.getRete();
		}
	}

	/**
	 * Calcola i flag di compatibilità e, se tutti soddisfatti, aggiunge il titolo alla lista dei sostituti.
	 *
	 * @throws RiskEngineException
	 */
	public void init() throws RiskEngineException {
		// The lookup key carries only the candidate code, set as the ISIN.
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(this.codiceTitoloSostituto);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);

		// A code ending with the policy-component marker sets a flag that alone excludes the
		// candidate in the final check.
		if (this.codiceTitoloSostituto.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			setTitoloComponentePolizza(true);
		}

		// When the registry has an entry, it overrides any parameters, priority and network set by
		// the constructor; when it has none, the earlier values stay, which may mean a null
		// parametriProdotto.
		if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
			setParametriProdotto(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk));
			setPriorita(parametriProdotto.getPrioritaCommerciale());
			setRete(parametriProdotto.getRete());
		}

		// An inactive macro-grouping constraint always passes; an active one needs both groupings
		// non-null and equal ignoring case, and reads this.parametriProdotto, which must then be
		// non-null.
		if (!titoloSostituendo.isVincoloMacroraggruppamentoAttivo()) {
			setVincoloMacroraggruppamentoCompatibile(true);
		} else if (titoloSostituendo.isVincoloMacroraggruppamentoAttivo()) {
			String macroraggruppamentoTitoloSostituendo = titoloSostituendo.getParametriProdotto().getValore(
					PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue());
			String macroraggruppamentoTitoloSostituto = this.parametriProdotto
					.getValore(PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue());

			if ((macroraggruppamentoTitoloSostituendo != null) && (macroraggruppamentoTitoloSostituto != null)
					&& macroraggruppamentoTitoloSostituendo.equalsIgnoreCase(macroraggruppamentoTitoloSostituto)) {
				setVincoloMacroraggruppamentoCompatibile(true);
			}
		}

		// A candidate identical to the sostituendo, ignoring case, is marked so the final check
		// rejects it.
		if ((codiceTitoloSostituto != null) && (codiceTitoloSostituendo != null)
				&& codiceTitoloSostituto.equalsIgnoreCase(codiceTitoloSostituendo)) {
			setTitoloSostitutoDiversoDaSostituendo(false);
		}

		boolean compatibiliCommercialmente = GestoreTitoli.getInstance()
				.isComplessitaCommercialeCompatibile(richiesta53, codiceTitoloSostituto);

		setComplessitaCommercialeCompatibile(compatibiliCommercialmente);

		// The saldo is valued at an exposure of 1 and its getEl1y_perc value is multiplied by 100.
		// For example, 0.0125 gives 1.25, and against a sostituendo at 2.0 the credit deviation is
		// 0.75.
		SaldoIsr saldo = new SaldoIsr();
		saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceTitoloSostituto));
		saldo.setValoreEsp(1d);
		saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());

		// Without ISR measures, the credit risk and its deviation keep their previous values,
		// which are 0 on a fresh object, and 0 then passes the <= test below.
		if (saldo.getMisureIsrSaldo() != null) {
			setRischioCredito(saldo.getMisureIsrSaldo().getEl1y_perc() * 100);
			setScostamentoDaRischioCreditoTitoloSostituendo(
					Math.abs(getRischioCredito() - titoloSostituendo.getRischioCredito()));
		}

		// The market risk is the CVarp of the title returned by GestoreRischio; that title is used
		// without a null check, so the code must be known there.
		Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceTitoloSostituto);
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());

		if (titolo.getMisure() != null) {
			setRischioMercato(titolo.getMisure().getCVarp());
			setScostamentoDaRischioMercatoTitoloSostituendo(
					Math.abs(getRischioMercato() - titoloSostituendo.getRischioMercato()));
		}

		// Sale status must be computed here because it sets the in-portfolio flag read later by
		// determinaCompatibilitaLottiMinimi. Passing true makes the exclusion check compare whole
		// values and also test attribute constraints.
		verificaTitoloInVendita(richiesta53, codiceTitoloSostituto);
		verificaTitoloCompatibileConVincoliEsclusioneInRichiesta(richiesta53, codiceTitoloSostituto, parametriProdotto,
				true);

		int bucketControlloCosti = GestoreProdottiSostitutivi.getInstance().calcolaBucketControlloCosti(richiesta53,
				codiceTitoloSostituto);
		setBucketControlloCosti(bucketControlloCosti);

		int bcLiquidabilita = GestoreProdottiSostitutivi.getInstance().calcolaBucketControlloLiquidabilita(richiesta53,
				codiceTitoloSostituto);
		setBucketControlloLiquidabilita(bcLiquidabilita);

		// The unified bucket also takes the sostituendo's current value and delta from its
		// in-portfolio entry, which must therefore be non-null, plus a fixed 0.0.
		int bucketControlloUnificatoLiquidabilitaCosti = GestoreProdottiSostitutivi.getInstance()
				.calcolaBucketControlloUnificatoLiquidabilitaCosti(richiesta53, codiceTitoloSostituto,
						titoloSostituendo.getTitoloInEssereSostitutivi().getCtv(),
						titoloSostituendo.getTitoloInEssereSostitutivi().getCtvDelta(), 0.0);
		setBucketControlloUnificatoLiquidabilitaCosti(bucketControlloUnificatoLiquidabilitaCosti);

		// Lower or equal risk passes, so equal values count as compatible: 1.25 against 1.25 sets
		// the flag.
		if (this.getRischioCredito() <= titoloSostituendo.getRischioCredito()) {
			setRischioCreditoCompatibileConTitoloSotituendo(true);
		}

		if (this.getRischioMercato() <= titoloSostituendo.getRischioMercato()) {
			setRischioMercatoCompatibileConTitoloSotituendo(true);
		}

		// The separate cost and liquidity bucket flags are stored for callers, but the final check
		// below uses only the unified bucket flag.
		if (this.getBucketControlloCosti() <= titoloSostituendo.getBucketControlloCosti()) {
			setBucketControlloCostiCompatibileConTitoloSotituendo(true);
		}

		if (this.getBucketControlloLiquidabilita() <= titoloSostituendo.getBucketControlloLiquidabilita()) {
			setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(true);
		}

		if (this.getBucketControlloUnificatoLiquidabilitaCosti() <= titoloSostituendo
				.getBucketControlloUnificatoLiquidabilitaCosti()) {
			setBucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo(true);
		}

		// Passes this object as the candidate side, so the result lands in
		// aderenzaConTitoloSostituendo before the adherence threshold check reads it.
		calcolaAderenza(richiesta53, titoloSostituendo, this);

		verificaTitoloCompatibilePerAderenzaMinima(aderenzaConTitoloSostituendo);

		// This check does not include the network, minimum lots, status, black list, need area,
		// product type or mapping flags. There is no duplicate check on the list, so a passing
		// object added by a second init call appears twice.
		if (isComplessitaCommercialeCompatibile() && this.isRischioCreditoCompatibileConTitoloSotituendo()
				&& isRischioMercatoCompatibileConTitoloSotituendo()
				&& this.isBucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo()
				&& !isTitoloDaVendereParzialmente() && !isTitoloDaVendereTotalmente()
				&& isTitoloSostitutoDiversoDaSostituendo() && isVincoloMacroraggruppamentoCompatibile()
				&& isTitoloCompatibileConVincoliEsclusioneInRichiesta() && !isTitoloComponentePolizza()
				&& titoloCompatibilePerAderenzaMinima) {
			titoloSostituendo.getListaTitoliSostituti().add(this);
		}
	}

	/**
	 * determino la compatibilità di rete
	 */
	protected void determinaCompatibilitaRete() {
		// Each part of the request's bank code, split on DISGIUNZIONE, is parsed as an int, so a
		// non-numeric part throws NumberFormatException. For example, if the parts are "3" and "7"
		// and rete is 7, the loop stops at the second part. The flag is only ever set true here,
		// never cleared.
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		String[] codiciBancaSplitted = codiceBanca.split(PPEVariablesI.DISGIUNZIONE.getValue());

		for (int i = 0; i < codiciBancaSplitted.length; i++) {
			if (Integer.parseInt(codiciBancaSplitted[i]) == rete) {
				titoloCompatibilePerRete = true;
				break;
			}
		}

		LOGGER.debug("rete sostituto " + this.codiceTitoloSostituto + ": " + rete);
	}

	/**
	 * Aggiorna il flag relativo alla compatibilita' dei lotti minimi.
	 */
	protected void determinaCompatibilitaLottiMinimi() {
		// A missing in-portfolio entry, or a negative delta (a sale), returns without touching the
		// flag; a NaN delta is treated as 0, and 0 then passes only if the lot is not above 0.
		TitoloInEssereSostitutivi titoloInEssereSostitutivi = titoloSostituendo.getTitoloInEssereSostitutivi();

		if (titoloInEssereSostitutivi != null) {
			double ctvDelta = titoloInEssereSostitutivi.getCtvDelta();
			ctvDelta = Double.isNaN(ctvDelta) ? 0.0d : ctvDelta;
			double ctvSomma = ctvDelta;

			if (ctvSomma < 0) {
				return;
			}

			// The in-portfolio flag comes from verificaTitoloInVendita, so init must run first.
			// For example, a delta of 5000 fails an initial lot of 10000 but passes a subsequent
			// lot of 500.
			if (isTitoloInPtfInEssere()) {
				double lottoMinimoSuccessivo = determinaLottoMinimoSuccessivo();
				lottiMinimiCompatibiliConTitoloSostituendo = ctvSomma >= lottoMinimoSuccessivo;
			} else {
				double lottoMinimoIniziale = determinaLottoMinimoIniziale();
				lottiMinimiCompatibiliConTitoloSostituendo = ctvSomma >= lottoMinimoIniziale;
			}
		}
	}

	/**
	 * Recupera il lotto minimo iniziale.
	 */
	protected double determinaLottoMinimoIniziale() {
		// Missing parameters give a lot of 1, so only a positive delta can pass.
		if (parametriProdotto == null) {
			return 1d;
		}

		double lottoMinimoIniziale = parametriProdotto.getLottoMinimoIniziale2();

		// In the Util.isCliente0 case, the larger of the two lot values wins: 1000 and 2500 give
		// 2500.
		if (Util.isCliente0()) {
			lottoMinimoIniziale = Math.max(parametriProdotto.getLottoMinCapContr(), parametriProdotto.getLottoMinComm());
		}

		// A lot equal to 0, as judged by EngineUtils.areEqual, becomes 1, so a delta of 0 never
		// passes.
		if (EngineUtils.areEqual(lottoMinimoIniziale, 0d)) {
			return 1d;
		} else {
			return lottoMinimoIniziale;
		}
	}

	/**
	 * Recupera il lotto minimo successivo.
	 */
	protected double determinaLottoMinimoSuccessivo() {
		// Same fallbacks as the initial lot: missing parameters or a zero lot give 1, and the
		// Util.isCliente0 case reads getLottoSuccCapContr instead.
		if (parametriProdotto == null) {
			return 1d;
		}

		double lottoMinimoSuccessivo = parametriProdotto.getLottoMinimoSuccessivo();

		if (Util.isCliente0()) {
			lottoMinimoSuccessivo = parametriProdotto.getLottoSuccCapContr();
		}

		if (EngineUtils.areEqual(lottoMinimoSuccessivo, 0d)) {
			return 1d;
		} else {
			return lottoMinimoSuccessivo;
		}
	}

	/**
	 * Controlla se il titolo è compatibile per aderenza.
	 *
	 * @param aderenza
	 */
	protected void verificaTitoloCompatibilePerAderenzaMinima(double aderenza) {
		// A zero threshold needs strictly positive adherence; a positive threshold needs adherence
		// at least equal to it. For example, with 0.6, an adherence of 0.6 passes and 0.59 does
		// not. A negative threshold matches neither branch, and the flag is never cleared here.
		if ((PPEVariablesI.ADERENZA_MINIMA_TITOLI_SOSTITUTIVI.doubleValue() == 0d) && (aderenza > 0d)) {
			setTitoloCompatibilePerAderenzaMinima(true);
		} else if ((PPEVariablesI.ADERENZA_MINIMA_TITOLI_SOSTITUTIVI.doubleValue() > 0d)
				&& (aderenza >= PPEVariablesI.ADERENZA_MINIMA_TITOLI_SOSTITUTIVI.doubleValue())) {
			setTitoloCompatibilePerAderenzaMinima(true);
		}
	}

	/**
	 * Calcola l'aderenza tra il titolo sostituendo e il titolo sostituto.
	 *
	 * @param richiesta53
	 * @param titoloSostituendo
	 * @param titoloSostituto
	 * @throws RiskEngineException
	 */
	protected void calcolaAderenza(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo,
			TitoloSostituto titoloSostituto) throws RiskEngineException {
		// Without parameters on both sides, no adherence is set and the field keeps its earlier
		// value.
		if ((titoloSostituendo != null) && (titoloSostituto != null)
				&& (titoloSostituendo.getParametriProdotto() != null)
				&& (titoloSostituto.getParametriProdotto() != null)) {
			// Either asset allocation may be null when the mapping has no title, and it is passed
			// on unchanged to getAderenzaSostitutivi.
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituto = creaAssetAllocationPAA(titoloSostituto
					.getParametriProdotto());
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituendo = creaAssetAllocationPAA(titoloSostituendo
					.getParametriProdotto());

			double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenzaSostitutivi(richiesta53,
					assetAllocationTitoloSostituto, assetAllocationTitoloSostituendo, 2);

			setAderenzaConTitoloSostituendo(aderenza);
		}
	}

	/**
	 * Crea l'AssetAllocation relativa ai parametri di prodotto passati.
	 *
	 * @param parametriProdotto
	 * @return l'AssetAllocation del titolo mappato, null se non disponibile
	 */
	protected it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAA(ParametriProdotto parametriProdotto) {
		// Returns null when the parameters are null or when GestoreMappatura has no title for the
		// parameters' mapping key.
		if (parametriProdotto != null) {
			it.eltavan.paaengine.model.impl.Titolo titolo = GestoreMappatura.getInstance().getTitolo(
					parametriProdotto.getChiavePerMappatura());

			if (titolo != null) {
				return titolo.getAssetAllocation();
			}
		}

		return null;
	}

	/**
	 * Controlla che il titolo non sia escluso dai vincoli di esclusione della richiesta, per codice e, se
	 * verificaEsclusioneNonPerisin è true, anche per attributo.
	 *
	 * @param richiesta53
	 * @param codiceTitolo
	 */
	protected void verificaTitoloCompatibileConVincoliEsclusioneInRichiesta(Richiesta53 richiesta53,
			String codiceTitolo, ParametriProdotto parametriProdotto, boolean verificaEsclusioneNonPerisin) {
		// A null or empty constraint list leaves the flag as it was, true unless earlier cleared.
		List<Vincolo> listaVincoli = richiesta53.getVincoli();

		if ((listaVincoli != null) && !listaVincoli.isEmpty()) {
			ListIterator<Vincolo> listaVincoliIterator = listaVincoli.listIterator();

			while (listaVincoliIterator.hasNext()) {
				Vincolo vincolo = listaVincoliIterator.next();
				double min = vincolo.getMin();
				double max = vincolo.getMax();

				// Considero solo i vincoli che sono vincoli di esclusione
				if ((min == 0.0d) && (max == 0.0d)) {
					List<ItemVincolo> listaItemVincolo = vincolo.getItems();

					if ((listaItemVincolo != null) && !listaItemVincolo.isEmpty()) {
						ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();

						while (listaItemVincoloIterator.hasNext()) {
							ItemVincolo itemVincolo = listaItemVincoloIterator.next();

							String attributo = itemVincolo.getAttributo();

							String valore = itemVincolo.getValore();

							// A null, blank or exactly "ISIN" attribute (case-sensitive) with a
							// non-blank value is a code match. With the flag true, the whole value
							// is compared with the code ignoring case; with it false, the value is
							// split on DISGIUNZIONE and each part is compared.
							if ((((attributo == null) || "ISIN".equals(attributo) || (attributo.trim()
									.length() == 0)) && (valore != null) && (valore.trim().length() != 0))) {
								if (verificaEsclusioneNonPerisin) {
									if (valore.equalsIgnoreCase(codiceTitolo)) {
										// The first match clears the flag and returns, so later
										// constraints are not examined.
										setTitoloCompatibileConVincoliEsclusioneInRichiesta(false);
										return;
									}
								} else {
									String codiciTitolo[] = valore.split(PPEVariablesI.DISGIUNZIONE.getValue());

									for (int i = 0; i < codiciTitolo.length; i++) {
										String codice = codiciTitolo[i];

										if ((codice != null) && codice.equalsIgnoreCase(codiceTitolo)) {
											setTitoloCompatibileConVincoliEsclusioneInRichiesta(false);
											return;
										}
									}
								}
							} else if (verificaEsclusioneNonPerisin
									&& ((attributo != null) && (attributo.trim().length() != 0)
											&& (valore != null) && (valore.trim().length() != 0))) {
								if (parametriProdotto.isSelectable(attributo, valore)) {
									setTitoloCompatibileConVincoliEsclusioneInRichiesta(false);
									return;
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Controlla se il titolo sostituto è TUTTO o in parte in vendita.
	 *
	 * @param richiesta53
	 * @param codiceTitolo
	 */
	protected void verificaTitoloInVendita(Richiesta53 richiesta53, String codiceTitolo) {
		// Scans every entry, so several entries with the same code can set both sale flags
		// together.
		List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();

		if (listaTitoliInEssereSostitutivi != null) {
			ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi
					.listIterator();

			while (listaTitoliInEssereSostitutiviIterator.hasNext()) {
				TitoloInEssereSostitutivi titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();

				// Each entry's code must be non-null; the match ignores case and marks the
				// candidate as already held in the portfolio.
				if (titoloInEssereSostitutivi.getCodice().equalsIgnoreCase(codiceTitolo)) {
					setTitoloInPtfInEssere(true);

					// A full sale needs a negative delta whose magnitude exactly equals the value,
					// compared as doubles. For example, a value of 1000 with a delta of -1000 is
					// total and -400 is partial, while +200 sets neither flag.
					if ((titoloInEssereSostitutivi.getCtvDelta() < 0)
							&& (titoloInEssereSostitutivi.getCtv() == Math.abs(titoloInEssereSostitutivi.getCtvDelta()))) {
						setTitoloDaVendereTotalmente(true);
						continue;
					} else {
						if (titoloInEssereSostitutivi.getCtvDelta() < 0) {
							setTitoloDaVendereParzialmente(true);
						}
					}
				}
			}
		}
	}

	/**
	 * @param codiceTitoloSostituto
	 *            the codiceTitoloSostituto to set
	 */
	public void setCodiceTitoloSostituto(String codiceTitoloSostituto) {
		this.codiceTitoloSostituto = codiceTitoloSostituto;
	}

	/**
	 * @return the codiceTitoloSostituto
	 */
	public String getCodiceTitoloSostituto() {
		return codiceTitoloSostituto;
	}

	/**
	 * @param codiceTitoloSostituendo
	 *            the codiceTitoloSostituendo to set
	 */
	public void setCodiceTitoloSostituendo(String codiceTitoloSostituendo) {
		this.codiceTitoloSostituendo = codiceTitoloSostituendo;
	}

	/**
	 * @return the codiceTitoloSostituendo
	 */
	public String getCodiceTitoloSostituendo() {
		return codiceTitoloSostituendo;
	}

	/**
	 * @param complessitaCommercialeCompatibile
	 *            the complessitaCommercialeCompatibile to set
	 */
	public void setComplessitaCommercialeCompatibile(boolean complessitaCommercialeCompatibile) {
		this.complessitaCommercialeCompatibile = complessitaCommercialeCompatibile;
	}

	/**
	 * @return true se la complessita commerciale e' compatibile
	 */
	public boolean isComplessitaCommercialeCompatibile() {
		return complessitaCommercialeCompatibile;
	}

	/**
	 * @param titoloSostituendo
	 *            the titoloSostituendo to set
	 */
	public void setTitoloSostituendo(TitoloSostituendo titoloSostituendo) {
		this.titoloSostituendo = titoloSostituendo;
	}

	/**
	 * @return the titoloSostituendo
	 */
	public TitoloSostituendo getTitoloSostituendo() {
		return titoloSostituendo;
	}

	/**
	 * @param rischioCredito
	 *            the rischioCredito to set
	 */
	public void setRischioCredito(double rischioCredito) {
		this.rischioCredito = rischioCredito;
	}

	/**
	 * @return the rischioCredito
	 */
	public double getRischioCredito() {
		return rischioCredito;
	}

	/**
	 * @param rischioMercato
	 *            the rischioMercato to set
	 */
	public void setRischioMercato(double rischioMercato) {
		this.rischioMercato = rischioMercato;
	}

	/**
	 * @return the rischioMercato
	 */
	public double getRischioMercato() {
		return rischioMercato;
	}

	/**
	 * @param bucketControlloCosti
	 *            the bucketControlloCosti to set
	 */
	public void setBucketControlloCosti(int bucketControlloCosti) {
		this.bucketControlloCosti = bucketControlloCosti;
	}

	/**
	 * @return the bucketControlloCosti
	 */
	public int getBucketControlloCosti() {
		return bucketControlloCosti;
	}

	public void setBucketControlloLiquidabilita(int bucketControlloLiquidabilita) {
		this.bucketControlloLiquidabilita = bucketControlloLiquidabilita;
	}

	public int getBucketControlloLiquidabilita() {
		return bucketControlloLiquidabilita;
	}

	/**
	 * @param titoloSostitutoDiversoDaSostituendo
	 *            the titoloSostitutoDiversoDaSostituendo to set
	 */
	public void setTitoloSostitutoDiversoDaSostituendo(boolean titoloSostitutoDiversoDaSostituendo) {
		this.titoloSostitutoDiversoDaSostituendo = titoloSostitutoDiversoDaSostituendo;
	}

	/**
	 * @return true se il titolo sostituto e' diverso dal sostituendo
	 */
	public boolean isTitoloSostitutoDiversoDaSostituendo() {
		return titoloSostitutoDiversoDaSostituendo;
	}

	/**
	 * Replaces only the parameters; priority and network stay as they were.
	 */
	public void setParametriProdotto(ParametriProdotto parametriProdotto) {
		this.parametriProdotto = parametriProdotto;
	}

	public ParametriProdotto getParametriProdotto() {
		return parametriProdotto;
	}

	/**
	 * @param vincoloMacroraggruppamentoCompatibile
	 *            the vincoloMacroraggruppamentoCompatibile to set
	 */
	public void setVincoloMacroraggruppamentoCompatibile(boolean vincoloMacroraggruppamentoCompatibile) {
		this.vincoloMacroraggruppamentoCompatibile = vincoloMacroraggruppamentoCompatibile;
	}

	/**
	 * @return true se e' compatibile per il vincolo di macroraggruppamento
	 */
	public boolean isVincoloMacroraggruppamentoCompatibile() {
		return vincoloMacroraggruppamentoCompatibile;
	}

	public void setRischioCreditoCompatibileConTitoloSotituendo(boolean rischioCreditoCompatibileConTitoloSotituendo) {
		this.rischioCreditoCompatibileConTitoloSotituendo = rischioCreditoCompatibileConTitoloSotituendo;
	}

	public boolean isRischioCreditoCompatibileConTitoloSotituendo() {
		return rischioCreditoCompatibileConTitoloSotituendo;
	}

	public void setRischioMercatoCompatibileConTitoloSotituendo(boolean rischioMercatoCompatibileConTitoloSotituendo) {
		this.rischioMercatoCompatibileConTitoloSotituendo = rischioMercatoCompatibileConTitoloSotituendo;
	}

	public boolean isRischioMercatoCompatibileConTitoloSotituendo() {
		return rischioMercatoCompatibileConTitoloSotituendo;
	}

	public void setBucketControlloCostiCompatibileConTitoloSotituendo(
			boolean bucketControlloCostiCompatibileConTitoloSotituendo) {
		this.bucketControlloCostiCompatibileConTitoloSotituendo = bucketControlloCostiCompatibileConTitoloSotituendo;
	}

	public boolean isBucketControlloCostiCompatibileConTitoloSotituendo() {
		return bucketControlloCostiCompatibileConTitoloSotituendo;
	}

	public void setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(
			boolean bucketControlloLiquidabilitaCompatibileConTitoloSotituendo) {
		this.bucketControlloLiquidabilitaCompatibileConTitoloSotituendo = bucketControlloLiquidabilitaCompatibileConTitoloSotituendo;
	}

	public boolean isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo() {
		return bucketControlloLiquidabilitaCompatibileConTitoloSotituendo;
	}

	public void setTitoloDaVendereTotalmente(boolean titoloDaVendereTotalmente) {
		this.titoloDaVendereTotalmente = titoloDaVendereTotalmente;
	}

	public boolean isTitoloDaVendereTotalmente() {
		return titoloDaVendereTotalmente;
	}

	public void setTitoloDaVendereParzialmente(boolean titoloDaVendereParzialmente) {
		this.titoloDaVendereParzialmente = titoloDaVendereParzialmente;
	}

	public boolean isTitoloDaVendereParzialmente() {
		return titoloDaVendereParzialmente;
	}

	/**
	 * @param titoloCompatibileConVincoliEsclusioneInRichiesta
	 *            the titoloCompatibileConVincoliEsclusioneInRichiesta to set
	 */
	public void setTitoloCompatibileConVincoliEsclusioneInRichiesta(
			boolean titoloCompatibileConVincoliEsclusioneInRichiesta) {
		this.titoloCompatibileConVincoliEsclusioneInRichiesta = titoloCompatibileConVincoliEsclusioneInRichiesta;
	}

	public boolean isTitoloCompatibileConVincoliEsclusioneInRichiesta() {
		return titoloCompatibileConVincoliEsclusioneInRichiesta;
	}

	/**
	 * @param titoloComponentePolizza
	 *            the titoloComponentePolizza to set
	 */
	public void setTitoloComponentePolizza(boolean titoloComponentePolizza) {
		this.titoloComponentePolizza = titoloComponentePolizza;
	}

	public boolean isTitoloComponentePolizza() {
		return titoloComponentePolizza;
	}

	public void setAderenzaConTitoloSostituendo(double aderenzaConTitoloSostituendo) {
		this.aderenzaConTitoloSostituendo = aderenzaConTitoloSostituendo;
	}

	public double getAderenzaConTitoloSostituendo() {
		return aderenzaConTitoloSostituendo;
	}

	public void setTitoloCompatibilePerAderenzaMinima(boolean titoloCompatibilePerAderenzaMinima) {
		this.titoloCompatibilePerAderenzaMinima = titoloCompatibilePerAderenzaMinima;
	}

	public boolean isTitoloCompatibilePerAderenzaMinima() {
		return titoloCompatibilePerAderenzaMinima;
	}

	public void setScostamentoDaRischioMercatoTitoloSostituendo(double scostamentoDaRischioMercatoTitoloSostituendo) {
		this.scostamentoDaRischioMercatoTitoloSostituendo = scostamentoDaRischioMercatoTitoloSostituendo;
	}

	public double getScostamentoDaRischioMercatoTitoloSostituendo() {
		return scostamentoDaRischioMercatoTitoloSostituendo;
	}

	public void setScostamentoDaRischioCreditoTitoloSostituendo(double scostamentoDaRischioCreditoTitoloSostituendo) {
		this.scostamentoDaRischioCreditoTitoloSostituendo = scostamentoDaRischioCreditoTitoloSostituendo;
	}

	public double getScostamentoDaRischioCreditoTitoloSostituendo() {
		return scostamentoDaRischioCreditoTitoloSostituendo;
	}

	public void setBucketControlloUnificatoLiquidabilitaCosti(int bucketControlloUnificatoLiquidabilitaCosti) {
		this.bucketControlloUnificatoLiquidabilitaCosti = bucketControlloUnificatoLiquidabilitaCosti;
	}

	public int getBucketControlloUnificatoLiquidabilitaCosti() {
		return bucketControlloUnificatoLiquidabilitaCosti;
	}

	public void setBucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo(
			boolean bucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo) {
		this.bucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo = bucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo;
	}

	public boolean isBucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo() {
		return bucketControlloUnificatoLiquidabilitaCostiCompatibileConTitoloSotituendo;
	}

	public double getPriorita() {
		return priorita;
	}

	public void setPriorita(double priorita) {
		this.priorita = priorita;
	}

	public boolean isLottiMinimiCompatibiliConTitoloSostituendo() {
		return lottiMinimiCompatibiliConTitoloSostituendo;
	}

	public void setLottiMinimiCompatibiliConTitoloSostituendo(boolean lottiMinimiCompatibiliConTitoloSostituendo) {
		this.lottiMinimiCompatibiliConTitoloSostituendo = lottiMinimiCompatibiliConTitoloSostituendo;
	}

	public boolean isTitoloCompatibilePerAreaBisogno() {
		return titoloCompatibilePerAreaBisogno;
	}

	public void setTitoloCompatibilePerAreaBisogno(boolean titoloCompatibilePerAreaBisogno) {
		this.titoloCompatibilePerAreaBisogno = titoloCompatibilePerAreaBisogno;
	}

	public boolean isTitoloCompatibilePerTipoProdotto() {
		return titoloCompatibilePerTipoProdotto;
	}

	public void setTitoloCompatibilePerTipoProdotto(boolean titoloCompatibilePerTipoProdotto) {
		this.titoloCompatibilePerTipoProdotto = titoloCompatibilePerTipoProdotto;
	}

	public int getRete() {
		return rete;
	}

	public void setRete(int rete) {
		this.rete = rete;
	}

	public boolean isTitoloCompatibilePerRete() {
		return titoloCompatibilePerRete;
	}

	public void setTitoloCompatibilePerRete(boolean titoloCompatibilePerRete) {
		this.titoloCompatibilePerRete = titoloCompatibilePerRete;
	}

	public String getCodiceRischioTitoloSostituto() {
		return codiceRischioTitoloSostituto;
	}

	public void setCodiceRischioTitoloSostituto(String codiceRischioTitoloSostituto) {
		this.codiceRischioTitoloSostituto = codiceRischioTitoloSostituto;
	}

	public boolean isTitoloInPtfInEssere() {
		return titoloInPtfInEssere;
	}

	public void setTitoloInPtfInEssere(boolean titoloInPtfInEssere) {
		this.titoloInPtfInEssere = titoloInPtfInEssere;
	}

	public double getTevFull() {
		return tevFull;
	}

	public void setTevFull(double tevFull) {
		this.tevFull = tevFull;
	}

	public boolean isTitoloCompatibilePerStatus() {
		return titoloCompatibilePerStatus;
	}

	public void setTitoloCompatibilePerStatus(boolean titoloCompatibilePerStatus) {
		this.titoloCompatibilePerStatus = titoloCompatibilePerStatus;
	}

	public boolean isTitoloBlackList() {
		return titoloBlackList;
	}

	public void setTitoloBlackList(boolean titoloBlackList) {
		this.titoloBlackList = titoloBlackList;
	}

	/**
	 * @return the codiceRischioTitoloSostituendo
	 */
	public String getCodiceRischioTitoloSostituendo() {
		return codiceRischioTitoloSostituendo;
	}

	/**
	 * @param codiceRischioTitoloSostituendo
	 *            the codiceRischioTitoloSostituendo to set
	 */
	public void setCodiceRischioTitoloSostituendo(String codiceRischioTitoloSostituendo) {
		this.codiceRischioTitoloSostituendo = codiceRischioTitoloSostituendo;
	}

	public boolean isMappaturaCompatibile() {
		return mappaturaCompatibile;
	}

	public void setMappaturaCompatibile(boolean mappaturaCompatibile) {
		this.mappaturaCompatibile = mappaturaCompatibile;
	}

	@Override
	public String toString() {
		// Returns the candidate code, which may be null.
		return getCodiceTitoloSostituto();
	}
}
