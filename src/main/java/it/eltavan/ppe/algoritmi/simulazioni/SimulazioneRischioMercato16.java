/*
 * Works out, for each candidate security in a Richiesta54 domain, the largest amount that can be
 * bought while the portfolio's cVarp stays within a threshold. eseguiSimulazione computes the
 * cVarp of the selected portfolio, the old portfolio and the placeholder security, then sorts each
 * security into one of three cases. Professionally managed customers get the whole free amount,
 * and excluded or blacklisted securities get zero. Every other security passes a weighted
 * pre-check, then goes to detCtvMaxIter, which tests hypothetical portfolios from detPtfTeorico
 * through checkPtf. The instance field esito is overwritten during each run, so getEsito is
 * meaningful only after eseguiSimulazione.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioMercato16 extends SimulazioneRischioMercatoAbstract implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato16.class);

	/**
	 * Stays -1 until eseguiSimulazione runs, which sets 2 and then 0 or 1 for each security that
	 * reaches the pre-check; the latest assignment wins.
	 */
	private int esito = -1;

	public static final String codice = "SIM_RISCHIO_MKT_16";

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		// Keyed by security code; securities with no selectable info are skipped and so are absent
		// from the result.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

		double cVarpPtfSelezionato = calcolaCVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		// NaN means the customer threshold is not loaded yet; it is fetched once, by the first
		// security that reaches the risk branch.
		double sogliaRischioMktCliente = Double.NaN;

		// Gives 0 when the placeholder security has no risk measures.
		double cVarpTitoloFittizio = calcolaCVarpTitolo(GestoreTitoli.getInstance().getIsin(
				PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());

		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_13.doubleValue();
		logger.debug("Valore soglia tolleranza RM: " + sogliaTolleranza);

		PtfIsr ptfOld = richiesta54.getPtfOld();
		// Becomes the threshold when a security fails the pre-check and the improving mode is
		// enabled.
		double cVarpPtfOld = calcolaCVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		logger.debug("cVarpPtfOld: " + cVarpPtfOld);

		// Default outcome, kept when no security reaches the pre-check.
		setEsito(2);

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			// Copia del titolo, per non modificare l'oggetto della lista della richiesta
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info is treated the same as being blacklisted.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();

			// Left at 0 for excluded or blacklisted securities, so their rounded maximum is
			// computed from zero.
			double ctvMaxTitolo = 0;

			//SE clienti di gestione professionale non sforo
			if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta54))
			{
				// Se gia' in portafoglio, l'importo massimo acquistabile non deve tener conto di quanto posseduto
				ctvMaxTitolo = richiesta54.getImportoInvestibileLibero();
			}
			// Titolo da escludere dal massimo allocabile oppure in blacklist
			else if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else
			{
				if (Double.isNaN(sogliaRischioMktCliente))
					sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);

				double cVarpTitolo = calcolaCVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();

				// CONTROLLO 1 - rischio del ptf con il lotto minimo del titolo e il residuo investito nel titolo fittizio
				double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);
				boolean migl = false;
				double soglia = 0;

				// Each cVarp is weighted by its amount over importoInvestibile. With a portfolio
				// of 50000 at 0.04, a lot of 1000 at 0.10, a placeholder of 9000 at 0.01 and an
				// investable amount of 60000, the sum is 0.0333 + 0.0017 + 0.0015 = 0.0365, which
				// passes against 0.05 times a tolerance of 1. Only this comparison uses the
				// tolerance; the search below uses the bare threshold.
				if (((ctvPtfSelezionato / importoInvestibile) * cVarpPtfSelezionato +
						(lottoMinimo / importoInvestibile) * cVarpTitolo +
						(ctvTitoloFittizio / importoInvestibile) * cVarpTitoloFittizio)
						<=
						(sogliaRischioMktCliente * (sogliaTolleranza))){
					setEsito(0);
					soglia = sogliaRischioMktCliente;
				}
				else {
					// The improving mode is a per-bank parameter; when it is off, soglia stays 0
					// and migl false.
					String bancaRete = richiesta54.getParametriPicking().getBancaRete();
					ParametriSuitability ps = (ParametriSuitability)GestoreSuitability.getInstance().getParametri(bancaRete);
					if (ps.getParametroControllo("RMMIGL_16").isMigliorativoAbilitato())
					{
						setEsito(1);
						migl = true;
						soglia = cVarpPtfOld;
					}
				}
				ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, migl, cVarpTitolo, cVarpTitoloFittizio, soglia);
			}

			// Rounds the raw maximum to what the security's minimum lots allow.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0;

			titolo.setCtvMassimo(ctvMantengoPerRisposta+ctvMaxTitoloArrotondato);
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(),titolo);

		}
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Returns the whole free amount when the security's cVarp is 0 or not above the placeholder's,
	 * in either mode. Otherwise it tries the full amount, and if that fails it bisects. The
	 * default before the search is 0 in improving mode and the free amount otherwise, but both
	 * search paths replace it.
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa,
			double cVarpTitolo, double cVarpTitoloFittizio, double sogliaRischioMktCliente) {
		double ctvMaxTitolo;
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();

		//1.se cVaR del titolo e' nullo o non maggiore del cVaR titolo fittizio assegna invLibero
		if((!migliorativa && (EngineUtils.areEqual(cVarpTitolo, 0) || !((cVarpTitolo - cVarpTitoloFittizio) > 0)))) {
			ctvMaxTitolo = importoInvestibileLibero;

		}
		else {
			//2.se cVaR del titolo e' maggiore del cVaR del fittizio, prima controlla se la somma dei cvar dei due titoli e' compatibile.
			ctvMaxTitolo = migliorativa ? 0 : importoInvestibileLibero;
			// Same rule as above, applied in improving mode after the default has been set to 0.
			if(migliorativa && (EngineUtils.areEqual(cVarpTitolo, 0) || ((cVarpTitolo - cVarpTitoloFittizio)) <= 0)) {
				return importoInvestibileLibero;
			}
			PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
			PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
			// First try: the whole free amount in the security and nothing in the placeholder.
			if (checkPtf(richiesta54,
							detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, codiceFittizio, importoInvestibileLibero, 0),
							sogliaRischioMktCliente)) {
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: " + importoInvestibileLibero + " per titolo: " + codiceTitolo);
					ctvMaxTitolo = importoInvestibileLibero;
			}
			else {
				//3. bisezione tra 0 e invLibero
				double ctvMaxTitoloMin = 0;
				// Bisection over [0, free amount]. With 10000 it tries 5000; on a pass it tries
				// 7500 next, on a fail 2500. After n steps the interval is 10000 / 2^n wide.
				// ctvTitOK keeps the last passing amount, or 0 if none passes. This treats the
				// cVarp as rising with the amount held in the security.
				int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
				double ctvMin = ctvMaxTitoloMin, ctvMax = importoInvestibileLibero, ctvTitOK = 0;
				for (int i = 0; i < maxIter; i++) {
					double ctvTit = (ctvMin + ctvMax) / 2;
					// Whatever the trial leaves of the free amount goes into the placeholder.
					double ctvFitt = Math.max(importoInvestibileLibero - ctvTit, 0);
					if(checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, codiceFittizio, ctvTit, ctvFitt), sogliaRischioMktCliente)){
						ctvTitOK = ctvTit;
						ctvMin = ctvTit;
						logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
						}
					else {
						ctvMax = ctvTit;
						logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					}
				}
				ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
			}
		}
		return ctvMaxTitolo;
	}

	/**
	 * Builds the balance dump only when debug logging is on. The comparison is inclusive, so a
	 * cVarp equal to the threshold passes.
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		if (logger.isDebugEnabled()) {
			logger.debug("----------------- Ptf teorico di test rischio mercato: -------------------- ");
			for (Object o : ptf.getSaldi()) {
				SaldoSuitability s = (SaldoSuitability) o;
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita()
				+ ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv="
				+ s.getValorePv());
			}
		}

		double cVarpPtf = calcolaCVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("CVarP ptf teorico: " + cVarpPtf + " soglia: " + soglia);
		return cVarpPtf <= soglia;
	}


	/**
	 * Crea un ptf teorico dato il ptf selezionato con all'interno il titolo di cui si vuole calcolare il ctv di acquisto.
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, PtfIsr ptfO, String codiceTitolo, String codiceFittizio,
			double ctvTitolo, double ctvFittizio) {
		// Returns null when the portfolio or either code is missing.
		if (ptfSelezionato == null || codiceTitolo == null || codiceFittizio == null)
			return null;

		GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
		PtfIsr ptfTeorico = new PtfIsr();

		boolean titTrovato = false, titFitTrovato = false;
		// Each balance is cloned so that the selected portfolio is left unchanged. The security is
		// matched on its full code and the placeholder on its catalog code, both ignoring case.
		// Quantity is reset to 0 and the requested value is recomputed from the new ctv before
		// updQty fills it in against ptfO.
		for (Object o : ptfSelezionato.getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) o;
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			double newCtv = s.getCtv();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				titTrovato = true;
				newCtv += ctvTitolo;
			}
			else if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
				titFitTrovato = true;
				newCtv += ctvFittizio;
			}
			newS.setCtv(newCtv);
			newS.setQuantita(0);
			double vr = GestoreTitoliAbstract.getInstance().getVR(s.getCodiceCompleto(), newCtv, 0);
			newS.setValoreRichiesta(vr);
			newS.trovaTitolo();
			GestorePPEUtils.updQty(ptfO, newS, null);
			ptfTeorico.add(newS);
		}

		// A security not already held is added as a new balance holding only the trial amount.
		if (!titTrovato) {
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0);
			SaldoSuitability s = gt.getSaldo(codiceTitolo);
			s.setCtv(ctvTitolo);
			s.setQuantita(0);
			s.setValoreRichiesta(vr);
			s.trovaTitolo();
			GestorePPEUtils.updQty(ptfO, s, null);
			ptfTeorico.add(s);
		}

		// The placeholder is added only when it receives a positive amount, so a full-amount trial
		// holds none of it.
		if (!titFitTrovato && ctvFittizio > 0) {
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0);
			SaldoSuitability s = gt.getSaldo(codiceFittizio);
			s.setCtv(ctvFittizio);
			s.setQuantita(0);
			s.setValoreRichiesta(vr);
			s.trovaTitolo();
			GestorePPEUtils.updQty(ptfO, s, null);
			ptfTeorico.add(s);
		}

		return ptfTeorico;
	}

	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		// The threshold is the VaR limit of the tolerance profile for the customer's risk level,
		// taken from the parameters of the customer's bank.
		return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVar();
	}

	/**
	 * Calcola e restituisce il cVarp di un dato ptf.
	 */
	private double calcolaCVarpPtf(PtfIsr ptf, IParametriCalcolo param)
	{
		SupplierVar supplierVar = new SupplierVar();
		// processaPtfVar fills the measures of the portfolio passed in, so the caller's object is
		// changed.
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getCVarp();
	}

	/**
	 * Calcola e restituisce il cVarP di un dato titolo (0 se non disponibile).
	 */
	private double calcolaCVarpTitolo(String codiceTitolo, IParametriCalcolo param)
	{
		// A temporary balance, used only to look up the security and compute its measures.
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		if (saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null)
			return saldo.getTitolo().getMisure().getCVarp();
		else
			return 0;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return esito;
	}

	/**
	 * Public, so code outside the simulation can also overwrite the outcome.
	 */
	public void setEsito(int val) {
		esito = val;
	}
}
