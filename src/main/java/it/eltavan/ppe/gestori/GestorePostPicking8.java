package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePicking8;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Post-picking for picking algorithm 8. It builds the picking portfolio, rounds it to minimum
 * lots, checks varp against the target and stores the original and delta portfolios in the
 * request.
 */
public class GestorePostPicking8 extends GestorePostPickingAbstract {

    private static final Logger logger = Logger.getLogger(GestorePostPicking8.class);

    /**
     * Inspect varianza target. 
     * Calcola il cash non allocato e la misura di rischio del portafoglio di picking.
     * Controlla se la misura di riscgio è contenuta nella varianza target.
     *
     * @param richiesta51 
     * @param ptfPicking 
     * @param finale 
     * @param usaBD 
     * @throws RiskEngineException 
     */
    public void inspVT(Richiesta51 richiesta51, PtfIsr ptfPicking, boolean finale, boolean usaBD) throws RiskEngineException {
        
        // The flag selects the BigDecimal or the double arithmetic. Both apply the same rules.
        if (usaBD) inspVTBD(richiesta51, ptfPicking, finale);
        else inspVT(richiesta51, ptfPicking, finale);

    }

    /**
     * Inspect varianza target. 
     * Calcola il cash non allocato e la misura di rischio del portafoglio di picking.
     * Controlla se la misura di riscgio è contenuta nella varianza target.
     *
     * @param richiesta51 
     * @param ptfPicking 
     * @param finale 
     * @throws RiskEngineException 
     */
    public void inspVT(Richiesta51 richiesta51, PtfIsr ptfPicking, boolean finale) throws RiskEngineException{
        if (!finale){
            Double cna = dC(richiesta51, ptfPicking);
            richiesta51.setCashNonAllocato(cna);
            Strategia strategia = richiesta51.getStrategiaEffettiva();
            // Under integer-percentage rounding, a leftover cash above 1 whose share of the
            // investible amount exceeds MAX_CASH_NON_ALLOCATO_ARR_PERC skips the varp check. The
            // cash value stays stored. For example, 600 on 100000 gives 0.006.
            if((strategia.getArrotondamentoPercentualiIntere() == 1) && (cna != null) && (cna> 1) &&(cna/richiesta51.getParametriPicking().getImportoInvestibile()> PPEVariablesI.MAX_CASH_NON_ALLOCATO_ARR_PERC.doubleValue())) return;
        }
        ptfPicking.calcolaMisureRischio(richiesta51.getParametriCalcolo());
        // Dividing by 100 puts varp on the scale of varTarget. For example, 4.5 becomes 0.045 and
        // is compared with a target such as 0.05.
        double totVarp = ptfPicking.getMisure().getVarp()/100;
        double varTarget = richiesta51.getVarTarget();
        if(totVarp > varTarget){
            // The cash not allocated is reset to zero before error 03 is raised.
            richiesta51.setCashNonAllocato(0.0);
            logger.debug("Varp ptfPicking: " + totVarp + " fuori dal range");
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VARP_FUORI_LIMITE);
        }
    }

    /**
     * Inspect varianza target. 
     * Calcola il cash non allocato e la misura di rischio del portafoglio di picking.
     * Controlla se la misura di riscgio è contenuta nella varianza target.
     *  versione Big Decimal
     * @param richiesta51 
     * @param ptfPicking 
     * @param finale 
     * @throws RiskEngineException 
     */
    public void inspVTBD(Richiesta51 richiesta51, PtfIsr ptfPicking, boolean finale) throws RiskEngineException{
        if (!finale){
            BigDecimal cna = dCBD(richiesta51, ptfPicking);
            richiesta51.setCashNonAllocato(cna.doubleValue());
            Strategia strategia = richiesta51.getStrategiaEffettiva();
            // Scale 25 with HALF_UP keeps the division from failing on non-terminating quotients.
            // A zero investible amount still throws ArithmeticException here, while the double
            // version yields Infinity.
            if((strategia.getArrotondamentoPercentualiIntere() == 1) && (cna != null) && (cna.doubleValue() > 1) &&(cna.divide(BigDecimal.valueOf(richiesta51.getParametriPicking().getImportoInvestibile().doubleValue()), 25, RoundingMode.HALF_UP).doubleValue() > PPEVariablesI.MAX_CASH_NON_ALLOCATO_ARR_PERC.doubleValue())) return;
        }
        ptfPicking.calcolaMisureRischio(richiesta51.getParametriCalcolo());
        double totVarp = ptfPicking.getMisure().getVarp() / 100;
        double varTarget = richiesta51.getVarTarget();
        if(totVarp > varTarget){
            richiesta51.setCashNonAllocato(0.0);
            logger.debug("Varp ptfPicking: " + totVarp + " fuori dal range");
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VARP_FUORI_LIMITE);
        }
    }

    /**
     * Calcolo cash non allocato.
     * @param richiesta51 
     * @param ptfPicking 
     * @return Double dC
     */
    @Override
    public Double dC(Richiesta51 richiesta51, PtfIsr ptfPicking) {
        double ctvTotalePicking = dCtvPtf(ptfPicking);
        // The result is negative when the picking ctv exceeds the original investible amount. For
        // example, 100000 minus 99400 gives 600.
        Double cashNonAllocatoOriginale = richiesta51.getImportoInvestibileOriginale() - ctvTotalePicking;
        return cashNonAllocatoOriginale;
    }   

    /**
     * Calcolo cash non allocato.
     *  Big Decimal
     * @param richiesta51 
     * @param ptfPicking 
     * @return BigDecimal dCBD
     */
    public BigDecimal dCBD(Richiesta51 richiesta51, PtfIsr ptfPicking) {
        BigDecimal ctvTotalePicking = dCtvPtfBD(ptfPicking);
        // valueOf goes through the double's decimal string, so an amount like 0.1 stays exactly
        // 0.1.
        BigDecimal cashNonAllocatoOriginale = BigDecimal.valueOf(richiesta51.getImportoInvestibileOriginale()).subtract(ctvTotalePicking);
        return cashNonAllocatoOriginale;
    }

    /**
     * Somma dei controvalori dei saldi del portafoglio, Big Decimal.
     * @param ptf 
     * @return BigDecimal dCtvPtfBD
     */
    private BigDecimal dCtvPtfBD(PtfIsr ptf) {
        List<Saldo> saldiPicking =  ptf.getSaldi();
        BigDecimal ctvTotalePicking = BigDecimal.valueOf(0);
        for(Saldo saldo: saldiPicking){             
            // Every saldo must be a SaldoSuitability. An empty list gives zero.
            ctvTotalePicking = ctvTotalePicking.add(BigDecimal.valueOf(((SaldoSuitability)saldo).getCtv())); 
        }
        return ctvTotalePicking;
    }    

    public PtfIsr dPtfDBD(PtfIsr ptfPicking, PtfIsr ptfOriginale) {
        // A null portfolio gives null. A null saldi list gives an empty delta portfolio.
        if(ptfPicking == null || ptfOriginale == null) return null;
        PtfIsr ptfDelta = new PtfIsr(); 
        List<Saldo> saldiPicking =  ptfPicking.getSaldi();
        List<Saldo> saldiOriginali = ptfOriginale.getSaldi();
        if (saldiPicking!= null && saldiOriginali != null){
            for(int i =0; i<saldiPicking.size(); i++){
                double ctvPicking =  ((SaldoSuitability)saldiPicking.get(i)).getCtv();
                double ctvOriginale = ((SaldoSuitability)saldiOriginali.get(i)).getCtv();
                BigDecimal ctvDeltaBD = BigDecimal.valueOf(ctvPicking).subtract(BigDecimal.valueOf(ctvOriginale));
                // One delta saldo is built for each picking saldo, carrying its full code, with
                // the other amounts set to zero.
                SaldoSuitability saldo = new SaldoSuitability(((SaldoSuitability)saldiPicking.get(i)).getCodiceCompleto(), ctvDeltaBD.doubleValue(), 0, 0 , null, null); 
                ptfDelta.add(saldo);
            }
        }
        return ptfDelta;
    }
    
   private PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException {
       PtfIsr ptfPicking = new PtfIsr();
       Collection<TitoloType> values = p2t.values();
       // valorizzazione portafoglio di picking e set delle liste dei titoli 
       for(TitoloType titoloPPE : values) {
           String codice = titoloPPE.getCodice(); 
           double peso = titoloPPE.getPeso();
           double ctvTitolo = 0;
           if(peso > 0) {
               double min = titoloPPE.getMin();
               double max = titoloPPE.getMax(); 
               // analisi titoli con vincoli di uguaglianza in input al picking
               boolean vincoloUguaglianza = false;
               // A min of -1 means no minimum. Min equal to max is an equality constraint, so the
               // title is excluded from integer-percentage rounding and its weight is forced to
               // min.
               if(min != -1 && min == max) {
                   vincoloUguaglianza = true;
                   richiesta51.getTitEsAPInt().add(codice);
                   
               } 
               // se è presente un vincolo di uguaglianza nell'input del picking utilizzo il peso del minimo
               if(vincoloUguaglianza && min != peso) {
                   peso = min;
               }
               double ctvOrig = richiesta51.getCtvTitoliInPtfInEssere().get(codice) == null ? 0 : richiesta51.getCtvTitoliInPtfInEssere().get(codice);
               double ctvOrigPerc = ctvOrig / richiesta51.getParametriPicking().getImportoInvestibile();
               // titolo gia' in portafoglio con vincolo di intervallo il cui minimo non e' inferiore al peso attuale
               if(min != -1 && max != -1 && min != max && richiesta51.getCtvTitoliInPtfInEssere().get(codice) != null && min >= ctvOrigPerc) {
                   richiesta51.getTitGPAPI().add(codice);
               }
               // nel portafoglio di picking si salva il valore del titolo pesato per l'importo investibile
              ctvTitolo = BigDecimal.valueOf(peso).multiply(BigDecimal.valueOf(richiesta51.getImportoInvestibileOriginale())).doubleValue(); //importo investibile
              double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0d);
              SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0D, vr, null, null); 
              ptfPicking.add(saldo);
              // Recording the code here keeps the held-title loop below from adding a second, zero
              // saldo for it.
              richiesta51.getTitoliInPtfPicking().add(codice);
             
           } else { 
               // riga a zero, titolo senza vincoli  
               if(richiesta51.getTitoliInPtfInEssere().contains(codice)) {
                   // il titolo viene mantenuto a zero
                   SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0D, 0, null, null); 
                   ptfPicking.add(saldo);
                   richiesta51.getTitoliInPtfPicking().add(codice);
               } else {
                   // A zero-weight title that is not held is dropped silently, except under core
                   // satellite, where error 05 is raised.
                   if(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue().equalsIgnoreCase(richiesta51.getStrategiaEffettiva().getAlgoritmoPPE())) {
                       logger.debug("Titoli a dominio presenti con ctv uguale a zero");
                       GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                   }
               }   
           }
       }
       // ricerca titoli mantenuti non in output dal picking
       Set<String> titoliInPtfInEssereSet = richiesta51.getTitoliInPtfInEssere();
       // Every held title ends up in the picking portfolio, with zero ctv if the picking did not
       // return it.
       Iterator iterator = titoliInPtfInEssereSet.iterator();
       while(iterator.hasNext()) {
           String codice = (String)iterator.next();
           if(!richiesta51.getTitoliInPtfPicking().contains(codice)) {
               // il titolo non è trovato nell'output del picking: rimane a zero
               SaldoSuitability saldo = new SaldoSuitability(codice, 0, 0, 0, null, null);
               ptfPicking.add(saldo);
           }
       }
       
       return ptfPicking;       
   }   

    /**
     * Metodo principale che elabora la risposta del picking.
     * Fine processo per errori bloccanti.
     *
     * @param messaggio 
     * @throws RiskEngineException 
     */
    @Override
    public void execute(Messaggio messaggio) throws RiskEngineException {
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        String algoritmoPPE = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE();
        // setta il risultato ottenuto dal picking nella richiesta (titoli, pesi, lotti, ctv )
        SessionePickingAbstract sessionePicking = (SessionePicking8)richiesta51.getSessionePicking();
        RispostaType risposta = (sessionePicking != null) ? sessionePicking.getRisposta() : null; 
        // controlla se errori nella risposta se si si genera una eccezione RiskEngineException
        // ma se si tratta di warning setta il relativo status la proecdura poi prosegue 
        if(sessionePicking != null) GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);
        // gestione flag che discrimina l'uso o il non uso di bigDecimal
        // per la gestione del post picking
        boolean usaBD = PPEVariablesI.USA_BIG_DECIMAL.booleanValue();
        // Both phases are skipped when there is no session. Phase 2 always runs after phase 1 has
        // filled the request.
        if(sessionePicking != null) {
            inspPh1(richiesta51, sessionePicking, usaBD);
        
            inspPh2(richiesta51, algoritmoPPE);
        }
    }

    /**
     * Calcola mappature e diagnostici (escluso core satellite) e gestisce le informazioni sui vincoli
     *
     * @param richiesta51 
     * @param algoritmoPPE 
     * @throws RiskEngineException 
     */
    private void inspPh2(Richiesta51 richiesta51, String algoritmoPPE) throws RiskEngineException {
        // Mapping and diagnostics are skipped for core satellite, but constraint information is
        // always handled.
        if(!algoritmoPPE.equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue())) {
            // PARTE DIAGNOSTICI
                // Mappature ptf
               GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
               // diagnostici portafogli
               GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
        }
        GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);
    }
   
   /**
     * Elabora la risposta ricevuta dal picking
     *
     * @param richiesta51 
     * @param sessionePicking 
     * @param usaBD 
     * @throws RiskEngineException 
     */
   private void inspPh1(Richiesta51 richiesta51, SessionePickingAbstract sessionePicking, boolean usaBD) throws RiskEngineException {
        Map<Integer, TitoloType> p2t = sessionePicking.getP2T();
        // portafoglio picking - phase 1
        PtfIsr ptfPicking = dPtfF(richiesta51, p2t);
        // arrotondamenti lotti minimi
        PtfIsr ptfPickingA = (usaBD) ? dLMDBD(richiesta51, ptfPicking) : dLMD(richiesta51, ptfPicking);
        // controllo varianza target
            inspVT(richiesta51, ptfPickingA, false, usaBD);
        // calcolo ptf originale
        PtfIsr ptfOriginale = dPtfO(richiesta51, ptfPickingA);
        // delta ptf
        PtfIsr ptfPickingDelta = (usaBD) ? dPtfDBD(ptfPickingA, ptfOriginale) : dPtfD(ptfPickingA, ptfOriginale);
        
        // carica nella richiesta il ptf originale (input al picking set iniziale)
        richiesta51.setPtfOriginale(ptfOriginale);
        // carica nella richiesta il risultato del picking (titoli, pesi, lotti e ctv) 
        richiesta51.setPtf(ptfPickingA); 
        // ptf and ptfPicking hold the same instance, so a change through one shows in the other.
        richiesta51.setPtfPicking(ptfPickingA);
        richiesta51.setPtfDelta(ptfPickingDelta);
        // The global outcome is set to OK only after every portfolio is stored.
        richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
    }

    /**
     * Rideduce le quote del portafoglio output con i vincoli di lotto minimo iniziale e lotto minimo successivo
     *
     * @param richiesta51 
     * @param ptfPicking 
     * 
     * @return PtfIsr Output
     */
    private PtfIsr dLMD(Richiesta51 richiesta51, PtfIsr ptfPicking) {
        PtfIsr ptfPickingA = new PtfIsr(); 
        double ii = richiesta51.getParametriPicking().getImportoInvestibile();
        double ctvMt = richiesta51.getCtvMantengo(); 
        double delta = ii - ctvMt;
        //arrotondo delta
        double deltaArr = Math.round(delta * 100) / 100.0;
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        // parte delta per l'arrotondamento dei CTV al Euro o al centesimo di Euro
        boolean arrotondamentoParteDelta = strategia.getArrotondamentoParteDelta()== 1;
        double valoreArrotondamentoParteDelta = arrotondamentoParteDelta? PPEVariablesI.VALORE_ARROTONDAMENTO_PARTE_DELTA.doubleValue() : PPEVariablesI.VALORE_ARROTONDAMENTO_PARTE_DELTA_2.doubleValue(); 
        // Integer-percentage rounding is used only when there is a positive amount to invest
        // beyond the maintained one.
        boolean arrotondamentoPercentualiIntere = (delta > 0) && strategia.getArrotondamentoPercentualiIntere() == 1;
        // Scaling by 100 when rounding to the cent keeps the modulo on whole units. If the step
        // were 0.01, 12.347 would become 1234.7 % 1 = 0.7, and dividing back gives 0.007.
        double corrArrDelta = (arrotondamentoParteDelta )? 1.0 : 100.0;
        Iterator iterator = ptfPicking.getSaldi().iterator();
        while(iterator.hasNext()) {
            SaldoSuitability saldoPtfPicking = (SaldoSuitability) iterator.next();
            String codiceCompleto = saldoPtfPicking.getCodiceCompleto();
            String codiceCatalogo = saldoPtfPicking.getCodiceCatalogo();
            // LMI lotto minimo iniziale
            double lottoMinimoIniziale = dLMI(codiceCatalogo);
            // LMS Lotto minimo sucvessivo
            double lottoMinimoSuccessivo = dLMS(codiceCatalogo);
            double capitaleLottoMinimoSuccessivo = 0; 
            // ctv di picking arrotondato sulla parte delta
            double ctvPicking = saldoPtfPicking.getCtv();
            double valoreResto = 0;
            logger.debug("saldo post ottim " + codiceCatalogo + "\t" +  ctvPicking);
            double ctvOrig = (richiesta51.getCtvTitoliInPtfInEssere().get(codiceCompleto) == null) ? 0 : richiesta51.getCtvTitoliInPtfInEssere().get(codiceCompleto);
            double[] valori = richiesta51.getMvPtfO().get(codiceCompleto);
            // ctvM is the held ctv capped by the first MvPtfO weight times the investible amount.
            // It is zero when the title has no entry.
            double ctvM = (valori == null) ? 0 :  Math.min(ctvOrig, (valori[0]*ii));
            // se il titolo e' stato mantenuto, applico la sola riduzione successiva
            if(richiesta51.getTitoliInPtfInEssere().contains(codiceCompleto)) {
                // Held titles are rounded to the cent before the excess is measured.
                ctvPicking = Math.round(ctvPicking * 100) / 100.0;
                //prendo il capitale del lotto minimo successivo (eccedenza) che è possibile utilizzare
                capitaleLottoMinimoSuccessivo = ctvPicking -  ctvOrig;
                // se è maggiore di zero
                if(capitaleLottoMinimoSuccessivo>0 && lottoMinimoSuccessivo>0) { 
                    // capitaleLottoMinimoSuccessivo >= del LMSuc
                    if(capitaleLottoMinimoSuccessivo >= lottoMinimoSuccessivo) {
                        // For a held title, the excess over the held ctv is cut down to the lot
                        // grid. For example, excess 1530, successive lot 1000 and step 100 give
                        // 530 % 100 = 30 removed, leaving 1500 above the held ctv. Nothing is
                        // removed when the excess or the successive lot is zero or less.
                        valoreResto = ((((capitaleLottoMinimoSuccessivo-lottoMinimoSuccessivo) * corrArrDelta) % (valoreArrotondamentoParteDelta * corrArrDelta)) / corrArrDelta);
                    } else {
                        // altrimenti il residuo è tutto il capitale residuo overo il (CTVPicking-CTVOrig)
                        valoreResto = capitaleLottoMinimoSuccessivo;
                    }                                          
                } 
            } else {
                // titolo nuovo: eccedenza rispetto al lotto minimo iniziale
                capitaleLottoMinimoSuccessivo = (ctvPicking-lottoMinimoIniziale>0)? ctvPicking-lottoMinimoIniziale : 0;
                if(capitaleLottoMinimoSuccessivo>0 && valoreArrotondamentoParteDelta>0) {
                    // For a new title, only the part above the initial minimum lot is rounded to
                    // the step. For example, ctv 5230, initial lot 5000 and step 100 remove 30. A
                    // ctv at or below the initial lot is left unchanged.
                    valoreResto =((((capitaleLottoMinimoSuccessivo * corrArrDelta) % (valoreArrotondamentoParteDelta * corrArrDelta)) / corrArrDelta));
                }     
            }
            // arrotondo il controvalore
            double ctvArrotondato = ctvPicking-valoreResto;          
            logger.debug("saldo post cento " + codiceCatalogo + "\t" +  ctvArrotondato);
            // Integer percentages apply only to titles outside TitEsAPInt, which are those with an
            // equality constraint. The part above ctvM, as a share of deltaArr, is truncated to
            // two decimals. For example, deltaArr 10000 and ctvD 2345 give 0.2345, truncated to
            // 0.23, so 45 is removed.
            if(arrotondamentoPercentualiIntere){   
                if(!richiesta51.getTitEsAPInt().contains(codiceCompleto)) {
                    // controvalore sul deltaa
                    double ctvD = (ctvM == 0) ? ctvArrotondato : Math.max(ctvArrotondato-ctvM, 0);
                    if(deltaArr>0 && ctvD >0) {
                        // controvalore delta in percento/delta
                        double ctvDpd = ctvD/deltaArr;
                        // percentuale troncata a due decimali
                        double ctvDpda = Math.floor(ctvDpd*100)/100;
                        // resto (da torglere)
                        double deltaCtvDp = Math.max(ctvDpd-ctvDpda,0);
                        ctvArrotondato = ctvArrotondato - (deltaCtvDp * deltaArr);
                        logger.debug("saldo post perc " + codiceCatalogo + "\t" +  ctvArrotondato);
                    }                     
                }
            }
            // carico nella richiesta il ctv arrotondato
            richiesta51.getCtvPickArr().put(codiceCompleto, ctvArrotondato);
            double vr = GestoreTitoliAbstract.getInstance().getVR(codiceCompleto, ctvArrotondato, 0d);
            SaldoSuitability saldoA = new SaldoSuitability(codiceCompleto, ctvArrotondato ,0, vr, null,null);
            ptfPickingA.add(saldoA);  
        }
        // Risk measures are computed on the rounded portfolio, and inspVT recomputes them.
        ptfPickingA.calcolaMisureRischio(richiesta51.getParametriCalcolo());
        return ptfPickingA;
    }
    
      /**
     * Rideduce le quote del portafoglio output con i vincoli di lotto minimo iniziale e lotto minimo successivo
     *  Big Decimal
     * @param richiesta51 
     * @param ptfPicking 
     * @return PtfIsr Output
     */
    private PtfIsr dLMDBD(Richiesta51 richiesta51, PtfIsr ptfPicking) {
        PtfIsr ptfPickingA = new PtfIsr(); 
        double ii = richiesta51.getParametriPicking().getImportoInvestibile();
        double ctvMt = richiesta51.getCtvMantengo();
        BigDecimal iiBD = BigDecimal.valueOf(ii);
        BigDecimal ctvMtBD = BigDecimal.valueOf(ctvMt);
        BigDecimal deltaBD = (iiBD).subtract(ctvMtBD); 
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        // parte delta per l'arrotondamento dei CTV al Euro o al centesimo di Euro
        boolean arrotondamentoParteDelta = strategia.getArrotondamentoParteDelta()== 1;
        double valoreArrotondamentoParteDelta = arrotondamentoParteDelta? PPEVariablesI.VALORE_ARROTONDAMENTO_PARTE_DELTA.doubleValue() : PPEVariablesI.VALORE_ARROTONDAMENTO_PARTE_DELTA_2.doubleValue(); 
        BigDecimal valoreArrotondamentoParteDeltaBD = BigDecimal.valueOf(valoreArrotondamentoParteDelta);
        // gestione percentuali intere
        boolean arrotondamentoPercentualiIntere = ((deltaBD.doubleValue() > 0) && strategia.getArrotondamentoPercentualiIntere() == 1);
        double corrArrDelta = (arrotondamentoParteDelta )? 1.0 : 100.0; 
        BigDecimal corrArrDeltaBD = BigDecimal.valueOf(corrArrDelta);
        
        Iterator iterator = ptfPicking.getSaldi().iterator();
        while(iterator.hasNext()) {
            SaldoSuitability saldoPtfPicking = (SaldoSuitability) iterator.next();
            // codice completo
            String codiceCompleto = saldoPtfPicking.getCodiceCompleto();
            // codice catalogo
            String codiceCatalogo = saldoPtfPicking.getCodiceCatalogo();
            // LMI lotto minimo iniziale
            double lottoMinimoIniziale = dLMI(codiceCatalogo);
            BigDecimal lottoMinimoInizialeBD = BigDecimal.valueOf(lottoMinimoIniziale);            
            // LMS Lotto minimo sucvessivo
            double lottoMinimoSuccessivo = dLMS(codiceCatalogo);
            BigDecimal lottoMinimoSuccessivoBD = BigDecimal.valueOf(lottoMinimoSuccessivo);
            BigDecimal capitaleLottoMinimoSuccessivoBD = BigDecimal.valueOf(0);    
            // ctv di picking arrotondato sulla parte delta
            double ctvPicking = saldoPtfPicking.getCtv();
            BigDecimal ctvPickingBD = BigDecimal.valueOf(ctvPicking);
            BigDecimal valoreRestoBD = BigDecimal.valueOf(0);
            logger.debug("saldo post ottim " + codiceCatalogo + "\t" +  ctvPicking);
            // controvalore originale
            double ctvOrig = (richiesta51.getCtvTitoliInPtfInEssere().get(codiceCompleto) == null) ? 0 : richiesta51.getCtvTitoliInPtfInEssere().get(codiceCompleto);
            BigDecimal ctvOrigBD = BigDecimal.valueOf(ctvOrig);
            // minimo iniziale
            double[] valori = richiesta51.getMvPtfO().get(codiceCompleto);
            // A NaN weight is mapped to zero because BigDecimal.valueOf(NaN) throws
            // NumberFormatException. A missing entry still gives ctvM 0 at the next line.
            BigDecimal valoriBD = (valori == null || Double.isNaN(valori[0])) ? BigDecimal.valueOf(0): BigDecimal.valueOf(valori[0]);
            BigDecimal valueBD = (valoriBD).multiply(iiBD);
            double ctvM = (valori == null) ? 0 :  ctvOrigBD.min(valueBD).doubleValue(); 
            BigDecimal ctvMBD = BigDecimal.valueOf(ctvM);
            // se il titolo e' stato mantenuto, applico la sola riduzione successiva
            boolean capLminSuccMinLminSuc = false;
            if(richiesta51.getTitoliInPtfInEssere().contains(codiceCompleto)) {
               
                //prendo il capitale del lotto minimo successivo (eccedenza) che è possibile utilizzare
                capitaleLottoMinimoSuccessivoBD = ctvPickingBD.subtract(ctvOrigBD);
                // se è maggiore di zero
                if(capitaleLottoMinimoSuccessivoBD.doubleValue()>0 && lottoMinimoSuccessivoBD.doubleValue()>0) {                   
                    // capitaleLottoMinimoSuccessivo >= del LMSuc
                    if(capitaleLottoMinimoSuccessivoBD.doubleValue() >= lottoMinimoSuccessivoBD.doubleValue()) {                    
                        valoreRestoBD = capitaleLottoMinimoSuccessivoBD.subtract(lottoMinimoSuccessivoBD)
                                .multiply(corrArrDeltaBD)
                                .remainder(valoreArrotondamentoParteDeltaBD.multiply(corrArrDeltaBD))
                                .divide(corrArrDeltaBD, 25, RoundingMode.HALF_UP);
                    } else {                 
                        // Marks an excess smaller than the successive minimum lot, so the cent
                        // rounding below cannot undo the removal of the whole excess.
                        capLminSuccMinLminSuc = true;
                        // altrimenti il residuo è tutto il capitale residuo overo il (CTVPicking-CTVOrig)
                        valoreRestoBD = capitaleLottoMinimoSuccessivoBD;
                    }                                          
                } 
            } else {
                // titolo nuovo: eccedenza rispetto al lotto minimo iniziale
                capitaleLottoMinimoSuccessivoBD = ctvPickingBD.subtract(lottoMinimoInizialeBD).max(BigDecimal.valueOf(0));
                if(capitaleLottoMinimoSuccessivoBD.doubleValue()>0 && valoreArrotondamentoParteDeltaBD.doubleValue()>0) {
                    valoreRestoBD =  capitaleLottoMinimoSuccessivoBD.multiply(corrArrDeltaBD)
                                .remainder(valoreArrotondamentoParteDeltaBD.multiply(corrArrDeltaBD))
                                .divide(corrArrDeltaBD, 25, RoundingMode.HALF_UP);
                }     
            }
            // arrotondamento al centesimo del controvalore, senza scendere sotto il minimo mantenuto
            if(!arrotondamentoPercentualiIntere && (!arrotondamentoParteDelta || capitaleLottoMinimoSuccessivoBD.doubleValue() < 0) && capLminSuccMinLminSuc==false){
                BigDecimal ctvBD = ctvPickingBD;
               
                BigDecimal ctvBDarr =  BigDecimal.valueOf(Math.round(ctvBD.multiply(BigDecimal.valueOf(100)).doubleValue())).divide(BigDecimal.valueOf(100), 25, RoundingMode.HALF_UP);
               
                BigDecimal diff = ctvBD.subtract(ctvBDarr);
                               
               // A round-half result is kept only if it rounds down and does not fall below
               // ctvMBD. Otherwise the floor is tried. For example, 1234.567 rounds to 1234.57,
               // which is a negative diff, so the floor 1234.56 is used and 0.007 is removed. If
               // even the floor is below ctvMBD, valoreRestoBD keeps its earlier value.
               if(diff.doubleValue()>=0 && ctvBDarr.doubleValue()>=ctvMBD.doubleValue()){
                    valoreRestoBD = diff;
                } else {
                    // arrotondamento per difetto al centesimo
                    ctvBDarr =  BigDecimal.valueOf(Math.floor(ctvBD.multiply(BigDecimal.valueOf(100)).doubleValue())).divide(BigDecimal.valueOf(100), 25, RoundingMode.HALF_UP);
                    diff = ctvBD.subtract(ctvBDarr);
                    if(diff.doubleValue()>=0 && ctvBDarr.doubleValue()>=ctvMBD.doubleValue()){
                    valoreRestoBD = diff;
                    }
                }  
            }
            // ctv arrotondato
            BigDecimal ctvArrotondatoBD = ctvPickingBD.subtract(valoreRestoBD);
            logger.debug("saldo post cento " + codiceCatalogo + "\t" +  ctvArrotondatoBD.doubleValue());
            if(arrotondamentoPercentualiIntere){ 
                if(!richiesta51.getTitEsAPInt().contains(codiceCompleto)) {                    
                    // controvalore sul delta
                   double ctvD =  (ctvM == 0) ? ctvArrotondatoBD.doubleValue() : ctvArrotondatoBD.subtract(ctvMBD).max(BigDecimal.valueOf(0)).doubleValue();
                   BigDecimal ctvDBD = BigDecimal.valueOf(ctvD);
                   if(deltaBD.doubleValue()>0 && ctvDBD.doubleValue()>0) {
                        // controvalore delta in percentuale (DELTA)
                        BigDecimal ctvDpdBD = ctvDBD.divide(deltaBD, 25, RoundingMode.HALF_UP);
                        // percentuale troncata a due decimali
                        BigDecimal ctvDpdaBD = ctvDBD.divide(deltaBD, 2, RoundingMode.FLOOR);
                        // resto (da torglere)
                        BigDecimal deltaCtvDpBD = ctvDpdBD.subtract(ctvDpdaBD).max(BigDecimal.valueOf(0));
                        ctvArrotondatoBD = ctvArrotondatoBD.subtract(deltaCtvDpBD.multiply(deltaBD));                     
                        logger.debug("saldo post perc " + codiceCatalogo + "\t" +  ctvArrotondatoBD.doubleValue());
                    }                     
                }
            }
            // carico nella richiesta il ctv arrotondato
            richiesta51.getCtvPickArr().put(codiceCompleto, ctvArrotondatoBD.doubleValue());
            double vr = GestoreTitoliAbstract.getInstance().getVR(codiceCompleto, ctvArrotondatoBD.doubleValue(), 0d);
            SaldoSuitability saldoA = new SaldoSuitability(codiceCompleto, ctvArrotondatoBD.doubleValue() ,0, vr, null,null);
            ptfPickingA.add(saldoA);  
        }
        ptfPickingA.calcolaMisureRischio(richiesta51.getParametriCalcolo());
        return ptfPickingA;
    }
 

    /**
     * The minimum lot is looked up by catalogue code.
     */
    public double dLMI(String codiceCatalogo) {
        return GestoreTitoliAbstract.getInstance().llminI(codiceCatalogo);
    }
    
    public double dLMS(String codiceCatalogo) {
        return GestoreTitoliAbstract.getInstance().llminS(codiceCatalogo);
    }

}
