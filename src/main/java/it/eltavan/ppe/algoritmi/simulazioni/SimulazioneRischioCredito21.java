/*
 * Computes, for each security in the request's domain, the largest amount that can be allocated to
 * it without the portfolio's one-year unexpected loss (ul1y) from credit risk going above the
 * client threshold, and returns these amounts keyed by security code. eseguiSimulazione drives the
 * work. It first drops excluded, blacklisted and unexposed securities, then builds a test
 * portfolio and a simulation copy in which the candidate holds importoInvestibileLibero. It then
 * solves a·x²+b·x+c ≤ 0, with terms built from per-issuer UL vectors and an issuer
 * default-correlation matrix. Issuer bookkeeping lives in instance maps keyed by a string built
 * from a portfolio's sorted codes; determinaEmittentiPerPtfMap must run on the test portfolio
 * before the term methods can find its issuer array.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.pickingEngine.supplier.DatiOttimizzazione;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCredito21;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioCredito21 extends SimulazioneRichioCreditoAbstract implements
        SimulazioneI {
    
    private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito21.class);
    
    /**
     * Issuer id → codes of every security seen with that issuer, accumulated across all portfolios
     * examined by this instance; a code is appended only the first time it is met, using
     * titoli2EmittentiGlobaleMap as the seen-set.
     */
    private Map<String,List<String>> emittenti2TitoliGlobaleMap = new HashMap<String, List<String>>();
    /**
     * Security code → issuer id; doubles as the "already seen" check for
     * emittenti2TitoliGlobaleMap, so both maps only grow and are not cleared in this class.
     */
    private Map<String,String> titoli2EmittentiGlobaleMap = new HashMap<String, String>();
    /**
     * Portfolio key from getPtfKey → (issuer id → codes in that portfolio, duplicates kept); the
     * entry is replaced with a freshly built map every time getNumeroEmittentiPerPtfTest runs on a
     * portfolio with that key.
     */
    private Map<String,Map<String,List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<String,Map<String,List<String>>>();
    /**
     * Portfolio key → issuers in the order that gives each issuer its index in the UL vectors;
     * written only by determinaEmittentiPerPtfMap and read by the two UL-vector builders, which
     * return null when the issuer count no longer matches this array's length.
     */
    private Map<String,EmittenteISR[]> emittentiPerPtfMap = new HashMap<String, EmittenteISR[]>();
    
    /**
     * The result holds one entry per domain security that has an InfoTitoloSelezionabile, keyed by
     * getCodice(); securities without one are skipped entirely, and a repeated code replaces the
     * earlier entry.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String,? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException {
        
        Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String,TitoloMassimoAllocabile>();
        
        // The message must carry a Richiesta54; any other request type fails this cast with
        // ClassCastException.
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        
        // Whether the RCMIGL_21 control of the request's bank network allows the "improving" path,
        // used only when the test portfolio is already above the client threshold.
        boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RCMIGL_21").isMigliorativoAbilitato();
        
        // esito starts at 2 and is overwritten only when a security reaches the quadratic
        // analysis, so 2 means no security was analysed in this run.
        setEsito(2);
        
        // Client expected-loss threshold as a fraction (see getSogliaRischioCredito).
        double sogliaRischioCreditoClienteEl = getSogliaRischioCredito(richiesta54);
        
        logger.debug("el richiesta: " + sogliaRischioCreditoClienteEl);
        
        // Converts the EL threshold into a UL threshold: at or above SOGLIA_EL_RC the fixed
        // UL_DEFAULT_RC is used, otherwise DatiOttimizzazione.EL2UL maps the EL value.
        double sogliaRischioCreditoClienteUl = sogliaRischioCreditoClienteEl >= PPEVariablesI.SOGLIA_EL_RC.doubleValue() ? PPEVariablesI.UL_DEFAULT_RC.doubleValue() : DatiOttimizzazione.EL2UL(sogliaRischioCreditoClienteEl);
        
        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            
            if (infoTitoloSelezionabile == null) continue;
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            
            String codiceTitolo = codiceCompleto;
            String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
            
            InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
            // A missing InfoCritiche is handled like a blacklisted security, giving a zero
            // maximum.
            boolean blkLst = (ic == null || ic.isTitoloInBlackList());
            
            // Stays 0 on every path that does not assign it, e.g. when the minimum lot exceeds the
            // additional investable amount.
            double ctvMaxTitolo = 0;
            
            // Escluso da analisi rischio credito
            if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
                
                // The 0 set here is superseded by the rounded value written at the end of the
                // loop.
                titolo.setCtvMassimo(ctvMaxTitolo);
                
            } else {
                
                double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
                
                // Credit analysis is attempted only when at least one minimum lot fits into
                // importoInvestibileAggiuntivo; otherwise the maximum remains 0.
                if (lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo()) {
                    
                    double iil = richiesta54.getImportoInvestibileLibero();
                    
                    // Non è necessario svolgere l'analisi nel caso questo sia un titolo non esposto a rischio credito
                    if (!isTitoloEspostoRischioCredito(codiceIsin) || richiesta54.isAppropriatezza()) {
                        
                        logger.debug("Titolo non esposto a rischio credito: " + codiceCompleto);
                        ctvMaxTitolo = iil;
                        
                    } else {
                        
                        // Per-security caches keyed by code, created anew for each security, so a,
                        // b, c and delta are computed once per security even though the roots and
                        // the vertex ask for them again.
                        Map<String,Double> termA = new HashMap<String,Double>();
                        Map<String,Double> termB = new HashMap<String,Double>();
                        Map<String,Double> termC = new HashMap<String,Double>();
                        Map<String,Double> termDelta = new HashMap<String,Double>();
                        
                        // FIDT applies only when catalogue parameters exist and are
                        // ParametriCatalogo21 flagged as FIDT.
                        boolean isFIDT = infoTitoloSelezionabile.getPc() != null && ((ParametriCatalogo21)infoTitoloSelezionabile.getPc()).isFIDT();
                        
                        // Test portfolio for this security's saldo, reduced by
                        // ControlloRischioCredito21.determinaPtfRC to the part relevant to credit
                        // risk.
                        PtfIsr ptfTestPerMisure = determinaPtfRC(richiesta54.getPtfTestDaPtfSelezionato12RC(infoTitoloSelezionabile.getSaldo()));
                        
                        // Measures must be computed before getMisureIsrAggregazione is read on the
                        // next line.
                        ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
                        double ul1y_perc = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();
                        
                        // Must run before determinaEmittentiPerPtfMap, because issuer lookups
                        // resolve a code through the c2cMap this call fills.
                        detCod(richiesta54, ptfTestPerMisure);
                        
                        // Registers the issuer array under the test portfolio's key; the
                        // simulation portfolio is a clone whose saldi have the same codes, so it
                        // produces the same key and the term methods find this array.
                        determinaEmittentiPerPtfMap(richiesta54, ptfTestPerMisure);
                        
                        // Value of the old portfolio restricted to securities with an ISR record.
                        double ctvPtfOldDec = GestorePortafogliSE.getCtvPtf(getPtfRisk(richiesta54.getPtfOld()));
                        
                        logger.debug("Test su titolo: " + codiceCompleto);
                        stampaPtf(ptfTestPerMisure);
                        
                        logger.debug("ul1y_perc ptf test: " + ul1y_perc);
                        // "Migliorativa" means the test portfolio already exceeds the client UL
                        // threshold; the check then becomes "do not get worse than the old
                        // portfolio".
                        boolean migliorativa = ul1y_perc > sogliaRischioCreditoClienteUl;
                        
                        // Verifico che la ul1y del titolo sia inferiore alla soglia richiesta
                        boolean titOk = false;
                        // titOk stays false when the security has no ISR record, which blocks the
                        // improving path at the guard below.
                        TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
                        if (titoloISR != null) {
                            titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
                            // The security on its own must not exceed the client UL threshold for
                            // the improving path to be analysed.
                            titOk = titoloISR.getMisureIsrTitolo().getUl1y_perc() <= sogliaRischioCreditoClienteUl;
                            logger.debug("ul1y titolo test: " + titoloISR.getMisureIsrTitolo().getUl1y_perc());
                        }
                        
                        // Improving case: the threshold becomes the old portfolio's current
                        // ul1y_perc; otherwise it is the client UL threshold.
                        double soglia2check = migliorativa ? getSogliaRischioCreditoULmigl(richiesta54) : sogliaRischioCreditoClienteUl;
                        logger.debug("soglia RC in UL: " + soglia2check);
                        
                        Double x1 = null;
                        Double x2 = null;
                        
                        // For FIDT the quadratic is solved on the fictitious INTERNO_FIDT2
                        // position rather than on the security itself.
                        if (isFIDT) codiceTitolo = GestoreTitoli.getCodiceCompleto(SEVariablesI.INTERNO_FIDT2.getValue());
                        
                        // Copy of the test portfolio in which the analysed position holds iil (or
                        // the FIDT split), so the test UL vector is the one at full iil and x is a
                        // fraction of iil.
                        PtfIsr ptfSimulazione = calcolaPtfSimulazione(ptfTestPerMisure, codiceTitolo, infoTitoloSelezionabile.getLottoMinimoPerSimulazioni(), isFIDT, iil);
                        
                        logger.debug("Ptf per simulazione:");
                        stampaPtf(ptfSimulazione);
                        
                        // Nella versione della migliorativa non valutata non ricado in verifica, quindi ctvMassimo è a zero perchè non si osserva miglioramento
                        if (!migliorativa || (migliorativa && migliorativaAbilitata && titOk)) {
                            
                            // esito becomes 0 as soon as one analysed security is not migliorativa
                            // and stays 0 afterwards; it is 1 only if every analysed security so
                            // far was migliorativa. Example: 2 → migliorativa gives 1 →
                            // non-migliorativa gives 0 → migliorativa keeps 0.
                            int esito = (migliorativa && getEsito() != 0) ? 1 : 0;
                            setEsito(esito);
                            
                            // With s the UL vector of the selected part, u the UL vector of the
                            // test position at full iil and R the correlation matrix,
                            // (s+x·u)ᵀR(s+x·u) − (soglia·ii)² expands to a·x²+b·x+c, with a=uᵀRu,
                            // b=2·sᵀRu and c=sᵀRs−(soglia·ii)².
                            double a = getTermineA(richiesta54, ptfSimulazione, codiceTitolo, soglia2check, ctvPtfOldDec, isFIDT, termA, iil);
                            logger.debug("Termine a per " + codiceTitolo + ": " + a);
                            
                            double b = getTermineB(richiesta54, ptfSimulazione, codiceTitolo, soglia2check, ctvPtfOldDec, isFIDT, termB, iil);
                            logger.debug("Termine b per " + codiceTitolo + ": " + b);
                            
                            double c = getTermineC(richiesta54, ptfSimulazione, codiceTitolo, soglia2check, ctvPtfOldDec, isFIDT, termC);
                            logger.debug("Termine c per " + codiceTitolo + ": " + c);
                            
                            // Roots of the quadratic; getDelta clamps the discriminant at 0, so
                            // the square root never produces NaN from a negative value.
                            x1 = getPrimaSoluzione(richiesta54, ptfSimulazione, codiceTitolo, soglia2check, ctvPtfOldDec, isFIDT, termA, termB, termC, termDelta, iil);
                            logger.debug("x1 per " + codiceTitolo + ": " + x1);
                            
                            x2 = getSecondaSoluzione(richiesta54, ptfSimulazione, codiceTitolo, soglia2check, ctvPtfOldDec, isFIDT, termA, termB, termC, termDelta, iil);
                            logger.debug("x2 per " + codiceTitolo + ": " + x2);
                            
                            // f is the extreme value of the parabola, NaN when a is 0.
                            double f = determinaVerticeParabola(richiesta54, codiceTitolo, ptfSimulazione, soglia2check, ctvPtfOldDec, isFIDT, termA, termB, termC, iil);
                            logger.debug("vert. parab. per " + codiceTitolo + ": " + f);
                            
                            // For a<0 the formula gives the "first" root as the larger one, so the
                            // roots are ordered here before calcolaCtvMax, which expects x1 ≤ x2.
                            boolean cond = x1 <= x2;
                            double x1_min = cond ? x1 : x2;
                            
                            // For FIDT only the uncovered fictitious position is scaled by x, not
                            // the whole iil.
                            double ctvDiscussione = isFIDT ? getCtvNoFDIT(ptfSimulazione) : iil;
                            
                            double x2_max = cond ? x2 : x1;
                            ctvMaxTitolo =  calcolaCtvMax(ctvDiscussione, a, b, c, x1_min, x2_max, f);
                        }
                        
                        // For FIDT the covered part, capped by both iil and the available
                        // franchigia, is added on top of the quadratic result.
                        ctvMaxTitolo = isFIDT ? ctvMaxTitolo + Math.min(iil, richiesta54.getFranchigiaDisponibile().doubleValue()) : ctvMaxTitolo;
                        
                        logger.debug("ctvMassimo non arrotondato: " + ctvMaxTitolo);
                        
                        // x1 and x2 are still null when the analysis branch was skipped; a NaN
                        // root makes x NaN, and then neither adjustment below applies.
                        double x = (x1 == null || x2 == null) ? 0 : Math.min(x1,x2);
                        
                        // A positive result smaller than the amount at the first root is
                        // discarded. Example: iil=1000, x=0.4, ctvMax=300 → 300 < 400 → 0.
                        if (x > 0 && ctvMaxTitolo < x*iil && ctvMaxTitolo > 0) {
                            ctvMaxTitolo = 0.0;
                        }
                        // When the smaller root lies in (0,1], a positive result is replaced by
                        // that fraction of iil. Example: iil=1000, x=0.4, ctvMax=1000 → 400.
                        if (x > 0 && x <= 1 && ctvMaxTitolo > 0) {
                            ctvMaxTitolo = x*iil;
                        }
                    }
                }
            }
            
            // The final amount is adjusted to respect minimum lots through the security's own
            // rounding method.
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
            
            //Se il titolo è tra quelli da mantenere, aggiorno il ctv e lo metto nella lista altrimenti si arrotonda l'importo massimo ammissibile
            double ctvMantengoPerRisposta = 0.0;
            // ctvMantengoPerRisposta is always 0 here, so the stored maximum equals the rounded
            // amount.
            titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
            logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
            
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
        }
        return titoloMassimoAllocabileMap;
    }
    
    /**
     * Value currently held in the given portfolio on the fictitious INTERNO_FIDT2 code.
     */
    private double getCtvNoFDIT(PtfIsr ptf) {
        String codiceNoFDIT = GestoreTitoli.getCodiceCompleto(SEVariablesI.INTERNO_FIDT2.getValue());
        return GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptf,"","", codiceNoFDIT);
    }
    
    /**
     * Returns a clone of the test portfolio with the analysed position's value set and its derived
     * values recomputed; the test portfolio itself is left as it was.
     */
    private PtfIsr calcolaPtfSimulazione(PtfIsr ptfTestPerMisure, String codiceTitoloTest, double lm, boolean isFIDT, double iil) {
        
        PtfIsr ptfSimulazione = new PtfIsr();
        
        if (isFIDT) {
            
            String codiceNoFDIT = GestoreTitoli.getCodiceCompleto(SEVariablesI.INTERNO_FIDT2.getValue());
            String codiceSiFDIT = GestoreTitoli.getCodiceCompleto(SEVariablesI.INTERNO_FIDT1.getValue());
            
            // Amount already held on the covered FIDT position, needed to split iil between the
            // two fictitious positions.
            double ctvSiFDITTitolo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfTestPerMisure,"","", codiceSiFDIT);
            // leva capiente su fidt no
            // per fittizio non fidt metto la differenza tra l'ammontare uguale a iil e quello già detenuto su fidt, ma di capienza 100000
            double ctvNoFDI = Math.max(0,iil+ctvSiFDITTitolo-lm-100000);
            // per fittizio fidt metto il totale loscol e il nuovo ammontare detenuto in si fidt
            double ctvSiFDT = Math.min(100000,ctvSiFDITTitolo + iil);
            
            // Example: held 30000, iil=90000, lm=1000 → uncovered = max(0,
            // 90000+30000−1000−100000) = 19000, covered = min(100000, 120000) = 100000.
            try {
                ptfSimulazione = (PtfIsr)ptfTestPerMisure.clone();
                
                SaldoSuitability sNOFDIT = GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(codiceNoFDIT,ptfSimulazione.getSaldi());
                sNOFDIT.setCtv(ctvNoFDI);
                double vr = GestorePPEUtils.getValoreRichiesta(codiceNoFDIT, ctvNoFDI, 0);
                sNOFDIT.setValoreRichiesta(vr);
                // calcolaValori runs after ctv and valoreRichiesta are set so that the saldo's
                // derived values reflect the new amount.
                sNOFDIT.calcolaValori();
                
                SaldoSuitability sSIFDIT = GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(codiceSiFDIT,ptfSimulazione.getSaldi());
                sSIFDIT.setCtv(ctvSiFDT);
                vr = GestorePPEUtils.getValoreRichiesta(codiceSiFDIT, ctvSiFDT, 0);
                sSIFDIT.setValoreRichiesta(vr);
                sSIFDIT.calcolaValori();
                
            } catch (CloneNotSupportedException e) {
                NullLogger.getLogger("").debug(e);
            }
        } else {
            
            try {
                // Non-FIDT: the test security's saldo is set to the full iil.
                ptfSimulazione = (PtfIsr)ptfTestPerMisure.clone();
                SaldoSuitability saldoTest = GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(codiceTitoloTest,ptfSimulazione.getSaldi());
                saldoTest.setCtv(iil);
                
                double vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloTest, iil, 0);
                saldoTest.setValoreRichiesta(vr);
                saldoTest.calcolaValori();
                
            } catch (CloneNotSupportedException e) {
                NullLogger.getLogger("").debug(e);
            }
        }
        
        return ptfSimulazione;
    }
    
    /**
     * Prints each saldo's code and values at debug level; returns at once when debug is off to
     * avoid building the strings.
     */
    private void stampaPtf(PtfIsr ptf) {
        if (!logger.isDebugEnabled()) return;
        
        Iterator<Saldo> iterator = ptf.getSaldi().iterator();
        while (iterator.hasNext()) {
            SaldoSuitability s = (SaldoSuitability)iterator.next();
            logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
        }
    }
    
    /**
     * Keeps only the saldi whose ISIN, resolved from the second code, has an ISR record; these
     * saldi are added to a new portfolio.
     */
    private PtfIsr getPtfRisk(PtfIsr ptf) {
        
        PtfIsr ptfRisk = new PtfIsr();
        
        Iterator<Saldo> iterator = ptf.getSaldi().iterator();
        
        while (iterator.hasNext()) {
            
            SaldoSuitability s = (SaldoSuitability)iterator.next();
            String codiceIsin = GestoreTitoli.getInstance().getIsin(s.getSecondoCodice());
            
            TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
            
            if (titoloISR != null) {
                ptfRisk.add(s);
            }
        }
        return ptfRisk;
    }
    
    /**
     * A new ControlloRischioCredito21 is created per call; the reduction logic is entirely that
     * class's.
     */
    private PtfIsr determinaPtfRC(PtfIsr ptf) {
        ControlloRischioCredito21 cr = new ControlloRischioCredito21();
        return cr.determinaPtfRC(ptf);
    }
    
    /**
     * Calcola l'ordinata del vertice della parabola ax^2+bx+c; se a=0 restituisce NaN.
     */
    private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew, PtfIsr ptfTest, double soglia, double ctvPtfOld, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, double iil) throws RiskEngineException {
        
        // Uses the same caches as the roots, so no term is recomputed. Example: a=1, b=−1, c=−0.75
        // → f = −0.75 − 1/4 = −1.
        double a = getTermineA(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termA, iil);
        
        double verticeParabola = Double.NaN;
        
        if (a != 0) {
            
            double b = getTermineB(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termB, iil);
            double c = getTermineC(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termC);
            
            // Ordinate of the vertex, c − b²/(4a): the minimum of the quadratic when a>0, the
            // maximum when a<0.
            verticeParabola = c - (Math.pow(b, 2) / (4*a));
        }
        
        return verticeParabola;
    }
    
    /*
     * Determina il ctv massimo in base al segno di a e alla posizione
     * delle radici x1 <= x2 della parabola ax^2+bx+c
     */
    
    private double calcolaCtvMax(double iil, double a, double b, double c, double x1, double x2, double f) {
        
        // iil here is the amount under discussion (the uncovered fictitious value for FIDT); the
        // result is a fraction of it between 0 and 1.
        double ctvMaxTitolo = 0;
        
        // Upward parabola: the constraint holds only between the roots.
        if (a > 0) {
            
            // Zero when the vertex is not below 0 (the constraint is never strictly met) or when
            // the sign test on x2, 1−x1 and x2−x1 is not positive.
            if (f >= 0 || x2*(1-x1)*(x2-x1) <= 0) {
                ctvMaxTitolo = 0;
            } else {
                // Example: a=1, b=−1, c=−0.75 → roots −0.5 and 1.5, f=−1, 1.5·1.5·2 = 4.5 > 0 →
                // min(1.5,1)·iil = iil.
                ctvMaxTitolo = Math.min(x2,1)*iil;
            }
            
        } else if (a == 0) {
            
            // Straight line b·x+c; the roots and f are not used in this branch.
            if ((b == 0 && c > 0) // termine noto > 0
                    || (b < 0 && -(c/b) >= 1) // (valcent radice) > 1
                    || (b > 0 && c >= 0)) { // derivata prima della retta >0
                ctvMaxTitolo = 0;
            } else if ((b <= 0 && c <= 0) // retta non crescente e termine noto <= 0
                    || (b < 0 && -c/b < 1)) {
                // Example: b=−2, c=1 → −c/b = 0.5 < 1 → the whole amount.
                ctvMaxTitolo = iil;
            } else {
                // Reached when b>0 and c<0. Example: b=2, c=−1 → −c/b = 0.5 → half of iil.
                ctvMaxTitolo = Math.min(-c/b,1)*iil; // solo soluzione minore
            }
            
        } else { // parabola con a < 0
            
            // Downward parabola with a double root: the whole amount.
            if (x1 == x2) {
                ctvMaxTitolo = iil;
            } else if (f < 0 || (x2-1)*(x1-1) > 0) { // x1,x2 dallo stesso lato di 1
                // Also the whole amount when the vertex is below 0 or when both roots lie on the
                // same side of 1.
                ctvMaxTitolo = iil;
            } else if (x1 <= 1 && x2 >= 1) {
                // Example: x1=0.3, x2=2 → max(0, 0.3)·iil = 0.3·iil; a negative x1 gives 0.
                ctvMaxTitolo = Math.max(0,Math.min(x1,1))*iil;
            } else {
                ctvMaxTitolo = Math.min(x2,1)*iil;
            }
        }
        
        return ctvMaxTitolo;
    }
    
    /**
     * Records code → second code in the request's c2cMap for every saldo; getEmittente is called
     * with values from this map, so it must be filled first.
     */
    private void detCod(Richiesta54 richiesta54, PtfIsr ptf) {
        
        Iterator iterator = ptf.getSaldi().iterator();
        while (iterator.hasNext()) {
            SaldoSuitability s = (SaldoSuitability)iterator.next();
            richiesta54.getC2cMap().put(s.getCodiceCompleto(), s.getSecondoCodice());
        }
    }
    
    @Override
    protected double getSogliaRischioCredito(Richiesta54 richiesta54) {
        // The threshold from ControlloRischioCredito21 is divided by 100, so 2.5 becomes 0.025.
        ControlloRischioCredito21 cr = new ControlloRischioCredito21();
        return cr.getSogliaRC(richiesta54)/100.0;
    }
    
    @Override
    public String getCodice() {
        return codice;
    }
    
    /**
     * True only when the ISIN has an ISR record whose counterparty-risk flag equals 1.
     */
    private boolean isTitoloEspostoRischioCredito(String codiceTitolo) {
        TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
        return titoloISR != null && titoloISR.getIsAttivoRischioControparte() ==  1;
    }
    
    /**
     * Root (−b − √Δ)/(2a), reading a, b and Δ from the caches; when a is 0 the double division
     * yields an infinite or NaN value.
     */
    private double getPrimaSoluzione(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double soglia, double ctvPtfOldDec, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, Map<String, Double> termDelta, double iil) {
        return ((-getTermineB(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termB, iil) - Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termA, termB, termC, termDelta, iil))) / (2 * getTermineA(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termA, iil)));
    }
    
    /**
     * Root (−b + √Δ)/(2a); for a<0 this is the smaller root, which is why the caller sorts the
     * pair.
     */
    private double getSecondaSoluzione(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double soglia, double ctvPtfOldDec, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, Map<String, Double> termDelta, double iil) {
        return ((-getTermineB(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termB, iil) + Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termA, termB, termC, termDelta, iil))) / (2 * getTermineA(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termA, iil)));
    }
    
    private double getDelta(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double soglia, double ctvPtfOldDec, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, Map<String, Double> termDelta, double iil) {
        
        // Cached per code for the current security, so the discriminant is computed at most once.
        Double delta = termDelta.get(codiceTitoloTest);
        if (delta != null) return delta;
        
        // Δ = b² − 4ac, clamped at 0. Example: a=1, b=−1, c=−0.75 → 1 + 3 = 4.
        double value = Math.max(Math.pow(getTermineB(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termB, iil),2) - 4*getTermineA(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termA, iil)*getTermineC(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOldDec, isFIDT, termC), 0.0);
        
        termDelta.put(codiceTitoloTest, value);
        
        return value;
    }
    
    private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double soglia, double ctvPtfOldDec, boolean isFIDT, Map<String, Double> termC) {
        
        Double c = termC.get(codiceTitoloTest);
        if (c != null) {
            return c;
        }
        
        // ii is the total investable amount from the picking parameters, not iil; the threshold is
        // scaled by it.
        double ii = richiesta54.getParametriPicking().getImportoInvestibile();
        
        double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
        Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata,ulAssolutaParteSelezionata.length);
        
        Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));
        
        Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM);
        
        // sᵀRs minus (soglia·ii)². Example: soglia=0.02, ii=10000 → subtract 200² = 40000.
        double value = result.get(0,0) - Math.pow(soglia,2) * Math.pow(ii,2);
        
        termC.put(codiceTitoloTest, value);
        
        return value;
    }
    
    private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double soglia, double ctvPtfOldDec, boolean isFIDT, Map<String, Double> termB, double iil) {
        
        Double b = termB.get(codiceTitoloTest);
        if (b != null)return b;
        
        double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
        Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata,ulAssolutaParteSelezionata.length);
        
        double[] ulPercTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
        Matrix ulPercTitoloTestM = new Matrix(ulPercTitoloTest,ulPercTitoloTest.length);
        
        Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));
        
        // Cross term sᵀRu; doubling it gives the linear coefficient of the expanded square.
        Matrix result1 = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulPercTitoloTestM);
        
        double value = 2*result1.get(0,0);
        
        termB.put(codiceTitoloTest, value);
        
        return value;
    }
    
    private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double soglia, double ctvPtfOldDec, boolean isFIDT, Map<String, Double> termA, double iil) {
        
        Double a = termA.get(codiceTitoloTest);
        if (a != null) {
            return a;
        }
        
        double[] ulPercTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
        Matrix ulPercTitoloTesttM = new Matrix(ulPercTitoloTest,ulPercTitoloTest.length);
        
        Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));
        // a = uᵀRu; since only the test security's issuer slot of u is non-zero and the diagonal
        // of R is 1, this equals that slot squared.
        Matrix termineA = ulPercTitoloTesttM.transpose().times(defaultCorrelationMatrix).times(ulPercTitoloTesttM);
        
        double value = termineA.get(0,0);
        
        termA.put(codiceTitoloTest, value);
        
        return value;
    }
    
    /**
     * Threshold used in the improving case: the old portfolio's own ul1y_perc.
     */
    private double getSogliaRischioCreditoULmigl(Richiesta54 richiesta54) {
        
        PtfIsr ptfOld = richiesta54.getPtfOld();
        // Recomputes all ISR measures on the request's old portfolio object before its aggregate
        // is read.
        ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
        
        double ul1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
        
        logger.debug("ul1y_perc ptf old: " + ul1y_perc);
        
        return ul1y_perc;
    }
    
    /**
     * Builds a key from the portfolio's codes, so portfolios with the same codes share cache
     * entries whatever their amounts.
     */
    private String getPtfKey(PtfIsr ptfTest) {
        
        // Estraggo un array con solo codici di titoli (ID-mercato-moneta)
        List<String> listaCodiciTitoli = new ArrayList<String>();
        for (Object saldoObj : ptfTest.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability)saldoObj;
            String codiceCompleto = saldo.getCodiceCompleto();
            
            listaCodiciTitoli.add(codiceCompleto);
        }
        
        // Li ordino lessicograficamente
        Collections.sort(listaCodiciTitoli, new StringComparator());
        
        // Mi costruisco un'univoca chiave per il portafoglio
        String key = new String();
        // Codes are concatenated without a separator. Example: "B…" and "A…" become "A…B…"; an
        // empty portfolio gives "", and a repeated code appears twice.
        for (String codice : listaCodiciTitoli) {
            key += codice;
        }
        
        return key;
    }
    
    /**
     * Returns the test security's UL vector, one slot per issuer of the portfolio, or null when
     * the issuer array for this key is missing or its length differs from the current issuer
     * count.
     */
    private double[] getULassolutaTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
        
        String codicePtfTest = getPtfKey(ptfTest);
        // The test value is read from the given (simulation) portfolio, which holds iil or the
        // FIDT uncovered amount.
        double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfTest,"","", codiceTitoloTest);
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        
        if (codiceTitoloTest != null &&
                codicePtfTest != null &&
                emittentiPerPtfMap.get(codicePtfTest) != null &&
                numeroEmittentiPerPtfTest > 0 &&
                numeroEmittentiPerPtfTest == emittentiPerPtfMap.get(codicePtfTest).length) {
            
            // The test code is mapped to its second code through c2cMap before the issuer and ISIN
            // lookups.
            String cod = richiesta54.getC2cMap().get(codiceTitoloTest);
            double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];
            
            EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
            // Only the slot of the test security's issuer gets a value; every other slot is 0.
            for (int i=0; i<ulAssolutaTitoloTest.length; i++) {
                if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(cod).getIdEmittente())) {
                    ulAssolutaTitoloTest[i] = determinaELassolutaTitoloTestPerEmittente(richiesta54, cod, ctv);
                } else {
                    ulAssolutaTitoloTest[i] = 0;
                }
            }
            
            return ulAssolutaTitoloTest;
            
        } else return null;
    }
    
    /**
     * Returns value × ul1y_perc of the security, or 0 when there is no ISR record or the
     * investable amount is not positive.
     */
    private double determinaELassolutaTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest, double ctv) {
        
        double ulPerEmittente = 0.0d;
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
        TitoloISR titoloISR = null;
        
        titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if (titoloISR != null && richiesta54.getParametriPicking().getImportoInvestibile() > 0) {
            titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
            ulPerEmittente = ctv * titoloISR.getMisureIsrTitolo().getUl1y_perc();
        }
        
        return ulPerEmittente;
    }
    
    /**
     * Returns the selected part's UL vector, summing each saldo's UL into the slot of its issuer,
     * or null under the same size-mismatch conditions as the test vector.
     */
    private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest) {
        
        String codicePtfTest = getPtfKey(ptfTest);
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        
        if (codicePtfTest != null &&
                emittentiPerPtfMap.get(codicePtfTest) != null &&
                numeroEmittentiPerPtfTest > 0 &&
                numeroEmittentiPerPtfTest == emittentiPerPtfMap.get(codicePtfTest).length) {
            
            double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];
            
            EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
            if (emittenteISR != null) {
                
                for (Object saldoObj : ptfTest.getSaldi()) {
                    SaldoSuitability saldo = (SaldoSuitability)saldoObj;
                    
                    for (int i=0; i<emittenteISR.length; i++) {
                        // Saldi whose issuer cannot be resolved add nothing to any slot.
                        EmittenteISR emittenteISRtitolo = getEmittente(richiesta54.getC2cMap().get(saldo.getCodiceCompleto()));
                        
                        if (emittenteISRtitolo != null && emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())) {
                            
                            ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(richiesta54, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
                            
                            // A saldo is added to one slot only, the first matching issuer.
                            break;
                        }
                    }
                }
                
                return ulAssoluteParteSelezionata;
                
            } else return null;
        } else return null;
    }
    
    /**
     * UL of one held position, measured on the request's selected portfolio rather than on the
     * simulation portfolio; 0 when there is no ISR record.
     */
    private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice, String codiceCompleto) {
        
        double ulAssoluta = 0.0d;
        String codiceIsin = GestoreTitoli.getInstance().getIsin(secondoCodice);
        TitoloISR titoloISR = null;
        
        titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if (titoloISR != null) {
            
            titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
            
            // The amount comes from getPtfSelezionato, so the value set on the simulation copy
            // does not enter s.
            double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(),primoCodice,secondoCodice, codiceCompleto);
            
            // Gestisco il caso in cui ci sia il fittizio di prestito titoli sul ptf selezionato: per il calcolo uso il ctv contenuto in richiesta54
            if (SEVariablesI.ISIN_FITTIZIO_PREST_TIT_RC.getValue().equalsIgnoreCase(secondoCodice)) {
                // For the fictitious securities-lending ISIN, the request's stored value replaces
                // the portfolio value.
                ctv = richiesta54.getCtvPrest();
            }
            
            return ctv * titoloISR.getMisureIsrTitolo().getUl1y_perc();
            
        } else return ulAssoluta;
    }
    
    /**
     * Code → ISIN → ISR record → issuer; null when there is no ISR record.
     */
    private EmittenteISR getEmittente(String codiceTitolo) {
        
        TitoloISR titoloISR = null;
        
        //recupero isin
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
        //recupero titolo rischio
        titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if (titoloISR != null) return titoloISR.getEmittente();
        
        return null;
    }
    
    /**
     * Builds the issuer array for the portfolio's key, taking each issuer from the first code
     * listed under it; nothing is stored when there are no issuers or the counts disagree.
     */
    private void determinaEmittentiPerPtfMap(Richiesta54 richiesta54, PtfIsr ptfTest) {
        
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        
        if (numeroEmittentiPerPtfTest > 0) {
            
            EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
            
            String codicePtfTest = getPtfKey(ptfTest);
            if (codicePtfTest != null && ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {
                
                Map<String,List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
                
                // Since getNumeroEmittentiPerPtfTest just rebuilt this entry, the sizes normally
                // agree; the check guards the array bounds.
                if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
                    
                    int i=0;
                    for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
                        
                        if (i < emittentiPerPtf.length) {
                            
                            // Per ogni emittente, recupero un qualsiasi titolo e ne estraggo l'emittente
                            String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
                            // The issuer is resolved again from the code rather than from the map
                            // key, giving the EmittenteISR object that the vectors compare by id.
                            emittentiPerPtf[i] = getEmittente(richiesta54.getC2cMap().get(codiceTitolo));
                        }
                        
                        i++;
                    }
                    
                    emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
                }
            }
        }
    }
    
    /**
     * n×n issuer correlation matrix in the same key-iteration order as
     * determinaEmittentiPerPtfMap, so index j in the vectors and in this matrix refer to one
     * issuer; null when there are no issuers.
     */
    private double[][] getDefaultCorrelationMatrixPerPtfTest(Richiesta54 richiesta54, PtfIsr ptfTest) {
        
        int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
        
        if (numeroEmittentiPerPtfTest > 0) {
            
            EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
            double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
            
            String codicePtfTest = getPtfKey(ptfTest);
            if (codicePtfTest != null && ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {
                
                Map<String,List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
                
                if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
                    
                    int i=0;
                    for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
                        
                        if (i < emittentiPerPtf.length) {
                            
                            // Per ogni emittente, recupero un qualsiasi titolo e ne estraggo l'emittente
                            String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
                            emittentiPerPtf[i] = getEmittente(richiesta54.getC2cMap().get(codiceTitolo));
                        }
                        
                        i++;
                    }
                    
                    // If the count check failed, the matrix is returned filled with zeros.
                    for (int j=0; j<defaultCorrelationMatrix.length; j++) {
                        for (int k=0; k<defaultCorrelationMatrix.length; k++) {
                            
                            // Se si guarda alla cella che incrocia un emittente con se stesso, utilizzo il default di correlazione pari a 1, e.g. sulla prima riga la prima colonna avrà valore 1
                            if (j == k) {
                                defaultCorrelationMatrix[j][k] = 1.0;
                            } else {
                                // Off-diagonal cells come from
                                // CalcolatoreIsr.getDefaultCorrelationEmitt with the "F" argument
                                // for the pair of issuers.
                                defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j], emittentiPerPtf[k], "F");
                            }
                        }
                    }
                }
            }
            
            // Rebuilt on every call, including the issuer walk, because it is not cached per
            // portfolio.
            return defaultCorrelationMatrix;
            
        } else return (double[][])null;
    }
    
    /**
     * Counts the distinct issuers among saldi that have an ISR record with an issuer id; as a side
     * effect it updates the global maps and replaces this portfolio's entry in
     * ptfTest2EmittentiTitoliMap.
     */
    private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest) {
        
        Map<String,List<String>> emittenti2TitoliPerPtfMap = new HashMap<String,List<String>>();
        
        // Per ogni titolo di ptfTest
        for (Object saldoObj : ptfTest.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability)saldoObj;
            
            String codiceCompleto = saldo.getCodiceCompleto();
            String codiceIsin = GestoreTitoli.getInstance().getIsin(saldo.getSecondoCodice());
            String codiceTitolo = codiceCompleto;
            
            TitoloISR titoloISR = null;
            
            // Recupero il titolo rischio
            titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
            if (titoloISR != null && titoloISR.getEmittente() != null && titoloISR.getEmittente().getIdEmittente() != null) {
                
                // Recupero l'id emittente del titolo
                String idEmittente = titoloISR.getEmittente().getIdEmittente();
                
                // Creo la matrice globale
                List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get(idEmittente);
                // A new list is created only when the issuer is unseen; it is stored in the map
                // only if the security is new too.
                if (listaTitoliPerEmittenteGlobale == null) listaTitoliPerEmittenteGlobale = new ArrayList<String>();
                
                // Se non ho già visto questo titolo, lo inserisco nella matrice globale
                if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)) {
                    
                    // Each code enters the global lists at most once, across every portfolio this
                    // instance examines.
                    listaTitoliPerEmittenteGlobale.add(codiceTitolo);
                    
                    emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
                    titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
                }
                
                // Ora creo la matrice per ptfTest che mi serve in seguito
                List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
                if (listaTitoliPerEmittentePerPtf == null) listaTitoliPerEmittentePerPtf = new ArrayList<String>();
                
                // The per-portfolio list keeps every saldo, so a code held twice appears twice.
                listaTitoliPerEmittentePerPtf.add(codiceTitolo);
                
                emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
            }
        }
        
        // La inserisco nella struttura
        String ptfKey = getPtfKey(ptfTest);
        // getPtfKey never returns null, so the entry is always stored.
        if (ptfKey != null) {
            ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
        }
        
        // Ritorno la dimensione della matrice
        return emittenti2TitoliPerPtfMap.size();
    }

    public Map<String,List<String>> getEmittenti2TitoliGlobaleMap() {
        return emittenti2TitoliGlobaleMap;
    }

    public void setEmittenti2TitoliGlobaleMap(Map<String,List<String>> emittenti2TitoliGlobaleMap) {
        this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
    }

    public void setTitoli2EmittentiGlobaleMap(Map<String,String> titoli2EmittentiGlobaleMap) {
        this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
    }

    public Map<String,String> getTitoli2EmittentiGlobaleMap() {
        return titoli2EmittentiGlobaleMap;
    }

    public void setPtfTest2EmittentiTitoliMap(Map<String,Map<String,List<String>>> ptfTest2EmittentiTitoliMap) {
        this.ptfTest2EmittentiTitoliMap = ptfTest2EmittentiTitoliMap;
    }

    public Map<String,Map<String,List<String>>> getPtfTest2EmittentiTitoliMap() {
        return ptfTest2EmittentiTitoliMap;
    }

    public void setEmittentiPerPtfMap(Map<String,EmittenteISR[]> emittentiPerPtfMap) {
        this.emittentiPerPtfMap = emittentiPerPtfMap;
    }

    public Map<String,EmittenteISR[]> getEmittentiPerPtfMap() {
        return emittentiPerPtfMap;
    }

    /**
     * Written at the start of each simulation and during analysis; see eseguiSimulazione for the
     * meaning of 0, 1 and 2.
     */
    public void setEsito(int esito) {
        this.esito = esito;
    }

    @Override
    public int getEsito() {
        return esito;
    }
    
    /**
     * -1 until the first simulation runs.
     */
    private int esito = -1;
    
    /**
     * Identifier returned by getCodice and also used as the prefix of each per-security debug
     * line.
     */
    public static final String codice = "SIM_RISCHIO_CRT_21";
}
