/*
 * Computes, for each title in the request's allocatable domain, the largest amount that can be
 * allocated under the GP multi-line market-risk check, and returns the results keyed by title
 * code. Titles whose aggregation code points to a GP multi-line line are sized by bisection.
 * detCtvMaxIter repeatedly builds a hypothetical portfolio with detPtfTeorico and tests its cVarp
 * against the threshold through checkPtf and calcolaCVarpPtf. Other titles get the free investable
 * amount. Every result is then rounded to the title's minimum lots, and the esito field is
 * instance state reset to 0 at the start of each simulation.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioMercatoGPMulti9;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioMercatoGPmulti9 extends SimulazioneRischioMercatoAbstract implements SimulazioneI {

	private static final Logger					logger							= Logger.getLogger(SimulazioneRischioMercatoGPmulti9.class);

	/**
	 * Holds -1 until a simulation runs; eseguiSimulazione sets it to 0, and nothing in this class
	 * sets any other value.
	 */
	private int									esito							= -1;

	public static final String					codice							= "SIM_RISCHIO_MKT_GP_MULTI_9";

	/**
	 * @param messaggio
	 * @return titoloMassimoAllocabileMap
	 * @throws RiskEngineException
	 */
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		double ctvMaxTitolo;
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		String iiGPMultiS = richiesta54.getParametriMifid().getParamByKey("importoInvestibileGPMulti");
		// A missing importoInvestibileGPMulti parameter counts as 0, which leaves no room for GP
		// multi-line titles once a non-negative held ctv is subtracted below.
		double iiGPMulti = iiGPMultiS != null ? Double.parseDouble(iiGPMultiS) : 0.0;
		double iil = richiesta54.getImportoInvestibileLibero();
		setEsito(0);
		ControlloRischioMercatoGPMulti9 controllo = (ControlloRischioMercatoGPMulti9) ControlloSuitabilityFactory.getInstance().getControllo("RMMIGL_GP_MULTI_9");
		double sogliaGPmulti = controllo.getSogliaGPMulti(richiesta54);
		List<SaldoSuitability> listaSaldi = new ArrayList<>();
		// Each balance of the selected portfolio must be a SaldoSuitability, otherwise the cast
		// throws ClassCastException.
		for (Saldo s : ptfSelezionato.getSaldi()) {
			listaSaldi.add((SaldoSuitability) s);
		}
		GestoreSuitability gs = GestoreSuitability.getInstance();
		// Groups the selected balances into one portfolio per GP multi-line aggregation code; the
		// loop below looks each one up by the title's codAggr.
		Map<String, PtfIsr> mapGPmulti = controllo.estraiMappaGPMulti(listaSaldi);
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = (TitoloMassimoAllocabile) tit;
			// The setters below act on the object returned by cloneMe, not on the request's list
			// entry.
			titolo = titolo.cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles with no selectable info are left out of the returned map.
			if (infoTitoloSelezionabile == null) continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			ctvMaxTitolo = 0.0;
			// Excluded titles keep a raw ctv of 0, and the assignment after lot rounding replaces
			// the value set in the else branch.
			if (!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				String codAggr = infoTitoloSelezionabile.getCodAggr();
				ParametriCatalogo9 pc = (ParametriCatalogo9) gs.getParametroCatalogo(codAggr);
				// The GP multi-line path applies when the aggregation code is non-empty and either
				// no catalogue parameters exist for it or their type is GPMULTILINEA; any other
				// title may use the whole free investable amount.
				if (codAggr != null && !"".equalsIgnoreCase(codAggr) && (pc == null || "GPMULTILINEA".equalsIgnoreCase(pc.getTipo()))) {
					PtfIsr ptf = mapGPmulti.get(codAggr);
					// With no GP multi-line portfolio for this code, the bisection starts from an
					// empty portfolio.
					PtfIsr ptfGPmulti = ptf == null ? new PtfIsr() : ptf;
					// Room left in the line is its budget minus what it already holds, capped by
					// the free amount: with iil 50000, iiGPMulti 30000 and a held ctv of 25000
					// this gives min(50000, 5000) = 5000. The next line turns negative results,
					// and results below 1e-05, into 0.
					double iilGpMulti = Math.min(iil, iiGPMulti - GestorePortafogli.calcolaCtvTotale(ptfGPmulti));
					iilGpMulti = iilGpMulti < 1e-05 ? 0.0 : iilGpMulti;
					logger.debug("Ctv ptf GP multilinea per codAggr " + codAggr + ": " + iilGpMulti);
					double soglia = sogliaGPmulti;
					logger.debug("importoInvestibileLiberoGPMulti: " + iilGpMulti);
					// Sizing is tested on the line's own portfolio rather than the whole selected
					// one, always against the single threshold read from the control.
					ctvMaxTitolo = Math.min(detCtvMaxIter(richiesta54, ptfGPmulti, codiceCompleto, soglia, iilGpMulti), iilGpMulti);
				} else
					ctvMaxTitolo = iil;
			} else
				titolo.setCtvMassimo(ctvMaxTitolo);
			// Rounds the raw maximum to the title's minimum lots; ctvMantengoPerRisposta is 0, so
			// nothing is added on top.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0.0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Ricerca per bisezione del controvalore massimo del titolo che rispetta la soglia.
	 * 
	 * @param richiesta54
	 * @param ptfGPmulti
	 * @param codiceTitolo
	 * @param soglia
	 * @param iil
	 * @return controvalore massimo del titolo
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54, PtfIsr ptfGPmulti, String codiceTitolo, double soglia, double iil) {
		// The fictitious GP multi-line code absorbs whatever part of the budget is not given to
		// the title, so each bisection test portfolio invests the whole of iil.
		String codFit = PPEVariablesI.ISIN_FITTIZIO_GP_MULTI.getValue();
		// Fast path: if putting all of iil on the title passes, no bisection is run.
		if (checkPtf(richiesta54, detPtfTeorico(ptfGPmulti, codiceTitolo, codFit, iil, 0.0), soglia)) {
			logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: " + iil + " per titolo: " + codiceTitolo);
			return iil;
		}
		double ctvMaxTitoloMin = 0.0;
		int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
		double ctvMin = ctvMaxTitoloMin;
		double ctvMax = iil;
		double ctvTitOK = 0.0;
		// Bisection on [0, iil]: a passing midpoint is remembered and raises the lower bound,
		// while a failing one lowers the upper bound. With iil 1000, a pass at 500 and then a fail
		// at 750 narrow the range to [500, 750]. After maxIter steps the width is iil / 2^maxIter.
		for (int i = 0; i < maxIter; i++) {
			double ctvTit = (ctvMin + ctvMax) / 2.0;
			if (checkPtf(richiesta54, detPtfTeorico(ptfGPmulti, codiceTitolo, codFit, ctvTit, Math.max(iil - ctvTit, 0.0)), soglia)) {
				logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
				ctvTitOK = ctvTit;
				ctvMin = ctvTit;
			} else {
				logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: "+codiceTitolo);
				ctvMax = ctvTit;
			}
		}
		// Returns the last passing midpoint, or 0 when every test failed.
		return Math.max(ctvTitOK, ctvMaxTitoloMin);
	}

	/**
	 * @param ptfSelezionato
	 * @param codiceTitolo
	 * @param codiceFittizio
	 * @param ctvTitolo
	 * @param ctvFittizio
	 * @return ptfTeorico
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {
		// Returns null when any input is null; otherwise it builds a new portfolio, and the
		// setters act only on clones of the given balances.
		if (ptfSelezionato == null || codiceTitolo == null || codiceFittizio == null) return null;
		PtfIsr ptfTeorico = new PtfIsr();
		boolean titTrovato = false;
		boolean titFitTrovato = false;
		for (Saldo saldo : ptfSelezionato.getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) saldo;
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			double newCtv = s.getCtv();
			// A balance matching the title by full code gets ctvTitolo; only a balance that does
			// not match can be matched to the fictitious code by catalogue code and get
			// ctvFittizio.
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				titTrovato = true;
				newCtv += ctvTitolo;
			} else if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
				titFitTrovato = true;
				newCtv += ctvFittizio;
			}
			newS.setCtv(newCtv);
			// Quantity is zeroed and the request value is recomputed from the new ctv, so each
			// balance is described by its amount alone.
			newS.setQuantita(0.0);
			double vr = GestoreTitoliAbstract.getInstance().getVR(s.getCodiceCompleto(), newCtv, 0.0);
			newS.setValoreRichiesta(vr);
			newS.trovaTitolo();
			ptfTeorico.add(newS);
		}
		// A title not already held is appended as a new balance; the fictitious code is appended
		// only when its amount is positive and the code is non-empty.
		if (!titTrovato) {
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0.0);
			SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0.0, vr, null, null);
			ptfTeorico.add(s);
		}
		if (!titFitTrovato && ctvFittizio > 0.0 && !"".equalsIgnoreCase(codiceFittizio)) {
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0.0);
			SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio, 0.0, vr, null, null);
			ptfTeorico.add(s);
		}
		return ptfTeorico;
	}

	/**
	 * @param richiesta54
	 * @param ptf
	 * @param soglia
	 * @return true se il cVarp del portafoglio non supera la soglia
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		double cVarpPtf = calcolaCVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("------------ Ptf test bisezione simRischioMercatoGPMulti -----------");
		GestorePortafogliSE.stampa(ptf);
		logger.debug("cvarP ptf teorico: " + cVarpPtf);
		// Equality with the threshold counts as a pass.
		return cVarpPtf <= soglia;
	}

	/**
	 * @param ptf
	 * @param param
	 * @return cVarp del portafoglio
	 */
	private double calcolaCVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		// processaPtfVar fills the measures of the given portfolio, which are read back right
		// after, so the test portfolio is changed by this call.
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getCVarp();
	}

	/**
	 * @return codice
	 */
	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * @return esito
	 */
	@Override
	public int getEsito() {
		return esito;
	}

	/**
	 * @param esito
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}

}
