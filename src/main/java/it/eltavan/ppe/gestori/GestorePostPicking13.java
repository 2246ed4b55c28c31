/*
 * Post-processes an optimizer picking result into a final portfolio, checks it, and tries to spend
 * leftover cash. execute drives the steps in order. It builds a provisional portfolio from the
 * solution's weights and checks it (title count, weight sum, minimum allocation), then runs a
 * suitability pass that is only logged. It then computes the unallocated cash and lets
 * inspCna/inspCna1/inspCna2 move that cash into single titles. Those three share state through the
 * request: pTitoliModMap, the current cash, codCashAdd and the ptfFmod flag. dPtfF later rebuilds
 * the final portfolio from that state before inspF decides whether measures and results are filled
 * in.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class GestorePostPicking13 extends GestorePostPickingAbstract {
	private static final Logger logger = Logger.getLogger(GestorePostPicking13.class);
	
	/**
	 * Last resort for leftover cash: tries to add the strategy's cash title when it exists, is not
	 * excluded, and the current cash is positive and at least the strategy minimum. It also stops
	 * if that title's fixed part already matches any code in the modified-weight map or in the
	 * session's T2P keys. Otherwise it hands the title alone to inspCna1.
	 */
	protected void inspCna2(Richiesta51 richiesta51) throws RiskEngineException {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO = richiesta51.getCashNACurr();
		double minCash = strategia.getMinimoCashNonAllocato();
		if (codiceCash == null || (codiceCash != null && "".equalsIgnoreCase(codiceCash)) ||
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash) ||
				cashO <= 0 || (cashO > 0 && (cashO < minCash))) {
			return;
		}
		String codiceIsin = ((GestoreTitoli13)GestoreTitoliAbstract.getInstance()).getIsin(codiceCash);
		String codiceCaricamento = codiceCash+codiceIsin;
		// The request-strategy exclusion list is keyed by code plus ISIN, unlike the
		// existing-portfolio exclusion list checked above with the bare code.
		if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
			return;
		}
		Iterator<String> iterator = richiesta51.getpTitoliModMap().keySet().iterator();
		for (;iterator.hasNext();) {
			String codiceTitolo = iterator.next();
			String codiceF = ((GestoreTitoli13)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if (codiceCash.equalsIgnoreCase(codiceF)) {
				return;
			}
		}
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking();
		Map<String, Integer> t2p = sessionePicking.getT2P();
		iterator = t2p.keySet().iterator();
		for (;iterator.hasNext();) {
			String codiceTitolo = iterator.next();
			String codiceF = ((GestoreTitoli13)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceTitolo);
			if (codiceCash.equalsIgnoreCase(codiceF)) {
				return;
			}
		}
		// inspCna1 treats a weight of -1 as a title outside the optimizer solution and adds it
		// separately through dSc.
		TitoloPPE t = new TitoloPPE(codiceCash, -1);
		List<TitoloPPE> lTit = new ArrayList<TitoloPPE>();
		lTit.add(t);
		inspCna1(richiesta51, lTit);
	}
	/**
	 * Runs the post-picking steps only when the request carries a picking session; with no session
	 * nothing is changed.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract)richiesta51.getSessionePicking();
		if (sessionePicking != null) {
			RispostaType risposta = sessionePicking.getRisposta();
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);
			// ----------------------------------------
			// Punto A): PtfF provvisorio
			// ----------------------------------------
			Map<Integer, TitoloType> p2t = sessionePicking.getP2T();
			PtfIsr ptfFi = dPtf(richiesta51, p2t);
			// ----------------------------------------
			// Punto B): Ispezioni su PtfFi
			// ----------------------------------------
			inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());
			// ----------------------------------------
			// Punto C): Ispezioni di Suitability
			// ----------------------------------------
			PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);
			// The suitability outcome on this provisional portfolio is only logged; processing
			// continues either way.
			PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);
			if (logger.isDebugEnabled()) {
				logger.debug("*******TEST ADEGUATEZZA********");
				logger.debug("Ptf Orig: ");
				GestorePortafogli.stampa(ptfOi, false);
				logger.debug("Ptf Delta: ");
				GestorePortafogli.stampa(ptfDi, false);
				logger.debug("Ptf Finale: ");
				GestorePortafogli.stampa(ptfFi, false);
			}
			if (inspS(richiesta51, ptfOi, ptfDi, ptfFi, false)) {
				logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			} else {
				logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}
			// ----------------------------------------
			// Punto D): Determino cash non allocato
			// ----------------------------------------
			double cash = dC(richiesta51, ptfFi);
			// Initial and current cash start equal; inspCna reads the initial value for its
			// threshold and lowers the current one as titles absorb cash.
			richiesta51.setCashNAIni(cash);
			richiesta51.setCashNACurr(cash);
			// ----------------------------------------
			// Punto E): Check cash non allocato
			// ----------------------------------------
			inspCna(richiesta51, (List)sessionePicking.getListaTitoli());
			// ----------------------------------------
			// Punto F): PtfF
			// ----------------------------------------
			PtfIsr ptfF = dPtfF(richiesta51, p2t);
			// Original and delta are rebuilt against the final portfolio, because the weights may
			// have changed after cash redistribution.
			PtfIsr ptfO = dPtfO(richiesta51, ptfF);
			PtfIsr ptfD = dPtfD(ptfF, ptfO);
			richiesta51.setCashNonAllocato(dCnaLm(richiesta51, ptfF));
			// ----------------------------------------
			// Punto G): Ispezioni su PtfF
			// ----------------------------------------
			if (inspF(richiesta51, ptfO, ptfD, ptfF)) {
				// ----------------------------------------
				// Punto H): Determino le misure sul PtfF
				// ----------------------------------------
				dM(richiesta51, ptfF);
				// ----------------------------------------
				// Punto I): Valorizzo oggetto Richiesta51a
				// ----------------------------------------
				richiesta51.setPtfOriginale(ptfO);
				// The request fields below are set only when inspF passes; otherwise they keep
				// whatever they held before.
				richiesta51.setPtf(ptfF);
				richiesta51.setPtfPicking(ptfF);
				// ----------------------------------------
				// Punto L): Richiesta51bc
				// ----------------------------------------
				richiesta51.setPtfDelta(ptfD);
				// ----------------------------------------
				// Punto M): Richiesta52bc
				// ----------------------------------------
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
				// ----------------------------------------
				// Punto N): Classe composizione
				// ----------------------------------------
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
				// ----------------------------------------
				// Punto O): Diagnostici
				// ----------------------------------------
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
				// ----------------------------------------
				// Punto P): Informativa vincoli
				// ----------------------------------------
				GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
			}
		}
	}
	/**
	 * Builds the final portfolio. A weight stored in pTitoliModMap by the cash redistribution
	 * replaces the optimizer weight of the same code.
	 */
	protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) {
		PtfIsr ptf = new PtfIsr();
		Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			Double p = pTitoliModMap.get(codice);
			double peso;
			if (p == null) {
				peso = titoloPPE.getPeso();
			} else {
				peso = p; 
			}
			dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}
		// The added cash title is not among the optimizer positions, so the loop above never sees
		// it and it must be added on its own.
		String codCashAdd = richiesta51.getCodCashAdd();
		if (codCashAdd != null && !"".equalsIgnoreCase(codCashAdd)) {
			Double p = pTitoliModMap.get(codCashAdd);
			if (p != null) {
				// E' stato inserito nel portafoglio finale un titolo CASH 
				// (is aggiunto nel corso della post-ottimizzazione), con peso p: lo aggiungo a mano nel portafoglio
				dSc(richiesta51, ptf, codCashAdd, p);
			}
		}
		dLm(richiesta51, ptf);
		return ptf;
	}
	// Determina il CTV arrotondato in base al lotto minimo
	@Override
	protected double dCtvLM(Richiesta51 richiesta51, SaldoSuitability saldo) {
		// Rounds a proposed countervalue to the title's lot rules. Example in multiple mode with
		// no minimum from mvPtfO: ctvP=12750, lmi=1000, lms=500 gives capSuc=11750 and r=11750 mod
		// 500=250, so the result is 12500. In the other mode with lms=20000 > capSuc, r=capSuc and
		// the result is 12750-11750=1000, i.e. lmi.
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		String codiceCompleto = saldo.getCodiceCompleto();
		double lmi = determinaLMI(codiceCompleto);
		double lms = dls(codiceCompleto);
		String modvers = dMlm(codiceCompleto);
		boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
		double capSuc = 0;
		double ctvP = saldo.getCtv();
		double r = 0;
		// mvPtfO holds fractions of the investible amount: index 0 is a minimum and index 1 a
		// maximum. Example: {0.05, 0.05} with 200000 gives ctvM=ctvMmax=10000.
		double ctvM = richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0 : richiesta51.getMvPtfO().get(codiceCompleto)[0]*importoInvestibile;
		double ctvMmax = richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0 : richiesta51.getMvPtfO().get(codiceCompleto)[1]*importoInvestibile;
		BigDecimal ctvPBD = BigDecimal.valueOf(ctvP);
		BigDecimal ctvMBD = BigDecimal.valueOf(ctvM);
		// Determina la cardinalita' da sottrarre dal CTV proposto per determinare il CTV arrotondato
		if (ctvM > 0) {
			// With a minimum present, only the part above it is subject to rounding; otherwise
			// only the part above lmi is. Negative differences are clamped to zero.
			capSuc = Math.max(ctvPBD.subtract(ctvMBD).doubleValue(), 0.0);
		} else {
			capSuc = Math.max(ctvPBD.subtract(BigDecimal.valueOf(lmi)).doubleValue(), 0.0);
		}
		if (lms <= capSuc) {
			r = 0;
		} else {
			r = capSuc;
		}
		// Multiple mode replaces r with the remainder of capSuc over lms, so only whole multiples
		// of lms above the base survive. Zero or negative values leave nothing to trim.
		if (modversM) {
			if (capSuc <= 0 || lms <= 0) {
				r = 0;
			} else {
				r = BigDecimal.valueOf(capSuc).remainder(BigDecimal.valueOf(lms)).doubleValue();
			}
		}
		// Determina il CTV da indicare in output
		if (ctvM > 0 && (ctvM == ctvMmax)) {
			// When the minimum equals the maximum, the countervalue is fixed to it whatever was
			// proposed.
			return ctvM;
		} else if (ctvM > 0 && (ctvM != ctvMmax)) { 
			// The rounded value is never allowed below the minimum countervalue.
			return Math.max(Math.floor(ctvP-r), ctvM);
		}
		BigDecimal rBD = BigDecimal.valueOf(r);
		if (modversM) {
			// BigDecimal keeps the subtraction exact, so a value that is already an exact multiple
			// is not lost to double error.
			return ctvPBD.subtract(rBD).doubleValue();
		} else {
			return Math.floor(ctvP-r);
		}
	}
	/**
	 * Tries the titles in list order and accepts at most one change per call. The first title that
	 * passes suitability, test 432 and does not increase the leftover cash gets its new weight in
	 * pTitoliModMap. A candidate that would raise the cash ends the whole call without trying
	 * later titles.
	 */
	protected void inspCna1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
		for (;listaTitoliPPEiterator.hasNext();) {
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			String codiceCatalogo = ((GestoreTitoli13)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);
			if (codiceTitolo == null || codiceCatalogo == null) {
				continue;
			}
			double pTit = titoloPPE.getPeso();
			double ctvO = (richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo) == null) ?
					0 : richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
			// The title's current weight in the existing portfolio. Titles whose proposed weight
			// is within tolerance of it are left untouched, unless the weight is the -1 marker.
			double ctvOp = (ctvO/ii);
			if (Math.abs(pTit-ctvOp) > PPEVariablesI.TOLL_INCREMENTO_PESI_PICKING.doubleValue() || pTit == -1) {
				double maxV = titoloPPE.getMax();
				double lms = dls(codiceCatalogo);
				double lmsp = (lms/ii);
				double cashCurrp = (cashCurr/ii);
				String modvers = dMlm(codiceTitolo);
				boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
				// Only titles whose max is 1 or the -1 marker are eligible. In multiple mode the
				// leftover cash must also cover at least one lms lot.
				if (maxV == 1 || maxV == -1) {
					if (!modversM || (modversM && (cashCurrp >= lmsp))) {
						double p = (pTit == -1 ? 0 : pTit);
						Map<String, Double> t2rp = richiesta51.getT2rp();
						double poa = (t2rp != null && t2rp.get(codiceTitolo) != null) ? t2rp.get(codiceTitolo) : 0;
						// The new weight adds all the leftover cash to the smaller of the proposed
						// weight and the t2rp weight, capped at 1. Example: ii=100000, cash=3000,
						// p=0.2, poa=0.25 gives min(0.23, 0.28)=0.23.
						double newp = Math.min(Math.min(1, p+(cashCurr/ii)), Math.min(1, poa+(cashCurr/ii)));
						PtfIsr ptfF = dPtf(richiesta51, ((SessionePickingAbstract)richiesta51.getSessionePicking()).getP2T(), codiceTitolo, newp);
						if (pTit == -1) {
							dSc(richiesta51, ptfF, codiceTitolo, newp);
						}
						dLm(richiesta51, ptfF);
						PtfIsr ptfO = dPtfO(richiesta51, ptfF);
						PtfIsr ptfD = dPtfD(ptfF, ptfO);
						if (inspS(richiesta51, ptfO, ptfD, ptfF, false)) {
							// Rispetta il suitability ma deve anche rispettare il test 432
							if (inspAD(richiesta51, ptfO, ptfD, ptfF)) {
								// Leftover cash is measured after dLm has been applied to the
								// candidate portfolio, so it can differ from the cash added to the
								// weight.
								double currCash = ii-dCtvPtf(ptfF);
								if (currCash > richiesta51.getCashNACurr()) {
									return;
								}
								if (pTit == -1) {
									richiesta51.setCodCashAdd(codiceTitolo);
								}
								// Storing the weight here is what dPtfF, later dPtf calls and
								// inspCna's map-size check all rely on.
								richiesta51.getpTitoliModMap().put(codiceTitolo, newp);
								richiesta51.setCashNACurr(currCash);
								richiesta51.setPtfFmod(true);
								return;
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Counts only saldi with a positive countervalue; zero positions do not count against the
	 * limit.
	 */
	private void inspMaxP(PtfIsr ptfF, int maxNum) throws RiskEngineException {
		int saldiPos = 0;
		Iterator<SaldoSuitability> iterator = ptfF.<SaldoSuitability>getSaldi().iterator();
		for (;iterator.hasNext();) {
			SaldoSuitability saldo = iterator.next();
			if (saldo.getCtv() > 0) {
				saldiPos++;
			}
		}
		if (saldiPos > maxNum) {
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}
	}
	/**
	 * The weight-sum check raises an error only when SEGNALA_KO_PER_INFO_VINCOLI is enabled.
	 */
	private void inspSp(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		double tot = 0;
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			tot += titoloPPE.getPeso();
		}
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
			if (Math.abs(tot - 1) > PPEVariablesI.tolleranzaVincoli.doubleValue()) {
				logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
			}
		}
	}
	/**
	 * Each check can raise an exception through the error manager, so later checks run only if the
	 * earlier ones pass.
	 */
	protected void inspPP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t,
			PtfIsr ptfF, int maxNum) throws RiskEngineException {
		// Check numero massimo titoli all'interno del portafoglio
		inspMaxP(ptfF, maxNum);
		// Check somma pesi
		inspSp(richiesta51, p2t);
		// Check percentuali di allocazione
		inspPa(richiesta51, p2t);
	}
	/**
	 * Computes VaR first and then the ISR measures with the default grouping; a null portfolio is
	 * skipped.
	 */
	protected void dM(Richiesta51 richiesta51, PtfIsr ptf) {
		if (ptf == null) {
			return;
		}
		// Determino Var del portafoglio
		SupplierVar supplierVar = new SupplierVar();
		supplierVar.processaPtfVar(ptf, richiesta51.getParametriCalcolo());
		// Determino tutte le misure Isr
		ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
	}
	private void inspPa(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			double pma = titoloPPE.getPercMinimaAllocazione();
			// Titles present in mvPtfO are exempt, as is any title with weight zero. The tolerance
			// lets a weight fall just short of the minimum without an error.
			if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && !richiesta51.getMvPtfO().containsKey(codice)) {
				if (peso > 0 && (peso+PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue()) < pma) {
					logger.debug("Percentuale minima di allocazione violata: "+codice);
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
				}
			}
		}
	}
	/**
	 * Builds the portfolio from the raw optimizer weights, ignoring any modified weights.
	 */
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) {
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			double peso = titoloPPE.getPeso();
			dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
		}
		return ptfPicking;
	}
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, String codiceTitolo, double peso) {
		// A null or empty code means no override, so the plain build is used.
		if (codiceTitolo == null || "".equalsIgnoreCase(codiceTitolo)) {
			return dPtf(richiesta51, p2t);
		}
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			// codiceTitolo takes peso; for the other titles a weight already in pTitoliModMap wins.
			Double pMod = richiesta51.getpTitoliModMap().get(codice);
			double pCorr;
			if (codiceTitolo.equalsIgnoreCase(codice)) {
				pCorr = peso;
			} else {
				pCorr = pMod != null ? pMod.doubleValue() : titoloPPE.getPeso();
			}
			dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
		}
		return ptfPicking;
	}
	protected void dSc(Richiesta51 richiesta51, PtfIsr ptf, String codice, double pesoCorrente) {
		// Non-positive weights add nothing; the countervalue is the weight times the investible
		// amount, and its VR comes from the title manager.
		if (pesoCorrente > 0) {
			double ctvTitolo = pesoCorrente*richiesta51.getParametriPicking().getImportoInvestibile(); 
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0);
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0, vr, null, null);
			ptf.add(saldo);
		}
	}
	/**
	 * Repeats inspCna1 at most once per title, on a list sorted by code so the order of attempts
	 * is deterministic. A null code in the list would make the sort fail.
	 */
	protected void inspCna(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		double cashIni = richiesta51.getCashNAIni();
		// A cash amount of 1 or less is treated as already allocated.
		if (cashIni <= 1) {
			return;
		}
		logger.debug("Inizio check cash non allocato");
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>() {
			@Override
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return o1.getCodice().compareToIgnoreCase(o2.getCodice());
			}});
		int numTitoli = listaTitoliPPE.size();
		// The map size counts distinct codes, so an update to a code already in the map also ends
		// the loop, just like no update at all.
		int nTit = richiesta51.getpTitoliModMap().keySet().size();
		for (int i = 0; i < numTitoli; i++) {
			inspCna1(richiesta51, listaTitoliPPE);
			int nTitCurr = richiesta51.getpTitoliModMap().keySet().size(); 
			if (nTitCurr == nTit) {
				// tentato di inserire tutti i titoli...non inserisco piu'
				break;
			}
			if (richiesta51.getCashNACurr() <= 1) {
				break;  //break: il portafoglio ora rispetta il lotto minimo
			} else {
				nTit = nTitCurr;
			}
		}
		// Only cash still above 1 after the title loop reaches the cash-title attempt.
		if (richiesta51.getCashNACurr() > 1) {
			inspCna2(richiesta51);
		}
	}
	/**
	 * Runs the final checks. If the portfolio was modified by cash redistribution, the test 432
	 * error and the suitability check are skipped: the last accepted change already passed both in
	 * inspCna1 on a portfolio built from the modified weights.
	 */
	@Override
	protected boolean inspF(Richiesta51 richiesta51, PtfIsr ptfO,
			PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException {
		// Check Test 432 sul portafoglio finale
		if (!richiesta51.isPtfFmod() && !inspAD(richiesta51, ptfO, ptfD, ptfF) && PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue()) {
			// The error is raised only when test 432 fails and ATTIVA_TEST432_POST_PICKING is
			// enabled.
			GestoreErroriAbstract.getInstance().generaEccezione("13");
		}
		// Check adeguatezza del portafoglio
		double cna = richiesta51.getCashNonAllocato();
		// The unallocated cash enters the suitability test as a fictitious-ISIN position: zero in
		// the original portfolio, and cna in the final and delta portfolios.
		String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
		SaldoSuitability so = new SaldoSuitability();
		so.setCodice(codiceTitoloTest);
		so.setCtv(0);
		so.setValoreRichiesta(0);
		so.setQuantita(0);
		so.trovaTitolo();
		ptfO.add(so);
		SaldoSuitability sf = new SaldoSuitability();
		sf.setCodice(codiceTitoloTest);
		sf.setCtv(cna);
		sf.setValoreRichiesta(cna);
		sf.setQuantita(cna);
		sf.trovaTitolo();
		ptfF.add(sf);
		SaldoSuitability sd = new SaldoSuitability();
		sd.setCodice(codiceTitoloTest);
		sd.setCtv(cna);
		sd.setValoreRichiesta(cna);
		sd.setQuantita(cna);
		sd.trovaTitolo();
		ptfD.add(sd);
		// When suitability fails, the portfolios are restored and false is returned, so execute
		// skips the measures and does not set the OK outcome.
		if (!richiesta51.isPtfFmod() && !inspS(richiesta51, ptfO, ptfD, ptfF, true)) {
			// Togliere il cash
			ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
			ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
			ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
			return false;
		}
		// Both branches drop the last saldo of each portfolio before returning, undoing the
		// fictitious-cash additions.
		ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
		ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
		ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
		return true;
	}
}
