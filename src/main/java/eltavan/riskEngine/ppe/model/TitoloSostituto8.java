package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreTitoli8;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.Iterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Contiene un titolo sostituto nel PPE8. Classe per l'analisi dei titoli sostituti per il ppe8.
 */
public class TitoloSostituto8 extends TitoloSostituto {

	private static final Logger LOGGER = Logger.getLogger(TitoloSostituto8.class);

	/**
	 * Stays false unless determinaCompatibilitaVarTarget finds the portfolio VaR within the
	 * target.
	 */
	private boolean titoloCompatibilePerVarTarget = false;

	@SuppressWarnings("javadoc")
	public TitoloSostituto8(final Richiesta53 richiesta53, final TitoloSostituendo titoloSostituendo,
			final String codiceTitoloSostituto, final ParametriProdotto ppTitoloSostituto) throws RiskEngineException {
		super(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);

		if (ppTitoloSostituto != null) {
			// Only a non-null ParametriProdotto overrides the risk code; otherwise the value left
			// by the superclass constructor is kept.
			this.codiceRischioTitoloSostituto = ppTitoloSostituto.getId().getCodiceAdeguatezza();
		}
	}

	/**
	 * Computes all compatibility flags and then adds this instance to the replaced security's
	 * substitute list if every flag holds. Order matters: the aderenza is computed before its
	 * minimum-threshold check reads it. Each call that passes all checks adds the instance again.
	 */
	@Override
	public void init() throws RiskEngineException {
		// Ricerca il rischio mercato del titolo sostituto.
		Titolo titolo = GestoreRischio.getInstance().getTitolo(this.codiceRischioTitoloSostituto);
		// Risk measures must be computed here before getMisure() is read; when they stay null,
		// rischioMercato and the deviation are not updated.
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
		if (titolo.getMisure() != null) {
			this.rischioMercato = titolo.getMisure().getCVarp();
			// Absolute gap between the two market risks, e.g. 3.5 against 5.0 gives 1.5.
			setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato() - this.titoloSostituendo.getRischioMercato()));
		}

		LOGGER.debug("Rischio mercato sostituendo " + this.codiceTitoloSostituendo + ": " + this.titoloSostituendo.getRischioMercato());
		LOGGER.debug("Rischio mercato sostituto " + this.codiceTitoloSostituto + ": " + this.rischioMercato);
		LOGGER.debug("Priorita' sostituto " + this.codiceTitoloSostituto + ": " + this.priorita);

		// Verifica che il rischio mercato del titolo sostituto sia minore od
		// uguale al rischio mercato del titolo sostituendo
		if (getRischioMercato() <= this.titoloSostituendo.getRischioMercato()) {
			// Il rischio mercato del sostituto deve essere minore od uguale a
			// quello del sostituendo
			this.rischioMercatoCompatibileConTitoloSotituendo = true;
		}

		// Inizializza la variabile booleana che indica se il titolo sostituto e
		// diverso da
		// quello sostituendo.
		if (this.codiceTitoloSostituto != null && this.codiceTitoloSostituendo != null
				&& ((GestoreTitoli8) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(this.codiceTitoloSostituendo).equalsIgnoreCase(((GestoreTitoli8) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(this.codiceTitoloSostituto))) {
			// Il titolo sostituto coincide con quello sostituendo
			this.titoloSostitutoDiversoDaSostituendo = false;
		}

		// Verifica che non sia stato imposto un vincolo di vendita sul titolo
		// sostituto.
		verificaTitoloInVendita(richiesta53, this.codiceTitoloSostituto);

		// Verifica che il titolo sostituto sia compatibile con i vincoli di
		// esclusione della richiesta.
		verificaTitoloCompatibileConVincoliEsclusioneInRichiesta(richiesta53, this.codiceTitoloSostituto, this.parametriProdotto, false);

		// Inizializza i campi relativi ai lotti compatibili con quelli del
		// titolo sostituendo.
		determinaCompatibilitaLottiMinimi();

		// Verifica che il titolo sostituto sia compatibile con i titoli della
		// rete.
		determinaCompatibilitaRete();

		// Verifica che il titolo sostituto sia compatibile con i titoli per
		// Var Target.
		determinaCompatibilitaVarTarget();

		// Verifico se il titolo è compatibile con la richiesta in base allo
		// status del prodotto.
		setTitoloCompatibilePerStatus("1".equalsIgnoreCase(this.parametriProdotto.getStatus()));

		// Sets aderenzaConTitoloSostituendo, which the next call reads; if it is skipped, the
		// check works on the previous value.
		calcolaAderenza(this.richiesta53, this.titoloSostituendo, this);

		// Imposta il flag titoloCompatibilePerAderenzaMinima indicando se il
		// titolo è compatibile in base al valore di aderenza minima richiesta e
		// ottenuta
		verificaTitoloCompatibilePerAderenzaMinima(this.aderenzaConTitoloSostituendo);

		LOGGER.debug("isRischioMercatoCompatibileConTitoloSotituendo: " + this.isRischioMercatoCompatibileConTitoloSotituendo());
		LOGGER.debug("isTitoloSostitutoDiversoDaSostituendo: " + this.isTitoloSostitutoDiversoDaSostituendo());
		LOGGER.debug("isLottiMinimiCompatibiliConTitoloSostituendo: " + this.isLottiMinimiCompatibiliConTitoloSostituendo());
		LOGGER.debug("isTitoloDaVendereParzialmente: " + this.isTitoloDaVendereParzialmente());
		LOGGER.debug("isTitoloDaVendereTotalmente: " + this.isTitoloDaVendereTotalmente());
		LOGGER.debug("isTitoloCompatibileConVincoliEsclusioneInRichiesta: " + this.isTitoloCompatibileConVincoliEsclusioneInRichiesta());
		LOGGER.debug("isTitoloCompatibilePerRete: " + this.isTitoloCompatibilePerRete());
		LOGGER.debug("isTitoloCompatibilePerVarTarget: " + this.isTitoloCompatibilePerVarTarget());
		LOGGER.debug("isTitoloCompatibilePerAderenzaMinima: " + this.isTitoloCompatibilePerAderenzaMinima());

		// Inserisce l'istanza nella lista dei titoli sostituti se:
		// 1. Il rischio mercato del titolo sostituto e' inferiore o uguale a
		// quello del sostituendo
		// 2. Il titolo sostituto e' diverso da quello sostituendo
		// 3. I lotti minimi del titolo sostituendo sono compatibili con quelli
		// del sostituto
		// 4. Il titolo sostitutivo NON deve essere in vendita parziale
		// 5. il titolo sostituto NON deve essere in vendita totale.
		// 6. Il titolo sostituto non dovrebbe essere incompatibile con vincoli
		// di esclusione della richiesta
		// 7. Il titolo sostituto deve essere compatibile con la rete e con i
		// titoli per Var Target.
		// 8. Lo status del prodotto e' compatibile con i vincoli di stato della
		// richiesta
		// 9. Il titolo sostituto deve essere compatibile per l'aderenza minima
		// con il sostituendo.
		if (isRischioMercatoCompatibileConTitoloSotituendo() && isTitoloSostitutoDiversoDaSostituendo() && isLottiMinimiCompatibiliConTitoloSostituendo()
				&& !isTitoloDaVendereParzialmente() && !isTitoloDaVendereTotalmente() && isTitoloCompatibileConVincoliEsclusioneInRichiesta() && isTitoloCompatibilePerRete()
				&& isTitoloCompatibilePerVarTarget() && isTitoloCompatibilePerStatus() && isTitoloCompatibilePerAderenzaMinima()) {
			// Side effect on the replaced security: the candidate list grows only here.
			this.titoloSostituendo.getListaTitoliSostituti().add(this);
		}
	}

	@Override
	protected void calcolaAderenza(final Richiesta53 richiesta53, final TitoloSostituendo titoloSostituendo,
			final TitoloSostituto titoloSostituto) throws RiskEngineException {

		// Se i parametri di prodotto non ci sono non posso calcolare
		if (titoloSostituendo != null && titoloSostituto != null && titoloSostituendo.getParametriProdotto() != null
				&& titoloSostituto.getParametriProdotto() != null) {

			// Crea l'asset allocation del titolo sostituto dai parametri di prodotto
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituto = creaAssetAllocationPAA(titoloSostituto.getParametriProdotto());

			// Crea l'asset allocation del titolo sostituendo dai parametri di prodotto
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituendo = creaAssetAllocationPAA(titoloSostituendo.getParametriProdotto());

			// No matrix and no limit are passed to the adherence calculation.
			double aderenza = GestoreAderenza.getInstance().getAderenzaDerivabileConLimite(assetAllocationTitoloSostituto, assetAllocationTitoloSostituendo, (double[][]) null, null);

			setAderenzaConTitoloSostituendo(aderenza);
		}

	}

	/**
	 * Verifica che il nuovo ptf non violi il constraint sul VaR totale del ptf
	 * della richiesta. Clona il ptf di test condiviso della richiesta e vi
	 * aggiunge il ctvDelta del titolo sostituto (sommandolo al saldo gia'
	 * presente o creando un nuovo saldo). Il titolo e' compatibile se il VaR del
	 * ptf cosi' ottenuto e' minore o uguale al VaR target della richiesta.
	 */
	private void determinaCompatibilitaVarTarget() throws RiskEngineException {

		// A missing container of substitutes is reported through the error manager with code "00";
		// its ctvDelta is read further down.
		TitoloInEssereSostitutivi titoloInEssereSostitutivi = this.titoloSostituendo.getTitoloInEssereSostitutivi();
		if (titoloInEssereSostitutivi == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}

		double varTarget = richiesta53.getVarTarget();

		// Aggiunge il ctvDelta del titolo sostituto a un clone del
		// portafoglio
		PtfIsr ptfTestCondivisoPerCheckVarTarget;
		try {
			// The check adds to a clone of the request's shared test portfolio, not to the shared
			// instance itself.
			ptfTestCondivisoPerCheckVarTarget = (PtfIsr) richiesta53.getPtfTestCondivisoPerCheckVarTarget().clone();

			double ctvDelta = titoloInEssereSostitutivi.getCtvDelta();
			// NaN is treated as 0. A zero or negative delta adds nothing, so the check falls back
			// to the VaR of the unchanged portfolio.
			ctvDelta = Double.isNaN(ctvDelta) ? 0 : ctvDelta;

			if (ctvDelta > 0) {
				// Se la posizione c'e' gia', ne aumenta il ctv del ctvDelta,
				// altrimenti crea un nuovo saldo
				boolean titoloPresente = false;
				Iterator iterator = ptfTestCondivisoPerCheckVarTarget.getSaldi().iterator();
				while (iterator.hasNext()) {
					SaldoSuitability saldo = (SaldoSuitability) iterator.next();
					// Codes match case-insensitively, and only the first matching saldo is
					// increased.
					if (saldo.getCodiceCompleto().equalsIgnoreCase(this.codiceTitoloSostituto)) {
						titoloPresente = true;
						double ctvCorrente = saldo.getCtv();
						saldo.setCtv(ctvCorrente + ctvDelta);
						break;
					}
				}

				if (!titoloPresente) {
					// Calcola il vr del nuovo saldo
					double vr = GestoreTitoliAbstract.getInstance().getVR(this.codiceTitoloSostituto, ctvDelta, 0.0d);

					SaldoSuitability saldo = new SaldoSuitability(this.codiceTitoloSostituto, ctvDelta, 0.0d, vr, null, null);

					ptfTestCondivisoPerCheckVarTarget.add(saldo);
				}
			}

			// Calcola il VaR di ptfTestCondivisoPerCheckVarTarget
			ptfTestCondivisoPerCheckVarTarget.calcolaMisureRischio(richiesta53.getParametriCalcolo());
			// Varp is divided by 100 before it is compared with varTarget, e.g. 4.2 becomes 0.042.
			double totVarp = ptfTestCondivisoPerCheckVarTarget.getMisure().getVarp() / 100;

			LOGGER.debug("totvarp sostituto " + this.codiceTitoloSostituto + ": " + totVarp);

			// Verifica che il nuovo ptf non violi il constraint sul VaR totale
			// del ptf della richiesta.
			if (totVarp <= varTarget) {
				this.titoloCompatibilePerVarTarget = true;
			}

		} catch (CloneNotSupportedException e) {
			// A failed clone is only logged; the flag stays false, so the candidate is rejected.
			LOGGER.error(e);
		}
	}

	/**
	 * @return the titoloCompatibilePerVarTarget
	 */
	public boolean isTitoloCompatibilePerVarTarget() {
		return this.titoloCompatibilePerVarTarget;
	}

	/**
	 * @param titoloCompatibilePerVarTarget
	 *            the titoloCompatibilePerVarTarget to set
	 */
	public void setTitoloCompatibilePerVarTarget(final boolean titoloCompatibilePerVarTarget) {
		this.titoloCompatibilePerVarTarget = titoloCompatibilePerVarTarget;
	}

	@Override
	protected double determinaLottoMinimoIniziale() {
		if (this.parametriProdotto == null) {
			return 1;
		}

		// The larger of the two minimum lots applies, e.g. 500 and 1000 give 1000.
		double lottoMinimoIniziale = Math.max(this.parametriProdotto.getLottoMinCapContr(), this.parametriProdotto.getLottoMinComm());

		// A lot equal to zero according to EngineUtils.areEqual falls back to 1 unit, as do
		// missing product parameters.
		if (EngineUtils.areEqual(lottoMinimoIniziale, 0d)) {
			// In caso di lotto minimo nullo, usa 1 unità di default
			return 1;
		}

		return lottoMinimoIniziale;
	}

	@Override
	protected double determinaLottoMinimoSuccessivo() {

		if (this.parametriProdotto == null) {
			return 1;
		}

		// Only the contract capital lot is used for later lots; the commission lot does not apply
		// here.
		double lottoMinimoSuccessivo = this.parametriProdotto.getLottoSuccCapContr();

		if (EngineUtils.areEqual(lottoMinimoSuccessivo, 0d)) {
			// In caso di lotto minimo nullo, usa 1 unità di default
			return 1;
		}

		return lottoMinimoSuccessivo;
	}

}
