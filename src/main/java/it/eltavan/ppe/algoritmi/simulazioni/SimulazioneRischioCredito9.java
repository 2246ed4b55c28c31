/*
 * Computes, for each selectable security in a request, the largest amount that can be added
 * without pushing the portfolio's one-year unexpected loss (UL) above the client's credit-risk
 * threshold. The per-security loop in eseguiSimulazione first handles the cheap cases: no
 * selection info, exclusion, black list, no ISR coverage, minimum lot too large, or no
 * counterparty exposure. For exposed securities it writes the portfolio's issuer-level UL as a
 * quadratic in the fraction x of the free investable amount: A·x² + B·x + C = 0, using an issuer
 * default-correlation matrix. It takes the larger root, clamped to [0,1], as the allocable share.
 * The issuer lookups are cached in instance maps keyed by a portfolio key. Those caches must be
 * filled, through getNumeroEmittentiPerPtfTest and determinaEmittentiPerPtfMap, before the UL
 * vectors are built.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.EmittenteISR;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.TitoloISR;
import eltavan.riskEngine.isr.supplier.CalcolatoreIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.StringComparator;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCredito9;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione per rischio di controparte basato su concetto di rientro al di sotto della soglia di rischio credito.
 * 
 */
public class SimulazioneRischioCredito9 extends SimulazioneRichioCreditoAbstract implements SimulazioneI {
    private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito9.class);
    /**
     * Accumulates issuer id to security codes over every portfolio examined by this instance, and
     * is never cleared between calls.
     */
    private Map<String, List<String>> emittenti2TitoliGlobaleMap = new HashMap<>();
    /**
     * Reverse of the global issuer map: a security code is recorded once, against the first issuer
     * id seen for it, so the issuer list never gets duplicates.
     */
    private Map<String, String> titoli2EmittentiGlobaleMap = new HashMap<>();
    /**
     * Per portfolio key (see getPtfKey), issuer id to the portfolio's security codes, rebuilt by
     * every call to getNumeroEmittentiPerPtfTest.
     */
    private Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<>();
    /**
     * Per portfolio key, the issuers in the order used as vector and matrix indices, filled by
     * determinaEmittentiPerPtfMap.
     */
    private Map<String, EmittenteISR[]> emittentiPerPtfMap = new HashMap<>();
    /**
     * Outcome code: 2 until some security reaches the threshold comparison, then 0 or 1 as set in
     * the main loop.
     */
    private int esito = -1;

    public static final String codice = "SIM_RISCHIO_CRT_9";

    /**
     * Builds a map from security code to a cloned TitoloMassimoAllocabile whose ctvMassimo holds
     * the allocable amount, after the risk margin and lot rounding. Securities with no entry in
     * the selectable-info map are left out of the result entirely. Excluded, black-listed,
     * uncovered and not-reachable ones get 0, and those with no counterparty exposure get the
     * whole free amount. Exposed securities get the clamped root of the UL quadratic times the
     * free amount.
     */
    @Override
    @SuppressWarnings({ "unchecked" })
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException {
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        // determinare se migliorativa abilitata o meno per tipo rete
        boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(
                richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RCMIGL_9")
                .isMigliorativoAbilitato();
        // Reset per call, so each simulation reports its own outcome.
        setEsito(2);
        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            // The domain objects are cloned so that writing ctvMassimo does not alter the
            // request's list.
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54
                    .getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            // No selection info means none of the codes below can be resolved, so the security is
            // omitted from the output rather than given 0.
            if (infoTitoloSelezionabile == null) {
                continue;
            }
            String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
            String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            String codiceTitolo = codiceCompleto;
            String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
            String codAggr = infoTitoloSelezionabile.getCodAggr();
            String codCheckEsposizioneRischioCredito = codiceIsin;
            // When an aggregating code applies, both the ISR coverage and exposure checks and the
            // issuer lookups use that code instead of the ISIN.
            if (ControlloRischioCredito9.utilizzaCodiceAggregante(codAggr)) {
                codCheckEsposizioneRischioCredito = codAggr;
                SaldoSuitability aggreganteDaTestare = new SaldoSuitability();
                aggreganteDaTestare.setCodice(codAggr);
                codiceTitolo = aggreganteDaTestare.getCodiceCompleto();
            }
            InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
            // Missing critical info is treated the same as a black-listed security.
            boolean blkLst = (ic == null || ic.isTitoloInBlackList());
            double ctvMaxTitolo = 0D;
            // A code with no ISR record has no UL data, so its maximum stays 0.
            boolean coperto = GestoreIsr.getInstance().getTitoloIsr(codCheckEsposizioneRischioCredito) != null;
            if (!coperto) {
                logger.debug("max inv per " + codiceTitolo + " = 0" + " per non copertura ISR");
            }
            if (!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst
                    && coperto) {
                double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
                // If even one minimum lot exceeds the additional investable amount, nothing can be
                // bought and the maximum stays 0.
                if (lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo()) {
                    // logica per il calcolo del ctvmax del singolo titolo
                    double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
                    
                    // Securities without active counterparty risk add no credit UL, so the whole
                    // free amount is allowed.
                    if (!isTitoloEspostoRischioCredito(codCheckEsposizioneRischioCredito)) {
                        ctvMaxTitolo = importoInvestibileLibero;                
                    } else {
                        PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice,
                                codiceCompleto);
                        try {
                            // The clone keeps the fictitious holding out of the request's own test
                            // portfolio.
                            PtfIsr ptfTestPerMisure = (PtfIsr) ptfTest.clone();
                            // creare un titolo fittizio e aggiungerlo al ptf per il calcolo percentuale UL
                            double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);
                            double vr = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(),
                                    ctvTitoloFittizio, 0D);
                            SaldoSuitability saldoTitoloFittizio = new SaldoSuitability(
                                    PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0D, vr, null, null);
                            ptfTestPerMisure.add(saldoTitoloFittizio);
                            PtfIsr ptfTestPerMisureAggregato = ControlloRischioCredito9.getPtfAggregato(ptfTestPerMisure
                                    .getSaldi());
                            ptfTestPerMisureAggregato.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(),
                                    GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
                            double ul1y_perc = ptfTestPerMisureAggregato.getMisureIsrAggregazione().getUl1y_perc();
                            logger.debug("ul1y_perc ptf test: " + ul1y_perc);
                            double sogliaRischioCreditoCliente = getSogliaRischioCredito(richiesta54);
                            // The move counts as "migliorativa" when the test portfolio already
                            // exceeds the client threshold. Such cases are evaluated only if the
                            // bank network enables RCMIGL_9; otherwise the maximum stays 0.
                            boolean migliorativa = ul1y_perc > (sogliaRischioCreditoCliente);
                            if (!migliorativa || (migliorativa && migliorativaAbilitata)) {
                                // The local esito shadows the field. Once any security sets 0,
                                // later ones keep 0. The value 1 survives only while every
                                // evaluated security is migliorativa.
                                int esito = (migliorativa && getEsito() != 0) ? 1 : 0;
                                setEsito(esito);
                                // getDelta must run before the other terms because it fills
                                // emittentiPerPtfMap for this portfolio key.
                                double delta = getDelta(richiesta54, ptfTestPerMisureAggregato, codiceTitolo,
                                        migliorativa);
                                // A zero discriminant with zero UL for the tested security means
                                // buying it adds no UL, so the whole free amount is allowed. A
                                // negative discriminant, or zero with nonzero UL, leaves 0.
                                if (delta == 0
                                        && determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo) == 0) {
                                    ctvMaxTitolo = importoInvestibileLibero;
                                } else if (delta > 0) {
                                    double secondaSoluzione = getSecondaSoluzione(richiesta54,
                                            ptfTestPerMisureAggregato, codiceTitolo, migliorativa);
                                    // Example: A=4, B=4, C=-3 give delta 64 and root (-4+8)/8 =
                                    // 0.5, so 10000 free yields 5000. Roots outside [0,1] are
                                    // clamped first.
                                    double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione, 1), 0);
                                    ctvMaxTitolo = Math.min(importoInvestibileLibero * maxAllocabilePerc,
                                            importoInvestibileLibero);
                                } // else "delta negativo"
                            }
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                titolo.setCtvMassimo(ctvMaxTitolo);
            }
            // applica il margine di investibile per rischio controparte
            ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue() * ctvMaxTitolo;
            // Adjusts the amount so it respects the security's minimum lots before it is stored.
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
            double ctvMantengoPerRisposta = 0;

            titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
            logger.debug("SIM_RISCHIO_CRT_9 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
            // Keyed by titolo.getCodice(), so a later domain entry with the same code replaces an
            // earlier one.
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
        }

        return titoloMassimoAllocabileMap;
    }

    /**
     * Client threshold from the tolerance profile of the request's MiFID risk level, stored as a
     * percentage: SogliaRC 5 becomes 0.05.
     */
    @Override
    protected double getSogliaRischioCredito(Richiesta54 richiesta54) {
        return GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())
                .getProfiloTolleranza(richiesta54.getParametriMifid().getRischio()).getSogliaRC() / 100.0;
    }

    /**
     * Same value as the codice constant.
     */
    @Override
    public String getCodice() {
        return "SIM_RISCHIO_CRT_9";
    }

    /**
     * Callers reach this only after the coverage check has found an ISR record for the code.
     */
    private boolean isTitoloEspostoRischioCredito(String codiceTitolo) {
        return GestoreIsr.getInstance().getTitoloIsr(codiceTitolo).getIsAttivoRischioControparte() == 1;
    }

    /**
     * Larger root of A·x² + B·x + C = 0. x is the fraction of the free amount that brings the
     * portfolio UL exactly to the allowed level. Delta is recomputed here, which also refreshes
     * the issuer caches.
     */
    private double getSecondaSoluzione(Richiesta54 richiesta, PtfIsr ptfTest, String codiceTitoloTest,
            boolean migliorativa) {
        return (-getTermineB(richiesta, ptfTest, codiceTitoloTest) + Math.sqrt(getDelta(richiesta, ptfTest,
                codiceTitoloTest, migliorativa)))
                / (2D * getTermineA(richiesta, ptfTest, codiceTitoloTest));
    }

    /**
     * Discriminant B² − 4AC. Refreshing the issuer order first keeps the UL vectors and
     * correlation matrix indexed consistently for this portfolio key.
     */
    private double getDelta(Richiesta54 richiesta, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {
        // emittenti del ptf test
        determinaEmittentiPerPtfMap(ptfTest);
        return (Math.pow(getTermineB(richiesta, ptfTest, codiceTitoloTest), 2D) - 4D
                * getTermineA(richiesta, ptfTest, codiceTitoloTest)
                * getTermineC(richiesta, ptfTest, codiceTitoloTest, migliorativa));
    }

    /**
     * C = sᵀ·R·s − (threshold × investable amount)², where s is the issuer UL vector of the
     * current holdings and R is the default-correlation matrix. A negative C means the current
     * holdings are below the allowed UL.
     */
    private double getTermineC(Richiesta54 richiesta, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {
        double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta, ptfTest);
        // Jama's (double[], rows) constructor builds an n×1 column vector, so transpose·R·vector
        // yields a 1×1 matrix.
        Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
        Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));

        Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(
                ulAssolutaParteSelezionataM);
        return (result.get(0, 0) - Math.pow(getSogliaRischioCreditoUL(richiesta, migliorativa), 2D)
                * Math.pow(richiesta.getParametriPicking().getImportoInvestibile(), 2D));
    }

    /**
     * B = 2·sᵀ·R·u: the cross term between the holdings' UL vector s and the tested security's UL
     * vector u.
     */
    private double getTermineB(Richiesta54 richiesta, PtfIsr ptfTest, String codiceTitoloTest) {

        double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta, ptfTest);
        Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
        double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta, ptfTest, codiceTitoloTest);
        Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
        Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
        Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(
                ulAssolutaTitoloTestM);
        return 2D * result.get(0, 0);
    }

    /**
     * A = uᵀ·R·u: the UL of the tested security alone, counting only its own issuer's diagonal
     * entry of 1 because u has a single nonzero element.
     */
    private double getTermineA(Richiesta54 richiesta, PtfIsr ptfTest, String codiceTitoloTest) {
        // definisco vettore ul assoluta titolo test
        double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta, ptfTest, codiceTitoloTest);
        Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
        Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
        Matrix termineA = ulAssolutaTitoloTestM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
        return termineA.get(0, 0);
    }

    /**
     * For a migliorativa move the allowed UL percentage is the old portfolio's current one instead
     * of the client threshold. The target then becomes not worsening the existing position. The
     * old portfolio's measures are recomputed on every call.
     */
    private double getSogliaRischioCreditoUL(Richiesta54 richiesta, boolean migliorativa) {

        double ul1y_perc = getSogliaRischioCredito(richiesta);
        if (migliorativa) {
            PtfIsr ptfOld = richiesta.getPtfOld();
            ptfOld.calcolaTutteMisureIsr(richiesta.getParametriCalcolo(), GestoreIsr.getInstance()
                    .getTipologiaRaggruppamentoDefault());
            ul1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
            logger.debug("ul1y_perc ptf old: " + ul1y_perc);
        }
        return ul1y_perc;
    }

    /**
     * Concatenates the holdings' complete codes after sorting, so the same set of holdings gives
     * the same key whatever their order in the portfolio.
     */
    private String getPtfKey(PtfIsr ptfTest) {
        List<String> listaCodiciTitoli = new ArrayList<String>();
        for (Object saldoObj : ptfTest.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            String codiceCompleto = saldo.getCodiceCompleto();
            listaCodiciTitoli.add(codiceCompleto);
        }
        Collections.sort(listaCodiciTitoli, new StringComparator());
        String key = new String();
        for (String codice : listaCodiciTitoli) {
            key += codice;
        }

        return key;
    }

    /**
     * Vector of length equal to the issuer count. The tested security's UL sits at its issuer's
     * index and every other index is 0. Returns null unless the cached issuer array exists and
     * matches the current issuer count.
     */
    private double[] getULassolutaTitoloTest(Richiesta54 richiesta, PtfIsr ptfTest, String codiceTitoloTest) {
        String codicePtfTest = getPtfKey(ptfTest);
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        // The issuer-count call also rebuilds ptfTest2EmittentiTitoliMap for this key, so the
        // length comparison checks that the cached issuer array still fits it.
        if (!(codiceTitoloTest == null || codicePtfTest == null || emittentiPerPtfMap.get(codicePtfTest) == null || (numeroEmittentiPerPtfTest <= 0 || numeroEmittentiPerPtfTest != emittentiPerPtfMap
                .get(codicePtfTest).length))) {
            double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];
            EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
            for (int i = 0; i < ulAssolutaTitoloTest.length; i++) {
                if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codiceTitoloTest).getIdEmittente())) {
                    ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta, codiceTitoloTest);
                } else {
                    ulAssolutaTitoloTest[i] = 0;
                }
            }

            return ulAssolutaTitoloTest;

        }
        return null;
    }

    /**
     * UL amount of the tested security if the whole free amount were put in it: e.g. 10000 × 0.03
     * = 300, capped at the free amount. Returns 0 when there is no ISR record or the investable
     * amount is not positive.
     */
    private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta, String codiceTitoloTest) {
        double ulPerEmittente = 0D;
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
        TitoloISR titoloISR = null;
        titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if (titoloISR != null && richiesta.getParametriPicking().getImportoInvestibile() > 0) {
            double importoInvestibileLibero = richiesta.getImportoInvestibileLibero();
            titoloISR.calcolaMisureIsrTitolo(richiesta.getParametriCalcolo());
            ulPerEmittente = Math.min(importoInvestibileLibero, richiesta.getImportoInvestibileLibero()
                    * titoloISR.getMisureIsrTitolo().getUl1y_perc());
        }
        return ulPerEmittente;
    }

    /**
     * Sums, per issuer index, the UL amounts of every holding in the test portfolio. Holdings
     * whose issuer is not found add nothing. Same null conditions as getULassolutaTitoloTest.
     */
    private double[] getULassoluteParteSelezionata(Richiesta54 richiesta, PtfIsr ptfTest) {
        String codicePtfTest = getPtfKey(ptfTest);
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        if (!(codicePtfTest == null || emittentiPerPtfMap.get(codicePtfTest) == null
                || numeroEmittentiPerPtfTest <= 0 || numeroEmittentiPerPtfTest != emittentiPerPtfMap.get(codicePtfTest).length)) {
            double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];
            EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
            if (emittenteISR != null) {
                for (Object saldoObj : ptfTest.getSaldi()) {
                    SaldoSuitability saldo = (SaldoSuitability) saldoObj;
                    for (int i = 0; i < emittenteISR.length; i++) {
                        EmittenteISR emittenteISRtitolo = getEmittente(saldo.getCodiceCompleto());
                        if (emittenteISRtitolo != null
                                && emittenteISR[i].getIdEmittente().equalsIgnoreCase(
                                        emittenteISRtitolo.getIdEmittente())) {
                            ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(richiesta,
                                    saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
                            // Each holding belongs to one issuer, so the search stops at the first
                            // match.
                            break;
                        }
                    }

                }
                return ulAssoluteParteSelezionata;
            }

        }
        return null;
    }

    /**
     * UL amount of one holding: its value in the selected portfolio, looked up by its three codes,
     * times the security's ul1y_perc. Returns 0 without an ISR record.
     */
    private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta, String primoCodice,
            String secondoCodice, String codiceCompleto) {
        double ulAssoluta = 0D;
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
        TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if (titoloISR != null) {
            titoloISR.calcolaMisureIsrTitolo(richiesta.getParametriCalcolo());
            return GestoreTitoli.getInstance()
                    .getCtvInPtfCodiceCatalogoCompleto(richiesta.getPtfSelezionato(), primoCodice, secondoCodice,
                            codiceCompleto) * titoloISR.getMisureIsrTitolo().getUl1y_perc();
        }
        return ulAssoluta;
    }

    /**
     * Resolves the code to an ISIN and returns the ISR issuer, or null when the security has no
     * ISR record.
     */
    private EmittenteISR getEmittente(String codiceTitolo) {
        TitoloISR titoloISR = null;
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
        titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);

        if (titoloISR != null) {
            return titoloISR.getEmittente();
        }
        return null;
    }

    /**
     * Fixes the issuer order for a portfolio key by taking each issuer's first security and
     * resolving it. The issuer index follows the key iteration order of the per-portfolio map.
     * Nothing is stored when the counts disagree or the portfolio has no issuers.
     */
    private void determinaEmittentiPerPtfMap(PtfIsr ptfTest) {
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        if (numeroEmittentiPerPtfTest > 0) {
            EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
            String codicePtfTest = getPtfKey(ptfTest);
            if (!(codicePtfTest == null || ptfTest2EmittentiTitoliMap.get(codicePtfTest) == null)) {
                Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
                if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
                    int i = 0;
                    for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
                        if (i < emittentiPerPtf.length) {
                            String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
                            emittentiPerPtf[i] = getEmittente(codiceTitolo);
                        }
                        i++;
                    }
                    emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
                }
            }
        }
    }

    /**
     * Builds an n×n matrix with 1 on the diagonal and the pairwise issuer default correlation
     * ("F") elsewhere. Issuers are ordered by the same map iteration as
     * determinaEmittentiPerPtfMap. If the cached map is missing or its size differs, an all-zero
     * matrix is returned; with no issuers, null.
     */
    private double[][] getDefaultCorrelationMatrixPerPtfTest(PtfIsr ptfTest) {
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        if (numeroEmittentiPerPtfTest > 0) {
            EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
            double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
            String codicePtfTest = getPtfKey(ptfTest);
            if (!(codicePtfTest == null || ptfTest2EmittentiTitoliMap.get(codicePtfTest) == null)) {
                Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
                if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
                    int i = 0;
                    for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
                        if (i < emittentiPerPtf.length) {
                            String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
                            emittentiPerPtf[i] = getEmittente(codiceTitolo);
                        }
                        i++;
                    }
                    for (int j = 0; j < defaultCorrelationMatrix.length; j++) {
                        for (int k = 0; k < defaultCorrelationMatrix.length; k++) {
                            if (j == k) {
                                defaultCorrelationMatrix[j][k] = 1d;
                            } else {
                                defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(
                                        emittentiPerPtf[j], emittentiPerPtf[k], "F");
                            }
                        }
                    }
                }
            }
            return defaultCorrelationMatrix;
        }
        return null;
    }

    /**
     * Counts the distinct issuer ids among holdings with ISR data and a non-null issuer id,
     * skipping all other holdings. As a side effect it grows the two global maps and replaces the
     * per-portfolio issuer map under this portfolio's key.
     */
    private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest) {
        Map<String, List<String>> emittenti2TitoliPerPtfMap = new HashMap<String, List<String>>();
        for (Object saldoObj : ptfTest.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            String codiceCompleto = saldo.getCodiceCompleto();
            String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
            String codiceTitolo = codiceCompleto;
            TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
            if (titoloISR != null && titoloISR.getEmittente() != null
                    && titoloISR.getEmittente().getIdEmittente() != null) {
                String idEmittente = titoloISR.getEmittente().getIdEmittente();
                List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get(idEmittente);
                if (listaTitoliPerEmittenteGlobale == null) {
                    listaTitoliPerEmittenteGlobale = new ArrayList<String>();
                }
                // A code already recorded globally is not added again, so repeated calls over the
                // same portfolio do not duplicate entries.
                if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)) {
                    listaTitoliPerEmittenteGlobale.add(codiceTitolo);
                    emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
                    titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
                }

                List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
                if (listaTitoliPerEmittentePerPtf == null) {
                    listaTitoliPerEmittentePerPtf = new ArrayList<String>();
                }
                // Within one portfolio the list keeps every holding, so a code held twice appears
                // twice.
                listaTitoliPerEmittentePerPtf.add(codiceTitolo);
                emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
            }
        }
        String ptfKey = getPtfKey(ptfTest);
        if (ptfKey != null) {
            ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
        }
        return emittenti2TitoliPerPtfMap.size();
    }

    /**
     * Returns the field itself, so changes made by the caller affect later simulations on this
     * instance.
     */
    public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
        return emittenti2TitoliGlobaleMap;
    }

    /**
     * Replacing the map swaps out the accumulated global issuer data; titoli2EmittentiGlobaleMap
     * should be kept consistent with it.
     */
    public void setEmittenti2TitoliGlobaleMap(Map<String, List<String>> emittenti2TitoliGlobaleMap) {
        this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
    }

    public void setTitoli2EmittentiGlobaleMap(Map<String, String> titoli2EmittentiGlobaleMap) {
        this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
    }

    public Map<String, String> getTitoli2EmittentiGlobaleMap() {
        return titoli2EmittentiGlobaleMap;
    }

    /**
     * The next call to getNumeroEmittentiPerPtfTest overwrites this portfolio's entry anyway.
     */
    public void setPtfTest2EmittentiTitoliMap(
            Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap) {
        this.ptfTest2EmittentiTitoliMap = ptfTest2EmittentiTitoliMap;
    }

    public Map<String, Map<String, List<String>>> getPtfTest2EmittentiTitoliMap() {
        return ptfTest2EmittentiTitoliMap;
    }

    /**
     * Arrays placed here are used only if their length matches the issuer count recomputed for the
     * same key.
     */
    public void setEmittentiPerPtfMap(Map<String, EmittenteISR[]> emittentiPerPtfMap) {
        this.emittentiPerPtfMap = emittentiPerPtfMap;
    }

    public Map<String, EmittenteISR[]> getEmittentiPerPtfMap() {
        return emittentiPerPtfMap;
    }

    public void setEsito(int esito) {
        this.esito = esito;
    }

    /**
     * 2 if no security reached the threshold comparison in the last run; 1 if every evaluated one
     * was migliorativa; otherwise 0.
     */
    @Override
    public int getEsito() {
        return esito;
    }
}
