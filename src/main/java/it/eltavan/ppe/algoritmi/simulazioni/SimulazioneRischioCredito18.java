/*
 * Computes, for each candidate security in a request, the largest amount that can be allocated to
 * it while keeping the portfolio's one-year credit-risk unexpected loss (UL) within a threshold.
 * For a security exposed to credit risk, it builds per-issuer absolute UL vectors for the current
 * holdings and for the candidate. It combines them through an issuer default-correlation matrix
 * into a quadratic a·x² + b·x + c = 0, where x is the fraction of the free investable amount. It
 * then takes the larger root, clamped to [0, 1]. The instance caches issuer/title maps keyed by a
 * string built from a portfolio's holding codes, and getDelta fills the issuer array that the
 * vector and matrix terms read. The esito field carries an outcome code across one run.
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
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioCredito18 extends SimulazioneRichioCreditoAbstract implements SimulazioneI {

  private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito18.class);

  /**
   * Issuer id to the titles seen for it across every test portfolio of this instance; a title is
   * appended only the first time it appears in titoli2EmittentiGlobaleMap.
   */
  private Map<String /* idEmittente */, List<String> /* codiciTitoli */> emittenti2TitoliGlobaleMap = new HashMap<>();
  private Map<String /* codiceTitolo */, String /* idEmittente */> titoli2EmittentiGlobaleMap = new HashMap<>();
  /**
   * Per portfolio key, issuer id to the titles of that portfolio; rewritten on each
   * getNumeroEmittentiPerPtfTest call for that key.
   */
  private Map<String /* ptfTestKey */, Map<String /*idEmittente*/, List<String>/*codiciTitoli*/>> ptfTest2EmittentiTitoliMap = new HashMap<>();

  /**
   * Per portfolio key, the issuers in the index order used by the UL vectors and the correlation
   * matrix, so element i of each refers to the same issuer.
   */
  private Map<String /* ptfTestKey */, EmittenteISR[] /* emittenti */> emittentiPerPtfMap = new HashMap<>();

  /**
   * Outcome code: -1 before any run, reset to 2 at the start of eseguiSimulazione, then set to 0
   * or 1 as titles reach the quadratic step.
   */
  private int esito = -1;

  
  public static final String codice = "SIM_RISCHIO_CRT_18";
  
  @Override
  public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

    // Titles with no InfoTitoloSelezionabile are skipped, so the returned map can hold fewer
    // entries than the domain list.
    Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

    Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

    // Whether an allocation is still allowed when the test portfolio already exceeds the client
    // threshold; read once per run from the network's suitability parameters.
    boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RCMIGL_18").isMigliorativoAbilitato();
    
    setEsito(2);
    for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

      // Works on a clone, so the request's domain titles keep their original ctvMassimo.
      TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

      InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

      if (infoTitoloSelezionabile == null) {
        continue;
      }

      String primoCodice = infoTitoloSelezionabile.getPrimoCodice();

      String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();

      String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

      String codiceTitolo = codiceCompleto;

      String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();

      InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();

      // Missing critical info is treated the same as being blacklisted.
      boolean blkLst = (ic == null) || ic.isTitoloInBlackList();

      double ctvMaxTitolo = 0.0;

      // Excluded or blacklisted titles get 0 but still fall through to the lot-rounding step
      // below.
      if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {

        titolo.setCtvMassimo(ctvMaxTitolo);

        // si prosegue comunque per applicare l'arrotondamento al lotto
      } else {

        // lotto minimo
        double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();

        // If the minimum lot exceeds the additional investable amount, ctvMaxTitolo stays 0.
        if (lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo()) {

          double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

          // This check ensures that a TitoloISR exists for the ISIN, which the unchecked calls
          // below depend on.
          if (!isTitoloEspostoRischioCredito(codiceIsin)) {// se il titolo
                                                           // non è esposto al
                                                           // rischio credito
                                                           // non lo limitiamo

            ctvMaxTitolo = importoInvestibileLibero;
          } else {

            // Stays NaN when no title measures are available; NaN > threshold is false, so such a
            // title counts as within the threshold.
            double st_Ul1y_perc = Double.NaN;

            TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);

            titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());

            if (titoloISR.getMisureIsrTitolo() != null) {
              // getUl1y_perc is a fraction, so multiplying by 100 puts it on the same percent
              // scale as the profile's credit-risk threshold.
              st_Ul1y_perc = titoloISR.getMisureIsrTitolo().getUl1y_perc() * 100d;
            }

            ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza(richiesta54.getParametriMifid().getRischio());
            double sogliaRCptf = profiloTolleranza.getSogliaRC();

            // The title's own UL percent compared with the tolerance profile's threshold; it is
            // used only to zero a title in the migliorativa case.
            boolean isUl1ySaldoInSoglia = !(st_Ul1y_perc > sogliaRCptf);

            // ##------------------------------------------------------------#
            // # Si crea un ptftest come il ptf selezionato e vi si aggiunge
            // # un titolo fittizio con il capitale libero che rimane dopo il
            // # lotto minimo
            // ##------------------------------------------------------------#
            PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice, codiceCompleto);

            try {
              // Measures are taken on a clone carrying a fictitious holding, so ptfTest itself
              // stays unchanged for the quadratic terms below.
              PtfIsr ptfTestPerMisure = (PtfIsr) ptfTest.clone();

              // The fictitious holding stands for the cash left after buying one minimum lot; it
              // is clamped at 0 when the lot exceeds the free amount.
              double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);

              double vr = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0.0);

              SaldoSuitability saldoTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0.0, vr, null, null);

              ptfTestPerMisure.add(saldoTitoloFittizio);

              ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());

              double ul1y_perc_ptfTestPerMisure = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();

              // in percentuale
              double sogliaRischioCreditoClienteUl = getSogliaRischioCredito(richiesta54) / 100.0;

              // True when the test portfolio's UL percent already exceeds the client threshold
              // (both as fractions); the target UL then becomes the old portfolio's UL, as handled
              // in getSogliaRischioCreditoUL.
              boolean migliorativa = ul1y_perc_ptfTestPerMisure > sogliaRischioCreditoClienteUl;

              // With migliorativa false, or true and enabled, the quadratic is solved; otherwise
              // ctvMaxTitolo stays 0.
              if (!migliorativa || (migliorativa && migliorativaAbilitata)) {
                
                // Once any title processed here is not migliorativa, esito becomes 0 and stays 0
                // for the rest of the run; if every such title is migliorativa, esito is 1; if
                // none reaches this point, it stays 2.
                int esito = migliorativa && getEsito() != 0 ? 1 : 0;
                
                setEsito(esito);
                // Calling getDelta first also fills emittentiPerPtfMap for this portfolio key,
                // which getSecondaSoluzione's terms need.
                double delta = getDelta(richiesta54, ptfTest, codiceTitolo, migliorativa);

                // Con delta nullo e UL assoluta del titolo test pari a zero
                // il titolo non viene limitato
                if (delta == 0 && determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo) == 0.0) {

                  ctvMaxTitolo = importoInvestibileLibero;
                } else {

                  // A negative delta means no real root, so ctvMaxTitolo stays 0; a zero delta
                  // with nonzero title UL also leaves 0.
                  if (delta > 0) {

                    double secondaSoluzione = getSecondaSoluzione(richiesta54, ptfTest, codiceTitolo, migliorativa);

                    // Example with one issuer and correlation 1: holdings UL 30, title UL 40,
                    // target UL times amount 50 give a=1600, b=2400, c=900-2500=-1600,
                    // delta=16,000,000, root (-2400+4000)/3200=0.5, so half the free amount.
                    double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione, 1.0), 0.0);

                    ctvMaxTitolo = Math.min(importoInvestibileLibero * maxAllocabilePerc, importoInvestibileLibero);
                  }
                }
                // In the migliorativa case a title whose own UL percent is above the profile
                // threshold is never allowed, whatever the root gave.
                if (migliorativa && !isUl1ySaldoInSoglia) { // titolo fuori soglia: mettiamo lo 0
                  ctvMaxTitolo = 0.0;
                }

              }
            } catch (CloneNotSupportedException e) {
              // On a clone failure, ctvMaxTitolo keeps whatever value it had, 0 here, and
              // processing goes on to the next steps.
              e.printStackTrace();
            }
          } // end if su esposizione a rischio credito
        }
      }

      // arrotonda al lotto e calcola il nuovo ctvMassimo
      ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue() * ctvMaxTitolo;

      // The margined amount is then brought to a value that respects the title's lot constraints;
      // the returned value becomes the title's ctvMassimo.
      double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

      double ctvMantengoPerRisposta = 0.0;

      titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);

      logger.debug("SIM_RISCHIO_CRT_18 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());

      titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
    }

    return titoloMassimoAllocabileMap;
  }

  @Override
  public String getCodice() {
    return codice;
  }

  /**
   * Receives an ISIN and looks it up directly; a title with no ISR data counts as not exposed and
   * is left unlimited.
   */
  private boolean isTitoloEspostoRischioCredito(String codiceTitolo) {

    TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
    return titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1;
  }

  /**
   * Larger root (-b + √delta) / 2a; it recomputes every term, so each call repeats the matrix
   * products and ISR measure calculations.
   */
  private double getSecondaSoluzione(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {

    return (-getTermineB(richiesta54, ptfTest, codiceTitoloTest) + Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, migliorativa))) / (2 * getTermineA(richiesta54, ptfTest, codiceTitoloTest));
  }

  /**
   * Discriminant b² - 4ac of the allocation quadratic; it also rebuilds the issuer array for this
   * portfolio key before the terms are read.
   */
  private double getDelta(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {

    // Determino la lista degli emittenti per questa chiave
    determinaEmittentiPerPtfMap(ptfTest);

    return Math.pow(getTermineB(richiesta54, ptfTest, codiceTitoloTest), 2) - 4 * getTermineA(richiesta54, ptfTest, codiceTitoloTest) * getTermineC(richiesta54, ptfTest, codiceTitoloTest, migliorativa);
  }

  /**
   * Holdings' UL variance uₛᵀ·C·uₛ minus the squared target UL in money (threshold fraction times
   * the investable amount), so c is negative while the holdings alone stay under the target.
   */
  private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {

    double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
    Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);

    // Recupero la matrice di correlazione di default tra emittenti
    Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));

    Matrix result = (ulAssolutaParteSelezionataM.transpose()).times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM);

    // Squaring threshold and amount separately equals squaring their product, which is the target
    // absolute UL.
    double c = result.get(0, 0) - Math.pow(getSogliaRischioCreditoUL(richiesta54, migliorativa), 2) * Math.pow(richiesta54.getParametriPicking().getImportoInvestibile(), 2);

    logger.debug("SIM_RISCHIO_CRT_18 " + codiceTitoloTest + " termine c: " + c);

    return c;
  }

  /**
   * Cross term 2·uₛᵀ·C·uₜ between the holdings' UL vector and the title's UL vector.
   */
  private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
    double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
    Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);

    double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
    Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);

    // Recupero la matrice di correlazione di default tra emittenti
    Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));

    Matrix result = (ulAssolutaParteSelezionataM.transpose()).times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);

    double b = 2 * result.get(0, 0);

    logger.debug("SIM_RISCHIO_CRT_18 " + codiceTitoloTest + " termine b: " + b);

    return b;

  }

  /**
   * Title UL variance uₜᵀ·C·uₜ; with a single issuer and C = [1], it is just the title's absolute
   * UL squared.
   */
  private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {

    double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
    Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);

    // Recupero la matrice di correlazione di default tra emittenti
    Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));

    Matrix termineA = (ulAssolutaTitoloTestM.transpose()).times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);

    // I have a 1x1 matrix
    double a = termineA.get(0, 0);

    logger.debug("SIM_RISCHIO_CRT_18 " + codiceTitoloTest + " termine a: " + a);

    return a;

  }

  /**
   * Target UL as a fraction: the client threshold divided by 100, or the old portfolio's UL in the
   * migliorativa case, so a limited title cannot raise UL above the current level.
   */
  private double getSogliaRischioCreditoUL(Richiesta54 richiesta54, boolean migliorativa) {

    // in percentuale
    double uL1y_perc = getSogliaRischioCredito(richiesta54) / 100.0;

    if (migliorativa) {

      PtfIsr ptfOld = richiesta54.getPtfOld();

      ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());

      uL1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
    }

    return uL1y_perc;

  }

  /**
   * Key built by concatenating the holdings' full codes after sorting, so the same set of holdings
   * gives the same key regardless of order; there is no separator between codes.
   */
  private String getPtfKey(PtfIsr ptfTest) {

    List<String> listaCodiciTitoli = new ArrayList<>();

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
   * Vector with the title's absolute UL at its issuer's index and 0 elsewhere; it returns null
   * when the issuer count no longer matches the cached array.
   */
  private double[] getULassolutaTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {

    String codicePtfTest = getPtfKey(ptfTest);
    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);

    if (codiceTitoloTest == null || codicePtfTest == null || emittentiPerPtfMap.get(codicePtfTest) == null || numeroEmittentiPerPtfTest <= 0
        || (numeroEmittentiPerPtfTest != emittentiPerPtfMap.get(codicePtfTest).length)) {

      return null;
    }

    double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];

    EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);

    for (int i = 0; i < ulAssolutaTitoloTest.length; i++) {

      if (!emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codiceTitoloTest).getIdEmittente())) {
        ulAssolutaTitoloTest[i] = 0.0;
      } else {
        ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitoloTest);
      }
    }
    return ulAssolutaTitoloTest;
  }

  /**
   * Absolute UL when the whole free amount goes to the title: free amount times UL fraction,
   * capped at the free amount; it is 0 with no ISR data or a non-positive investable amount.
   */
  private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest) {

    double ulPerEmittente = 0;
    String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
    TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
    if (titoloISR != null) {

      if (richiesta54.getParametriPicking().getImportoInvestibile() > 0) {

        double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

        titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());

        ulPerEmittente = Math.min(importoInvestibileLibero, richiesta54.getImportoInvestibileLibero() * titoloISR.getMisureIsrTitolo().getUl1y_perc());
      }
    }
    return ulPerEmittente;
  }

  /**
   * Per-issuer sum of the holdings' absolute UL; holdings whose issuer is unknown contribute
   * nothing, and each holding is added to its first matching issuer only.
   */
  private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest) {

    String codicePtfTest = getPtfKey(ptfTest);
    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
    if (codicePtfTest == null || emittentiPerPtfMap.get(codicePtfTest) == null || numeroEmittentiPerPtfTest <= 0 || (numeroEmittentiPerPtfTest != emittentiPerPtfMap.get(codicePtfTest).length)) {

      return null;
    }

    double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];

    EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);

    if (emittenteISR == null) {

      return null;
    }

    for (Object saldoObj : ptfTest.getSaldi()) {

      SaldoSuitability saldo = (SaldoSuitability) saldoObj;

      for (int i = 0; i < emittenteISR.length; i++) {

        EmittenteISR emittenteISRtitolo = getEmittente(saldo.getCodiceCompleto());
        if (emittenteISRtitolo != null && emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())) {

          // Each holding's value is read from the selected portfolio, not from ptfTest.
          ulAssoluteParteSelezionata[i] = ulAssoluteParteSelezionata[i] + determinaULassoluteParteSelezionataPerTitolo(richiesta54, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
          break;
        }
      }
    }

    return ulAssoluteParteSelezionata;
  }

  /**
   * A holding's value in the selected portfolio times its UL fraction; it is 0 when the title has
   * no ISR data.
   */
  private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice, String codiceCompleto) {

    double ulAssoluta = 0;

    String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
    TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
    if (titoloISR == null) {

      return ulAssoluta;
    } else {

      titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
      return GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), primoCodice, secondoCodice, codiceCompleto) * titoloISR.getMisureIsrTitolo().getUl1y_perc();
    }
  }

  /**
   * Resolves a title code to its ISIN and then to its issuer; it returns null when no ISR data
   * exists.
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
   * Stores in emittentiPerPtfMap the issuers of this portfolio, each taken from the first title
   * listed for it; it stores nothing when there are no issuers or the counts disagree.
   */
  private void determinaEmittentiPerPtfMap(PtfIsr ptfTest) {

    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
    if (numeroEmittentiPerPtfTest <= 0) {

      return;
    }
    EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
    String codicePtfTest = getPtfKey(ptfTest);
    if (codicePtfTest == null || ptfTest2EmittentiTitoliMap.get(codicePtfTest) == null) {

      return;
    }
    Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
    if (numeroEmittentiPerPtfTest != (emittenti2TitoliPerPtfMap.size())) {

      return;
    }

    // Ciclo sugli indici della lista degli idEmittenti
    int i = 0;
    // Index order comes from iterating the per-portfolio map's keys, the same iteration used for
    // the correlation matrix.
    for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {

      if (i < emittentiPerPtf.length) {
        String codiceTitolo = (emittenti2TitoliPerPtfMap.get(codiceEmittente)).get(0);
        emittentiPerPtf[i] = getEmittente(codiceTitolo);
      }
      i++;
    }

    emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
  }

  /*
   * Determina la matrice di correlazione di Default tra emittenti per il ptf
   * test corrente
   */
  private double[][] getDefaultCorrelationMatrixPerPtfTest(PtfIsr ptfTest) {

    int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
    if (numeroEmittentiPerPtfTest <= 0) {

      return (double[][]) null;
    }

    EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
    double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];

    String codicePtfTest = getPtfKey(ptfTest);

    if (codicePtfTest == null || ptfTest2EmittentiTitoliMap.get(codicePtfTest) == null) {

      return defaultCorrelationMatrix;
    }

    Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
    if (numeroEmittentiPerPtfTest != (emittenti2TitoliPerPtfMap.size())) {

      return defaultCorrelationMatrix;
    }

    // Ciclo sugli indici della lista degli idEmittenti
    int i = 0;
    // This must follow the same key iteration as determinaEmittentiPerPtfMap so row j and the UL
    // vectors' element j refer to the same issuer.
    for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {

      if (i < emittentiPerPtf.length) {
        String codiceTitolo = (emittenti2TitoliPerPtfMap.get(codiceEmittente)).get(0);
        emittentiPerPtf[i] = getEmittente(codiceTitolo);
      }
      i++;
    }

    for (int j = 0; j < defaultCorrelationMatrix.length; j++) {

      for (int k = 0; k < defaultCorrelationMatrix.length; k++) {

        if (j == k) {

          defaultCorrelationMatrix[j][k] = 1.0;
        } else {

          // Off-diagonal default correlation for each issuer pair; the diagonal is fixed at 1.
          defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j], emittentiPerPtf[k], "F");
        }
      }
    }

    return defaultCorrelationMatrix;
  }

  /**
   * Groups the portfolio's holdings by issuer, skipping those without ISR or issuer data, and
   * updates the global maps and this key's cached map as side effects; the result is the number of
   * distinct issuers.
   */
  private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest) {

    Map<String, List<String>> emittenti2TitoliPerPtfMap = new HashMap<String, List<String>>();

    for (Object saldoObj : ptfTest.getSaldi()) {

      SaldoSuitability saldo = (SaldoSuitability) saldoObj;

      String codiceCompleto = saldo.getCodiceCompleto();
      String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);

      String codiceTitolo = codiceCompleto;

      TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);

      if (titoloISR == null || titoloISR.getEmittente() == null || titoloISR.getEmittente().getIdEmittente() == null) {

        continue;
      }

      String idEmittente = titoloISR.getEmittente().getIdEmittente();

      List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get(idEmittente);

      if (listaTitoliPerEmittenteGlobale == null) {

        listaTitoliPerEmittenteGlobale = new ArrayList<String>();
      }

      // A title is added to the global issuer list only once across all portfolios, because the
      // global maps are never cleared between calls.
      if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)) {

        listaTitoliPerEmittenteGlobale.add(codiceTitolo);
        emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
        titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
      }

      List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);

      if (listaTitoliPerEmittentePerPtf == null) {

        listaTitoliPerEmittentePerPtf = new ArrayList<String>();
      }

      // Duplicate holdings of the same code are listed twice here, but they still count as one
      // issuer.
      listaTitoliPerEmittentePerPtf.add(codiceTitolo);

      emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
    }

    String ptfKey = getPtfKey(ptfTest);
    if (ptfKey != null) {
      this.ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
    }

    return emittenti2TitoliPerPtfMap.size();
  }

  public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
    return emittenti2TitoliGlobaleMap;
  }

  public void setEmittenti2TitoliGlobaleMap(Map<String, List<String>> emittenti2TitoliGlobaleMap) {
    this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
  }

  public void setTitoli2EmittentiGlobaleMap(Map<String, String> titoli2EmittentiGlobaleMap) {
    this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
  }

  public Map<String, String> getTitoli2EmittentiGlobaleMap() {
    return titoli2EmittentiGlobaleMap;
  }

  public void setPtfTest2EmittentiTitoliMap(Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap) {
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
   * Also reset by eseguiSimulazione to 2 at the start of each run.
   */
  public void setEsito(int esito) {
    this.esito = esito;
  }

  @Override
  public int getEsito() {
    return esito;
  }

}
