/*
 * For each selectable security in the request's domain, computes the largest amount that can be
 * bought so that the test portfolio's one-year unexpected loss stays within a target. The target
 * is the client's credit-risk threshold, or the old portfolio's level when the test portfolio
 * already exceeds that threshold. eseguiSimulazione filters each security and checks the threshold
 * on a summed portfolio padded with a fictitious position. It then solves a·x² + b·x + c = 0 for
 * the fraction x of the free amount, where a, b and c are quadratic forms of per-issuer absolute
 * UL vectors through a default-correlation matrix. Issuer groupings are cached in four instance
 * maps keyed by the portfolio's sorted codes. Before reading those caches,
 * getNumeroEmittentiPerPtfTest must refill the per-portfolio grouping and getDelta must refill the
 * issuer array.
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
import eltavan.utility.RiskEngineException;

/**
 * Determina il controvalore massimo allocabile di ciascun titolo del dominio, in modo che il portafoglio teorico
 * rispetti la soglia di rischio credito del cliente.
 * Si utilizza la matrice di correlazione di default tra gli emittenti del PTF TEST.
 *
 */
public class SimulazioneRischioCredito14 extends SimulazioneRichioCreditoAbstract implements SimulazioneI
{
    private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito14.class);
    /**
     * Issuer id to security codes, accumulated across every portfolio and every run; nothing shown
     * ever clears it.
     */
    private Map<String, List<String>> emittenti2TitoliGlobaleMap = new HashMap<String, List<String>>();
    /**
     * Security code to issuer id, also accumulated across runs; it guards the list above so each
     * code is added there only once.
     */
    private Map<String, String> titoli2EmittentiGlobaleMap = new HashMap<String, String>();
    /**
     * Portfolio key to that portfolio's issuer-to-codes grouping; overwritten on each call to
     * getNumeroEmittentiPerPtfTest for that key.
     */
    private Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<String, Map<String, List<String>>>();
    /**
     * Portfolio key to an issuer array whose index i must name the same issuer as row i of the
     * correlation matrix and slot i of the UL vectors.
     */
    private Map<String, EmittenteISR[]> emittentiPerPtfMap = new HashMap<String, EmittenteISR[]>();

    /**
     * Result code of the last run: -1 before any run, 2 if no security reached the quadratic step,
     * otherwise 0 or 1 as set inside the loop.
     */
    private int esito = -1;

    /**
     * Returned by getCodice and used as the prefix of this class's debug lines.
     */
    public static final String codice = "SIM_RISCHIO_CRT_14";

    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
    {
        // Keyed by security code; securities with no selectable info are skipped and so are absent
        // from the result.
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

        // Suitability parameters are looked up per bank network of the picking parameters.
        ParametriSuitability ps = (ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete());

        // When true, a test portfolio already above the client threshold can still receive
        // allocation, measured against the old portfolio's level.
        boolean migliorativaAbilitata = ps.getParametroControllo("RCMIGL_14").isMigliorativoAbilitato();
        // Reset on every run, so esito never carries over from a previous call.
        this.setEsito(2);

        for(TitoloMassimoAllocabileI  tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
        {
            // Works on the object returned by cloneMe, and that object is what is stored in the
            // result map.
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            if(infoTitoloSelezionabile == null)
                continue;
            String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
            String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            String codiceTitolo = codiceCompleto;
            String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
            InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
            // Missing critical info counts as blacklisted, so such a security ends with a zero
            // maximum.
            boolean blkLst = ic == null || ic.isTitoloInBlackList();
            double ctvMaxTitolo = 0.0;
            // Excluded or blacklisted securities skip all calculation and keep ctvMaxTitolo at
            // 0.0.
            if(!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst)
            {
                double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
                // If one minimum lot exceeds the additional investable amount, the maximum stays
                // 0.
                if(lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo())
                {
                    double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
                    if(isTitoloEspostoRischioCredito(codiceIsin))
                    {
                        // The test portfolio is combined with the original and delta portfolios to
                        // give ptfSomma, on which the threshold is checked.
                        PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice, codiceCompleto);
                        PtfIsr ptfOrig = richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodice, secondoCodice, codiceCompleto);
                        PtfIsr ptfDelta = richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodice, secondoCodice, codiceCompleto);
                        PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
                        try {
                        	// The fictitious position is added to the clone, so ptfSomma is not
                        	// given the extra position.
                        	PtfIsr ptfTestPerMisure = (PtfIsr) ptfSomma.clone();
                            // The free amount is padded with a filler position worth the free
                            // amount less one lot, never below zero. For example, free 10000 with
                            // lot 1000 gives 9000, and free 500 with lot 1000 gives 0.
                            double ctvTitoloFittizio = Math.max(0.0,importoInvestibileLibero - lottoMinimo);
                            double vr = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0.0);
                            SaldoSuitability saldoTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0.0, vr, null, null);
                            ptfTestPerMisure.add(saldoTitoloFittizio);
                            ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
                            double ul1y_perc_ptfTestPerMisure = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();
                            double sogliaRischioCreditoClienteUl = this.getSogliaRischioCredito(richiesta54) / 100.d;
                            // True when the padded portfolio's UL percentage already exceeds the
                            // threshold. For example, 0.035 against a threshold of 3, which
                            // becomes 0.03, is true.
                            boolean migliorativa = ul1y_perc_ptfTestPerMisure > sogliaRischioCreditoClienteUl;
                            if(logger.isDebugEnabled()) {
                            	logger.debug("----------------- Ptf teorico di test rischio credito: -------------------- ");
                              for(Object obj : ptfTestPerMisure.getSaldi()) {
                            	  SaldoSuitability s = (SaldoSuitability)obj;
                            	  logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());                
                              }
                            }
                            // If the threshold is already exceeded and the RCMIGL_14 flag is off,
                            // the maximum stays 0.
                            if(!migliorativa || (migliorativa && migliorativaAbilitata))
                            {
                                // esito becomes 1 only while every security reaching this point is
                                // above threshold. Once any one gives 0, later ones keep it at 0,
                                // because getEsito() != 0 fails.
                                int esito = migliorativa && this.getEsito() != 0 ? 1 : 0;
                                this.setEsito(esito);
                                // getDelta also fills emittentiPerPtfMap for ptfTest, which
                                // getSecondaSoluzione below depends on.
                                double delta = this.getDelta(richiesta54, ptfTest, codiceTitolo, migliorativa);
                                // A zero discriminant together with zero UL for the security means
                                // it adds no credit risk, so the whole free amount is allowed. A
                                // zero discriminant with non-zero UL, or a negative one, falls
                                // through and leaves 0.
                                if(delta == 0.0 && this.determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo) == 0.0)
                                    ctvMaxTitolo = importoInvestibileLibero;
                                else
                                {
                                    if(delta > 0.0)
                                    {
                                        double secondaSoluzione = this.getSecondaSoluzione(richiesta54, ptfTest, codiceTitolo, migliorativa);
                                        // The root is clamped to [0, 1] before scaling. With free
                                        // 10000, a root of 0.4 gives 4000, 1.7 gives 10000, and
                                        // -0.2 gives 0.
                                        double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione, 1.0), 0.0);
                                        ctvMaxTitolo = Math.min(importoInvestibileLibero * maxAllocabilePerc, importoInvestibileLibero);
                                    }
                                }
                            }
                            	
                        } catch (CloneNotSupportedException e) {
                        	// On clone failure only the stack trace is printed and the maximum
                        	// stays 0.
                        	e.printStackTrace();
                        }
                       
                    }
                    else
                    {
                        ctvMaxTitolo = importoInvestibileLibero;
                    }
                }
            }
            else
            {
                titolo.setCtvMassimo(ctvMaxTitolo);
            }
            // The margin factor applies on every path, including excluded securities, where 0
            // stays 0.
            ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue() * ctvMaxTitolo;
            // The amount is rounded by the security's info so that it respects minimum lots.
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
            double ctvMantengoPerRisposta = 0.0;
            // ctvMantengoPerRisposta is 0.0 here, so the stored maximum equals the rounded amount.
            titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
            logger.debug("SIM_RISCHIO_CRT_14 " + titolo.getCodice() + " ctvMassimo: "+ titolo.getCtvMassimo());

            // A code appearing twice in the domain list overwrites its earlier entry.
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

        }
        return titoloMassimoAllocabileMap;
    }

    @Override
    public String getCodice()
    {
        return codice;
    }

    private boolean isTitoloEspostoRischioCredito(String codiceTitolo) {
    	// Called with the ISIN directly. An unknown ISIN returns false, which gives the security
    	// the full free amount.
    	TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
    	if(titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1) {
    		return true;
    	}
    	else return false;
	}
    
    // radice maggiore dell'equazione a*x^2 + b*x + c = 0
    private double getSecondaSoluzione(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa)
    {
        // Recomputes a, b and the discriminant from scratch. getTermineB is evaluated before the
        // inner getDelta refreshes emittentiPerPtfMap, so it relies on the earlier getDelta call
        // for the same portfolio. Example: a=1, b=2, c=-3 gives a discriminant of 16 and a root of
        // (-2+4)/2 = 1.
        double sol = (-this.getTermineB(richiesta54, ptfTest, codiceTitoloTest) + Math.sqrt(this.getDelta(richiesta54, ptfTest, codiceTitoloTest, migliorativa)))/
                (2*this.getTermineA(richiesta54, ptfTest, codiceTitoloTest));
        return sol;
    }

    private double getDelta(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa)
    {
        // Must run before the three terms, since their UL vectors read emittentiPerPtfMap for this
        // portfolio key.
        this.determinaEmittentiPerPtfMap(ptfTest);
        // b² − 4ac; a negative value means no real allocation fraction reaches the target.
        double delta = Math.pow(this.getTermineB(richiesta54, ptfTest, codiceTitoloTest), 2) -
                4*this.getTermineA(richiesta54, ptfTest, codiceTitoloTest)*this.getTermineC(richiesta54, ptfTest, codiceTitoloTest, migliorativa);
        return delta;
    }

    private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa)
    {
        // s holds, per issuer, the UL already carried by the selected portfolio.
        double[] ulAssolutaParteSelezionata = this.getULassoluteParteSelezionata(richiesta54, ptfTest);
        // Jama builds an n×1 column vector here, because the row count equals the array length.
        Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
        Matrix defaultCorrelationMatrix = new Matrix(this.getDefaultCorrelationMatrixPerPtfTest(ptfTest));
        Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM);
        // c = sᵀRs − (target × investable amount)². The amount is the total investable from the
        // picking parameters, not the free amount. For example, target 0.03 and amount 100000
        // subtract 3000², which is 9,000,000.
        double c = result.get(0, 0) - Math.pow(this.getSogliaRischioCreditoUL(richiesta54, migliorativa), 2)*
                Math.pow(richiesta54.getParametriPicking().getImportoInvestibile(), 2);
        logger.debug("SIM_RISCHIO_CRT_14 " + codiceTitoloTest + " termine c: " + c);
        return c;
    }

    private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest)
    {
        double[] ulAssolutaParteSelezionata = this.getULassoluteParteSelezionata(richiesta54, ptfTest);
        Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
        double[] ulAssolutaTitoloTest = this.getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
        Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
        Matrix defaultCorrelationMatrix = new Matrix(this.getDefaultCorrelationMatrixPerPtfTest(ptfTest));
        // b = 2·sᵀRt, the cross term between the existing per-issuer UL s and the test security's
        // vector t.
        Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
        double b = 2*result.get(0, 0);
        logger.debug("SIM_RISCHIO_CRT_14 " + codiceTitoloTest + " termine b: " + b);
        return b;
    }

    private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest)
    {
        double[] ulAssolutaTitoloTest = this.getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
        Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
        Matrix defaultCorrelationMatrix = new Matrix(this.getDefaultCorrelationMatrixPerPtfTest(ptfTest));
        // a = tᵀRt. It is 0 when the test security's UL is 0, and that case is caught before the
        // root is taken.
        Matrix termineA = ulAssolutaTitoloTestM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
        double a = termineA.get(0, 0);
        logger.debug("SIM_RISCHIO_CRT_14 " + codiceTitoloTest + " termine a: " + a);
        return a;
    }

    private double getSogliaRischioCreditoUL(Richiesta54 richiesta54, boolean migliorativa)
    {
        // The client threshold, in percent, is converted to a fraction.
        double uL1y_perc = this.getSogliaRischioCredito(richiesta54) / 100.d;
        if(migliorativa)
        {
            // When above threshold, the target becomes the old portfolio's own UL percentage.
            // ptfOld's measures are recalculated on every call, once per getTermineC.
            PtfIsr ptfOld = richiesta54.getPtfOld();
            ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
            uL1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
        }
        return uL1y_perc;
    }

    private String getPtfKey(PtfIsr ptfTest)
    {
        List<String> listaCodiciTitoli = new ArrayList<String>();
        // Gathers every saldo's full code. Sorting makes the key independent of position order, so
        // codes B then A give "AB".
        for(Object saldoObj : ptfTest.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            String codiceCompleto = saldo.getCodiceCompleto();
            listaCodiciTitoli.add(codiceCompleto);
        }
        Collections.sort(listaCodiciTitoli, new StringComparator());
        String key = new String();
        for(String codice : listaCodiciTitoli)
        {
            key = key + codice;
        }
        return key;
    }

    /**
     * Builds the vector t: the test security's absolute UL at its issuer's index and zeros
     * elsewhere. It returns null unless the cached issuer array exists and its length equals the
     * freshly counted issuers.
     */
    private double[] getULassolutaTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest)
    {
        String codicePtfTest = this.getPtfKey(ptfTest);
        // Also rewrites ptfTest2EmittentiTitoliMap for this portfolio as a side effect.
        int numeroEmittentiPerPtfTest = this.getNumeroEmittentiPerPtfTest(ptfTest);
        if(codiceTitoloTest != null && codicePtfTest != null && this.emittentiPerPtfMap.get(codicePtfTest) != null && numeroEmittentiPerPtfTest > 0 &&
                numeroEmittentiPerPtfTest == this.emittentiPerPtfMap.get(codicePtfTest).length)
        {
            double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];
            EmittenteISR[] emittenteISR = this.emittentiPerPtfMap.get(codicePtfTest);
            for(int i = 0; i < ulAssolutaTitoloTest.length; i++)
            {
                // Issuer ids are compared ignoring case.
                if(emittenteISR[i].getIdEmittente().equalsIgnoreCase(this.getEmittente(codiceTitoloTest).getIdEmittente()))
                {

                    ulAssolutaTitoloTest[i] = this.determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitoloTest);
                }
                else
                {
                    ulAssolutaTitoloTest[i] = 0.0;
                }
            }
            return ulAssolutaTitoloTest;
        }
        return null;
    }

    /**
     * UL is taken against the free amount and capped at it: min(free, free × UL%). For example,
     * free 10000 at 0.05 gives 500. It returns 0 with no ISR record or a non-positive total
     * investable amount.
     */
    private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest)
    {
        double ulPerEmittente = 0.0;
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
        TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if(titoloISR != null && richiesta54.getParametriPicking().getImportoInvestibile() > 0.0)
        {
            double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
            titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
            // The security's ISR measures are recalculated before UL is read.
            ulPerEmittente = Math.min(importoInvestibileLibero, richiesta54.getImportoInvestibileLibero()*titoloISR.getMisureIsrTitolo().getUl1y_perc());
        }
        return ulPerEmittente;
    }

    /**
     * Builds the vector s by summing each test-portfolio position's absolute UL into its issuer's
     * slot. Positions whose issuer is unknown or not in the array add nothing. For example, two
     * positions of one issuer worth 2000 and 3000 at 0.02 give 40 + 60 = 100.
     */
    private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest)
    {
        String codicePtfTest = this.getPtfKey(ptfTest);
        int numeroEmittentiPerPtfTest = this.getNumeroEmittentiPerPtfTest(ptfTest);
        if(codicePtfTest != null && this.emittentiPerPtfMap.get(codicePtfTest) != null && numeroEmittentiPerPtfTest > 0 &&
                numeroEmittentiPerPtfTest == this.emittentiPerPtfMap.get(codicePtfTest).length)
        {
            double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];
            EmittenteISR[] emittenteISR = this.emittentiPerPtfMap.get(codicePtfTest);
            if(emittenteISR != null)
            {
                for(Object saldoObj : ptfTest.getSaldi())
                {
                    SaldoSuitability saldo = (SaldoSuitability) saldoObj;
                    for(int i = 0; i < emittenteISR.length; i++)
                    {
                        EmittenteISR emittenteISRtitolo = this.getEmittente(saldo.getCodiceCompleto());
                        if(emittenteISRtitolo != null && emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente()))
                        {
                            // break stops after the first matching issuer, so each position is
                            // added once.
                            ulAssoluteParteSelezionata[i] += this.determinaULassoluteParteSelezionataPerTitolo(richiesta54, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
                            break;
                        }
                    }
                }
                return ulAssoluteParteSelezionata;
            }
        }
        return null;
    }

    private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice, String codiceCompleto)
    {
        double ulAssoluta = 0.0;
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
        TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if(titoloISR != null)
        {
            titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
            // The amount comes from the selected portfolio, not from ptfTest, multiplied by the
            // security's UL percentage.
            return GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), primoCodice, secondoCodice, codiceCompleto)*titoloISR
                    .getMisureIsrTitolo().getUl1y_perc();
        }
        return ulAssoluta;
    }

    private EmittenteISR getEmittente(String codiceTitolo)
    {
        TitoloISR titoloISR = null;
        // Chain: code to ISIN to ISR record to issuer; null when no ISR record exists.
        String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
        titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
        if(titoloISR != null)
            return titoloISR.getEmittente();
        return null;
    }

    private void determinaEmittentiPerPtfMap(PtfIsr ptfTest)
    {
        // Refreshes the grouping for this portfolio first, so the size check below compares
        // against current data.
        int numeroEmittentiPerPtfTest = this.getNumeroEmittentiPerPtfTest(ptfTest);
        if(numeroEmittentiPerPtfTest > 0)
        {
            EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
            String codicePtfTest = this.getPtfKey(ptfTest);
            if(codicePtfTest != null && this.ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null)
            {
                Map<String, List<String>> emittenti2TitoliPerPtfMap = this.ptfTest2EmittentiTitoliMap.get(codicePtfTest);
                if(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size())
                {
                    int i = 0;
                    // Index order follows keySet iteration of the grouping map; the first code of
                    // each issuer is used to fetch the issuer object.
                    for(String codiceEmittente : emittenti2TitoliPerPtfMap.keySet())
                    {
                        if(i < emittentiPerPtf.length)
                        {
                            String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
                            emittentiPerPtf[i] = this.getEmittente(codiceTitolo);
                        }
                        i++;
                    }
                    // Stored only when the counts agree; otherwise any previous array for this key
                    // is left in place.
                    this.emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
                }
            }
        }
    }

    private double[][] getDefaultCorrelationMatrixPerPtfTest(PtfIsr ptfTest)
    {
        // This call has just stored the grouping under the same key with the same size, so the
        // checks below pass for the matrix it builds.
        int numeroEmittentiPerPtfTest = this.getNumeroEmittentiPerPtfTest(ptfTest);
        if(numeroEmittentiPerPtfTest > 0)
        {
            EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
            double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
            String codicePtfTest = this.getPtfKey(ptfTest);
            if(codicePtfTest != null && this.ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null)
            {
                Map<String, List<String>> emittenti2TitoliPerPtfMap = this.ptfTest2EmittentiTitoliMap.get(codicePtfTest);
                if(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size())
                {
                    int i = 0;
                    // Issuers are ordered by iterating a grouping rebuilt from the same positions
                    // in the same sequence; row j is meant to match slot j of the UL vectors and
                    // of emittentiPerPtfMap.
                    for(String codiceEmittente : emittenti2TitoliPerPtfMap.keySet())
                    {
                        if(i < emittentiPerPtf.length)
                        {
                            String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
                            emittentiPerPtf[i] = this.getEmittente(codiceTitolo);
                        }
                        i++;
                    }
                    for(int j = 0; j < defaultCorrelationMatrix.length; j++)
                    {
                        for(int k = 0; k < defaultCorrelationMatrix.length; k++)
                        {
                            // The diagonal is 1; each off-diagonal cell comes from the library's
                            // default correlation between the two issuers.
                            if(j == k)
                                defaultCorrelationMatrix[j][k] = 1.0;
                            else
                                defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j], emittentiPerPtf[k],
                                        "F");
                        }
                    }
                }
            }
            return defaultCorrelationMatrix;
        }
        return null;
    }


    /**
     * @param ptfTest
     * @return il numero di emittenti di un ptf_Test
     * 
     */
    private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest)
    {
        // Groups positions by issuer id; positions without an ISR record, issuer or issuer id are
        // left out, so the count can be lower than the number of positions.
        Map<String, List<String>> emittenti2TitoliPerPtfMap = new HashMap<String, List<String>>();
        for(Object saldoObj : ptfTest.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            String codiceCompleto = saldo.getCodiceCompleto();
            String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
            String codiceTitolo = codiceCompleto;
            TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
            if(titoloISR != null && titoloISR.getEmittente() != null && titoloISR.getEmittente().getIdEmittente() != null)
            {
                String idEmittente = titoloISR.getEmittente().getIdEmittente();
                List<String> listaTitoliPerEmittenteGlobale = this.emittenti2TitoliGlobaleMap.get(idEmittente);
                if(listaTitoliPerEmittenteGlobale == null)
                    listaTitoliPerEmittenteGlobale = new ArrayList<String>();
                // The global maps change only for codes never seen before, so a code stays tied to
                // the issuer it was first recorded with.
                if(!this.titoli2EmittentiGlobaleMap.containsKey(codiceTitolo))
                {
                    listaTitoliPerEmittenteGlobale.add(codiceTitolo);
                    this.emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
                    this.titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
                }
                List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
                if(listaTitoliPerEmittentePerPtf == null)
                    listaTitoliPerEmittentePerPtf = new ArrayList<String>();
                // The same code held in two positions is listed twice, but it still counts one
                // issuer.
                listaTitoliPerEmittentePerPtf.add(codiceTitolo);
                emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
            }
        }
        // This stored grouping is what determinaEmittentiPerPtfMap and
        // getDefaultCorrelationMatrixPerPtfTest read right after calling this method.
        String ptfKey = this.getPtfKey(ptfTest);
        if(ptfKey != null)
            this.ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
        return emittenti2TitoliPerPtfMap.size();
    }

    /**
     * The accessors hand out and replace the instance's live cache maps, so changes made through
     * them affect the next run's issuer grouping.
     */
    public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
        return emittenti2TitoliGlobaleMap;
    }


    public void setEmittenti2TitoliGlobaleMap(
            Map<String, List<String>> emittenti2TitoliGlobaleMap) {
        this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
    }


    public void setTitoli2EmittentiGlobaleMap(
            Map<String, String> titoli2EmittentiGlobaleMap) {
        this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
    }


    public Map<String, String> getTitoli2EmittentiGlobaleMap() {
        return titoli2EmittentiGlobaleMap;
    }


    public void setPtfTest2EmittentiTitoliMap(
            Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap) {
        this.ptfTest2EmittentiTitoliMap = ptfTest2EmittentiTitoliMap;
    }


    public Map<String, Map<String, List<String>>> getPtfTest2EmittentiTitoliMap() {
        return ptfTest2EmittentiTitoliMap;
    }


    public void setEmittentiPerPtfMap(Map<String, EmittenteISR[]> emittentiPerPtfMap) {
        this.emittentiPerPtfMap = emittentiPerPtfMap;
    }


    public Map<String, EmittenteISR[]> getEmittentiPerPtfMap() {
        return emittentiPerPtfMap;
    }


    public void setEsito(int esito)
    {
        this.esito = esito;
    }


    /**
     * After a run, 2 means no security reached the quadratic step, 1 means each one that did was
     * above threshold, and 0 means otherwise; it is -1 before any run.
     */
    @Override
    public int getEsito()
    {
        return this.esito;
    }

}
