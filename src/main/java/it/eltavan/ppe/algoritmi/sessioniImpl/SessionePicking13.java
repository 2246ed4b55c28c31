/*
 * Builds a picking session from a Richiesta51 request. initS sets the call id and the model
 * portfolio, loads the parameters, titles and constraints, narrows the title list, and then checks
 * the constraints. et replaces the listaTitoli field with the output of a chain of domain
 * reductions done by the GestoreMigliorative13 and GestoreTitoli13 singletons. lv appends
 * constraints through the inherited loaders and the GestoreVincoliAbstract singleton. The steps
 * share the parametri, listaTitoli, p2t and t2p fields, so initS fixes the order in which they are
 * filled. Most methods cast the message payload to Richiesta51, so any other request type fails
 * with ClassCastException.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreMigliorative13;
import it.eltavan.ppe.gestori.GestoreParametriPPE13;
import it.eltavan.ppe.gestori.GestoreTitoli13;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

public class SessionePicking13 extends SessionePickingAbstract {

  /**
   * Order matters here. lpar fills parametri before lv hands it to lvc and lvcvar. detP2T and
   * detT2P run after et has reassigned listaTitoli and before lv passes p2t and t2p to the
   * constraint loaders. ev runs again at the end because the ev call inside lv comes before
   * lvcvar, so only this second pass covers the constraints added by lvcvar.
   */
  @Override
  public void initS(Messaggio messaggio) throws RiskEngineException {
    setIdChiamata(GestoreParametriSessionePickingAbstract.getInstance().determinaIdChiamata(messaggio));
    caricaPtfModello(messaggio); // Settare il PTF modello
    Richiesta51 richiesta51=(Richiesta51)messaggio.getRichiesta();
    calcolaLimiteAderenzaPreOttimizzazione(richiesta51);
    lte(richiesta51);
    lpar(messaggio);
    lt(messaggio);
    et(messaggio);
    aggiornaPvRichiestaTitoliOrig(messaggio);
    calcolaNumeroMaxProdotti(messaggio);
    detP2T((List) getListaTitoli());
    detT2P((List) getListaTitoli());
    lv(messaggio);
    ev(messaggio); // - Controlla i vincoli
    // As the last step, the delta cap is taken from getMaxPosizioniAllocate of the effective
    // strategy.
    setNumeroMaxDelta(richiesta51.getStrategiaEffettiva().getMaxPosizioniAllocate());
  }

  /**
   * Delegates to the GestoreVincoliAbstract singleton; lv passes the t2p field as
   * mappaTitoli2Posizioni.
   */
  @Override
  protected void lvconc(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoliPPE, final Map<Integer, TitoloType> p2t, final Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
    GestoreVincoliAbstract.getInstance().lvconc(richiesta51, listaVincoliPPE, p2t, mappaTitoli2Posizioni);
  }

  /**
   * Same delegation as lvconc, with the same p2t and t2p arguments supplied by lv.
   */
  @Override
  protected void lvconcCompl(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoliPPE, final Map<Integer, TitoloType> p2t, final Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
    GestoreVincoliAbstract.getInstance().lvconcCompl(richiesta51, listaVincoliPPE, p2t, mappaTitoli2Posizioni);
  }

  /**
   * The GestoreParametriPPEAbstract singleton must be a GestoreParametriPPE13, or the cast throws
   * ClassCastException. When caricaParametri returns null, the market and credit risk values are
   * never set and lvc and lvcvar later receive a null parametri.
   */
  @Override
  public void lpar(Messaggio messaggio) throws RiskEngineException {
    parametri = ((GestoreParametriPPE13) GestoreParametriPPEAbstract.getInstance()).caricaParametri((Richiesta51) messaggio
        .getRichiesta());
    if (parametri != null) {
      parametri.setRischioMercato(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioMercato(messaggio));
      parametri.setRischioCredito(GestoreParametriSessionePickingAbstract.getInstance().determinaRischioCredito(messaggio));
    }
  }

  /**
   * The local listaTitoli shadows the field and holds whatever getListaTitoli() returns. The four
   * inherited loaders run on it in order, and then GestoreTitoliAbstract.llt receives the same
   * list. The parameters come from getParam(), not from the parametri field filled by lpar.
   */
  @Override
  public void lt(Messaggio messaggio) throws RiskEngineException {
    Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
    ParametriSessionePicking param = (ParametriSessionePicking) getParam();
    List<TitoloPPE> listaTitoli = (List<TitoloPPE>) getListaTitoli();
    ldppe(richiesta51, listaTitoli);
    ldpvr(richiesta51, listaTitoli);
    ldp(richiesta51, param, listaTitoli);
    ldpvs(richiesta51, param, listaTitoli);
    GestoreTitoliAbstract.getInstance().llt(richiesta51, listaTitoli);
  }

  /**
   * Each reduction receives the list returned by the previous one, and its result is assigned back
   * to the listaTitoli field, so later steps see only the survivors. For example, if 10 titles
   * enter and the EspCon step keeps 8, the liquidity step starts from 8. The casts to
   * List<TitoloPPE> are unchecked.
   */
  @Override
  public void et(Messaggio messaggio) throws RiskEngineException {
    Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
    listaTitoli = (List<TitoloPPE>) riduciDominioPerEspCon(richiesta51, listaTitoli);
    listaTitoli = (List<TitoloPPE>) riduciDominioLiq(richiesta51, listaTitoli);
    listaTitoli = (List<TitoloPPE>) riduciDominioRiskLiq(richiesta51, listaTitoli);
    listaTitoli = (List<TitoloPPE>) riduciDominioRC(richiesta51, listaTitoli);
    listaTitoli = (List<TitoloPPE>) riduciDominioRM(richiesta51, listaTitoli);
  }

  /**
   * Each GestoreMigliorative helper casts the singleton to GestoreMigliorative13, so any other
   * registered subtype fails with ClassCastException.
   */
  private List<? extends TitoloType> riduciDominioLiq(final Richiesta51 richiesta51, final List<? extends TitoloType> listaTitoli) {
    return ((GestoreMigliorative13) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerLiq(richiesta51, listaTitoli);
  }

  private List<? extends TitoloType> riduciDominioRiskLiq(final Richiesta51 richiesta51, final List<? extends TitoloType> listaTitoli) {
    return ((GestoreMigliorative13) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRischioLiquidita(richiesta51, listaTitoli);
  }

  private List<? extends TitoloType> riduciDominioRC(final Richiesta51 richiesta51, final List<? extends TitoloType> listaTitoli) {
    return ((GestoreMigliorative13) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRC(richiesta51, listaTitoli);
  }

  private List<? extends TitoloType> riduciDominioRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
    return ((GestoreMigliorative13) GestoreMigliorativeAbstract.getInstance()).riduciDominioPerRM(richiesta51, listaTitoli);
  }

  /**
   * This is the only reduction that goes through the GestoreTitoli13 singleton.
   */
  private List<? extends TitoloType> riduciDominioPerEspCon(final Richiesta51 richiesta51, final List<? extends TitoloType> listaTitoli) {
    return ((GestoreTitoli13) GestoreTitoliAbstract.getInstance()).riduciDominioPerEspCon(richiesta51, listaTitoli);
  }

  /**
   * All loaders append to the list returned by getVincoli(). The concentration, liquidity,
   * risk-liquidity and min/max loaders also receive the p2t and t2p maps built earlier in initS.
   */
  @Override
  public void lv(Messaggio messaggio) throws RiskEngineException {
    Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
    List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();
    lvptfo(richiesta51, listaVincoli);
    lver(richiesta51, listaVincoli);
    lves(richiesta51, listaVincoli);
    lvconc(richiesta51, listaVincoli, p2t, t2p);
    lvconcCompl(richiesta51, listaVincoli, p2t, t2p);
    lvliq(richiesta51, listaVincoli, p2t, t2p);
    lvRiskliq(richiesta51, listaVincoli, p2t, t2p);
    lvPMinMax(richiesta51, listaVincoli, p2t, t2p);
    lvc(richiesta51, listaVincoli, parametri, p2t);
    // This pass runs before evNonCommSintUpdMinMax and lvcvar, so the constraints added by lvcvar
    // are not checked until the final ev in initS.
    ev(messaggio);
    evNonCommSintUpdMinMax(listaVincoli, p2t);
    lvcvar(richiesta51, listaVincoli, parametri, p2t);
  }

  /**
   * Runs the four checks on the getVincoli() list in a fixed order. The same list goes through
   * these checks twice during initS, once inside lv and once at the end.
   */
  @Override
  public void ev(Messaggio messaggio) throws RiskEngineException {
    List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();
    compveq(listaVincoli);
    compvgeleNonComm(listaVincoli);
    evdup(listaVincoli);
    evcoeff01(listaVincoli);
  }

  @Override
  public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException {
    // Takes the model portfolio directly from the request; initS calls this before
    // calcolaLimiteAderenzaPreOttimizzazione.
    setPTFModello(((Richiesta51) messaggio.getRichiesta()).getPtfModello());
  }

  /**
   * Returns a new empty list on each call, so this session supplies no alpha values and callers
   * can change the result without touching any session state.
   */
  @Override
  public List<Double> getListaAlpha() {
    return new ArrayList<Double>();
  }
}
