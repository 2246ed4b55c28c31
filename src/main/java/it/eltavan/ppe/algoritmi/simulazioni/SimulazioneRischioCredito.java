/*
 * Computes, for each candidate security in a request, the largest amount that can be allocated
 * without breaching a credit-risk limit, and returns the results keyed by security code.
 * Securities not exposed to counterparty risk get the whole free investable amount. For exposed
 * ones, the share x of that amount comes from the quadratic a·x² + b·x + c = 0: a and b are built
 * from the test security's unexpected-loss vector, c from the already selected holdings' vector
 * and a threshold S, all combined through an issuer default-correlation matrix. Every vector and
 * the matrix are indexed by issuer, and that issuer order is cached in instance maps keyed by a
 * string made from the portfolio's sorted security codes. getDelta fills the cache before the
 * terms are built, so the vector builders depend on it having run first for the same portfolio.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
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
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.StringComparator;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * The instance keeps its issuer caches across calls, so results for one portfolio key can be
 * reused by later securities and later requests handled by the same object.
 */
public class SimulazioneRischioCredito extends SimulazioneRichioCreditoAbstract implements SimulazioneI{

  private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito.class);
  /**
   * Global index from issuer id to every security code seen so far for that issuer; a code is
   * added only the first time it appears in titoli2EmittentiGlobaleMap.
   */
  private Map <String, List<String>> emittenti2TitoliGlobaleMap = new HashMap <String, List<String>>();
  /**
   * Global reverse index from security code to issuer id; it doubles as the "already seen" check
   * that prevents duplicate codes in the issuer lists.
   */
  private Map <String, String> titoli2EmittentiGlobaleMap = new HashMap <String, String>();  
  /**
   * Per-portfolio grouping of security codes by issuer id, keyed by getPtfKey; it is rebuilt on
   * every call to getNumeroEmittentiPerPtfTest.
   */
  private Map <String, Map<String,List<String>>> ptfTest2EmittentiTitoliMap = new HashMap <String, Map<String,List<String>>>();
  /**
   * Issuer order per portfolio key; position i here is position i in the unexpected-loss vectors
   * and in row and column i of the correlation matrix.
   */
  private Map <String, EmittenteISR[]> emittentiPerPtfMap =  new HashMap<String, EmittenteISR[]>();
  /**
   * Starts at -1; eseguiSimulazione sets it to 2 and then lowers it to 1 or 0 as exposed
   * securities are processed.
   */
  private int esito = -1;

  /**costante usata nel calcolo della soglia di rischio di credito UL**/  
  private static final double kUL=0.730666667;
  /**
   * Identifier returned by getCodice.
   */
  public static final String codice = "SIM_RISCHIO_CRT";
  
  @Override
  public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
    Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
    Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
    
    // Read once per run from the suitability parameters of the request's bank network; it decides
    // whether securities in the "migliorativa" case are computed at all or left at zero.
    boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RCMIGL").isMigliorativoAbilitato();
    // 2 survives only if no security reaches the equation branch. Otherwise the rule at the
    // per-security update below applies.
    setEsito(2);
    
    double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
    
    // Delta-purchase portfolio; it is used only for the second bound computed in the
    // "migliorativa" case.
    PtfIsr ptfDeltaAcq = richiesta54.getPortafoglioSelezionatoDeltaSenzaNaN();
    // Exposures of the selected and delta portfolios are computed once, outside the loop, and
    // passed into every equation as the espPtfSel term of c.
    double espPtfSel = GestorePortafogliSE.getEspIsrPtf(richiesta54.getPtfSelezionato());
    double espPtfDeltaAcq = GestorePortafogliSE.getEspIsrPtf(ptfDeltaAcq);
    
    for(TitoloMassimoAllocabileI tit: richiesta54.getListaTitoliMassimoAllocabileDominio()){
      
      // Each domain entry is cloned, so the ctvMassimo written below does not touch the request's
      // own list.
      TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
      InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
      // Securities without selection info are skipped entirely and do not appear in the returned
      // map.
      if(infoTitoloSelezionabile==null){
        continue;
      }
      String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
      String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
      String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
      String codiceTitolo = codiceCompleto;
      String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
      // Stays 0 when the minimum lot does not fit, when the "migliorativa" case is disabled, or
      // when cloning fails. The security then gets only what it already holds in ptfMantengo plus
      // the lot rounding of zero.
      double ctvMaxTitolo = 0;
      
      // lotto minimo per simulazioni
      double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
      // The minimum lot is compared with the additional investable amount, while the bounds below
      // are computed on the free investable amount.
      if(lottoMinimo<=richiesta54.getImportoInvestibileAggiuntivo()){        
        if(!isTitoloEspostoRischioCredito(codiceIsin)){
          // se il titolo non è esposto a rischio di credito allora la percentuale è quella standard
          ctvMaxTitolo = importoInvestibileLibero;
        }
        else{
          // The last argument is passed as true; the returned test portfolio contains the selected
          // portfolio plus this security.
          PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice, codiceCompleto, true);
          
          try{
            //si inserisce, in una copia del ptf test, un titolo fittizio con la parte di importo già investibile 
            //al fine di calcolare il parametro per l'autovalutazione
            
            // si inserisce un titolo fittizio che si recupera dai parametri di calcolo.
            PtfIsr ptfTestPerMisure = (PtfIsr) ptfTest.clone();
            // Example: free amount 10000 and minimum lot 1000 give a fictitious holding of 9000. A
            // lot larger than the free amount gives 0, never a negative value.
            double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);
            // Request value for the fictitious holding, computed by
            // GestorePPEUtils.getValoreRichiesta and stored in its SaldoSuitability.
            double vr = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0d);
            SaldoSuitability saldoTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), 
                                                                        ctvTitoloFittizio, 0d, vr, null, null);
            ptfTestPerMisure.add(saldoTitoloFittizio);
            // Measures are computed on the copy that holds the fictitious holding, and this
            // happens before the test security is zeroed in ptfTest.
            ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
            // The aggregate measure is a fraction, so it is multiplied by 100 to compare it in
            // percent with getSogliaRischioCredito.
            double el1y_perc_se_ptfTestPerMisure = ptfTestPerMisure.getMisureIsrAggregazione().getEl1y_perc_se() * 100d;
            
            double sogliaRischioCreditoCliente = getSogliaRischioCredito(richiesta54);
            // True when the test portfolio with the fictitious holding already exceeds the
            // client's threshold. The limit S then uses the larger of the threshold and the old
            // portfolio's level (see getSogliaRischioCreditoUL).
            boolean migliorativa = el1y_perc_se_ptfTestPerMisure > sogliaRischioCreditoCliente;
           
            // azzero il controvalore del titolo test nel ptf test
            azzeraLmDaTest(ptfTest, codiceCompleto);
                                    
            // Equivalent to !migliorativa || migliorativaAbilitata: a "migliorativa" case with the
            // parameter disabled skips the equation and keeps 0.
            if(!migliorativa || (migliorativa && migliorativaAbilitata)){
              
              // Local variable shadowing the field. Once any non-"migliorativa" security passes
              // here the result is 0 and stays 0, because getEsito() is then 0. A run where only
              // "migliorativa" securities pass ends at 1.
              int esito = (migliorativa && getEsito()!=0)?1:0;
              setEsito(esito);
              
              /**calcolo su ptf test: portafoglio selezionato + titolo test**/
              logger.debug("calcolo maxinv su ptf test titolo "+codiceTitolo);
              // The test portfolio now has the test security at zero amount; its risk enters the
              // equation only through the test vector scaled by x.
              ctvMaxTitolo = calcolaCtvTitoloConEq(richiesta54, ptfTest, codiceTitolo, importoInvestibileLibero, espPtfSel, migliorativa);
              logger.debug("risultato: "+ctvMaxTitolo);
              
              
              if(migliorativa){
                logger.debug("calcolo maxinv su delta+ titolo "+codiceTitolo);
                // Second bound on the delta-purchase portfolio with migliorativa false, so the
                // client threshold alone sets S. Taking the minimum keeps both limits satisfied.
                double ctvMaxTitoloPerEquazioneDelta = calcolaCtvTitoloConEq(richiesta54, ptfDeltaAcq, codiceTitolo, importoInvestibileLibero, espPtfDeltaAcq, false);
                logger.debug("risultato: "+ctvMaxTitoloPerEquazioneDelta);
                ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloPerEquazioneDelta);
              }  
            }
          }
          catch (CloneNotSupportedException e){
            // On failure the error is only printed, and ctvMaxTitolo is still 0 because the clone
            // is the first step.
            e.printStackTrace();
          }
        }
      }
      // Margin factor from configuration, applied only when the bound falls short of the free
      // amount.
      double mtrc = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue();
      //se la soluzione è superiore o uguale alla parte ancora investibile allora automaticamente la parte investibile è uguale alla parte ancora investibile
      mtrc = (ctvMaxTitolo >= importoInvestibileLibero)?1:mtrc;
      ctvMaxTitolo = mtrc * ctvMaxTitolo;
      
      // The scaled amount is adjusted to respect the security's minimum lots before it is stored.
      double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
      /**
      ora ci si riconduce tutto al titolo di origine, quindi il max allocabile che stiamo impostando 
      è il massimo allocabile per questo titolo e non per il superiore codifica
      **/
      
      double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);
      // The maximum is the amount already held under this exact code in ptfMantengo plus the new
      // allocatable amount.
      titolo.setCtvMassimo(ctvInPtfMantengo + ctvMaxTitoloArrotondato);
      logger.debug("SIM_RISCHIO_CRT " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
                      
      titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
    }
    
    return titoloMassimoAllocabileMap;
  }
  
  /**
   * Sets the amount of the first holding whose codiceCompleto matches to zero and recalculates its
   * values. Later matches are left untouched, and if nothing matches the portfolio is unchanged.
   */
  private void azzeraLmDaTest(PtfIsr ptfTest, String codiceCompleto) {
    for(Saldo s: ptfTest.getSaldi()){
      SaldoSuitability ss = (SaldoSuitability)s;
      if(ss.getCodiceCompleto().equals(codiceCompleto)){
        ss.setCtv(0);
        ss.calcolaValori();
        return;
      }
    }
  }
  /**
   * calcolo dell'importo massimale investibile quando il titolo esposto ad ul, attraverso la soluzione dell'equazione di secondo grado
   * @param richiesta54
   * @param ptfTest 
   * @param codiceTitolo
   * @param importoInvestibileLibero 
   * @param espPtfSel 
   * @param migliorativa
   * @return soluzione equazione
   */
  private double calcolaCtvTitoloConEq(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitolo, double importoInvestibileLibero, double espPtfSel, boolean migliorativa) {
    // Stays 0 when delta is negative, or when delta is 0 but the test security still has nonzero
    // unexpected loss.
    double ctvMaxTitolo = 0;
    
    double delta = getDelta(richiesta54, ptfTest, codiceTitolo, espPtfSel, migliorativa);    
    /**caso delta = 0 sta a indicare celle della matrice delle correlazioni uguali a zero (non esposizione del titolo a rischio di default **/  
    if(delta==0 && determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo)==0){
      ctvMaxTitolo = importoInvestibileLibero;
    }
    else if(delta>0){
      // Example: a = 4, b = 0, c = -1 give delta 16 and root (0 + 4) / 8 = 0.5. A free amount of
      // 10000 then yields 5000.
      double secondaSoluzione = getSecondaSoluzione(richiesta54, ptfTest, codiceTitolo, espPtfSel, migliorativa);
      // The root is clamped to [0, 1], so a negative root gives 0 and a root above 1 gives the
      // full free amount.
      double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione,1),0);
      ctvMaxTitolo = Math.min(importoInvestibileLibero * maxAllocabilePerc, importoInvestibileLibero);      
    }
    
    return ctvMaxTitolo;
  }

  @Override
  public String getCodice() {
    return codice;
  }
  
  private boolean isTitoloEspostoRischioCredito(String codiceTitolo){
    TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
    // Only securities with an ISR record whose counterparty-risk flag equals 1 count as exposed;
    // an unknown code counts as not exposed.
    return titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1;
  }
  
  /**
   * x=(-b+sqrt(delta))/2a
   * @param richiesta54
   * @param ptfTest 
   * @param codiceTitoloTest
   * @param espPtfSel 
   * @param migliorativa
   * @return secondaSoluzione soluzione equazione di secondo grado
   */
  private double getSecondaSoluzione(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double espPtfSel, boolean migliorativa){
    // Delta is recomputed here, which rebuilds all vectors and the matrix again. With a > 0 this
    // is the larger root, the upper end of the interval where a·x² + b·x + c ≤ 0.
    return (-getTermineB(richiesta54, ptfTest, codiceTitoloTest) + Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, espPtfSel, migliorativa)))/
    		          (2*getTermineA(richiesta54, ptfTest, codiceTitoloTest));
  }
  
  /**
   * 
   * @return delta  delta=b^2-4ac
   */
  private double getDelta(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double espPtfSel, boolean migliorativa){
    //assicuriamoci che la mappa degli emittenti per gli elementi di questo portafoglio sia compilata
    determinaEmittentiPerPtfMap(ptfTest);
    
    // Example: b = 4, a = 4, c = -8 give 16 + 128 = 144.
    double delta = Math.pow(getTermineB(richiesta54, ptfTest, codiceTitoloTest),2) - 4.0 * getTermineA(richiesta54, ptfTest, codiceTitoloTest) * getTermineC(richiesta54, ptfTest, codiceTitoloTest, espPtfSel, migliorativa);
    return delta;
  }

  /**c = ulAssolutaParteSelezionata' * Rxy * ulAssolutaParteSelezionata - S^2 * (IIL + espPtfSel)^2**/
  private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, double espPtfSel, boolean migliorativa) {
    // Vector of unexpected loss per issuer for the holdings in ptfTest. The test security
    // contributes nothing to it because it was zeroed before the call.
    double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
    logger.debug("calcolo c ulAssolutaParteSelezionata "+Arrays.toString(ulAssolutaParteSelezionata));
    // The vector becomes an n×1 column, so transpose·R·vector is a 1×1 matrix whose single entry
    // is read below.
    Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
    Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
    //ulAssolutaParteSelezionataT*Rxy*ulAssolutaParteSelezionata - S^2 * (IIL + espPtfSel)^2
    Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM);
    // The subtracted term grows with the square of both the threshold S and the free amount plus
    // exposure, so a higher limit makes c more negative and widens the allowed range of x.
    double c = result.get(0,0) - Math.pow(getSogliaRischioCreditoUL(richiesta54, migliorativa),2)*Math.pow(richiesta54.getImportoInvestibileLibero() + espPtfSel,2);
    logger.debug("calcolo c: S^2*(A + IIL)^2 "+ Math.pow(getSogliaRischioCreditoUL(richiesta54, migliorativa),2)*Math.pow(richiesta54.getImportoInvestibileLibero() + espPtfSel,2)+ " = "+c);
    
    return c;
  }
  
  /**b = 2 * ulAssolutaParteSelezionata' * Rxy * ulAssolutaTitoloTest **/
  private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) { 
      // The selected-part and test vectors must have the same issuer length as the correlation
      // matrix, which holds only while they share the cached issuer order for this portfolio key.
      double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
      Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
      
      double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
      logger.debug("calcolo b ulAssolutaTitoloTest "+Arrays.toString(ulAssolutaTitoloTest));
      Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
      Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
      //ulAssolutaParteSelezionata' * Rxy * UL_assoluta_titolo_test
      Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
      // The factor 2 comes from expanding (u + x·t)'R(u + x·t), whose cross term is 2x·u'Rt
      // because R is built symmetric.
      double b = 2 * result.get(0,0);
      logger.debug("termine b = " + b);
    return b;
  }

  /**a = ulAssolutaTitoloTest' * Rxy * ulAssolutaTitoloTest **/
  private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
      // The test vector already carries the full free amount, so x acts as the fraction of that
      // amount.
      double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);

      Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
      Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
      // Quadratic coefficient: the test security's own correlated unexpected loss.
      Matrix termineA = ulAssolutaTitoloTestM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
      double a = termineA.get(0,0);
    logger.debug("termine a = " + a);
      return a;
  }
  /**
   * 
   * @param richiesta54
   * @param migliorativa
   * @return S soglia rischio di credito
   */
  private double getSogliaRischioCreditoUL(Richiesta54 richiesta54, boolean migliorativa) {
    //estraggo la el-1y% proprio come nella scelta del cliente
    double el1y_perc_se = getSogliaRischioCredito(richiesta54)/100d;
    
    /**
     * caso migliorativo:
     *  prendere come soglia il max tra la soglia cliente e il valore del portafoglio in input.
     */
    if(migliorativa){
      PtfIsr ptfOld = richiesta54.getPtfOld();
      ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
      // The old portfolio's measure is already a fraction, so it is compared directly with the
      // client threshold divided by 100 above.
      el1y_perc_se = Math.max(ptfOld.getMisureIsrAggregazione().getEl1y_perc_se(), el1y_perc_se);
    }
    
    // Example: a 2% threshold gives p = 0.02 and p·(kUL − p) ≈ 0.0142, so S ≈ 0.119. A p that
    // reaches kUL makes the product non-positive and S becomes 0.
    double sogliaRCquadro = el1y_perc_se * (kUL - el1y_perc_se);
    double sogliaRC = sogliaRCquadro > 0 ? Math.sqrt(sogliaRCquadro) : 0;
    return sogliaRC;
  }
  
  /**
   * The key identifies a portfolio only by its codes, not by amounts. Two portfolios holding the
   * same codes share all cache entries.
   */
  private String getPtfKey(PtfIsr ptfTest) {
    List<String> listaCodiciTitoli = new ArrayList<String>();
 
    for (Object saldoObj : ptfTest.getSaldi()) {
      SaldoSuitability saldo = (SaldoSuitability) saldoObj;
      String codiceCompleto = saldo.getCodiceCompleto();
      listaCodiciTitoli.add(codiceCompleto);
    }
        
    // Sorting makes the key independent of holding order. For example, holdings "B2" and "A1" both
    // give "A1B2".
    Collections.sort(listaCodiciTitoli, new StringComparator());
    
    String key = new String();
    for (String codice : listaCodiciTitoli)
      key += codice;
    
    return key;
  }

  /**
   * 
   * @param richiesta54
   * @param ptfTest
   * @return uL assolute titolo test
   */
  private double[] getULassolutaTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
    
    // Recounting issuers also rebuilds this key's grouping map, but it does not refresh
    // emittentiPerPtfMap, which must already be filled for the key.
    String codicePtfTest = getPtfKey(ptfTest);
    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
  
    // Returns null when the cached issuer array is missing or its length no longer matches the
    // current issuer count.
    if( codiceTitoloTest!=null && codicePtfTest!=null && emittentiPerPtfMap.get(codicePtfTest)!=null && numeroEmittentiPerPtfTest>0 && numeroEmittentiPerPtfTest==emittentiPerPtfMap.get(codicePtfTest).length){
      double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];
    
        
      EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
      
      for (int i = 0; i < ulAssolutaTitoloTest.length; i++) {
        // The test security's issuer is found through its ISIN, and every position whose issuer id
        // matches, ignoring case, gets the full unexpected loss.
        if(emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codiceTitoloTest).getIdEmittente())){
          ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitoloTest);
        }
        else{
          ulAssolutaTitoloTest[i] = 0;
        }
      }
      return ulAssolutaTitoloTest;
    }
    else{
      return null;
    }
    
  }

  /**
   * 
   * @param richiesta54
   * @param codiceTitoloTest
   * @return ul assoluta del titolo test
   */
  private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest){
    double ulPerEmittente = 0;
    String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
    TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
    // Returns 0 when the security has no ISR record or the picking parameters' investable amount
    // is not positive.
    if(titoloISR!=null && richiesta54.getParametriPicking().getImportoInvestibile()>0){
      double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
      titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
      // Example: free amount 10000 and a one-year UL percentage of 0.05 give 500. The minimum caps
      // the value at the free amount if the percentage exceeds 1.
      ulPerEmittente = Math.min(importoInvestibileLibero, richiesta54.getImportoInvestibileLibero()*titoloISR.getMisureIsrTitolo().getUl1y_perc());
    }
    return ulPerEmittente;
  }
  
  /**
   * 
   * @param richiesta54
   * @param ptfTest
   * @return uL assolute per la parte già selezionata
   */
  private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest) {
    String codicePtfTest = getPtfKey(ptfTest);
    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
  
    if(codicePtfTest!=null && emittentiPerPtfMap.get(codicePtfTest)!=null && numeroEmittentiPerPtfTest>0 && numeroEmittentiPerPtfTest == emittentiPerPtfMap.get(codicePtfTest).length){
      double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];  
      
      EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
      if(emittenteISR!=null){
        // Each holding adds its unexpected loss to the slot of its issuer. Holdings whose issuer
        // is not in the cached array add nothing.
        for (Object saldoObj : ptfTest.getSaldi()) {
          SaldoSuitability saldo = (SaldoSuitability) saldoObj;
          for (int i = 0; i < emittenteISR.length; i++) {
            EmittenteISR emittenteISRtitolo = getEmittente(saldo.getSecondoCodice());
            if(emittenteISRtitolo!=null && emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())){
              ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(richiesta54, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto(),  ptfTest);
              // Stops at the first issuer match, so a holding is counted only once.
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
   * 
   * @param richiesta54
   * @param primoCodice
   * @param secondoCodice
   * @param codiceCompleto
   * @param ptfCalcolo
   * @return ul assoluta del titolo nel portafoglio di calcolo
   */
  private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice, String codiceCompleto, PtfIsr ptfCalcolo) {
    double ulAssoluta = 0;
    String codiceIsin = secondoCodice;
    // The second code is used directly as the ISR key here, with no ISIN lookup.
    TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
    if(titoloISR!=null){
      titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
      // Unexpected loss of one holding is its exposure in the calculation portfolio times the
      // security's one-year UL percentage.
      return GestoreTitoli.getInstance().getvEspInPtfCodiceCatalogoCompleto(ptfCalcolo, primoCodice, secondoCodice, codiceCompleto) * titoloISR.getMisureIsrTitolo().getUl1y_perc();
    } 
    return ulAssoluta;
  }

  private EmittenteISR getEmittente(String codiceTitolo){
    TitoloISR titoloISR = null;
    // The code is first converted to an ISIN; the result is null when no ISR record exists for
    // that ISIN.
    String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
    titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
    if (titoloISR != null) {
      return titoloISR.getEmittente();
    }
    return null;
  }
  
  /**
   * Compila l'array di tutti gli emittenti per questo portafoglio in relazione ai 
   * titoli attualmente posseduti.
   */
  private void determinaEmittentiPerPtfMap(PtfIsr ptfTest) {
    
    // The count call also stores a fresh issuer grouping for this portfolio key, which is read
    // just below.
    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
    if (numeroEmittentiPerPtfTest > 0) {
      EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
      
      String codicePtfTest = getPtfKey(ptfTest);
      if(codicePtfTest!=null && ptfTest2EmittentiTitoliMap.get(codicePtfTest)!=null){
        Map<String,List<String>> emittenti2TitoliPerPtfMap = this.ptfTest2EmittentiTitoliMap.get(codicePtfTest);
        
        if(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()){
          int i = 0;
          // Issuer order follows keySet iteration of the grouping map, and each issuer object
          // comes from the first security listed for it. getDefaultCorrelationMatrixPerPtfTest
          // repeats the same walk so that rows line up with vector slots.
          for(String codiceEmittente: emittenti2TitoliPerPtfMap.keySet()){
            if(i<emittentiPerPtf.length){
              String codiceTitolo = (emittenti2TitoliPerPtfMap.get(codiceEmittente)).get(0);
              emittentiPerPtf[i] = getEmittente(codiceTitolo);
            }
            i++;
          }
          // Cached only when the count matches the grouping; otherwise any earlier entry for the
          // key is left as it was.
          emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
        }
      }
    }
  }
  
  /**
   * Ottengo la matrice delle correlazioni per il portafoglio test
   * @param ptfTest
   * @return matrice delle correlazioni
   */
  private double[][] getDefaultCorrelationMatrixPerPtfTest(PtfIsr ptfTest) {
    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
    
    if (numeroEmittentiPerPtfTest > 0) {
      EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
      // If the key lookup below fails, the matrix is returned all zeros, diagonal included.
      double defaultCorrelationMatrix[][] = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
      
      String codicePtfTest = getPtfKey(ptfTest);
      if(codicePtfTest!=null && ptfTest2EmittentiTitoliMap.get(codicePtfTest)!=null){
        Map<String,List<String>> emittenti2TitoliPerPtfMap = this.ptfTest2EmittentiTitoliMap.get(codicePtfTest);
  
        if(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()){
          int i = 0;
          for(String codiceEmittente: emittenti2TitoliPerPtfMap.keySet()){
            if(i<emittentiPerPtf.length){
              String codiceTitolo = (emittenti2TitoliPerPtfMap.get(codiceEmittente)).get(0);
              emittentiPerPtf[i] = getEmittente(codiceTitolo);
            }
            i++;
          }
      
          // R has 1 on the diagonal and the pairwise issuer default correlation, requested with
          // "F", elsewhere, filled in both orders.
          for (int j = 0; j < defaultCorrelationMatrix.length; j++)
            for (int k = 0; k < defaultCorrelationMatrix.length; k++) 
              if (j == k) 
                defaultCorrelationMatrix[j][k] = 1;
              else 
                defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j], emittentiPerPtf[k], "F");
        }
      }

      return defaultCorrelationMatrix;
    }
    // No issuer among the holdings gives a null matrix.
    return null;
  }
  
  
  /**
   * Groups holdings by issuer id, using the second code as the ISR key, and returns the number of
   * distinct issuers. Holdings without an ISR record or issuer id are ignored. The global maps
   * grow only with codes never seen before, while the per-portfolio lists receive every matching
   * holding, duplicates included.
   */
  private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest) {
    Map <String, List<String>> emittenti2TitoliPerPtfMap = new HashMap <String, List<String>>();
    for (Object saldoObj : ptfTest.getSaldi()) {
      SaldoSuitability saldo = (SaldoSuitability) saldoObj;
      
      String codiceTitolo = saldo.getSecondoCodice();
        
        TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
        if (titoloISR != null && titoloISR.getEmittente() !=null&& titoloISR.getEmittente().getIdEmittente()!=null) {
          String idEmittente = titoloISR.getEmittente().getIdEmittente();
          
          //preparo la mappa globale
          List<String> listaTitoliPerEmittenteGlobale = this.emittenti2TitoliGlobaleMap.get(idEmittente);
          if(listaTitoliPerEmittenteGlobale==null){
            listaTitoliPerEmittenteGlobale = new ArrayList<String>();
          }
          if(!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)){
            listaTitoliPerEmittenteGlobale.add(codiceTitolo);
            emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
            this.titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
          }
          
          //preparo la mappa per il portafoglio selezionato
          List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
          if(listaTitoliPerEmittentePerPtf==null){
            listaTitoliPerEmittentePerPtf = new ArrayList<String>();
          }
          listaTitoliPerEmittentePerPtf.add(codiceTitolo);
          emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
        }
      }
    String ptfKey = getPtfKey(ptfTest);
    if( ptfKey!=null)
      this.ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
    return emittenti2TitoliPerPtfMap.size();
  } 
 
  /**
   * Replacing a cache map affects every later lookup made by this instance.
   */
  public void setEmittenti2TitoliGlobaleMap(
      Map<String, List<String>> emittenti2TitoliGlobaleMap) {
    this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
  }
  /**
   * Returns the live cache map, so changes made by callers are seen by later calculations.
   */
  public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
    return emittenti2TitoliGlobaleMap;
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

  /**
   * Written by eseguiSimulazione during each run; a value set from outside is overwritten when the
   * next run starts.
   */
  public void setEsito(int esito) {
    this.esito = esito;
  }

  @Override
  public int getEsito() {
    return esito;
  }
}
