/*
 * Narrows the list of candidate titles for a Richiesta51 picking request by several criteria: RC,
 * RM, liquidity horizon, liquidity risk and GP class. Each isInSoglia* method measures a test
 * portfolio from determinaPtfTest, stores its pass flag on the request, and returns it. The RC,
 * RM, liquidity and liquidity-risk reductions call their check first and return the list unchanged
 * when it passes; RM then still goes through the GP-class filter. Otherwise they filter title by
 * title. A title that has an entry in getMvPtfO is always kept, and updateVincoli may lower that
 * entry instead. The concentration and liquidity checks run named suitability controls on a
 * synthetic RichiestaSuitability whose portfolio is topped up to the investible amount.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.dataObject.Misure;

public class GestoreMigliorative13 extends GestoreMigliorativeAbstract {

  private static final Logger logger = Logger.getLogger(GestoreMigliorative13.class);

  /**
   * Decides whether the test portfolio meets the RC threshold of the client's risk profile and
   * sets the request flag only when it does. A non-positive investible amount returns false and
   * leaves the flag untouched.
   */
  @Override
  public boolean isInSogliaRC(Richiesta51 richiesta51) {
      double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
      if (importoInvestibile <= 0)
          return false;
      PtfIsr ptfTest = determinaPtfTest(richiesta51);
      double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
      // An empty or zero-value test portfolio passes trivially, because no measure can be computed
      // on it.
      if (ctvTest <= 0) {
          richiesta51.setInSogliaRC(true);
          return true;
      }
      // Risk measures must be computed and the portfolio processed for the request's grouping type
      // before getMisureIsrAggregazione holds the aggregated Ul1y_perc read next.
      ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
      ((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptfTest, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
      double rc = ptfTest.getMisureIsrAggregazione().getUl1y_perc();
      // The profile threshold is expressed in percent and is looked up by the picking bank-network
      // value. The RM methods look it up by the MiFID bank code instead.
      double  s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100.0;
      // The portfolio RC is scaled by the share of the amount already allocated, with no cap. For
      // example, rc 0.05, ctvTest 40000, amount 100000 and sogliaRC 3 give 0.05 × 0.4 = 0.02 ≤
      // 0.03, so the check passes.
      if (rc * (ctvTest / importoInvestibile) <= s) {
          richiesta51.setInSogliaRC(true);
          return true;
      }
      return false;
  }

  /**
   * Keeps every title if the whole portfolio is within the RC threshold. Otherwise it keeps titles
   * whose own RC is within the threshold, plus all titles with an mvPtfO entry.
   */
  @Override
  public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
      if (isInSogliaRC(richiesta51))
          return listaTitoli;
      List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
      double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100.0;
      for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
          TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
          String codiceTitolo = titoloPPE.getCodice();
          boolean inS = false;
          // A synthetic position with unit exposure yields the title's standalone Ul1y_perc. When
          // no ISR measures result, the title counts as out of threshold.
          SaldoIsr saldo = new SaldoIsr();
          saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(titoloPPE.getCodiceIsin()));
          saldo.setValoreEsp(1.0);
          saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
          if (saldo.getMisureIsrSaldo() != null) {
              double rc = saldo.getMisureIsrSaldo().getUl1y_perc();
              inS = rc <= s;
          }
          // A title with an mvPtfO entry is never dropped here. If it fails the test,
          // updateVincoli may lower its stored values instead.
          double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
          if (valori != null) {
              updateVincoli(richiesta51, codiceTitolo, inS, valori);
              nuovaListaTitoli.add(titoloPPE);
          } else if (inS)
              nuovaListaTitoli.add(titoloPPE);
          else
              logger.debug((new StringBuilder()).append("Escluso titolo ").append(codiceTitolo).append(" 6").toString());
      }
      return nuovaListaTitoli;
  }

  /**
   * Checks the test portfolio's CVaR percentage against the profile's VaR threshold. A
   * non-positive investible amount returns false without touching the flag, and an empty test
   * portfolio passes.
   */
  @Override
  public boolean isInSogliaRM(Richiesta51 richiesta51) {
      double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
      if (importoInvestibile <= 0)
          return false;
      PtfIsr ptfTest = determinaPtfTest(richiesta51);
      double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
      if (ctvTest <= 0) {
          richiesta51.setInSogliaRM(true);
          return true;
      }
      ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
      // Marginal contributions are computed against the existing portfolio, and their total feeds
      // calcolaTuttiMarginalPerc. These calls run before the measures are read.
      double totMCVar = ptfTest.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(), richiesta51.getPtfInEssere());
      ptfTest.calcolaTuttiMarginalPerc(totMCVar, ptfTest);
      double totCVarP = ptfTest.getMisure().getCVarp();
      double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
      // The allocated share is capped at 1. For example, ctvTest 150000 on an amount of 100000
      // gives a factor of 1, so totCVarP is compared directly with sogliaVar.
      if (totCVarP * Math.min(ctvTest / importoInvestibile, 1.0) <= s) {
          richiesta51.setInSogliaRM(true);
          return true;
      }
      return false;
  }

  /**
   * Both branches end in etRMgp, so the GP-class filter applies even when the portfolio already
   * meets the RM threshold.
   */
  @Override
  public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
      if (isInSogliaRM(richiesta51)) {
          return etRMgp(richiesta51, listaTitoli);
      }
      List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
      double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
      for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
          TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
          String codiceTitolo = titoloPPE.getCodice();
          boolean inS = false;
          Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
          if (titolo != null) {
              titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
              Misure misure = titolo.getMisure();
              if (misure != null) {
                  double rm = misure.getCVarp();
                  // The comparison is strict here, unlike the RC filter's ≤. A title whose CVaR
                  // equals the threshold is out, and so is a title with no Titolo or no measures.
                  inS = rm < s;
              }
          }
          double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
          if (valori != null) {
              updateVincoli(richiesta51, codiceTitolo, inS, valori);
              nuovaListaTitoli.add(titoloPPE);
          } else if (inS)
              nuovaListaTitoli.add(titoloPPE);
          else
              logger.debug((new StringBuilder()).append("Escluso titolo ").append(codiceTitolo).append(" 5").toString());
      }
      return etRMgp(richiesta51, nuovaListaTitoli);
  }

  /**
   * Filters by management-line class. A catalogue product whose type is neither GP nor GPPERS
   * always passes. A GP or GPPERS product passes only when its classeGp is set (not -1) and does
   * not exceed the client profile index.
   */
  private List<? extends TitoloType> etRMgp(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
      List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
      ParametriSuitabilityI parametriSuitability = GestoreSuitability.getInstance()
              .getParametri(richiesta51.getParametriMifid().getCodiceBanca());
      int indiceProfilo = parametriSuitability.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getIndice();
      for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
          TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
          String codiceTitolo = titoloPPE.getCodice();
          // The SaldoSuitability exists only to derive the catalogue code from the title code, and
          // that code is used to fetch the ParametriCatalogo13 entry.
          SaldoSuitability saldo = new SaldoSuitability();
          saldo.setCodice(codiceTitolo);
          boolean inS = false;
          int indiceClasseGP = 5;
          ParametriCatalogo13 pp = (ParametriCatalogo13) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
          // Examples: a type of "fondo" gives inS true. GP with classeGp -1 gives false. GP with
          // classeGp 3 and a profile index of 4 gives true, while classeGp 5 gives false.
          if (!"GP".equalsIgnoreCase(pp.getTipo()) && !"GPPERS".equalsIgnoreCase(pp
                  .getTipo())) {
              inS = true;
          } else if (pp.getClasseGp() != -1) {
              indiceClasseGP = pp.getClasseGp();
              if (indiceClasseGP <= indiceProfilo)
                  inS = true;
          }
          double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
          if (valori != null) {
              updateVincoli(richiesta51, codiceTitolo, inS, valori);
              nuovaListaTitoli.add(titoloPPE);
          } else if (inS)
              nuovaListaTitoli.add(titoloPPE);
          else
              logger.debug((new StringBuilder()).append("Escluso titolo ").append(codiceTitolo).append(" 5").toString());
      }
      return nuovaListaTitoli;
  }

  /**
   * Filters by time horizon against the first failed liquidity bucket. The value is read from the
   * request after isInSogliaLiq has stored it, so the order of these two calls matters.
   */
  @Override
  public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51,
                                         List<? extends TitoloType> listaTitoli) {
      if (isInSogliaLiq(richiesta51)) {
          return listaTitoli;
      }
      List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();


      String primoBucketFallitoLiq = richiesta51.getPrimoBucketFallitoLiq();
      // The default of 2 applies when no bucket was reported or the value cannot be parsed. A
      // parse failure is only logged.
      int primoBucketFallitoLiqInt = 2;

      if (primoBucketFallitoLiq != null) {
          try {
              // The lower bound of 2 means a reported bucket of "1" still admits two buckets. A
              // value of "4" gives 4.
              primoBucketFallitoLiqInt = Math.max(2,
                      Integer.parseInt(primoBucketFallitoLiq));
          } catch (NumberFormatException e) {
              NullLogger.getLogger("").debug(e);
          }
      }

      for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
          TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
          String codiceTitolo = titoloPPE.getCodice();
          boolean inS = false;

          int iot = titoloPPE.getIndiceOrizzonteTemporale();
          // Horizon indices are zero-based and buckets one-based. With a limit of 4, titles with
          // index 0 to 3 (buckets 1 to 4) pass and index 4 is excluded.
          if (iot+1 <= primoBucketFallitoLiqInt) {
              inS = true;
          }

          double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
          if (valori != null) {
              updateVincoli(richiesta51, codiceTitolo, inS, valori);
              nuovaListaTitoli.add(titoloPPE);
          } else if (inS) {
              nuovaListaTitoli.add(titoloPPE);
          } else {
              logger.debug("Escluso titolo " + codiceTitolo + " per tmd (bucket=" + (iot+1) + ")");
          }
      }

      return nuovaListaTitoli;
  }

  /**
   * Acts only on failing titles that are in the existing portfolio. It replaces valori[1] with the
   * smaller of its current value and the title's weight in the investible amount, so the value can
   * only decrease.
   */
  protected void updateVincoli(Richiesta51 richiesta51, String codiceTitolo, boolean inS, double[] valori) {
      if (!inS) {
          Double ctv = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
          if (ctv != null) {
              // Example: ctv 20000 on an amount of 100000 gives p = 0.2, so a valori[1] of 0.5
              // becomes 0.2. A valori[1] of 0.1 stays unchanged.
              double p = ctv / richiesta51.getParametriPicking().getImportoInvestibile();
              valori[1] = Math.min(p, valori[1]);
              // The same array is mutated in place and put back under the same key.
              richiesta51.getMvPtfO().put(codiceTitolo, valori);
          }
      }
  }

  /**
   * Applies the RM test only to GP or GPPERS products, and to products with no PPE parameters.
   * Every other title is kept unchanged. Unlike the other reductions, there is no preliminary
   * portfolio-level check.
   */
  public List<? extends TitoloType> riduciDominioPerGP(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
      logger.debug("*******************INIZIO RIDUZIONE DOMINIO GP*******************");
      List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
      double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
      logger.debug((new StringBuilder()).append("SOGLIA RM: ").append(s).toString());
      for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
          TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
          String codiceTitolo = titoloPPE.getCodice();

          ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceTitolo);
          // A missing ParametriProdotto is treated like a GP product, so such titles must pass the
          // strict CVaR test.
          if (pp == null || "GP".equalsIgnoreCase(pp.getTipo()) || "GPPERS".equalsIgnoreCase(pp.getTipo())) {
              logger.debug((new StringBuilder()).append("TITOLO GP: ").append(codiceTitolo).toString());
              boolean inS = false;
              Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
              if (titolo != null) {
                  titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
                  Misure misure = titolo.getMisure();
                  if (misure != null) {
                      double rm = misure.getCVarp();
                      logger.debug((new StringBuilder()).append("RM ").append(codiceTitolo).append(": ").append(rm).toString());
                      inS = rm < s;
                  }
              }
              // A GP title that fails and has no mvPtfO entry is dropped silently, without the
              // debug log the other filters write.
              double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
              if (valori != null) {
                  updateVincoli(richiesta51, codiceTitolo, inS, valori);
                  nuovaListaTitoli.add(titoloPPE);
              } else if (inS)
                  nuovaListaTitoli.add(titoloPPE);
          } else {
              nuovaListaTitoli.add(titoloPPE);
          }
      }

      logger.debug("*******************FINE RIDUZIONE DOMINIO GP*******************");
      return nuovaListaTitoli;
  }

  /**
   * Runs the RCONC_13 control on the synthetic request. An overall esito of 0 counts as passing,
   * and the result is stored on the request before being read back.
   */
  public boolean setInSogliaConc(Richiesta51 richiesta51) {
      ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance()
              .getControllo("RCONC_13");
      RisultatoControlloCompleto risultato = controllo
              .eseguiCheck(determinaRichiestaTestSuIsinFittizio(richiesta51));
      richiesta51.setInSogliaConc((risultato.getRisultatoComplessivo().getEsito() == 0));
      return richiesta51.isInSogliaConc();
  }

  /**
   * Same flow as setInSogliaConc, but with the RCONCCOMPL_13 control, and the outcome goes into
   * the complex-concentration flag.
   */
  public boolean setInSogliaConcComplessi(Richiesta51 richiesta51) {
      ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo(
              "RCONCCOMPL_13");
      RisultatoControlloCompleto risultato = controllo
              .eseguiCheck(determinaRichiestaTestSuIsinFittizio(richiesta51));
      richiesta51.setInSogliaConcComplessi((risultato.getRisultatoComplessivo().getEsito() == 0));
      return richiesta51.isInSogliaConcComplessi();
  }

  /**
   * Esegue il controllo di liquidità (tmd) sul portafoglio di test con l'isin fittizio
   * e memorizza nella richiesta il primo bucket fallito.
   *
   * @param richiesta51
   * @return true se il controllo è superato
   */
  @Override
  public boolean isInSogliaLiq(Richiesta51 richiesta51) {
      ControlloSuitabilityI controllo = ControlloSuitabilityFactory
              .getInstance().getControllo("TMDMIGL_13");
      RisultatoControlloCompleto risultato = controllo
              .eseguiCheck(determinaRichiestaTestSuIsinFittizio(richiesta51));

      // The first failed bucket is taken from the overall result's extra info map as a String and
      // may be null. riduciDominioPerLiq then falls back to its default.
      richiesta51.setPrimoBucketFallitoLiq((String) risultato.getRisultatoComplessivo()
              .getExtraInfoTitolo().get("primoBucketFallito"));
      richiesta51.setInSogliaLiq((risultato.getRisultatoComplessivo().getEsito() == 0));

      return richiesta51.isInSogliaLiq();
  }

  /**
   * Runs LIQMIGL_13 on a request whose portfolio is filled with the risk-free code and has its
   * measures precomputed. It stores and returns whether esito is 0.
   */
  public boolean isInSogliaRischioLiq(Richiesta51 richiesta51) {
      ControlloSuitabilityI controllo = ControlloSuitabilityFactory
              .getInstance().getControllo("LIQMIGL_13");
      RisultatoControlloCompleto risultato = controllo
              .eseguiCheck(determinaRichiestaTestRischioLiquidita(richiesta51));
      richiesta51.setInSogliaRiskLiq((risultato.getRisultatoComplessivo()
              .getEsito() == 0));
      return richiesta51.isInSogliaRiskLiq();
  }

  /**
   * Builds the request used by the concentration and tmd controls. The destination portfolio holds
   * the test positions plus a filler under ISIN_FITTIZIO, and the delta portfolio holds a
   * zero-valued copy of each code.
   */
  protected RichiestaSuitability determinaRichiestaTestSuIsinFittizio(Richiesta51 richiesta51) {
      PtfIsr ptfTest = determinaPtfTest(richiesta51);
      // nuovo ptf di destinazione
      PtfIsr ptfTestLiq = new PtfIsr();
      // The destination portfolio receives the same SaldoSuitability objects as ptfTest, not
      // copies.
      for (final Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
          SaldoSuitability saldo = (SaldoSuitability) iterator.next();
          ptfTestLiq.add(saldo);
      }
      // nuovo ptf delta su cui calcolare le misure isr
      PtfIsr ptfDelta = new PtfIsr();
      // Each delta position keeps the full code but has zero ctv, requested value and quantity.
      // trovaTitolo is called after the code is set.
      for (final Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
          SaldoSuitability saldo = (SaldoSuitability) iterator.next();
          SaldoSuitability saldoDelta = new SaldoSuitability();
          saldoDelta.setCodice(saldo.getCodiceCompleto());
          saldoDelta.setCtv(0.0D);
          saldoDelta.setValoreRichiesta(0.0D);
          saldoDelta.setQuantita(0.0D);
          saldoDelta.trovaTitolo();
          ptfDelta.add(saldoDelta);
      }
      // The filler covers whatever remains of the investible amount. For example, 100000 − 70000 =
      // 30000. A test portfolio worth as much as or more than the amount gets no filler.
      double ctvTitoloTest = Math.max(
              richiesta51.getParametriPicking().getImportoInvestibile() - GestorePortafogliSE.getCtvPtf(ptfTest),
              0.0D);
      if (ctvTitoloTest > 0) {
          String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();

          SaldoSuitability saldo = new SaldoSuitability();
          saldo.setCodice(codiceTitoloTest);
          saldo.setCtv(ctvTitoloTest);
          saldo.setValoreRichiesta(ctvTitoloTest);
          saldo.setQuantita(0.0D);
          saldo.trovaTitolo();
          ptfTestLiq.add(saldo);

          SaldoSuitability saldoDelta = new SaldoSuitability();
          saldoDelta.setCodice(codiceTitoloTest);
          saldoDelta.setCtv(0.0D);
          saldoDelta.setValoreRichiesta(0.0D);
          saldoDelta.setQuantita(0.0D);
          saldoDelta.trovaTitolo();
          ptfDelta.add(saldoDelta);
      }
      // The same portfolio is set as both current and original. No measures are computed here; the
      // control is left to work on the raw positions.
      RichiestaSuitability richiesta = new Richiesta31();
      richiesta.setPtf(ptfTestLiq);
      richiesta.setPtfOriginale(ptfTestLiq);
      richiesta.setPtfDelta(ptfDelta);
      richiesta.setParametriMifid(richiesta51.getParametriMifid());
      return richiesta;
  }

  /**
   * Variant for the liquidity-risk control. It fills the gap with ISIN_RISK_FREE instead, and it
   * computes risk, ISR and statistics on both portfolios before building the request.
   */
  protected RichiestaSuitability determinaRichiestaTestRischioLiquidita(
          Richiesta51 richiesta51) {
      PtfIsr ptfTest = determinaPtfTest(richiesta51);
      // nuovo ptf di destinazione
      PtfIsr ptfTestLiq = new PtfIsr();
      for (final Iterator iterator = ptfTest.getSaldi().iterator(); iterator
              .hasNext();) {
          SaldoSuitability saldo = (SaldoSuitability) iterator.next();
          ptfTestLiq.add(saldo);
      }
      double sum = 0.0;
      // nuovo ptf delta su cui calcolare le misure isr
      PtfIsr ptfDelta = new PtfIsr();
      for (final Iterator iterator = ptfTest.getSaldi().iterator(); iterator
              .hasNext();) {
          SaldoSuitability saldo = (SaldoSuitability) iterator.next();

          SaldoSuitability saldoDelta = new SaldoSuitability();
          saldoDelta.setCodice(saldo.getCodiceCompleto());
          saldoDelta.setCtv(0.0D);
          saldoDelta.setValoreRichiesta(0.0D);
          saldoDelta.setQuantita(0.0D);
          saldoDelta.trovaTitolo();
          ptfDelta.add(saldoDelta);

          // The gap is summed from each position's ctv rather than via
          // GestorePortafogliSE.getCtvPtf, which the other builder uses.
          sum += saldo.getCtv();
      }

      double ctv = Math.max(richiesta51.getParametriPicking()
              .getImportoInvestibile()
              - sum, 0.0D);

      if (ctv > 0) {
          String codiceTitoloTest = PPEVariablesI.ISIN_RISK_FREE.getValue();
          SaldoSuitability saldo = new SaldoSuitability();
          saldo.setCodice(codiceTitoloTest);
          saldo.setCtv(ctv);
          saldo.setValoreRichiesta(ctv);
          saldo.setQuantita(0.0D);
          saldo.trovaTitolo();
          ptfTestLiq.add(saldo);
          SaldoSuitability saldoDelta = new SaldoSuitability();
          saldoDelta.setCodice(codiceTitoloTest);
          saldoDelta.setCtv(0.0D);
          saldoDelta.setValoreRichiesta(0.0D);
          saldoDelta.setQuantita(0.0D);
          saldoDelta.trovaTitolo();
          ptfDelta.add(saldoDelta);
      }

      // The measures use the default ISR grouping type, not the request's grouping type. They are
      // computed after the filler is added, so it is included.
      ptfTestLiq.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
      ptfTestLiq.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),
              GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
      ptfTestLiq.calcolaStatistiche();
      ptfDelta.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
      ptfDelta.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),
              GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
      ptfDelta.calcolaStatistiche();

      RichiestaSuitability richiesta = new Richiesta31();
      richiesta.setPtf(ptfTestLiq);
      richiesta.setPtfOriginale(ptfTestLiq);
      richiesta.setPtfDelta(ptfDelta);
      richiesta.setParametriMifid(richiesta51.getParametriMifid());
      return richiesta;
  }

  /**
   * Keeps all titles if the portfolio passes LIQMIGL_13. Otherwise it keeps titles whose
   * standalone liquidity risk is within the profile threshold, plus all mvPtfO titles.
   */
  @Override
  public List<? extends TitoloType> riduciDominioPerRischioLiquidita(
          Richiesta51 richiesta51,
          List<? extends TitoloType> listaTitoli) {
      if (isInSogliaRischioLiq(richiesta51)) {
          return listaTitoli;
      }
      List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();

      ProfiloTolleranzaI profiloTolleranza = GestoreSuitability
              .getInstance().getParametri()
              .getProfiloTolleranza(richiesta51.getParametriMifid().getRischio());
      // When no tolerance profile is found, the threshold stays 0, and only titles with liquidity
      // risk ≤ 0 pass.
      double soglia = 0.0D;

      if (profiloTolleranza != null)
          soglia = profiloTolleranza.getSogliaLiq();

      for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext(); ) {
          TitoloPPE t = (TitoloPPE) iterator.next();
          String codiceTitolo = t.getCodice();

          boolean inS = false;
          // A unit-value position per title gives that title's own ISR liquidity-risk measure.
          // Null measures leave the title out of threshold.
          SaldoSuitability s = new SaldoSuitability(codiceTitolo, 1.0D, 1.0D, Integer.valueOf(0), null, null);

          s.calcolaMisureIsr(richiesta51.getParametriCalcolo());

          if (s.getMisureIsrSaldo() != null) {
              double rischioLiquiditaSaldo = s.getMisureIsrSaldo()
                      .getRischioLiquidita();

              if (rischioLiquiditaSaldo <= soglia) {
                  inS = true;
              }
          }

          double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
          if (valori != null) {
              updateVincoli(richiesta51, codiceTitolo, inS, valori);
              nuovaListaTitoli.add(t);
          } else if (inS) {
              nuovaListaTitoli.add(t);
          } else {
              logger.debug("Escluso titolo " + codiceTitolo + " 9");
          }
      }

      return nuovaListaTitoli;
  }

  /**
   * Performs no filtering and returns null rather than a list.
   */
  @Override
  public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
      return null;
  }

}
