package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import Jama.Matrix;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;
import it.eltavan.ppe.gestori.GestoreErrori21;
import it.eltavan.utility.engines.EngineUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * Implementa la Simulazione sull'aderenza (SIM_ADERENZA_21)
 * 
 */

public class SimulazioneMaxPacAderenza21 implements SimulazioneI {

  private static final Logger LOGGER = Logger.getLogger(SimulazioneMaxPacAderenza21.class);
  private int esito = -1;

  public SimulazioneMaxPacAderenza21() {
  }

  @Override
  public Map<String,? extends TitoloMassimoAllocabileI> eseguiSimulazione(
      Messaggio messaggio) throws RiskEngineException
  {
    Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String,TitoloMassimoAllocabile>();

    Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

    // The client type is checked with a leading "0", so a type "2" is tested as "02".
    String tipoCliente = "0"+richiesta54.getParametriMifid().getTipologiaCliente();

    setEsito(2);

    // ctvMassimo is set on the object returned by cloneMe, not on the domain list entry.
    for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
      TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

      InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54
          .getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
      // Titles without selectable info are left out of the result map entirely.
      if (infoTitoloSelezionabile == null)
        continue;
      String codiceTitolo = infoTitoloSelezionabile.getCodiceCompleto();

      InfoCritiche ic = (infoTitoloSelezionabile.getInfoCritiche());
      // A title without InfoCritiche is treated the same as a blacklisted one.
      boolean blkLst = (ic == null || ic.isTitoloInBlackList());

      SaldoSuitability sTest = infoTitoloSelezionabile.getSaldo();

      double ctvMaxTitolo = 0;
      double maxCtvPac = sTest.getPropertyAsDouble("MAX_CTV_PAC");

      // verifica se fuori dominio o in black list
      if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceTitolo) ||
          blkLst)
      {
        setEsito(2);
        ctvMaxTitolo = 0;
      }
      else {

        // verifica appropriatezza
        if (richiesta54.isAppropriatezza()) {
          ctvMaxTitolo = maxCtvPac;
        }
        else // non appropriato
        {
          // verifica se esito corrente = SOLO BISOGNI oppure MAPPATURA
          // oppure per clienti Professionali
          
          String tipoAderenza = richiesta54.getTipoAderenza();
          // Professional clients and BS/M adherence types get the full PAC amount with no
          // adherence check.
          if (RichiestaSuitability.isClienteProfessionale(tipoCliente) ||
              "BS".equalsIgnoreCase(tipoAderenza) || "M".equalsIgnoreCase(tipoAderenza)) {
            ctvMaxTitolo = maxCtvPac;
            LOGGER.debug("ESITO_SOLO_BISOGNI, MAPPATURA O CLIENTE PROFESSIONALE");
          }
          else
          {
            // verifica aderenza
            LOGGER.debug("CHECK ADERENZA");
            double multiploPvp = sTest.getPropertyAsDouble("multiploPvp");
            double pvp = sTest.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO");

            double vitaResidua = sTest.getPropertyAsDouble("VITA_RESIDUA_PIANO");
            double denominatorePac = sTest.getPropertyAsDouble("frequenzaRate");

            // -1 is the "not set" value for both VITA_RESIDUA_PIANO and multiploPvp. With a
            // residual life, the denominator becomes omdPac*12, raised to multiploPvp when that is
            // larger. Example: omdPac 5 and multiploPvp 36 give max(36, 60) = 60.
            if (!EngineUtils.areEqual(vitaResidua, -1))
              denominatorePac = (EngineUtils.areEqual(multiploPvp, -1)) ? (infoTitoloSelezionabile
                  .getOmdPac() * 12) : Math.max(multiploPvp, infoTitoloSelezionabile.getOmdPac() *
                  12);

            // Same property as maxCtvPac above; every euro amount in the aderenza branch scales
            // with it.
            double ctvPac = sTest.getPropertyAsDouble("MAX_CTV_PAC");
            double ctvMantengo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());

            FasciaAderenza fasciaAd = detFasciaAd(richiesta54);
            // A missing band is reported as R43_3; the code below relies on a band being set on
            // richiesta54.
            if (fasciaAd == null) {
              GestoreErrori21.getInstance().generaEccezione("R43_3");
            }

            // Must come before calcolaCtvMax: the euro mapping of the selected portfolio is built
            // from getCtvPtfSelezionato. That mapping is cached in richiesta54 on first use, so
            // the value set for the first title that reaches this branch is the one every later
            // title sees.
            richiesta54.setCtvPtfSelezionato(new Double(GestorePortafogliSE.getCtvPtf(richiesta54
                .getPtfSelezionato())));
            // calcolaCtvMaxAlg and every tevLimite computation read the band back from
            // richiesta54, so it has to be set before the calculation.
            richiesta54.setFasciaAderenza(fasciaAd);
            // calcolaCtvMax returns a share of ctvPac capped at 1, so the product is in euros. The
            // choice between the empty-old-portfolio formula and algorithms 1 to 4 happens inside.
            // A title without an asset allocation mapping has no terms: nothing new is allocable.
            ctvMaxTitolo = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance()
                .getCodiceMappatura(codiceTitolo), false) == null ? 0 : calcolaCtvMax(richiesta54,
                codiceTitolo, denominatorePac, ctvPac, ctvMantengo, multiploPvp, pvp) * ctvPac;

            // verifica che il  ctv  max non sia al di sotto del ctv minimo (falso se ctv negativo)
            Double ps = richiesta54.getX1Map().get(codiceTitolo);
            double x1 = (ps != null) ? ps.doubleValue() : 0;

            // A positive result below the smallest feasible amount is zeroed. Example: ctvPac
            // 10000, x1 0.2, alpha 0.15 gives 1500 < 2000, so the result becomes 0.
            if (x1 > 0 && ctvMaxTitolo < x1 * ctvPac && ctvMaxTitolo > 0) ctvMaxTitolo = 0;

            // Example: with alpha 0.5 the result stays 5000 and the minimum for adherence is 0.2 *
            // 10000 = 2000, turned into a rata like ctvMassimo below. The minimum is not set when
            // x1 exceeds 1 or the maximum was zeroed.
            if (x1 > 0 && x1 <= 1 && ctvMaxTitolo > 0) titolo.setCtvMinPerAderenza(infoTitoloSelezionabile.correggiRata(x1 * ctvPac));
          }
        }
      }

      // The installment correction is applied to every outcome, including the 0 given to excluded
      // or blacklisted titles.
      double ctvCorretto = infoTitoloSelezionabile.correggiRata(ctvMaxTitolo);
      titolo.setCtvMassimo(ctvCorretto);
      LOGGER.debug(CODICE + " " + titolo.getCodice() + " ctvMassimo: " + ctvMaxTitolo +
          ", ctvCorretto: " + ctvCorretto);

      // Keyed by getCodice, while exclusions, x1 and mapping caches use getCodiceCompleto. A
      // repeated code replaces the earlier entry.
      titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

    }

    return titoloMassimoAllocabileMap;
  }

  /**
   * An empty old portfolio uses the red threshold of the band. Otherwise the band's algorithm code
   * picks one of four formulas.
   */
  private double calcolaCtvMax(Richiesta54 richiesta54, String codiceTitolo, double denominatorePac,
      double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {
    if (isPtfOldVuotoOcc(richiesta54)) {
      LOGGER.debug("Caso di monitoraggio o consulenza da ptf old vuoto");

      return calcolaCtvMaxNoOldCC(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
          multiploPvp, pvp);
    }

    LOGGER.debug("Caso di ptf old non vuoto e movimentato");
    return calcolaCtvMaxAlg(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp);
  }

  /**
   * The algorithm code is matched case-insensitively against the four configured codes. An unknown
   * code is reported as R43_4, and 0 is returned if that call returns.
   */
  private double calcolaCtvMaxAlg(Richiesta54 richiesta54, String codiceTitolo,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {
    FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
    String algoritmo = fasciaAd.getAlgoritmoAderenza();

    boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
    boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
    boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
    boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);

    if (alg1) {
      LOGGER.debug("Algoritmo 1");
      return calcolaCtvMaxAlg1(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
          multiploPvp, pvp);
    }
    else if (alg2) {
      LOGGER.debug("Algoritmo 2");
      return calcolaCtvMaxAlg2(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
          multiploPvp, pvp);
    }
    else if (alg3) {
      LOGGER.debug("Algoritmo 3");
      return calcolaCtvMaxAlg3(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
          multiploPvp, pvp);
    }
    else if (alg4) {
      LOGGER.debug("Algoritmo 4");
      return calcolaCtvMaxAlg4(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
          multiploPvp, pvp);
    }
    else {
      GestoreErrori21.getInstance().generaEccezione("R43_4");
    }

    return 0;
  }

  /**
   * A single constraint: the new title's adherence to the original model must not drop below the
   * band's red threshold.
   */
  private double calcolaCtvMaxNoOldCC(Richiesta54 richiesta54, String codiceTitolo,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {

    // a = TermineAnoOldCC(nuovoTitolo)

    double a = getTermineAnoOldCC(richiesta54, codiceTitolo, denominatorePac, ctvPac, multiploPvp);
    LOGGER.debug("termine a: " + codiceTitolo + ": " + a);

    // b = TermineBnoOldCC(nuovoTitolo)

    double b = getTermineBnoOldCC(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp);
    LOGGER.debug("termine b: " + codiceTitolo + ": " + b);

    // c = TermineCnoOldCC

    double c = getTermineCnoOldCC(richiesta54, ctvMantengo, multiploPvp, pvp);
    LOGGER.debug("termine c: " + codiceTitolo + ": " + c);

    // x1

    double x1 = getPrimaSoluzione6(a, b, c);
    LOGGER.debug("x1: " + codiceTitolo + ": " + x1);

    // Only one quadratic here, so its smaller root is the one the caller checks against.
    richiesta54.getX1Map().put(codiceTitolo, x1);

    // x2

    double x2 = getSecondaSoluzione6(a, b, c);
    LOGGER.debug("x2: " + codiceTitolo + ": " + x2);

    // f

    double f = determinaVerticeParabola(a, b, c);

    return calcolaCtvMax(a, b, c, x1, x2, f);
  }

  /**
   * Two constraints must both hold. One keeps adherence to the original model at least equal to
   * the old portfolio; the other keeps adherence to the improving model at least at the improving
   * threshold. So the smaller of the two amounts is returned.
   */
  private double calcolaCtvMaxAlg1(Richiesta54 richiesta54, String codiceTitolo,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {
    // a_1_1 = TermineA(ModelloOriginale, TitoloNew)[TEVlimite da ModelloKOld]
    // b_1_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato)[TEVlimite da ModelloKOld]
    // c_1_1 = TermineC(ModelloOriginale, PtfSelezionato)[TEVlimite da ModelloKOld]

    double tevLimite = calcolaTevLimiteDaPtfOld(richiesta54);

    double a1 = getTermineAalg1_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, multiploPvp,
        tevLimite);
    LOGGER.debug("termine a1 " + codiceTitolo + ": " + a1);

    double b1 = getTermineBalg1_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine b1 " + codiceTitolo + ": " + b1);

    double c1 = getTermineCalg1_1(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine c1 " + codiceTitolo + ": " + c1);

    // x1_1 = solutions6(a1_1,b1_1,c1_1,x_1,x_2)

    double x1_1 = getPrimaSoluzione6(a1, b1, c1);
    LOGGER.debug("x1_1: " + codiceTitolo + ": " + x1_1);

    // x2_1 = solutions6(a1_1,b1_1,c1_1,x_1,x_2)

    double x2_1 = getSecondaSoluzione6(a1, b1, c1);
    LOGGER.debug("x2_1: " + codiceTitolo + ": " + x2_1);

    // f1 = verticeParabola(a1_1,b1_1,c1_1)

    double f1 = determinaVerticeParabola(a1, b1, c1);

    // ctvmax_Rc1 = maxsolutions6(a1_1,b1_1,c1_1,x1_1,x2_1,f1)
    double ctvMaxRc1 = calcolaCtvMax(a1, b1, c1, x1_1, x2_1, f1);

    // This second constraint is measured against the improving model, not the original one.
    double tevLimite2 = calcolaTevLimiteDaSogliaMigl(richiesta54);

    // a_1_2 = TermineA(ModelloMigliorativo, TitoloNew)[TEVlimite da SogliaMigl]
    // b_1_2 = TermineB(ModelloMigliorativo, TitoloNew, PtfSelezionato)[TEVlimite da migl]
    // c_1_2 = TermineC(ModelloMigliorativo, PtfSelezionato)[TEVlimite da migl]

    double a2 = getTermineAalg1_2(richiesta54, codiceTitolo, denominatorePac, ctvPac, multiploPvp,
        tevLimite2);
    LOGGER.debug("termine a2 " + codiceTitolo + ": " + a2);

    double b2 = getTermineBalg1_2(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp, tevLimite2);
    LOGGER.debug("termine b2 " + codiceTitolo + ": " + b2);

    double c2 = getTermineCalg1_2(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite2);
    LOGGER.debug("termine c2 " + codiceTitolo + ": " + c2);

    // x1_2 = solutions6(a1_2,b1_2,c1_2,x_1,x_2)

    double x1_2 = getPrimaSoluzione6(a2, b2, c2);
    LOGGER.debug("x1_2: " + codiceTitolo + ": " + x1_2);

    // x2_2 = solutions6(a1_2,b1_2,c1_2,x_1,x_2)

    double x2_2 = getSecondaSoluzione6(a2, b2, c2);
    LOGGER.debug("x2_2: " + codiceTitolo + ": " + x2_2);

    // f2 = verticeParabola(a1_2,b1_2,c1_2)

    double f2 = determinaVerticeParabola(a2, b2, c2);

    // ctvmax_Rc2 = maxsolutions6(a1_2,b1_2,c1_2,x1_2,x2_2,f2)

    double ctvMaxRc2 = calcolaCtvMax(a2, b2, c2, x1_2, x2_2, f2);

    LOGGER.debug("ctvMaxRc1: " + ctvMaxRc1);
    LOGGER.debug("ctvMaxRc2: " + ctvMaxRc2);

    // On a tie the first constraint wins. Whichever candidate is returned, its own x1 is stored so
    // the minimum check uses the matching quadratic.
    if (ctvMaxRc1 <= ctvMaxRc2) {
      richiesta54.getX1Map().put(codiceTitolo, x1_1);
      return ctvMaxRc1;
    }
    else {
      richiesta54.getX1Map().put(codiceTitolo, x1_2);
      return ctvMaxRc2;
    }
  }

  /**
   * Returns the larger of two options: keeping the old portfolio's adherence, or meeting both the
   * decrement-bounded band limit and the improving-model threshold. For the latter, the smaller of
   * its two amounts counts.
   */
  private double calcolaCtvMaxAlg2(Richiesta54 richiesta54, String codiceTitolo,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {

    double tevLimite = calcolaTevLimiteDaPtfOld(richiesta54);

    // a_2_1 = TermineA(ModelloOriginale, TitoloNew)[TEVlimite da ModelloKOld]
    // b_2_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato)[TEVlimite da ModelloKOld]
    // c_2_1 = TermineC(ModelloOriginale, PtfSelezionato)[TEVlimite da ModelloKOld]

    double a1 = getTermineAalg2_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, multiploPvp,
        tevLimite);
    LOGGER.debug("termine a1 " + codiceTitolo + ": " + a1);

    double b1 = getTermineBalg2_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine b1 " + codiceTitolo + ": " + b1);

    double c1 = getTermineCalg2_1(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine c1 " + codiceTitolo + ": " + c1);

    // x1_2_1 = solutions6(a2_1,b2_1,c2_1,x_1,x_2)

    double x1_1 = getPrimaSoluzione6(a1, b1, c1);
    LOGGER.debug("x1_1: " + codiceTitolo + ": " + x1_1);

    // x2_2_1 = solutions6(a2_1,b2_1,c2_1,x_1,x_2)

    double x2_1 = getSecondaSoluzione6(a1, b1, c1);
    LOGGER.debug("x2_1: " + codiceTitolo + ": " + x2_1);

    // f2_1 = verticeParabola(a2_1,b2_1,c2_1)

    double f1 = determinaVerticeParabola(a1, b1, c1);

    // ctvmax_Rd1 = maxsolutions6(a2_1,b2_1,c2_1,x1_2_1,x2_2_1,f2_1)

    double ctvMaxRd1 = calcolaCtvMax(a1, b1, c1, x1_1, x2_1, f1);
    LOGGER.debug("ctvMaxRd1: " + ctvMaxRd1);

    double tevLimite1 = calcolaTevLimiteDaFasciaConDec(richiesta54);

    // a_2_2a = TermineA(ModelloOriginale, TitoloNew)[TEVlimite da FasciaConDecr]
    // b_2_2a = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato)[TEVlimite da FasciaConDecr]
    // c_2_2a = TermineC(ModelloOriginale, PtfSelezionato)[TEVlimite da FasciaConDecr]

    double a2a = getTermineAalg2_2a(richiesta54, codiceTitolo, denominatorePac, ctvPac,
        multiploPvp, tevLimite1);
    LOGGER.debug("termine a2a " + codiceTitolo + ": " + a2a);

    double b2a = getTermineBalg2_2a(richiesta54, codiceTitolo, denominatorePac, ctvPac,
        ctvMantengo, multiploPvp, pvp, tevLimite1);
    LOGGER.debug("termine b2a " + codiceTitolo + ": " + b2a);

    double c2a = getTermineCalg2_2a(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite1);
    LOGGER.debug("termine c2a " + codiceTitolo + ": " + c2a);

    // x1_2a = solutions6(a2_2a,b2_2a,c2_2a,x_1,x_2)

    double x1_2a = getPrimaSoluzione6(a2a, b2a, c2a);
    LOGGER.debug("x1_2a: " + codiceTitolo + ": " + x1_2a);

    // x2_2a = solutions6(a2_2a,b2_2a,c2_2a,x_1,x_2)

    double x2_2a = getSecondaSoluzione6(a2a, b2a, c2a);
    LOGGER.debug("x2_2a: " + codiceTitolo + ": " + x2_2a);

    // f2_2a = verticeParabola(a2_2a,b2_2a,c2_2a)

    double f2a = determinaVerticeParabola(a2a, b2a, c2a);

    // ctvmax_Rd2a = maxsolutions6(a2_2a,b2_2a,c2_2a,x1_2a_2,x2_2a_2,f2_2a)

    double ctvMaxRd2a = calcolaCtvMax(a2a, b2a, c2a, x1_2a, x2_2a, f2a);
    LOGGER.debug("ctvMaxRd2a: " + ctvMaxRd2a);

    double tevLimite3 = calcolaTevLimiteDaSogliaMigl(richiesta54);

    // a_2_2b = TermineA(ModelloMigliorativo, TitoloNew)[TEVlimite da SogliaMigl]
    // b_2_2b = TermineB(ModelloMigliorativo, TitoloNew, PtfSelezionato)[TEVlimite da SogliaMigl]
    // c_2_2b = TermineC(ModelloMigliorativo,PtfSelezionato)[TEVlimite da SogliaMigl]

    double a2b = getTermineAalg2_2b(richiesta54, codiceTitolo, denominatorePac, ctvPac,
        multiploPvp, tevLimite3);
    LOGGER.debug("termine a2b " + codiceTitolo + ": " + a2b);

    double b2b = getTermineBalg2_2b(richiesta54, codiceTitolo, denominatorePac, ctvPac,
        ctvMantengo, multiploPvp, pvp, tevLimite3);
    LOGGER.debug("termine b2b " + codiceTitolo + ": " + b2b);

    double c2b = getTermineCalg2_2b(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite3);
    LOGGER.debug("termine c2b " + codiceTitolo + ": " + c2b);

    // x1_2b = solutions6(a2_2b,b2_2b,c2_2b,x_1,x_2)

    double x1_2b = getPrimaSoluzione6(a2b, b2b, c2b);
    LOGGER.debug("x1_2b: " + codiceTitolo + ": " + x1_2b);

    // x2_2b = solutions6(a2_2b,b2_2b,c2_2b,x_1,x_2)

    double x2_2b = getSecondaSoluzione6(a2b, b2b, c2b);
    LOGGER.debug("x2_2b: " + codiceTitolo + ": " + x2_2b);

    // f2_2b = verticeParabola(a2_2b,b2_2b,c2_2b)

    double f2b = determinaVerticeParabola(a2b, b2b, c2b);

    // ctvmax_Rd2b = maxsolutions6(a2_2b,b2_2b,c2_2b,x1_2b_2,x2_2b_2,f2_2b)

    double ctvMaxRd2b = calcolaCtvMax(a2b, b2b, c2b, x1_2b, x2_2b, f2b);
    LOGGER.debug("ctvMaxRd2b: " + ctvMaxRd2b);

    double ctvMaxRd2Min;
    double x1_2min;
    // On a tie the decrement-bounded result is taken.
    if (ctvMaxRd2a <= ctvMaxRd2b) {
      ctvMaxRd2Min = ctvMaxRd2a;
      x1_2min = x1_2a;
    }
    else {
      ctvMaxRd2Min = ctvMaxRd2b;
      x1_2min = x1_2b;
    }

    // On a tie the old-portfolio result is kept.
    if (ctvMaxRd1 >= ctvMaxRd2Min) {
      richiesta54.getX1Map().put(codiceTitolo, x1_1);
      return ctvMaxRd1;
    }
    else {
      richiesta54.getX1Map().put(codiceTitolo, x1_2min);
      return ctvMaxRd2Min;
    }

  }

  /**
   * Either the old portfolio's adherence or the decrement-bounded band limit is enough, so the
   * larger amount is returned. On a tie the first one is kept together with its x1.
   */
  private double calcolaCtvMaxAlg3(Richiesta54 richiesta54, String codiceTitolo,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {

    double tevLimite = calcolaTevLimiteDaPtfOld(richiesta54);

    // a_3_1 = TermineA(ModelloOriginale, TitoloNew)[TEVlimite da ModelloKOld]
    // b_3_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato)[TEVlimite da ModelloKOld]
    // c_3_1 = TermineC(ModelloOriginale, PtfSelezionato)[TEVlimite da ModelloKOld]

    double a1 = getTermineAalg3_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, multiploPvp,
        tevLimite);
    LOGGER.debug("termine a1 " + codiceTitolo + ": " + a1);

    double b1 = getTermineBalg3_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine b1 " + codiceTitolo + ": " + b1);

    double c1 = getTermineCalg3_1(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine c1 " + codiceTitolo + ": " + c1);

    // x1_3_1 = solutions6(a3_1,b3_1,c3_1,x_1,x_2)

    double x1_1 = getPrimaSoluzione6(a1, b1, c1);
    LOGGER.debug("x1_1: " + codiceTitolo + ": " + x1_1);

    // x2_3_1 = solutions6(a3_1,b3_1,c3_1,x_1,x_2)

    double x2_1 = getSecondaSoluzione6(a1, b1, c1);
    LOGGER.debug("x2_1: " + codiceTitolo + ": " + x2_1);

    // f3_1 = verticeParabola(a3_1,b3_1,c3_1)

    double f1 = determinaVerticeParabola(a1, b1, c1);

    // ctvmax_Re1 = maxsolutions6(a3_1,b3_1,c3_1,x1_3_1,x2_3_1,f3_1)

    double ctvMaxRe1 = calcolaCtvMax(a1, b1, c1, x1_1, x2_1, f1);
    LOGGER.debug("ctvMaxRe1: " + ctvMaxRe1);

    double tevLimite1 = calcolaTevLimiteDaFasciaConDec(richiesta54);

    // a_3_2 = TermineA(ModelloOriginale, TitoloNew)[TEVlimite da FasciaConDecr]
    // b_3_2 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato)[TEVlimite da FasciaConDecr]
    // c_3_2 = TermineC(ModelloOriginale, PtfSelezionato)[TEVlimite da FasciaConDecr]

    double a2 = getTermineAalg3_2(richiesta54, codiceTitolo, denominatorePac, ctvPac, multiploPvp,
        tevLimite1);
    LOGGER.debug("termine a2 " + codiceTitolo + ": " + a2);

    double b2 = getTermineBalg3_2(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp, tevLimite1);
    LOGGER.debug("termine b2 " + codiceTitolo + ": " + b2);

    double c2 = getTermineCalg3_2(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite1);
    LOGGER.debug("termine c2 " + codiceTitolo + ": " + c2);

    // x1_3_2 = solutions6(a3_2,b3_2,c3_2,x_1,x_2)

    double x1_2 = getPrimaSoluzione6(a2, b2, c2);
    LOGGER.debug("x1_2: " + codiceTitolo + ": " + x1_2);

    // x2_3_2 = solutions6(a3_2,b3_2,c3_2,x_1,x_2)

    double x2_2 = getSecondaSoluzione6(a2, b2, c2);
    LOGGER.debug("x2_2: " + codiceTitolo + ": " + x2_2);

    // f3_2 = verticeParabola(a3_2,b3_2,c3_2)

    double f2 = determinaVerticeParabola(a2, b2, c2);

    // ctvmax_Re2 = maxsolutions6(a3_2,b3_2,c3_2,x1_3_2,x2_3_2,f3_2)

    double ctvMaxRe2 = calcolaCtvMax(a2, b2, c2, x1_2, x2_2, f2);
    LOGGER.debug("ctvMaxRe2: " + ctvMaxRe2);

    // si sceglie il maggiore tra ctvmax_Re1 e ctvmax_Re2

    if (ctvMaxRe1 >= ctvMaxRe2) {
      richiesta54.getX1Map().put(codiceTitolo, x1_1);
      return ctvMaxRe1;
    }
    else {
      richiesta54.getX1Map().put(codiceTitolo, x1_2);
      return ctvMaxRe2;
    }
  }

  /**
   * A single constraint, bounded by the band decrement.
   */
  private double calcolaCtvMaxAlg4(Richiesta54 richiesta54, String codiceTitolo,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {

    double tevLimite = calcolaTevLimiteDaFasciaConDec(richiesta54);

    // a_4_1 = TermineA(ModelloOriginale, TitoloNew)[TEVlimite da FasciaConDecr]
    // b_4_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato)[TEVlimite da FasciaConDecr]
    // c_4_1 = TermineC(ModelloOriginale, PtfSelezionato)[TEVlimite da FasciaConDecr]

    double a1 = getTermineAalg4_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, multiploPvp,
        tevLimite);
    LOGGER.debug("termine a1 " + codiceTitolo + ": " + a1);

    double b1 = getTermineBalg4_1(richiesta54, codiceTitolo, denominatorePac, ctvPac, ctvMantengo,
        multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine b1 " + codiceTitolo + ": " + b1);

    double c1 = getTermineCalg4_1(richiesta54, ctvMantengo, multiploPvp, pvp, tevLimite);
    LOGGER.debug("termine c1 " + codiceTitolo + ": " + c1);

    // x1_4_1 = solutions6(a4_1,b4_1,c4_1,x_1,x_2)

    double x1_1 = getPrimaSoluzione6(a1, b1, c1);
    LOGGER.debug("x1_1: " + codiceTitolo + ": " + x1_1);

    // x2_4_1 = solutions6(a4_1,b4_1,c4_1,x_1,x_2)

    double x2_1 = getSecondaSoluzione6(a1, b1, c1);
    LOGGER.debug("x2_1: " + codiceTitolo + ": " + x2_1);

    // f4_1 = verticeParabola(a4_1,b4_1,c4_1)

    double f1 = determinaVerticeParabola(a1, b1, c1);

    // ctvmax_Re1 = maxsolutions6(a4_1,b4_1,c4_1,x1_4_1,x2_4_1,f4_1)

    double ctvMaxRe1 = calcolaCtvMax(a1, b1, c1, x1_1, x2_1, f1);
    LOGGER.debug("ctvMaxRe1: " + ctvMaxRe1);

    // ctvmax_k = ctvmax_1

    richiesta54.getX1Map().put(codiceTitolo, x1_1);
    // The stored x1 belongs to this one quadratic.
    return ctvMaxRe1;
  }

  /**
   * Builds the squared-term coefficient of q(alpha) = d'Qd - T^2 * tevLimite, where Q is the
   * real-return var-cov matrix, d = x + alpha*m - T*y and T = (importoInvestibile - pvpCorretto) +
   * alpha*scV. Here m is the new title's euro mapping at full ctvPac, y the model weights and x
   * the selected portfolio in euros. Expanding q gives this a, and getTermineB and getTermineC
   * give the linear and constant terms, so the three must use the same scV, pvpCorretto and
   * tevLimite. scV is ctvPac when multiploPvp is -1, else ctvPac * (1 - multiploPvp /
   * denominatorePac); for example 12000 * (1 - 12 / 60) = 9600.
   */
  private double getTermineA(double[] yPerc, double[] mEuro, double denominatorePac,
      double tevLimite, double ctvPac, double multiploPvp)
  {
    double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

    // Jama's Matrix(double[], m) packs the array by columns, so passing the array length as m
    // gives a column vector. transpose() then gives the row vector, and get(0, 0) reads the 1x1
    // product. The arrays must have the same length as the side of the var-cov matrix, or Jama
    // rejects the product.
    Matrix mEuroM = new Matrix(mEuro, mEuro.length);
    Matrix varCovMatrixM = new Matrix(varCovMatrix);
    Matrix yPercM = new Matrix(yPerc, yPerc.length);

    // a = m'*Q*m +(scV)^2( y' * Q * y - TEVlimiteK ) -2*m'*Q*y * scV

    Matrix m0 = mEuroM.transpose().times(varCovMatrixM);

    // scV = max pac in euro (per il titolo considerato) * (1- multiploPVP / denominatorePac)

    double scv = (EngineUtils.areEqual(multiploPvp, -1)) ? ctvPac : ctvPac *
        (1 - multiploPvp /
        denominatorePac);

    double m1 = m0.times(mEuroM).get(0, 0);
    double m2 = yPercM.transpose().times(varCovMatrixM).times(yPercM).get(0, 0);
    double m3 = m0.times(yPercM).get(0, 0);

    // Coefficient of alpha^2: m'Qm - 2*scV*m'Qy + scV^2 * (y'Qy - tevLimite).
    return m1 + Math.pow(scv, 2) * (m2 - tevLimite) - 2 * m3 * scv;
  }

  /**
   * Linear coefficient of the same q(alpha). ii is the investable amount, which enters T only
   * through ii - pvpCorretto.
   */
  private double getTermineB(double[] yPerc, double[] xEuro, double[] mEuro, double denominatorePac,
      double tevLimite, double ctvPac, double ctvMantengo, double ii, double multiploPvp,
      double pvp)
  {
    double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

    Matrix xEuroM = new Matrix(xEuro, xEuro.length);
    Matrix yPercM = new Matrix(yPerc, yPerc.length);
    Matrix varCovMatrixM = new Matrix(varCovMatrix);
    Matrix mEuroM = new Matrix(mEuro, mEuro.length);

    // b = 2*[ x'*Q*m +( y' * Q * y - TEVlimiteK )(I-v)*scV - m'*Q*y * (I-v) - x' * Q * y*scV]

    Matrix m1 = xEuroM.transpose().times(varCovMatrixM);

    // scV = max pac in euro (per il titolo considerato) * (1- multiploPVP / denominatorePac)

    double scv = (EngineUtils.areEqual(multiploPvp, -1)) ? ctvPac : ctvPac *
        (1 - multiploPvp /
        denominatorePac);
    // pvp is taken off the investable amount only when multiploPvp is the -1 sentinel; otherwise
    // the term is 0 and the full ii is used.
    double pvpCorretto = (EngineUtils.areEqual(multiploPvp, -1)) ? pvp : 0;

    double m3 = mEuroM.transpose().times(varCovMatrixM).times(yPercM).get(0, 0);
    double m2 = yPercM.transpose().times(varCovMatrixM).times(yPercM).get(0, 0);
    double m4 = m1.times(mEuroM).get(0, 0);
    double m5 = m1.times(yPercM).get(0, 0);

    // 2 * [x'Qm + (ii - pvpCorretto)*scV*(y'Qy - tevLimite) - (ii - pvpCorretto)*m'Qy - scV*x'Qy],
    // which is the alpha term of q after expansion.
    return 2 *
        (m4 + (ii - pvpCorretto) * scv * (m2 - tevLimite) - m3 * (ii - pvpCorretto) - m5 * scv);
  }

  /**
   * Constant term of q, i.e. q(0): the selected portfolio with nothing added to the new title. c
   * <= 0 means the portfolio already sits within the limit before any PAC amount.
   */
  private double getTermineC(double[] yPerc, double tevLimite, double[] xEuro, double ctvMantengo,
      double ii, double multiploPvp, double pvp)
  {
    double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
    Matrix varCovMatrixM = new Matrix(varCovMatrix);
    Matrix xEuroM = new Matrix(xEuro, xEuro.length);
    Matrix yPercM = new Matrix(yPerc, yPerc.length);
    // c = x'*Q*x - 2*(I-v)*x'*Q*y + (I-v)^2*( y' * Q * y - TEVlimiteK )

    double pvpCorretto = (EngineUtils.areEqual(multiploPvp, -1)) ? pvp : 0;

    Matrix m1 = xEuroM.transpose().times(varCovMatrixM);

    double m2 = yPercM.transpose().times(varCovMatrixM).times(yPercM).get(0, 0);

    double m5 = m1.times(yPercM).get(0, 0);
    double m6 = m1.times(xEuroM).get(0, 0);

    // x'Qx - 2*(ii - pvpCorretto)*x'Qy + (ii - pvpCorretto)^2 * (y'Qy - tevLimite).
    return m6 - 2 * (ii - pvpCorretto) * m5 + Math.pow((ii - pvpCorretto), 2) * (m2 - tevLimite);
  }

  /**
   * Uses the band's red threshold for the limit, as do getTermineBnoOldCC and getTermineCnoOldCC,
   * so the three terms share one tevLimite.
   */
  private double getTermineAnoOldCC(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp) throws RiskEngineException
  {
    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    // qui osservo:
    // A) la soglia rossa
    // B) il limite AD

    double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaRossa();

    // determinazione di tevLimite:

    double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  private double getTermineBnoOldCC(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp)
      throws RiskEngineException
  {
    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    // qui osservo:
    // A) la soglia rossa
    // B) il limite AD

    double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaRossa();

    // determinazione di tevLimite:

    double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  private double getTermineCnoOldCC(Richiesta54 richiesta54, double ctvMantengo,
      double multiploPvp, double pvp) throws RiskEngineException
  {
    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    // qui osservo:
    // A) la soglia rossa
    // B) il limite AD

    double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaRossa();

    // determinazione di tevLimite:

    double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }


  /**
   * The limit that keeps adherence no lower than the old portfolio's own adherence.
   */
  private double calcolaTevLimiteDaPtfOld(Richiesta54 richiesta54) throws RiskEngineException
  {
    double aderenzaOld = getAderenzaPtfOld(richiesta54);

    // minAderenzaPerc = aderenzaOld

    double minAderenzaPerc = aderenzaOld;

    return determinaTEVlimite(richiesta54, minAderenzaPerc);
  }

  private double calcolaTevLimiteDaFasciaConDec(Richiesta54 richiesta54)
      throws RiskEngineException
  {
    // calcola aderenza PtfOld

    double aderenzaOld = getAderenzaPtfOld(richiesta54);

    // fascia di aderenza della richiesta
    FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
    double soglia = fasciaAd.getSogliaAderenza();
    double decrMax = fasciaAd.getDecremento();

    // The minimum may fall by at most the decrement, never below the band threshold. Example: old
    // 0.85, decrement 0.10, threshold 0.80 gives max(0.75, 0.80) = 0.80.
    double minAderenzaPerc = Math.max(aderenzaOld - decrMax, soglia);

    return determinaTEVlimite(richiesta54, minAderenzaPerc);

  }

  private double getTermineAalg1_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_1_1 = TermineA(ModelloOriginale, TitoloNew) [ TEVlimite da ModelloKOld]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax

    // var) yPerc: mappatura perc ModelloOriginale

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  private double getTermineBalg1_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_1_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato) [ TEVlimite da ModelloKOld]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  private double getTermineCalg1_1(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_1_1 = TermineC(ModelloOriginale, PtfSelezionato) [ TEVlimite da ModelloKOld]:

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato
    // var) multiploPVP, PVP, ctvPac sono le variabili del programma per il titolo per cui
    // sto calcolando il ctvMax

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  private double calcolaTevLimiteDaSogliaMigl(Richiesta54 richiesta54) throws RiskEngineException
  {
    // soglia migliorativa della fascia di aderenza

    double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaMigliorativa();

    return determinaTEVlimite(richiesta54, minAderenzaPerc);

  }

  // TERMINE A PER ALGORITMO 1_2

  private double getTermineAalg1_2(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_1_2 = TermineA(ModelloMigliorativo, TitoloNew) [ TEVlimite da SogliaMigl]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) yPerc: mappatura perc ModelloMigliorativo

    double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  // TERMINE B PER ALGORITMO 1_2

  private double getTermineBalg1_2(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_1_2 = TermineB(ModelloMigliorativo, TitoloNew, PtfSelezionato) [ TEVlimite da
    // SogliaMigl]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloMigliorativo
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE C PER ALGORITMO 1_2

  private double getTermineCalg1_2(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_1_2 = TermineC(ModelloMigliorativo, PtfSelezionato) [ TEVlimite da SogliaMigl]

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloMigliorativo
    // var) multiploPVP, PVP, ctvPac sono le variabili del programma per il titolo
    // per cui sto calcolando il ctvMax
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE A PER ALGORITMO 2_1

  private double getTermineAalg2_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_2_1 = TermineA(ModelloOriginale, TitoloNew) [ TEVlimite da ModelloKOld]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax

    // var) yPerc: mappatura perc ModelloOriginale

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  // TERMINE B PER ALGORITMO 2_1

  private double getTermineBalg2_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_2_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato) [ TEVlimite da ModelloKOld]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE C PER ALGORITMO 2_1

  private double getTermineCalg2_1(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_2_1 = TermineC(ModelloOriginale, PtfSelezionato) [ TEVlimite da ModelloKOld]:

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato
    // var) multiploPVP, PVP, ctvPac sono le variabili del programma per il titolo per cui
    // sto calcolando il ctvMax

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }


  // TERMINE A PER ALGORITMO 2_2_a

  private double getTermineAalg2_2a(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_2_2a = TermineA(ModelloOriginale, TitoloNew) [ TEVlimite da FasciaConDecr]:

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) yPerc: mappatura perc ModelloOriginale

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);

  }

  // TERMINE B PER ALGORITMO 2_2_a

  private double getTermineBalg2_2a(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_2_2a = TermineB(ModelloOriginale, TitoloNew,PtfSelezionato) [ TEVlimite da FasciaConDecr]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE C PER ALGORITMO 2_2_a

  private double getTermineCalg2_2a(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_2_2a = TermineC(ModelloOriginale, PtfSelezionato) [ TEVlimite da FasciaConDecr]:

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);

  }

  // TERMINE A PER ALGORITMO 2_2_b

  private double getTermineAalg2_2b(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_2_2b = TermineA(ModelloMigliorativo, TitoloNew) [ TEVlimite da SogliaMigl]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) yPerc: mappatura perc ModelloMigliorativo

    double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  // TERMINE B PER ALGORITMO 2_2_b

  private double getTermineBalg2_2b(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_2_2b = TermineB(ModelloMigliorativo, TitoloNew, PtfSelezionato) [ TEVlimite da SogliaM]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloMigliorativo
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE C PER ALGORITMO 2_2_b

  private double getTermineCalg2_2b(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_2_2b = TermineC(ModelloMigliorativo,PtfSelezionato) [ TEVlimite da SogliaMigl]:

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloMigliorativo
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);

  }

  // TERMINE A PER ALGORITMO 3_1

  private double getTermineAalg3_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_3_1 = TermineA(ModelloOriginale, TitoloNew)[TEVlimite da ModelloKOld]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax

    // var) yPerc: mappatura perc ModelloOriginale

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  // TERMINE B PER ALGORITMO 3_1

  private double getTermineBalg3_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_3_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato) [ TEVlimite da ModelloKOld]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE C PER ALGORITMO 3_1

  private double getTermineCalg3_1(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_3_1 = TermineC(ModelloOriginale, PtfSelezionato) [ TEVlimite da ModelloKOld]:

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);

  }

  // TERMINE A PER ALGORITMO 3_2

  private double getTermineAalg3_2(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_3_2 = TermineA(ModelloOriginale, TitoloNew) [ TEVlimite da FasciaConDecr]:

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) yPerc: mappatura perc ModelloOriginale

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  // TERMINE B PER ALGORITMO 3_2

  private double getTermineBalg3_2(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_3_2 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato) [ TEVlimite da FasciaConDecr]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE C PER ALGORITMO 3_2

  private double getTermineCalg3_2(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_3_2 = TermineC(ModelloOriginale, PtfSelezionato) [ TEVlimite da FasciaConDecr]:

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);

  }

  // TERMINE A PER ALGORITMO 4_1

  private double getTermineAalg4_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double multiploPvp, double tevLimite)
      throws RiskEngineException
  {
    // a_4_1 = TermineA(ModelloOriginale, TitoloNew) [ TEVlimite da FasciaConDecr]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax

    // var) yPerc: mappatura perc ModelloOriginale

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineA(yPerc, mEuro, denominatorePac, tevLimite, ctvPac, multiploPvp);
  }

  // TERMINE B PER ALGORITMO 4_1

  private double getTermineBalg4_1(Richiesta54 richiesta54, String codiceTitoloNew,
      double denominatorePac, double ctvPac, double ctvMantengo, double multiploPvp, double pvp,
      double tevLimite) throws RiskEngineException
  {
    // b_4_1 = TermineB(ModelloOriginale, TitoloNew, PtfSelezionato) [ TEVlimite da FasciaConDecr]

    // var) mEuro: mappatura euro TitoloNew
    // var) TitoloNew: titolo considerato per ottenere il ctvMax
    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54,
        codiceTitoloNew, ctvPac);

    return getTermineB(yPerc, xEuro, mEuro, denominatorePac, tevLimite, ctvPac, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);
  }

  // TERMINE C PER ALGORITMO 4_1

  private double getTermineCalg4_1(Richiesta54 richiesta54, double ctvMantengo, double multiploPvp,
      double pvp, double tevLimite) throws RiskEngineException
  {
    // c_4_1 = TermineC(ModelloOriginale, PtfSelezionato) [ TEVlimite da FasciaConDecr]:

    // var) PtfSelezionato: portafoglio selezionato
    // var) yPerc: mappatura perc ModelloOriginale
    // var) xEuro: mappatura euro PtfSelezionato

    double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

    double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

    return getTermineC(yPerc, tevLimite, xEuro, ctvMantengo,
        richiesta54.getParametriPicking().getImportoInvestibile(), multiploPvp, pvp);

  }

  /**
   * Computed once per request and stored in richiesta54; detFasciaAd usually fills it before any
   * tevLimite needs it.
   */
  private double getAderenzaPtfOld(Richiesta54 richiesta54) throws RiskEngineException
  {
    Double aderenzaPtfOld = richiesta54.getAderenzaPtfOld();
    if (aderenzaPtfOld != null) {
      return aderenzaPtfOld;
    }
    // creo AA ptf old
    AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPEAbstract.getInstance()
        .creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());

    if (LOGGER.isDebugEnabled() && assetAllocationPtfOld != null &&
        assetAllocationPtfOld.getAssetAllocationItemList() != null) {
      LOGGER.debug("Mappatura ptf old:");
      Iterator iterator = assetAllocationPtfOld.getAssetAllocationItemList().iterator();
      while (iterator.hasNext()) {
        AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
        LOGGER.debug(aai.getCodice() + ": " + aai.getPeso());
      }
    }

    // determino mappatura AA modello di riferimento
    // l'aderenza è sempre calcolata rispetto al ptfModello originale
    // anche nel motore con PtfModelloMigliorativo
    PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();

    AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance()
        .creaAssetAllocationPAAPerPtfModello(ptfModello);

    // Adherence is always measured against the original model, also when the improving model is in
    // use.
    aderenzaPtfOld = new Double(getAderenza(assetAllocationPtfOld, assetAllocationPtfModello));
    LOGGER.debug("Aderenza ptf old: " + aderenzaPtfOld);
    richiesta54.setAderenzaPtfOld(aderenzaPtfOld);
    return aderenzaPtfOld;
  }

  private double getAderenza(AssetAllocation aa1, AssetAllocation aa2) throws RiskEngineException
  {
    return GestoreAssetAllocationPPE.getInstance().getAderenza(aa1, aa2, null, 2);
  }

  private boolean isPtfOldVuotoOcc(Richiesta54 richiesta54)
  {
    return GestorePPEUtils.isPtfVuotoOcc(richiesta54.getPtfOld());
  }

  /**
   * The bands come from the bank's PPE parameters, grouped by service. With no parameters a null
   * collection is passed on.
   */
  private FasciaAderenza detFasciaAd(Richiesta54 richiesta54) throws RiskEngineException
  {
    ParametriPPE param = GestorePPE.getInstance().getParametriPPE(
        richiesta54.getParametriMifid().getCodiceBanca());

    Collection<FasciaAderenza> fasceAderenza = null;
    if (param != null)
      fasceAderenza = (Collection) param.getMs2fad().get(richiesta54.getParametriMifid().getServizio());

    // An empty old portfolio gets the default band code; otherwise the band is chosen from the old
    // portfolio's adherence.
    if (isPtfOldVuotoOcc(richiesta54))
      return GestorePPEUtils.detFasciaAd(
          PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue(), -1, fasceAderenza);

    double aderenzaOld = getAderenzaPtfOld(richiesta54);
    return GestorePPEUtils.detFasciaAd(aderenzaOld, 0, fasceAderenza);
  }



  /**
   * Tracking variance allowed for a minimum adherence. Example: minimum 0.8, limiteAD 0.04 and
   * coefficient 1.5 give (1 - 0.8) * 0.04 * 1.5 = 0.012. A minimum of 1 gives 0, and a minimum
   * above 1 gives a negative limit.
   */
  private double determinaTEVlimite(Richiesta54 richiesta54, double minAderenzaPerc)
      throws RiskEngineException
  {
    double tevLimite = (1 - minAderenzaPerc) * determinaLimiteAderenza(richiesta54) *
        PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue();
    LOGGER.debug("tevLimite: " + tevLimite);
    return tevLimite;
  }

  /**
   * Smaller real root of a*x^2 + b*x + c, or NaN when a is 0 or there are no two distinct real
   * roots. Since delta = b^2 - 4ac = -4*a*f, where f is the vertex value, delta > 0 exactly when a
   * and f have opposite signs. Flipping f for a < 0 turns that into the single test f < 0. A
   * double root (f = 0) also yields NaN. Example: a = 1, b = 0, c = -0.25 gives f = -0.25, delta =
   * 1 and roots -0.5 and 0.5, so the result is -0.5.
   */
  private double getPrimaSoluzione6(double a, double b, double c)
  {
    double x1 = Double.NaN;

    // radice minore di a*x^2+b*x+c, se esiste

    if (a != 0) {
      double f = 0;
      f = determinaVerticeParabola(a, b, c);
      if (a < 0)
        f = -f;

      if (f < 0) {
        double delta = getDelta(a, b, c);
        double alpha1;
        double alpha2;

        alpha1 = (-b - Math.sqrt(delta)) / (2 * a);
        alpha2 = (-b + Math.sqrt(delta)) / (2 * a);

        // min is needed because dividing by 2a swaps the order of the two roots when a is
        // negative.
        x1 = Math.min(alpha1, alpha2);
      }

    }

    return x1;
  }

  /**
   * Larger real root, under the same conditions as getPrimaSoluzione6; with a = 1, b = 0, c =
   * -0.25 it returns 0.5.
   */
  private double getSecondaSoluzione6(double a, double b, double c)
  {
    double x2 = Double.NaN;

    // radice maggiore di a*x^2+b*x+c, se esiste

    if (a != 0) {
      double f = 0;
      f = determinaVerticeParabola(a, b, c);
      if (a < 0)
        f = -f;

      if (f < 0) {
        double delta = getDelta(a, b, c);
        double alpha1;
        double alpha2;

        alpha1 = (-b - Math.sqrt(delta)) / (2 * a);
        alpha2 = (-b + Math.sqrt(delta)) / (2 * a);

        x2 = Math.max(alpha1, alpha2);
      }
    }

    return x2;
  }

  /**
   * Value of the parabola at its vertex x = -b/(2a), the minimum when a > 0 and the maximum when a
   * < 0. NaN when a is 0. Example: a = 2, b = -4, c = 1 gives 1 - 16/8 = -1.
   */
  private double determinaVerticeParabola(double a, double b, double c)
  {
    double verticeParabola = Double.NaN;
    if (a != 0)
      verticeParabola = c - (Math.pow(b, 2)) / (4 * a);
    return verticeParabola;
  }

  private double getDelta(double a, double b, double c)
  {
    return ((Math.pow(b, 2)) - 4 * a * c);
  }

  // parabola = a*x^2+b*x+c

  private double calcolaCtvMax(double a, double b, double c, double x1, double x2, double f)
  {
    // alpha is the share of ctvPac for which q(alpha) <= 0, capped at 1; the caller multiplies it
    // by ctvPac.
    double alpha = 0.0;
    if (a > 0) { // parabola aperta verso l'alto

      // Upward parabola: q <= 0 only between the roots. f >= 0 means q never goes below zero.
      // Because x2 >= x1, the product is positive only when x2 > 0 and x1 < 1, i.e. the feasible
      // interval reaches into (0, 1]. Example: roots -0.5 and 0.5 give 0.5 * 1.5 * 1 > 0, so alpha
      // = 0.5.
      if (f >= 0 || x2 * (1 - x1) * (x2 - x1) <= 0) { // ctv=0 -> alpha rimane 0
      }
      else { // ctv =min(x2,1)
        alpha = Math.min(x2, 1);
      }
    }
    else {
      if (a == 0) { // retta

        // Straight line q = b*alpha + c. With b = 0 and c > 0 nothing is feasible. With b > 0 and
        // c >= 0, q is already non-negative at 0 and only grows. With b < 0 and root -c/b >= 1,
        // the feasible side starts at or beyond 1.
        if ((b != 0 || !(c > 0))) {
          if (((b < 0) && ((-(c / b)) >= 1)) || ((b > 0) && (c >= 0))) { // ctv=0 -> alpha rimane 0
          }
          else {
            // With b <= 0 and c <= 0, or a descending line crossing zero below 1, every alpha up
            // to 1 satisfies q <= 0.
            if ((b <= 0 && c <= 0) || (b < 0 && (-(c / b)) < 1)) {
              alpha = 1;
            }
            else { // ctv = -(c/b)?
              // Only b > 0 with c < 0 reaches this point, so -c/b is positive. Example: b = 4, c =
              // -1 gives 0.25.
              alpha = Math.min((-(c / b)), 1);
            }
          }
        }
        else ; // ctv=0 -> alpha rimane 0

      }
      else { // parabola rivolta verso il basso

        // Equal roots leave alpha at 0.
        if (x1 != x2) {
          if (f <= 0 || (x2 - 1) * (x1 - 1) > 0) { // ctv=1
            alpha = 1;
          }
          else {
            if (x1 <= 1 && x2 >= 1) { // ctv=max(0,min(x1,1))
              alpha = Math.max(0, Math.min(x1, 1));
            }
            else { // ctv=min(x2,1)
              alpha = Math.min(x2, 1);
            }
          }
        }
        else ; // ctv =0 -> alpha rimane 0
      }
    }

    return alpha;
  }

  /**
   * Euro mapping of a new title: the title's mapping weights times ctv. Cached per full title code
   * in richiesta54, so a later call with a different ctv for the same code gets the first array.
   * Example: weight 0.3 and ctv 10000 give 3000. Returns null, with nothing cached, when no asset
   * allocation is found.
   */
  private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(
      Richiesta54 richiesta54, String codiceTitolo, double ctv)
  {
    double[] maiilitNew = richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap()
        .get(codiceTitolo);

    if (maiilitNew != null)
      return maiilitNew;

    // The asset allocation is looked up by the mapping code, not by the title code.
    String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);

    AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);

    if (aa != null) {
      double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
      double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
      for (int i = 0; i < pesiTitoloNew.length; i++) {
        mappaturaAssoluta[i] = pesiTitoloNew[i] * ctv;
      }

      richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap().put(
          codiceTitolo, mappaturaAssoluta);

      LOGGER.debug("Mappatura euro pac: " + Arrays.toString(mappaturaAssoluta));

      return mappaturaAssoluta;
    }
    return null;

  }

  /**
   * Selected portfolio in euros: weights times ctvPtfSelezionato, computed once per request.
   */
  private double[] determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(
      Richiesta54 richiesta54)
  {

    // VERIFICA SE LA MAPPATURA DELPTF SELEZIONATO E' GIA' STATA DETERMINATA
    // IN TAL CASO SE LA RIESTRAGGO E RITORNO

    double[] mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato = richiesta54
        .getMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato();

    if (mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato != null)
      return mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato;

    // creo AA ptf selezionato
    AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPEAbstract.getInstance()
        .creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());

    double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();

    Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();

    // Falls back to the portfolio's own ctv when eseguiSimulazione has not set one.
    double ctvPtfSelezionato = (ctvPtfSel != null) ? ctvPtfSel.doubleValue() : GestorePortafogliSE
        .getCtvPtf(richiesta54.getPtfSelezionato());
    double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];

    for (int i = 0; i < pesiPtfSelezionato.length; i++) {
      mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato;
    }
    LOGGER.debug("Mappatura euro Ptf Selezionato: " + Arrays.toString(mappaturaAssoluta));
    richiesta54.setMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(mappaturaAssoluta);
    return mappaturaAssoluta;

  }

  /**
   * Weights of the original model, cached per request and shared by every title and algorithm.
   */
  private double[] determinaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54)
      throws RiskEngineException
  {
    // VERIFICA SE LA MAPPATURA DEL PTFMODELLO ORIGINALE E' GIA' STATA DETERMINATA
    // IN TAL CASO SE LA RIESTRAGGO E RITORNO

    double[] mappaturaPtfModelloOriginalePerc = richiesta54.getMappaturaPtfModelloOriginalePerc();

    if (mappaturaPtfModelloOriginalePerc != null)
      return mappaturaPtfModelloOriginalePerc;

    // determino mappatura AA modello di riferimento (ptf modello originale)
    PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();

    AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
        .creaAssetAllocationPAAPerPtfModello(ptfModello);

    if (LOGGER.isDebugEnabled() && assetAllocationPtfModello != null &&
        assetAllocationPtfModello.getAssetAllocationItemList() != null) {
      LOGGER.debug("Mappatura modello:");
      Iterator iterator = assetAllocationPtfModello.getAssetAllocationItemList().iterator();
      while (iterator.hasNext()) {
        AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
        LOGGER.debug(aai.getCodice() + ": " + aai.getPeso());
      }
    }
    mappaturaPtfModelloOriginalePerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
    richiesta54.setMappaturaPtfModelloOriginalePerc(mappaturaPtfModelloOriginalePerc);
    return mappaturaPtfModelloOriginalePerc;
  }

  /**
   * Same as the original-model mapping, but for the improving model; it has its own cache slot, so
   * the two never mix.
   */
  private double[] determinaMappaturaPtfModelloMiglPerc(Richiesta54 richiesta54)
      throws RiskEngineException
  {
    // VERIFICA SE LA MAPPATURA DEL PTFMODELLO MIGLIORATO E' GIA' STATA DETERMINATA
    // IN TAL CASO SE LA RIESTRAGGO E RITORNO

    double[] mappaturaPtfModelloMiglPerc = richiesta54.getMappaturaPtfModelloMiglPerc();

    if (mappaturaPtfModelloMiglPerc != null)
      return mappaturaPtfModelloMiglPerc;

    // determino mappatura AA modello migliorativo
    PortafoglioModelloPPE ptfModello = richiesta54.getPtfModelloMigliorativo();

    AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
        .creaAssetAllocationPAAPerPtfModello(ptfModello);

    if (LOGGER.isDebugEnabled() && assetAllocationPtfModello != null &&
        assetAllocationPtfModello.getAssetAllocationItemList() != null) {
      LOGGER.debug("Ptf modello migliorativo:");
      Iterator iterator = assetAllocationPtfModello.getAssetAllocationItemList().iterator();
      while (iterator.hasNext()) {
        AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
        LOGGER.debug(aai.getCodice() + ": " + aai.getPeso());
      }
    }
    mappaturaPtfModelloMiglPerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
    richiesta54.setMappaturaPtfModelloMiglPerc(mappaturaPtfModelloMiglPerc);
    return mappaturaPtfModelloMiglPerc;
  }

  /**
   * Cached per request. Always computed from the original model, also for improving-model
   * constraints.
   */
  private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException
  {
    // VERIFICA SE IL LIMITE ADERENZA E' STATO GIA' IN PRECEDENZA CALCOLATO
    // IN TAL CASO LO RECUPERO E LO RITORNO

    Double limiteAD = richiesta54.getLimiteAD();
    if (limiteAD != null)
      return limiteAD;

    // determino mappatura AA modello di riferimento
    PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();

    AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
        .creaAssetAllocationPAAPerPtfModello(ptfModello);

    double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

    double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

    double prodottoPesiMatriceVarCovPesiTrasposto = GestoreAssetAllocationPPE.getInstance()
        .prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);

    richiesta54.setLimiteAD(new Double(prodottoPesiMatriceVarCovPesiTrasposto));

    return prodottoPesiMatriceVarCovPesiTrasposto;
  }

  @Override
  public String getCodice() {
    return CODICE;
  }

  /**
   * Also used as the prefix of the per-title debug line.
   */
  public static final String CODICE = "SIM_ADERENZA_21";

  @Override
  public int getEsito()
  {
    return 0;
  }

  public void setEsito(int esito) {
    this.esito = esito;
  }

}
