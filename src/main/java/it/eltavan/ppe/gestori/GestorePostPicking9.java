package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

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
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Post-picking step: checks the optimizer result, places unallocated cash into candidate titles or
 * a cash title, applies lot rules and liquidity, and stores the final, current and delta
 * portfolios in the request.
 */
public class GestorePostPicking9 extends GestorePostPickingAbstract {
    private static final Logger logger = Logger
            .getLogger(GestorePostPicking9.class);

    /**
     * segnala esito ko se numero massimo di prodotti violato
     */
    private void inspMaxP(PtfIsr ptfF, int maxNum) throws RiskEngineException {
        int saldiPos = 0;
        Iterator iterator = ptfF.getSaldi().iterator();
        while (iterator.hasNext()) {
            SaldoSuitability saldo = (SaldoSuitability) iterator.next();

            // Only positions with positive value count toward the maximum, so zero saldi never
            // trigger error 19.
            if (saldo.getCtv() > 0)
                saldiPos++;
        }// while
        if (saldiPos > maxNum) {
            logger.debug("Numero massimo titoli non rispettato");
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
        }// if
    }// inspMaxP

    /**
     * se somma pesi e' diversa da 1 -> esito ko
     */
    private void inspSp(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t)
            throws RiskEngineException {
        double tot = 0;
        Collection<TitoloType> values = p2t.values();
        for (TitoloType titoloPPE : values) {
            tot += titoloPPE.getPeso();
        }// for
        // Checked only when SEGNALA_KO_PER_INFO_VINCOLI is on; a difference equal to the tolerance
        // passes. Example: with tolerance 0.001 a sum of 0.9995 passes and 0.998 raises error 20;
        // an empty map sums to 0.
        if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()
                && Math.abs(tot - 1) > PPEVariablesI.tolleranzaVincoli
                        .doubleValue()) {
            logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
        }// if
    }// inspSp

    /**
     * inspMaxP - numero massimo di prodotti nel portafoglio <br>
     * inspSp - somma dei pesi dell'ottimizzazione <br>
     * inspPa - controllo percentuale minima di allocazione
     */
    protected void inspPP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t,
            PtfIsr ptfF, int maxNum) throws RiskEngineException {
        inspMaxP(ptfF, maxNum);
        inspSp(richiesta51, p2t);
        inspPa(richiesta51, p2t);
    }// inspPP

    /**
     * chiama il supplier di rischio
     */
    protected void dM(Richiesta51 richiesta51, PtfIsr ptf) {

        // A null portfolio gets no risk measures.
        if (ptf == null)
            return;
        new SupplierVar().processaPtfVar(ptf, richiesta51.getParametriCalcolo());

        ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),
                GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
    }// dM

    /**
     * se presente un titolo che non era presente nel portaglio in essere e che
     * non e' presente nel portagliuo di picking con un peso es. 1%, mentre ha
     * una percentuale minima di allocazione es. 3% -> esito ko
     */
    private void inspPa(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t)
            throws RiskEngineException {
        Collection<TitoloType> values = p2t.values();
        for (TitoloType titoloPPE : values) {
            String codice = titoloPPE.getCodice();
            double peso = titoloPPE.getPeso();
            double pma = titoloPPE.getPercMinimaAllocazione();

            // Only titles absent from the current portfolio and with positive weight are checked;
            // the tolerance is added to the weight, so a 1% weight against a 3% minimum raises
            // error 21 unless the tolerance is at least 2%.
            if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()
                    && !richiesta51.getMvPtfO().containsKey(codice)
                    && peso > 0.0d
                    && peso + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue() < pma) {
                logger.debug("Percentuale minima di allocazione violata: "
                        + codice);
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
            }// if
        }// for
    }// inspPa

    /**
     * costruisce il portafoglio di picking partendo dai pesi originali
     */
    protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) {
        PtfIsr ptfPicking = new PtfIsr();

        // costruisco il portafoglio con tutti i titoli di picking
        Collection<TitoloType> values = p2t.values();
        boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
        for (TitoloType titoloPPE : values) {
            String codice = titoloPPE.getCodice();
            double peso = titoloPPE.getPeso();
            dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
        }// for

        return ptfPicking;
    }// dPtf

    /**
     * costruzione del portafoglio finale
     */
    protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) {
        PtfIsr ptf = new PtfIsr();

        // costruisco il portafoglio con tutti i titoli di picking
        Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
        Collection<TitoloType> values = p2t.values();
        boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
        for (TitoloType titoloPPE : values) {
            String codice = titoloPPE.getCodice();
            Double p = pTitoliModMap.get(codice);
            // A weight recorded during cash allocation replaces the picking weight; titles without
            // one keep the optimizer's weight.
            double peso = p == null ? titoloPPE.getPeso() : p.doubleValue();
            dS(richiesta51, ptf, titoloPPE, codice, peso, round);
        }// for

        // gestione titolo aggiunto cash non allocato cash add
        String codCashAdd = richiesta51.getCodCashAdd();
        // The cash-add title gets its own saldo here, and only when a weight was recorded for it.
        if (codCashAdd != null
                && !"".equalsIgnoreCase(codCashAdd)) {
            Double p = pTitoliModMap.get(codCashAdd);
            if (p != null)
                dSc(richiesta51, ptf, codCashAdd, p);
        }// if

        // Lot rules run before mngLiq, so the liquidity saldo absorbs whatever rounding to lots
        // leaves unallocated.
        dLm(richiesta51, ptf);

        mngLiq(richiesta51, ptf);
        return ptf;
    }// dPtfF

    // Cannibalizzazione LIQ per far quadrare il portafoglio soluzione
    private void mngLiq(Richiesta51 richiesta51, PtfIsr ptf) {
        if (!PPEVariablesI.MNG_LIQ.booleanValue())
            return;

        // cash is the investible amount not covered by the portfolio; nothing is done when it is
        // zero or negative or no liquidity code is configured.
        double cash = richiesta51.getParametriPicking().getImportoInvestibile()
                - dCtvPtf(ptf);
        String codLiq = PPEVariablesI.COD_LIQ.getValue();
        if (!(cash > 0) || codLiq == null
                || "".equalsIgnoreCase(codLiq))
            return;

        boolean found = false;
        // The flag set by inspCna1 is cleared whenever liquidity is used to close the gap.
        richiesta51.setPtfFmod(false);
        double vr = GestoreTitoliAbstract.getInstance().getVR(codLiq, cash, 0d);
        SaldoSuitability sLiq = new SaldoSuitability(codLiq, cash, 0d, vr,
                null, null);
        Iterator iterator = ptf.getSaldi().iterator();
        while (iterator.hasNext()) {
            SaldoSuitability s = (SaldoSuitability) iterator.next();

            // Liquidity is added to an existing saldo with the same catalogue code, compared
            // ignoring case, otherwise a new saldo is appended, so the code appears at most once.
            if (s.getCodiceCatalogo().equalsIgnoreCase(
                    sLiq.getCodiceCatalogo())) {
                s.setCtv(s.getCtv() + cash);
                found = true;
                break;
            }// if
        }// while
        if (!found)
            ptf.add(sLiq);
    }// mngLiq

    /**
     * costruisce il portafoglio di picking partendo dai pesi originali dei
     * titoli
     * 
     * @param richiesta51
     * @param p2t
     * @param codiceTitolo
     *            - titolo candidato per cash addizionale
     * @param peso
     *            - peso candidato per cash addizionale
     * 
     * @return portafoglio
     */
    protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t,
            String codiceTitolo, double peso) {
        // A null or empty candidate code falls back to the plain picking weights.
        if (codiceTitolo == null
                || "".equalsIgnoreCase(codiceTitolo)) {
            return dPtf(richiesta51, p2t);
        }// if

        PtfIsr ptfPicking = new PtfIsr();
        // costruisco il portafoglio con tutti i titoli di picking
        Collection<TitoloType> values = p2t.values();
        boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
        for (TitoloType titoloPPE : values) {
            String codice = titoloPPE.getCodice();
            Double pMod = richiesta51.getpTitoliModMap().get(codice);
            double pCorr;
            // The candidate takes the weight passed in; for the other titles a weight already
            // recorded in pTitoliModMap takes priority.
            if (codiceTitolo.equalsIgnoreCase(codice))
                pCorr = peso;
            else
                pCorr = pMod != null ? pMod.doubleValue()
                        : titoloPPE.getPeso();
            dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
        }// for
        return ptfPicking;
    }// dPtf

    /**
     * costruisce il saldo di cash addizionale
     * 
     * @param richiesta51
     * @param ptf
     * @param codice
     * @param pesoCorrente
     */

    protected void dSc(Richiesta51 richiesta51, PtfIsr ptf, String codice,
            double pesoCorrente) {
        // A zero or negative weight adds no saldo. Example: weight 0.05 on 200000 investible gives
        // a saldo of 10000.
        if (pesoCorrente > 0) {
            double ctvTitolo = pesoCorrente
                    * richiesta51.getParametriPicking().getImportoInvestibile();
            double vr = GestoreTitoliAbstract.getInstance().getVR(codice,
                    ctvTitolo, 0d);
            SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0d,
                    vr, null, null);
            ptf.add(saldo);
        }// if
    }// dSc

    /**
     * calcola il controvalore del saldo sulla base della logica LM
     */
    @Override
    protected double dCtvLM(Richiesta51 richiesta51, SaldoSuitability saldo) {
        double importoInvestibile = richiesta51.getParametriPicking()
                .getImportoInvestibile();
        String codiceCompleto = saldo.getCodiceCompleto();
        double lmi = determinaLMI(codiceCompleto);
        double lms = dls(codiceCompleto);
        String modvers = dMlm(codiceCompleto);
        boolean modversM = modvers
                .startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO
                        .getValue());

        double ctvMmax = 0.0;

        double capSuc = 0.0;
        double ctvP = saldo.getCtv();

        double r = 0.0;

        // ctvM and ctvMmax are the first two entries held for this code in getMvPtfO, each turned
        // from a weight into an amount by the investible sum; a code absent there counts as not
        // held and both are 0.
        double ctvM = richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0.0
                : richiesta51.getMvPtfO().get(codiceCompleto)[0]
                        * importoInvestibile;
        ctvMmax = richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0.0
                : richiesta51.getMvPtfO().get(codiceCompleto)[1]
                        * importoInvestibile;

        // capSuc is the part of the position above what is already held, or above the minimum lot
        // lmi for a new title. In multiple mode r is the remainder after whole lots of lms;
        // otherwise r is the whole excess when lms is larger than it, and 0 when at least one lms
        // fits. Example: ctvP 10500, lmi 1000, lms 2000, not held: capSuc 9500; multiple mode
        // gives r 1500 and a result of 9000, plain mode gives r 0 and a result of 10500.
        capSuc = ctvM > 0 ? Math.max(ctvP - ctvM, 0.0) : Math.max(ctvP - lmi,
                0.0);
        r = lms <= capSuc ? 0.0 : capSuc;

        if (modversM) {
            r = (capSuc <= 0 || lms <= 0) ? 0 : capSuc % lms;
        }// if

        // A held title whose two recorded values are equal keeps its held amount whatever picking
        // asked for; otherwise a held title never drops below ctvM, and the result is floored to a
        // whole unit.
        if (ctvM > 0 && ctvM == ctvMmax)
            return ctvM;
        else if (ctvM > 0 && ctvM != ctvMmax)
            return Math.max(Math.floor(ctvP - r), ctvM);
        else
            return Math.floor(ctvP - r);
    }// dCtvLM

    protected void inspCna(Richiesta51 richiesta51,
            List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        double cashIni = richiesta51.getCashNAIni();
        // Unallocated cash of 1 or less counts as nothing to place, the same threshold used to end
        // the loop and to skip inspCna2.
        if (cashIni <= 1)
            return;
        // The list is sorted in place by code, ignoring case, so candidates are always tried in
        // the same order and the caller's list stays reordered afterwards.
        logger.debug("Inizio check cash non allocato");
        // ordino lista titoli per codice
        Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>() {
            @Override
            public int compare(TitoloPPE o1, TitoloPPE o2) {
                return o1.getCodice().compareToIgnoreCase(o2.getCodice());
            }// compare
        });// sort
        // parto con la lista di titoli ordinata
        int numTitoli = listaTitoliPPE.size();
        // numero di titoli con peso modificato
        int nTit = richiesta51.getpTitoliModMap().keySet().size();
        // At most one pass per title, and each pass places cash in one title at most. The loop
        // stops when the number of modified codes did not grow, which also happens when an already
        // modified code is raised again, or when 1 or less is left.
        for (int i = 0; i < numTitoli; i++) {
            inspCna1(richiesta51, listaTitoliPPE);
            // se non aggiunto nessun nuovo titolo esco subito
            int nTitCurr = richiesta51.getpTitoliModMap().keySet().size();
            if (nTitCurr == nTit || richiesta51.getCashNACurr() <= 1)
                break;
            nTit = nTitCurr;
        }// for
        // provo a aggiungere titolo "CASH" non considerato in picking
        if (richiesta51.getCashNACurr() > 1)
            inspCna2(richiesta51);
    }// inspCna

    /**
     * costruisce il messaggio da inviare al Suitability Engine
     */
    @Override
    protected Messaggio dSE(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD,
            PtfIsr ptfF) {
        Messaggio messaggio = (new Messaggio());
        Testata testata = (new Testata());
        testata.setCliente("SE");
        testata.setTipoRichiesta(31); // Richiesta 3.1 Suitability
        messaggio.setTestata(testata);
        // Setto i valori da inviare al Suitability nell'apposito campo
        // parametriMifid
        ParametriMifid paramMifid = richiesta51.getParametriMifid();
        ParametriMifid parametriMifid = richiesta51.getParametriMifid();
        String nof = parametriMifid.getParamByKey("numOperazioniFrequenza");
        InfoAggiuntivaSE info1 = new InfoAggiuntivaSE(
                "numOperazioniFrequenza", nof);
        // The frequency value read from the request's Mifid parameters is set back on them, once,
        // before they are sent: each suitability test of the request reuses that entry.
        paramMifid.setParamByKey(info1.getKey(), info1.getValue());
        Richiesta31 richiesta31 = new Richiesta31();
        richiesta31.setParametriMifid(paramMifid);
        richiesta31.setPtfOriginale(ptfO);
        richiesta31.setPtfDelta(ptfD);
        richiesta31.setPtf(ptfF);
        messaggio.setRichiesta(richiesta31);
        return messaggio;
    }// dSE

    /**
     * Scorre la lista dei titoli cercando il primo candidato ad ospitare il
     * cash non allocato: per ciascun titolo ammissibile aumenta il peso con il
     * cash corrente, ricostruisce il portafoglio e, se supera i controlli di
     * suitability e di adeguatezza, registra il nuovo peso, aggiorna il cash
     * non allocato corrente ed esce.
     * 
     * @param richiesta51
     * @param listaTitoliPPE
     * @throws RiskEngineException
     */
    protected void inspCna1(Richiesta51 richiesta51,
            List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        double ii = richiesta51.getParametriPicking().getImportoInvestibile();
        double cashCurr = richiesta51.getCashNACurr();
        ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE
                .listIterator();
        while (listaTitoliPPEiterator.hasNext()) {
            TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
            String codiceTitolo = titoloPPE.getCodice();
            String codiceCatalogo = ((GestoreTitoli9) GestoreTitoliAbstract
                    .getInstance()).getCodiceCatalogo(codiceTitolo);
            // Titles with no code or no catalogue code are skipped rather than failing.
            if (codiceTitolo == null || codiceCatalogo == null)
                continue;
            double pTit = titoloPPE.getPeso();
            double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(
                    codiceTitolo) == null ? 0.0 : richiesta51
                    .getCtvTitoliInPtfInEssere().get(codiceTitolo);
            // ctvOp is the held amount as a fraction of ii; the title is skipped when its picking
            // weight does not exceed it, unless the weight is the -1 marker.
            double ctvOp = ctvO / ii;
            // scavalco il titolo se presente con quantita maggiore della
            // ottimale nel portafoglio
            if (pTit > ctvOp || pTit == -1) {
                // controllo se si puo migliorare il peso del candidato
                double maxV = titoloPPE.getMax();
                double lms = dls(codiceCatalogo);
                double lmsp = lms / ii;
                double cashCurrp = cashCurr / ii;
                String modvers = dMlm(codiceTitolo);
                boolean modversM = modvers
                        .startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO
                                .getValue());
                // Only titles whose max is 1.0 or -1 are raised; in multiple-lot mode the cash
                // must also cover at least one lot lms, both compared as fractions of ii.
                if ((maxV == 1.0 || maxV == -1)
                        && (!modversM || (modversM && cashCurrp >= lmsp))) {
                    double p = pTit == -1 ? 0 : pTit;
                    Map<String, Double> t2rp = richiesta51.getT2rp();
                    // poa is 0 when there is no t2rp entry. The new weight grows by the cash as a
                    // fraction of ii, capped at 1, from both p and poa, and the lower wins.
                    // Example: ii 100000, cash 5000, p 0.10, poa 0.08 gives min(0.15, 0.13) =
                    // 0.13.
                    double poa = t2rp == null
                            || t2rp.get(codiceTitolo) == null ? 0.0 : t2rp
                            .get(codiceTitolo);
                    // controllare se il nuovo peso e' consentito
                    double newp = Math.min(Math.min(1.0, p + cashCurr / ii),
                            Math.min(1.0, poa + cashCurr / ii));
                    // The trial portfolio changes only this candidate's weight, lots are applied,
                    // and both suitability and adequacy must pass before anything in richiesta51
                    // is changed.
                    PtfIsr ptfF = dPtf(
                            richiesta51,
                            ((SessionePickingAbstract) richiesta51
                                    .getSessionePicking()).getP2T(),
                            codiceTitolo, newp);
                    if (pTit == -1)
                        dSc(richiesta51, ptfF, codiceTitolo, newp);
                    dLm(richiesta51, ptfF);
                    PtfIsr ptfO = dPtfO(richiesta51, ptfF);
                    PtfIsr ptfD = dPtfD(ptfF, ptfO);
                    if (inspS(richiesta51, ptfO, ptfD, ptfF, false)
                            && inspAD(richiesta51, ptfO, ptfD, ptfF)) {
                        // The -1 weight marks the title passed in by inspCna2; recording it as
                        // codCashAdd is what makes dPtfF add its saldo through dSc.
                        if (pTit == -1)
                            richiesta51.setCodCashAdd(codiceTitolo);
                        richiesta51.getpTitoliModMap().put(codiceTitolo, newp);
                        // Remaining cash is recomputed from the lot-adjusted portfolio, and
                        // returning here means each call places cash in at most one title.
                        richiesta51.setCashNACurr(ii - dCtvPtf(ptfF));
                        richiesta51.setPtfFmod(true);
                        return;
                    }// if

                }// if
            }// if
        }// while
    }// inspCna1

    /**
     * se il portafoglio di picking ha cash non allocato e c'e' il titolo per
     * allocare il cash nel portafoglio di picking si aggiunge
     * 
     * @throws RiskEngineException
     */
    protected void inspCna2(Richiesta51 richiesta51) throws RiskEngineException {
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        // codice titolo di cash non allocato
        String codiceCash = strategia.getTitoloCashNonAllocato();
        double cashO = richiesta51.getCashNACurr();
        double minCash = strategia.getMinimoCashNonAllocato();
        // Nothing is added when no cash title is configured, when it is excluded by either
        // exclusion list, or when the current cash is zero, negative or below the strategy
        // minimum.
        if (codiceCash == null
                || (codiceCash != null && ""
                        .equalsIgnoreCase(codiceCash))
                || richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere()
                        .contains(codiceCash)
                || richiesta51
                        .getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia()
                        .contains(codiceCash) || cashO <= 0
                || (cashO > 0 && cashO < minCash))
            return;

        // controllo se il titolo di cash e' gia' nel portafoglio di picking
        for (String codiceTitolo : richiesta51.getpTitoliModMap().keySet()) {
            // Matching uses the fixed part of each code, ignoring case, so any variant already
            // holding a recorded weight stops the addition.
            String codiceF = ((GestoreTitoli9) GestoreTitoliAbstract
                    .getInstance()).getParteFissa(codiceTitolo);
            if (codiceCash.equalsIgnoreCase(codiceF))
                return;
        }// for
         // controllo se il titolo di cash e' stato escluso dal portafoglio
         // di picking
        SessionePickingAbstract sessionePicking = (SessionePickingAbstract) richiesta51
                .getSessionePicking();
        Map<String, Integer> t2p = sessionePicking.getT2P();
        for (String codiceTitolo : t2p.keySet()) {
            // The same fixed-part match against the titles of the picking result; a cash title
            // already among them is not added again.
            String codiceF = ((GestoreTitoli9) GestoreTitoliAbstract
                    .getInstance()).getParteFissa(codiceTitolo);
            if (codiceCash.equalsIgnoreCase(codiceF))
                return;
        }// for
        // creo una lista di titoli contente il titolo di cash a una corrispettiva quantita'
        TitoloPPE t = new TitoloPPE(codiceCash, -1);
        List<TitoloPPE> lTit = new ArrayList<TitoloPPE>();
        lTit.add(t);
        inspCna1(richiesta51, lTit);
    }// inspCna2
    
    private void addPtfOrig(Richiesta51 richiesta51){
        PtfIsr ptfO = richiesta51.getPtfInEssere();
        PtfIsr ptfF = richiesta51.getPtfPicking();
        // Runs only when both portfolios have saldi; codes are compared on the full code, ignoring
        // case, and new saldi go into the copy, not into ptfF.
        if (ptfO != null && ptfO.getSaldi().size() > 0 && ptfF != null && ptfF.getSaldi().size() > 0){
            PtfIsr newPtfF = null;
            try{
                newPtfF = (PtfIsr)ptfF.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            Iterator iterator = ptfO.getSaldi().iterator();
            while (iterator.hasNext()) {
                boolean found=false;
                SaldoSuitability so = (SaldoSuitability) iterator.next();
                String codComp = so.getCodiceCompleto();
                Iterator iterator2 = ptfF.getSaldi().iterator();
                while (iterator2.hasNext()) {
                    SaldoSuitability sf = (SaldoSuitability) iterator2.next();
                    if (codComp.equalsIgnoreCase(sf.getCodiceCompleto())){
                        found=true;
                        break;                        
                    }
                }
                if (!found){
                    SaldoSuitability saldo = new SaldoSuitability(codComp, 0.0, 0.0, 0.0, null, null);
                    newPtfF.add(saldo);                    
                }
                
                
            }
            richiesta51.setPtfPicking(newPtfF);
        }
        
    }

    @Override
    public void execute(Messaggio messaggio) throws RiskEngineException {
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        SessionePickingAbstract sessionePicking = (SessionePickingAbstract) richiesta51
                .getSessionePicking();
        if (sessionePicking == null) // non dovrebbe succedere
            return;
        RispostaType risposta = sessionePicking.getRisposta();
        GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);
        // preprocesso dati
        Map<Integer, TitoloType> p2t = inspPh1(richiesta51, sessionePicking);
        // faccio il resto
        inspPh2(richiesta51, p2t);

    }// execute

    /**
     * 
     * controllo preliminare dei dati in ingresso al Ph2 (richiamata da
     * execute()): <br>
     * 1) <br>
     * costruzione portafoglio di picking iniziale dai pesi forniti in picking <br>
     * 2) <br>
     * inspPP <br>
     * 3) <br>
     * controllo suitability sul portafoglio iniziale <br>
     * 4) <br>
     * inizializzazione Cash Non Allocato <br>
     * 5) <br>
     * controllo cash non allocato
     **/
    private Map<Integer, TitoloType> inspPh1(Richiesta51 richiesta51,
            SessionePickingAbstract sessionePicking) throws RiskEngineException {
        // costruzione portafoglio di picking iniziale
        Map<Integer, TitoloType> p2t = sessionePicking.getP2T();
        PtfIsr ptfFi = dPtf(richiesta51, p2t);
        // controllo di base sui risultati del picking
        inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());
        // controlli sul portafoglio di picking iniziale
        PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);
        PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);
        // controllo suitabilty sul portafoglio iniziale
        inspPP(richiesta51, ptfFi, ptfOi, ptfDi);
        // inizializzazione cash non allocato
        double c = dC(richiesta51, ptfFi);
        // Initial and current unallocated cash start equal; inspCna reads both.
        richiesta51.setCashNAIni(c);
        richiesta51.setCashNACurr(c);
        inspCna(richiesta51, (List) sessionePicking.getListaTitoli());
        return p2t;
    }// inspPh1

    /**
     * costruisce il portafoglio finale, in essere e delta; se i controlli
     * finali (inspF) sono superati calcola le misure di rischio, il cash non
     * allocato e completa la richiesta con portafogli, esito, mappatura,
     * diagnostici e informazioni sui vincoli.
     * 
     * @param richiesta51
     * @param p2t
     * @throws RiskEngineException
     */
    private void inspPh2(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t)
            throws RiskEngineException {
        PtfIsr ptfF = dPtfF(richiesta51, p2t);
        PtfIsr ptfO = dPtfO(richiesta51, ptfF);
        PtfIsr ptfD = dPtfD(ptfF, ptfO);
        // Portfolios, outcome, mapping and diagnostics are stored only when inspF passes.
        if (inspF(richiesta51, ptfO, ptfD, ptfF)) {
            dM(richiesta51, ptfF);
            richiesta51.setCashNonAllocato(dCnaLm(richiesta51, ptfF));
            richiesta51.setPtfOriginale(ptfO);
            richiesta51.setPtf(ptfF);
            richiesta51.setPtfPicking(ptfF);
            richiesta51.setPtfDelta(ptfD);
            richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
            GestorePortafogliModelloAssetClassAbstract.getInstance()
                    .calcolaMappatura(richiesta51);
            GestorePortafogliModelloAssetClassAbstract.getInstance()
                    .calcolaDiagnostici(richiesta51);
            GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
            // Must stay last: it reads the ptfPicking set just above and replaces it with a copy
            // that adds a zero saldo for each held code missing from the picking result.
            addPtfOrig(richiesta51);
        }// if
    }// inspPh2

    /**
     * verifica l'adeguatezza suitability della soluzione dell'ottimizzatore e
     * ne registra l'esito nel log
     * 
     * @param richiesta51
     * @throws RiskEngineException
     */

    private void inspPP(Richiesta51 richiesta51, PtfIsr ptfFi, PtfIsr ptfOi,
            PtfIsr ptfDi) throws RiskEngineException {
        // The outcome is only logged; processing goes on either way.
        if (inspS(richiesta51, ptfOi, ptfDi, ptfFi, false)) {
            logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
        } else {
            logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
        }// if
    }// inspPP
}// GestorePostPicking9
