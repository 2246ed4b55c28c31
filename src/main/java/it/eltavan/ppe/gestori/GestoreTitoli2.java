/*
 * Builds and prunes the set of titles that the picking engine may allocate to, reading the
 * Richiesta51 and writing most results back into it. The loaders (ldppe for held positions, ldpvr
 * for request constraints, ldpvs and ldp for strategy lists) turn codes into TitoloPPE objects
 * that carry expected loss, unexpected loss, CVaR and a time-horizon index, and they record loaded
 * codes, liquidity horizons and bounds on the request. The loaders test candidates against the
 * exclusion set that lte stores on the request, so lte is expected to run before them. Reduction
 * methods then return filtered lists: complexity, ISVAP, policies, insurance compatibility, the
 * etap size cap and etdtpz duplicates. Held titles that fail a check are pinned to their current
 * weight by fissaTitoloInMantengoEsatto.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE9;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaDefault;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloComplessitaConoscenza9;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD2;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Holds no instance fields. Every call works on the Richiesta51 it receives and on singletons such
 * as GestoreProdottiPPEAbstract, GestoreRischio and GestoreParametriPPEAbstract. The implemented
 * interfaces supply the constants used unqualified below, such as ALGORITMO_CORE_SATELLITE and
 * VALORE_MARCATURA.
 */
public class GestoreTitoli2 extends GestoreTitoliAbstract implements Parameters, PPEVariablesI {
    private static final Logger logger = Logger.getLogger(GestoreTitoli2.class);

    /**
     * Walks the held portfolio (ptfInEssere) and loads into listaTitoliPPE each position that must
     * be kept. A position is loaded only when it also appears in the delta portfolio, has both a
     * minimum and a maximum in the request maps, has product parameters and has a minimum above
     * zero. Before any of these tests, every position is recorded in titoliInPtfInEssere and in
     * the ctv and saldo maps. Those maps therefore cover the whole held portfolio, even positions
     * that are not loaded.
     */
    @Override
    public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        final PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
        PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
        // Set owned by the request; codes are added to it in place.
        Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();
        // Original investable amount, used here only to price a delta whose controvalore is NaN.
        double ii = richiesta51.getImportoInvestibileOriginale();
        // Each element is cast to SaldoSuitability, so the held portfolio must contain only that
        // saldo type.
        for (Saldo s : ptfInEssere.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability)s;
            String codiceCompleto = saldo.getCodiceCompleto();
            String codiceCatalogo = saldo.getCodiceCatalogo();
            // Minimum initial lot as a share of the original investable amount, computed before
            // any filtering: a lot of 500 on 10000 gives 0.05.
            double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
            titoliInPtfInEssere.add(codiceCompleto);
            double ctv = saldo.getCtv();
            double ctvDelta = 0.0;
            // Keyed by full code; fissaTitoloInMantengoEsatto later reads this ctv to cap the
            // weight of a held title.
            richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
            richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);
            /**l'orizzonte temporale risultante dal saldo non ha senso, non è
             * applicabile (bisogna considerarla essa con il delta NON ZERO).*/
            SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());
            // A held position with no counterpart in the delta portfolio stops here, after being
            // recorded in the maps above but before any consistency check.
            if(saldoDelta == null){
                continue;
            }
            /**Utilizzo il delta*/
            ctvDelta = saldoDelta.getCtv();
            ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
            // Bounds are read by full code. If either bound is missing, the position skips the
            // minp exclusion test and is not loaded here.
            Double minp = richiesta51.getPercMinMap().get(codiceCompleto);
            Double maxp = richiesta51.getPercMaxMap().get(codiceCompleto);
            // A position that still has value after the delta, while its catalogue code is
            // excluded by the request or the strategy, raises VINCOLO_INCOERENTE. A NaN delta
            // makes the sum NaN, so this test is false.
            if(ctv + ctvDelta > 0 && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)) {
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
            }
            if(minp != null && maxp != null){
                // Same rejection when a positive required minimum falls on an excluded catalogue
                // code.
                if(minp > 0 && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)){
                    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                }
                // Reached only when both bounds exist. Missing parameters mean the code has no
                // product entry and are reported as TITOLO_NON_PRESENTE.
                if(pp != null){
                    if(minp > 0){
                        String codiceRischio = getIsin(pp);
                        // Works on a clone, so adding the delta to its ctv leaves the saldo stored
                        // in saldiInPtfInEssere unchanged.
                        SaldoSuitability sTMD = (SaldoSuitability)saldo.clone();
                        double ctvO = sTMD.getCtv();
                        // A NaN delta is replaced by the strategy share of the original amount
                        // when the title belongs to the preferred domain or a qualifying strategy
                        // list, and by 0 otherwise. For example, iiStratP 0.2 and ii 10000 give
                        // 2000. The lookup goes through the registered GestoreTitoliAbstract
                        // instance cast to this class.
                        double ctvDeltaCalc = (Double.isNaN(ctvDelta) ? (((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).isTitInDom(richiesta51, saldoDelta) ? richiesta51.getIiStratP() * ii : 0.0) : ctvDelta);
                        sTMD.setCtv(ctvO + ctvDeltaCalc);
                        // Uses the held value plus the delta. Besides returning the bucket index,
                        // this call stores the liquidity time and the index on the request and
                        // adds the code to titoliLiqMap.
                        int indiceOrizzonteTemporale = determinaIOT(richiesta51, sTMD, ctvDeltaCalc);
                        // Risk measures come from the original saldo, not the clone, so they
                        // reflect the held amount. strumentoRischio decides whether they describe
                        // this title or the request's fallback title.
                        TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp, isStrumentoRischio(codiceRischio));
                        // The registration block runs once per code. The title enters the keep
                        // set, the pre-intersection map, the output list, titoliCaricati (by
                        // catalogue code), the mvPtfO bounds via updMapVptfo, the keep counter and
                        // listaTitoliInMantengo, which etap later appends to the reduced domain.
                        if(!isPresente(richiesta51, codiceCompleto)) {
                            richiesta51.getMantengoTitoliSet().add(codiceCompleto);
                            richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
                            listaTitoliPPE.add(titoloPPE);
                            richiesta51.getTitoliCaricati().add(codiceCatalogo);
                            GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto, minp, maxp);
                            richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo() + 1);
                            richiesta51.getListaTitoliInMantengo().add(titoloPPE);
                        }
                    }
                } else{
                    // Se non riesco a recuperare i parametri prodotto il titolo non e' anagrafato
                    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
                }
            }
        }
        // The guard avoids building the list's string when debug logging is off.
        if(logger.isDebugEnabled()){
            logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
        }
    }



    /**
     * Check sulla classe di rischio
     *
     * @param richiesta51
     * @param codice
     * @param pp
     * @return boolean
     */
    private boolean checkFndFlex(Richiesta51 richiesta51, String codice, ParametriProdotto pp) {
        // Decides whether a flexible fund's risk class suits the client's MiFID risk profile. A
        // missing parameter set rejects the title.
        if (pp == null) return (false);

        String val = pp.getValore("CLASSERISCHIOFF");
        logger.debug("CLASSERISCHIOFF per titolo " + codice + ": " + val);
        // A missing class value, an empty one or one starting with "0" means the product has no
        // flexible-fund class, so it passes.
        if (val == null || "".equalsIgnoreCase(val) || val.startsWith("0")) {
            return (true);
        }

        Vector profili = null;
        String rischio = richiesta51.getParametriMifid().getRischio();

        // Only the first character of the client's risk code selects the allowed class list: "1"
        // to "5" pick FNDFLEX_PROFILO1 to FNDFLEX_PROFILO5. Any other start leaves profili null,
        // and the title is rejected below.
        if (rischio.startsWith("1")){
            profili = PPEVariablesI.FNDFLEX_PROFILO1.getVectorValues();
        } else if (rischio.startsWith("2")){
            profili = PPEVariablesI.FNDFLEX_PROFILO2.getVectorValues();
        } else if (rischio.startsWith("3")){
            profili = PPEVariablesI.FNDFLEX_PROFILO3.getVectorValues();
        } else if (rischio.startsWith("4")){
            profili = PPEVariablesI.FNDFLEX_PROFILO4.getVectorValues();
        } else if (rischio.startsWith("5")){
            profili = PPEVariablesI.FNDFLEX_PROFILO5.getVectorValues();
        }

        // An empty or missing list of allowed classes rejects the title.
        if (profili == null || profili.size() == 0) return (false);

        boolean clComp = false;
        // Compares the class with every allowed class, ignoring case. The loop continues after a
        // hit only to log each class. For example, class "3" against a profile-2 list ["2","3"]
        // returns true.
        for (int i = 0; i < profili.size(); i++) {
            String p = (String) profili.get(i);
            if (p.equalsIgnoreCase(val)) {
                clComp = true;
            }

            logger.debug("classe compatibile: " + p);
        }

        return (clComp);
    }

    /**
     * @param richiesta51
     * @param saldo
     * @param indiceOrizzonteTemporale
     * @param codiceCompleto
     * @param percMinAllocazione
     * @param pp
     * @param strumentoRischio
     * @return TitoloPPE
     */

    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp, boolean strumentoRischio) {
        // Builds a TitoloPPE9 with expected loss, one-year unexpected loss and CVaR. For a risk
        // instrument, the measures come from the given saldo, or from a unit-exposure saldo with
        // default parameters when saldo is null. Otherwise every measure comes from the request's
        // fallback title (titoloMoke), so that branch needs a non-null richiesta51.
        double cVar = 0.0;
        double expectedLoss = 0.0;
        double unexpectedLoss = 0.0;
        String codiceRischioMoke = null;

        if (strumentoRischio) {
            // calcolo della expectedLoss e dell'unexpectedLoss
            if (saldo != null) {
                // Se richiesta51 non e' null, possiede i parametri di calcolo gia'
                // correttamente impostati, quindi li utilizzo
                if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
                    // Measures already on the saldo are reused. They are computed with the
                    // request's parameters only when absent and a request is given; with a null
                    // request and no measures, EL and UL stay 0.
                    saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
                }

                if (saldo.getMisureIsrSaldo() != null) {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                    unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                }
            } else {
                // Se il saldo e' null devo costruire un SaldoIsr adhoc e
                // utilizzare i parametri di default
                SaldoIsr saldoIsr = new SaldoIsr();
                // Exposure 1, so the measures describe one unit of the title found through its
                // ISIN.
                saldoIsr.setValoreEsp(1);
                saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
                saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());

                if (saldoIsr.getMisureIsrSaldo() != null) {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                    unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
                }
            }

            // CVaR comes from the risk-engine title found by ISIN, recomputed with default
            // parameters. A title unknown to GestoreRischio leaves cVar at 0.
            Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));

            if (titolo != null) {
                titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
                // Scaled by 1/100: a CVarp of 4.5 is stored as 0.045.
                cVar = titolo.getMisure().getCVarp() / 100.0;
            }

        } else {
            // Se e' un titolo di ripiego tutte le misure si riferiscono al titolo di ripiego
            codiceRischioMoke = richiesta51.getTitoloMoke();
            // Same unit-exposure construction as the null-saldo case, but addressed directly by
            // the fallback code rather than through an ISIN lookup.
            SaldoIsr saldoMoke = new SaldoIsr();
            saldoMoke.setValoreEsp(1);
            saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioMoke));
            saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());

            if (saldoMoke.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
                unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
            }

            Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioMoke);

            if (titolo != null) {
                titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
                cVar = titolo.getMisure().getCVarp() / 100.0;
            }
        }

        // The fourth constructor argument is passed as 0. The fallback code is recorded (null for
        // risk instruments) before initTitoloPPE runs.
        TitoloPPE titoloPPE = new TitoloPPE9(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, pp);
        titoloPPE.setTitoloMoke(codiceRischioMoke);
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }



    /**
     * Tells whether the saldo's title belongs to the strategy's preferred domain or, failing that,
     * to one of its constraint lists. When the domain is not relaxed and its list resolves, the
     * answer comes from that list alone, even when false. Constraint lists are scanned only when
     * the domain is relaxed, absent or unresolved.
     */
    public boolean isTitInDom(Richiesta51 richiesta51, SaldoSuitability saldo) {
        /**Uso un fake vincolo: tutti i titoli del dom pref hanno max = 1*/
        boolean domRel = richiesta51.isDomPrefRelaxed(); // I domini preferenziali possono essere rilassati se l'algoritmo lo richiede
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        if(!domRel){
            ListaTitoli list = strategia.getDominioPreferenziale();
            if(list != null && list.getCodiceListaTitoli() != null){
                // Lists are resolved by code in the PPE parameters of the request's bank network.
                // An unknown code yields null, and the scan moves on to the constraints.
                ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(
                        richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(list.getCodiceListaTitoli());
                if (listaTitoliStrategia != null) {
                    List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
                    ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
                    boolean titInDom = false;
                    while (listIteratorlistaStrategiaItem.hasNext()) {
                        ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                        String attributo = listaItem.getAttributo();
                        String valore = listaItem.getValore();
                        // Each item is an attribute/value pair; the first matching item ends the
                        // scan with true.
                        titInDom = isTitInDom(richiesta51, saldo, attributo, valore);
                        if (titInDom){
                            return titInDom;
                        }
                    }
                    return titInDom;
                }
            }
        }
        /**Uso un fake vincolo: tutti i titoli del vincolo filtro hanno max = 1*/
        List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
        listaVincoliStrategia = strategia.getVincoli();
        if (listaVincoliStrategia != null) {
            ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
            while (listaVincoliStrategiaIterator.hasNext()) {
                VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
                // With a relaxed domain, only constraints with unit PERC, type DELTA and min and
                // max both equal to 1 are scanned. Without relaxation, every constraint is
                // scanned.
                if (domRel && !("PERC".equalsIgnoreCase(vincoloEsteso.getUnita()) && "DELTA".equalsIgnoreCase(vincoloEsteso.getTipo()) && vincoloEsteso.getMin() == 1 && vincoloEsteso.getMax() == 1)) {
                    continue;
                }
                String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
                ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(codiceListaTitoli);
                if (listaTitoliStrategia != null) {
                    List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
                    ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
                    boolean titInDom = false;
                    while (listIteratorlistaStrategiaItem.hasNext()) {
                        ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                        String attributo = listaItem.getAttributo();
                        String valore = listaItem.getValore();
                        titInDom = isTitInDom(richiesta51, saldo, attributo, valore);
                        if (titInDom){
                          return titInDom;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Matches one list item against the saldo. An ISIN, null or blank attribute with a non-blank
     * value compares that value with the saldo's catalogue code, ignoring case. Any other
     * attribute is evaluated on every catalogue product via isSelectable, and the saldo matches
     * when a selected product carries its catalogue code. A blank value matches nothing.
     */
    private boolean isTitInDom(Richiesta51 richiesta51, SaldoSuitability saldo, String attributo, String valore) {
        if((attributo == null || ("ISIN".equals(attributo)) || (attributo.trim().length() == 0)) && (valore != null && valore.trim().length() != 0)){
            return valore.equalsIgnoreCase(saldo.getCodiceCatalogo());
        } else {
            if(valore != null && valore.trim().length() != 0){
                Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
                prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
                Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();
                while (iter1.hasNext()) {
                    // Costs one parameter lookup per catalogue product for each list item.
                    ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
                    if (pp != null && attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0) {
                        if(pp.isSelectable(attributo, valore)){
                            // Products whose full or catalogue code cannot be built are skipped,
                            // so they neither match nor fail the search.
                            String codiceCompleto = getCodiceProdottoFromParametri(pp);
                            if (codiceCompleto == null) {
                                continue;
                            }
                            String codiceCatalogo = getCodiceCatalogo(codiceCompleto);
                            if (codiceCatalogo == null) {
                                continue;
                            }
                            // A selectable product whose catalogue code matches the saldo's puts
                            // the title in the domain. Other products are skipped.
                            if (codiceCatalogo.equalsIgnoreCase(saldo.getCodiceCatalogo())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps titles whose catalogue parameters pass the default complexity check for this client. A
     * failing title stays only if it is held (present in mvPtfO), and then its bounds are capped
     * at its current weight. Other failing titles are dropped with a debug line.
     */
    public List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        for(TitoloType titolo : listaTitoli) {
            ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(getCodiceCatalogo(titolo.getCodice()));
            // A new checker is built for each title; it receives the request and the catalogue
            // parameters found by catalogue code.
            boolean complessitaCompatibile = new CheckComplessitaDefault().isComplessitaOK(richiesta51, p);
            if(complessitaCompatibile){
                nuovaListaTitoli.add((TitoloPPE)titolo);
            } else {
                if(richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
                    nuovaListaTitoli.add((TitoloPPE)titolo);
                    fissaTitoloInMantengoEsatto(richiesta51, titolo);
                } else if(!complessitaCompatibile){
                    logger.debug("Escluso titolo " + titolo.getCodice() + " per complessita'");
                }
            }
        }
        return nuovaListaTitoli;
    }







    /**
     * Runs the ISVAP suitability control on a synthetic request built from the candidate titles.
     * An overall outcome of 0 returns the input list object itself. Otherwise, titles whose own
     * outcome is 2 are dropped unless held, in which case they are kept and pinned.
     */
    public List<? extends TitoloType> riduciDominioPerControlloIsvap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        RichiestaSuitability richiesta31 = determinaRic31Isvap(richiesta51, listaTitoli);
        ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("ISVAP");
        RisultatoControlloCompleto risultato = controllo.eseguiCheck(richiesta31);
        if(risultato.getRisultatoComplessivo().getEsito() == 0){
            return listaTitoli;
        }
        for(TitoloType titolo : listaTitoli) {
            String codice = titolo.getCodice();
            // Results are keyed by full code, so the candidate's code is normalized first.
            RisultatoControllo risultatoControllo = risultato.getRisultatoControllo(getCodiceCompleto(codice));
            // A title with no individual result is kept.
            if(risultatoControllo == null || (risultatoControllo != null && risultatoControllo.getEsito() != 2)) {
                nuovaListaTitoli.add((TitoloPPE)titolo);
            } else{
                if(richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
                    nuovaListaTitoli.add((TitoloPPE)titolo);
                    fissaTitoloInMantengoEsatto(richiesta51, titolo);
                } else{
                    logger.debug("Escluso titolo " + codice+ " per inadeguatezza isvap");
                }
            }
        }
        return nuovaListaTitoli;
    }

    /**
     * Applies only when the client's MiFID extra parameters set the policy-enabling flag to "N".
     * With no parameters or no such flag, the input list is returned unchanged.
     */
    public List<? extends TitoloType> riduciDominioPerEsclusionePolizze(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        List<InfoAggiuntivaSE> l = richiesta51.getParametriMifid().getParam();
        if(l == null) {
            return listaTitoli;
        }
        boolean rdpep = false;
        Iterator<InfoAggiuntivaSE> iterator = l.iterator();
        while (iterator.hasNext()) {
            InfoAggiuntivaSE infoAggiuntivaSE = iterator.next();
            // The key comparison ignores case, and the scan stops at the first matching "N".
            if(PPEVariablesI.FLAG_ABILITAZIONE_POLIZZE.getValue().equalsIgnoreCase(infoAggiuntivaSE.getKey()) && "N".equalsIgnoreCase(infoAggiuntivaSE.getValue())) {
                rdpep = true;
                break;
            }
        }
        if(!rdpep) {
            return listaTitoli;
        }
        List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        for(TitoloType titolo : listaTitoli) {
            String codice = titolo.getCodice();
            // Titles without product parameters are left out of the result.
            ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
            if (pp == null) {
                continue;
            }
            String tipo = pp.getTipo();
            // A product type containing "PZ" marks a policy. Such titles are kept only if held,
            // and then pinned to their current weight.
            if(tipo == null || !tipo.contains("PZ")) {
                nuovaListaTitoli.add((TitoloPPE)titolo);
            } else{
                if(tipo != null && richiesta51.getMvPtfO().containsKey(codice)) {
                    nuovaListaTitoli.add((TitoloPPE)titolo);
                    fissaTitoloInMantengoEsatto(richiesta51, titolo);
                } else{
                    logger.debug("Escluso titolo " + codice + " per esclusione polizze");
                }
            }
        }
        return nuovaListaTitoli;
    }


    /**
     * Builds the ISVAP test request with one original and one delta saldo per candidate, skipping
     * titles with a positive keep percentage. The original ctv is percOrig times the investable
     * amount, or 0 when percOrig is missing or not positive; the delta ctv is 1 in both branches.
     * For example, percOrig 0.1 on 50000 gives an original ctv of 5000 and a delta ctv of 1.
     */
    private RichiestaSuitability determinaRic31Isvap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        /**Creo il ptf originale e il ptf delta con un saldo per titolo; i titoli con percentuale di mantengo positiva sono esclusi*/
        PtfIsr ptfTestOrig = new PtfIsr();
        PtfIsr ptfTestDelta = new PtfIsr();
        double ii = richiesta51.getParametriPicking().getImportoInvestibile();
        if(listaTitoli != null){
            for(TitoloType titolo : listaTitoli) {
                String codice = titolo.getCodice();
                Double percMan = richiesta51.getPercManMap().get(codice);
                if(percMan == null || percMan <= 0){
                    Double percOrig = richiesta51.getPercOrigMap().get(codice);
                    if(percOrig == null || percOrig <= 0){
                        // Request values come from GestorePPEUtils for the same ctv, with quantity
                        // 0.
                        double vrOrig = GestorePPEUtils.getValoreRichiesta(codice, 0.0, 0);
                        SaldoSuitability saldoOrig = new SaldoSuitability(codice, 0.0, 0, vrOrig, null, null);
                        ptfTestOrig.add(saldoOrig);
                        double vrDelta = GestorePPEUtils.getValoreRichiesta(codice, 1.0, 0);
                        SaldoSuitability saldoDelta = new SaldoSuitability(codice, 1.0, 0, vrDelta, null, null);
                        ptfTestDelta.add(saldoDelta);
                    } else{
                        double ctvOrig = percOrig * ii;
                        double vrOrig = GestorePPEUtils.getValoreRichiesta(codice, ctvOrig, 0);
                        SaldoSuitability saldoOrig = new SaldoSuitability(codice, ctvOrig, 0, vrOrig, null, null);
                        ptfTestOrig.add(saldoOrig);
                        double vrDelta = GestorePPEUtils.getValoreRichiesta(codice, 1.0, 0);
                        SaldoSuitability saldoDelta = new SaldoSuitability(codice, 1.0, 0, vrDelta, null, null);
                        ptfTestDelta.add(saldoDelta);
                    }
                }
            }
        }
        RichiestaSuitability richiesta31 = new Richiesta31();
        richiesta31.setParametriMifid(richiesta51.getParametriMifid());
        // The same portfolio object serves as both the current and the original portfolio.
        richiesta31.setPtf(ptfTestOrig);
        richiesta31.setPtfOriginale(ptfTestOrig);
        richiesta31.setPtfDelta(ptfTestDelta);
        return richiesta31;
    }








    /**
     * Lets SaldoSuitability derive the full code from the given code, the same form the ISVAP
     * results are keyed by.
     */
    private String getCodiceCompleto(String codice) {
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codice);
        return saldo.getCodiceCompleto();
    }









    /**
     * Chiede il lotto minimo successivo per il prodotto con bancaRete e cof. Se NULL torna 1 .
     *
     * @param codiceCatalogo
     *            codiceInterno
     * @return lotto minimo successivo
     */
    @Override
    public double llminS(String codiceCatalogo) {
        // Subsequent minimum lot, taken from the additional-payment amount. Missing parameters or
        // a zero amount give 1, so callers never receive a zero lot.
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (pp  == null) return (1.0d);

        double lottoMinimoSuccessivo = pp.getVersamentiAggiuntivi();

        if (lottoMinimoSuccessivo == 0) {
            return (1.0d);
        } else {
            return (lottoMinimoSuccessivo);
        }
    }

    /**
     * Chiede il lotto minimo iniziale per il prodotto con bancaRete e cof. Se NULL torna 1 .
     *
     * @param codiceCatalogo
     *            codiceInterno
     * @return lotto minimo iniziale
     */
    @Override
    public double llminI(String codiceCatalogo) {
        // Initial minimum lot, with the same fallback to 1; calcolaPercMinimaAllocazioneOrig
        // divides it by the investable amount.
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (pp  == null) return (1.0d);

        double lottoMinimoIniziale = pp.getLottoMinimoIniziale();

        if (lottoMinimoIniziale == 0) {
            return (1.0d);
        } else {
            return (lottoMinimoIniziale);
        }
    }

    /**
     * Chiede la modalita' lotto minimo per il prodotto con bancaRete e cof.
     *
     * @param codiceCatalogo
     *            codiceInterno
     * @return modalita' lotto minimo
     */
    @Override
    public String lmlMin(String codiceCatalogo) {

        // Missing parameters or a null mode fall back to the multiple-lot mode.
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (pp  == null) return (PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());

        String modvers = pp.getModalitaLottoMinimo();

        if (modvers == null) {
            return (PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
        } else {
            return (modvers);
        }
    }

    /**
     * Genera la Lista di Titoli Escl sia da Vincoli richiesta che da Vincoli strategia.
     *
     * @param richiesta51
     *            richiesta
     */

    @Override
    public void lte(Richiesta51 richiesta51) {
        // Joins strategy constraints and request constraints into one list, computes the catalogue
        // codes they exclude and stores them on the request. ldppe and the loaders test every
        // candidate against that set. Both lists must be non-null for addAll.
        List<Vincolo> vincoli = richiesta51.getVincoli();
        List<VincoloEsteso> vincoliStrategia = richiesta51.getStrategiaEffettiva().getVincoli();
        List<Vincolo> vincoliRichiestaStrategia = new ArrayList<Vincolo>();
        vincoliRichiestaStrategia.addAll(vincoliStrategia);
        vincoliRichiestaStrategia.addAll(vincoli);

        Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
        richiesta51.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
        if(logger.isDebugEnabled()){
            logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: " + titoliDaEscludereInRichiestaStrategia.toString());
        }
    }

    /**
     * Costruisce la lista di titoli esclusi dal portafoglio a partire dai vincoli indicati.
     *
     * @param vincoli
     *            lista vincoli
     *
     * @return lista di titoli esclusi
     */
    private Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli) {
        // Collects excluded catalogue codes in two passes. First, ISIN items of exclusion
        // constraints are added directly. Then, unless every constraint was covered that way, each
        // catalogue product is tested against the non-ISIN items of the exclusion constraints.
        GestoreProdotti gp = GestoreProdotti.getInstance();
        GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        Set<String> titoliDaEscludere = new HashSet<String>();
        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
        int numEsclusi = 0;
        for(Vincolo vincolo : vincoli){
            if(gv.isVEscl(vincolo)){
                boolean escluso = false;
                for(ItemVincolo itemVincolo : vincolo.getItems()){
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    // An ISIN, null or blank attribute with a non-blank value names the title
                    // directly, and its catalogue code is added.
                    if((attributo == null || ("ISIN".equalsIgnoreCase(attributo)) || (attributo.trim().length() == 0)) && (valore != null && valore.trim().length() != 0)){
                        /**Identifico il titolo con l'isin*/
                        titoliDaEscludere.add(getCodiceCatalogo(valore));
                        escluso = true;
                    }
                }
                // Counts constraints, not items: an exclusion constraint with at least one ISIN
                // item counts once.
                if(escluso){
                    numEsclusi++;
                }
            }
        }
        // The catalogue scan is skipped only when the count equals the list size, that is, when
        // every constraint is an exclusion constraint with an ISIN item. For example, three
        // constraints of which two qualify give 2 < 3, and the scan runs.
        if(numEsclusi < vincoli.size()){
            Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator();
            while (iterator.hasNext()) {
                ParametriProdotto pp = gpPPE.getParametriProdotto((iterator.next()));
                if(pp == null) {
                    continue;
                }
                // The excluded code is the key's codiceInterno.
                String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());

                /**
                 * Escludo i prodotti selezionati dagli item non per isin dei vincoli di esclusione; gli attributi
                 * composti con congiunzioni o disgiunzioni vengono valutati come condizioni.
                 */
                for (Vincolo vincolo : vincoli) {
                    // Cost grows as products times constraints times items.
                    if (gv.isVEscl(vincolo)) {
                        List<ItemVincolo> items = vincolo.getItems();
                        for (ItemVincolo itemVincolo : items) {
                            String attributo = itemVincolo.getAttributo();
                            String valore = itemVincolo.getValore();
                            // ISIN items were handled in the first pass, and blank values select
                            // nothing.
                            if ((attributo == null || ("ISIN".equalsIgnoreCase(attributo))) || ((valore == null || valore.trim().length() == 0))){
                                continue;
                            }
                            // An attribute or value containing the conjunction, or a value
                            // containing the disjunction, is a compound condition. lmcf turns it
                            // into a condition map for this single constraint, and isSelectable
                            // evaluates that map against the product.
                            if (attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
                                Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
                                vincoloConditions.add(vincolo);
                                Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);
                                if (isSelectable(pp, conditions)) {
                                    titoliDaEscludere.add(codiceCatalogo);
                                }
                            } else {
                                // A simple pair is tested directly on the product.
                                if (pp.isSelectable(attributo, valore)) {
                                    titoliDaEscludere.add(codiceCatalogo);
                                }
                            }
                        }
                    }
                }
            }
        }
        return titoliDaEscludere;
    }

    /**
     * Ritorna il codice catalogo prendendolo dalla chiave del prodotto, estraendo il codiceInterno.
     *
     * @return Codice Catalogo (codiceInterno)
     */
    protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey ppk) {
        return ppk.getCodiceInterno();
    }


    /**
     * @param richiesta51
     * @param saldo
     * @param indiceOrizzonteTemporale
     * @param codiceCompleto
     * @param percMinAllocazione
     * @param pp
     * @return TitoloPPE
     */
    @Override
    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp) {
        // Same computation as the risk-instrument branch of the seven-argument overload, without a
        // fallback title. The loaders call it with a null request and saldo, so they get
        // unit-exposure measures with default parameters.
        double cVar = 0.0;
        double expectedLoss = 0.0;
        double unexpectedLoss = 0.0;
        // calcolo della expectedLoss e dell'unexpectedLoss
        if (saldo != null) {
            // Se richiesta51 non e' null, possiede i parametri di calcolo gia'
            // correttamente impostati, quindi li utilizzo
            if(richiesta51 != null && saldo.getMisureIsrSaldo() == null){
                saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
            }
            if (saldo.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
            }
        } else {
            // Se il saldo e' null devo costruire un SaldoIsr adhoc e
            // utilizzare i parametri di default
            SaldoIsr saldoIsr = new SaldoIsr();
            saldoIsr.setValoreEsp(1);
            saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
            saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
            if (saldoIsr.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
            }
        }

        // CVaR again comes from the risk-engine title found by ISIN; unknown titles keep 0.
        Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));

        if (titolo != null) {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            cVar = titolo.getMisure().getCVarp() / 100.0;
        }

        TitoloPPE titoloPPE = new TitoloPPE9(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, pp);
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }

    /**
     * @param richiesta51
     * @param saldo
     * @param ctvDelta
     * @return int
     */
    protected int determinaIOT(Richiesta51 richiesta51, SaldoSuitability saldo, double ctvDelta) {
        // Unpacks the saldo's code, ctv, start date and illiquidity data and delegates. The
        // saldo's ctv may already include the delta, as in ldppe.
        return determinaIOT(richiesta51, saldo.getCodiceCompleto(), saldo.getCtv(), ctvDelta, saldo.getDataInizio(), saldo.getIlliquido(), saldo.getVitaIlliquida(), saldo.getIlliquidoInCatalogo());
    }

    /**
     * @param richiesta51
     * @param codiceTitolo
     * @param ctv
     * @param ctvDelta
     * @param dataInizio
     * @param illiquido
     * @param vitaIlliquida
     * @param illiquidoInCatalogo
     * @return int
     */
    private int determinaIOT(Richiesta51 richiesta51, String codiceTitolo, Double ctv, Double ctvDelta, Integer dataInizio, Integer illiquido, Double vitaIlliquida, Integer illiquidoInCatalogo) {
        // Computes a position's liquidity time with CalcolatoreTMD2 on a fresh saldo built from
        // the arguments, counting a null ctv or delta as 0, then maps the time to a horizon index.
        // The time goes into trLiqTitoliMap, the index into iotLiqTitoliMap, and the code into
        // titoliLiqMap for every index up to it. A later call for the same code overwrites the map
        // entries.
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codiceTitolo);
        saldo.setDataInizio(dataInizio);
        saldo.setIlliquido(illiquido);
        saldo.setVitaIlliquida(vitaIlliquida);
        saldo.setCtv(ctv == null ? 0 : ctv);
        double tr = new CalcolatoreTMD2().calcolaTMD(saldo, ctvDelta == null ? 0 : ctvDelta, null);
        richiesta51.getTrLiqTitoliMap().put(codiceTitolo, tr);
        // Horizon maxima are sorted ascending, so index i here is the same bucket position used by
        // determinaOTptf and determinaPercOT.
        double[] orizzontiTemporali = determinaOT(richiesta51);
        int iot = determinaIOT(tr, orizzontiTemporali);
        updateTitoliLiq(richiesta51, codiceTitolo, iot);
        richiesta51.getIotLiqTitoliMap().put(codiceTitolo, iot);
        return iot;
    }




   /**
    * Diversamente dal metodo precedente considero il delta == 0, che mi
    * restituisce l'orizzontre temporale (mio OO) che sta sul portafoglio.
    * @param richiesta51
    * @param saldo
    * @return int
    */
   protected int determinaIOTDeltaZero(Richiesta51 richiesta51, SaldoSuitability saldo) {
       // Unlike determinaIOT, this uses the saldo as it is, with a zero delta, and writes nothing
       // to the request.
       double tr = new CalcolatoreTMD2().calcolaTMD(saldo, 0, null);
       double[] orizzontiTemporali = determinaOT(richiesta51);
       return determinaIOT(tr, orizzontiTemporali);
   }







    @Override
    protected boolean isPresente(Richiesta51 richiesta51, String codice) {
        // Plain membership in titoliCaricati, which the loaders fill as they add titles.
        return richiesta51.getTitoliCaricati().contains(codice);
    }

    /**
     * Calcola la percentuale minima di allocazione del titolo riparametrata rispetto all'ii se partenza.
     *
     * @param richiesta51
     *            richiesta
     * @param codiceCompleto
     *            codiceCompleto
     * @return percentuale
     */
    protected double calcolaPercMinimaAllocazioneOrig(Richiesta51 richiesta51, String codiceCompleto) {
        // A lot of 1000 on an original investable amount of 20000 gives 0.05. A zero amount yields
        // Infinity by double division, since llminI never returns zero.
        double lottoMinimoIniziale = llminI(codiceCompleto);
        double importoInvestibileOriginale = richiesta51.getImportoInvestibileOriginale();
        return lottoMinimoIniziale / importoInvestibileOriginale;
    }






    /**
     * Carica i titoli del dominio quelli assegnati in vincolo, anche se esclusi.
     *
     * @param richiesta51
     *            richiesta
     * @param listaTitoli
     *            lista dei titoli del ldppe
     * @throws RiskEngineException
     *             eccezione
     */
    @Override
    public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
        // Loads titles named by the request's own constraints. Every item of every constraint is
        // passed with vincoloRichiesta true, so only ISIN-style items load titles and attribute
        // items are ignored here.
        List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>)listaTitoli;
        List<Vincolo> listaVincoli = richiesta51.getVincoli();
        ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
        while(vincoliIterator.hasNext()){
            Vincolo vincolo = vincoliIterator.next();
            List<ItemVincolo> items = vincolo.getItems();
            for(ItemVincolo itemVincolo : items) {
                String attributo = itemVincolo.getAttributo();
                String valore = itemVincolo.getValore();
                caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, true);
            }
        }
    }

    /**
     * @param richiesta51
     * @param listaTitoliPPE
     * @param attributo
     * @param valore
     * @param vincoloRichiesta
     */
    private void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String attributo, String valore, boolean vincoloRichiesta) {
        // Shared loader for one list item. The delta amount is the strategy share of the original
        // investable amount (0.3 on 100000 gives 30000), and it sizes the liquidity-time estimate
        // of every new title.
        double iiStratP = richiesta51.getIiStratP();
        double ctvDelta = iiStratP * richiesta51.getImportoInvestibileOriginale();
        // ISIN-style item: the value is itself a full code, used to find the parameters and, once
        // normalized, as the title's code.
        if((attributo == null || ("ISIN".equals(attributo)) || (attributo.trim().length() == 0)) && (valore != null && valore.trim().length() != 0)){
            ParametriProdotto pp = getParametriProdottoFromValore(valore);
            if(pp != null){
                SaldoSuitability s = new SaldoSuitability();
                s.setCodice(valore);
                // The normalized full code is used for all later keys of this title.
                String codiceCompleto = s.getCodiceCompleto();
                // Only for strategy items: a code in ctvDeltaNaNilliqSet has its mvPtfO entry
                // updated through the two-argument updMapVptfo, before the exclusion test below.
                if(!vincoloRichiesta){
                    if(richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto)){
                        GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
                    }
                }
                // The catalogue code is what the exclusion sets hold.
                String codiceCatalogo = getCodiceCatalogo(valore);
                // Titles excluded by the held portfolio or by request/strategy constraints are not
                // loaded.
                if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCatalogo) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)){
                    return;
                }
                // A title is loaded only after the flexible-fund class check, a risk-instrument
                // check on its ISIN and a not-already-loaded check.
                if(checkFndFlex(richiesta51, codiceCompleto, pp)){
                    String codiceRischio = getIsin(pp);
                    if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
                        if(!isPresente(richiesta51, codiceCatalogo)) {
                            // Both ctv and delta are set to the delta amount for the
                            // liquidity-time estimate.
                            int iot = determinaIOT(richiesta51, codiceCompleto, ctvDelta, ctvDelta, null, null, null, null);
                            double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
                            // No saldo or request is passed, so measures are computed on a unit
                            // exposure with default parameters. initTitoloPPE(richiesta51) then
                            // completes the title against the request.
                            TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                            titoloPPE.initTitoloPPE(richiesta51);
                            titoloPPE.getId();
                            // A title whose initial-lot share exceeds the strategy share of the
                            // original amount is neither added nor marked loaded, so a later item
                            // can try it again. For example, a lot share of 0.05 passes with
                            // iiStratP 0.3 but fails with 0.02.
                            if (percMinAllocazione <= iiStratP) {
                                listaTitoliPPE.add(titoloPPE);
                                richiesta51.getTitoliCaricati().add(codiceCatalogo);
                            }
                        }
                    }
                }
            }
        } else{
            if(valore != null && valore.trim().length() != 0){
              // Attribute items of request constraints load nothing, while strategy attribute
              // items are expanded over the whole catalogue.
              if(vincoloRichiesta){
                  return;
              } else{
                  Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
                  prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
                  Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();
                  while (iter1.hasNext()) {
                      ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
                      if (pp != null && attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0) {
                          // Each selected product is handled like an ISIN item, with the
                          // differences noted below.
                          if(pp.isSelectable(attributo, valore)){
                              String codiceCompleto = getCodiceProdottoFromParametri(pp);
                              if (codiceCompleto == null) {
                                  continue;
                              }
                              String codiceCatalogo = getCodiceCatalogo(codiceCompleto);
                              if (!richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCatalogo) && !richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)){
                                  if(checkFndFlex(richiesta51, codiceCompleto, pp)){
                                      String codiceRischio = getIsin(pp);
                                      if (((GestoreTitoli2) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
                                          if(!isPresente(richiesta51, codiceCompleto)) {
                                              // Here the held ctv is 0, so only the delta counts
                                              // toward the liquidity time, and the minimum share
                                              // comes from calcolaPercMinimaAllocazioneDelta.
                                              int iot = determinaIOT(richiesta51, codiceCompleto, 0.0, ctvDelta, null, null, null, null);
                                              double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
                                              TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                                              titoloPPE.initTitoloPPE(richiesta51);
                                              titoloPPE.getId();
                                              if (percMinAllocazione <= iiStratP) {
                                                  listaTitoliPPE.add(titoloPPE);
                                                  // Marks the title as loaded under the code of the
                                                  // built title.
                                                  richiesta51.getTitoliCaricati().add(titoloPPE.getCodice());
                                              }
                                          }
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
            }
        }
    }




    /**
     * Ritorna il codice completo utilizzando l'isin del titolo (id.codiceIsin).
     */
    @Override
    public String getCodiceProdottoFromParametri(ParametriProdotto pp) {
        // Full code built from the parameters' key.
        return getCodiceCompletoFromParametriProdotto(pp.getId());
    }

    /**
     * Ritorna il codice completo del prodotto a partire dall'isin specificato.
     *
     * @param ppk
     *            chiavi prodotto
     * @return codice prodotto completo codiceInterno|Isin seguito da campi vuoti
     */
    protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey ppk) {
        // Joins five fields with SEPARATORE_TITOLI: codiceInterno, ISIN and three empty fields, so
        // the ISIN is followed by three separators in a row.
        return ppk.getCodiceInterno() + PPEVariablesI.SEPARATORE_TITOLI.getValue() + ppk.getCodiceIsin() + PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + PPEVariablesI.SEPARATORE_TITOLI.getValue() + "";
    }

    /**
     * Torna i parametri prodotto del prodotto con il codiceCompleto.
     *
     * @param codiceCompleto
     *            codice prodotto completo
     * @return parametri prodotto
     */
    @Override
    public ParametriProdotto getParametriProdottoFromValore(String codiceCompleto) {
        // Builds the product key from a full code and returns the parameters the product manager
        // holds for it.
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
        return gpPPE.getParametriProdotto(ppk);
    }

    /**
     * Carica i titoli del dominio quelli assegnati in attributo, anche se esclusi.
     *
     * @param richiesta51
     *            richiesta
     * @param parametriPPE
     * @param listaTitoliPPE
     *            lista dei titoli del ldppe
     * @throws RiskEngineException
     *             eccezione
     */
    @Override
    public void ldpvs(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        // Loads titles from every strategy constraint list, passing items as strategy items so
        // attribute items are expanded over the catalogue. With a relaxed domain, only PERC/DELTA
        // constraints with min and max equal to 1 are used, the same filter as in isTitInDom.
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
        listaVincoliStrategia = strategia.getVincoli();
        boolean domRel = richiesta51.isDomPrefRelaxed(); //I domini preferenziali possono essere rilassati se l'algoritmo lo richiede
        if (listaVincoliStrategia != null) {
            ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
            while (listaVincoliStrategiaIterator.hasNext()) {
                VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
                if (domRel && !("PERC".equalsIgnoreCase(vincoloEsteso.getUnita()) && "DELTA".equalsIgnoreCase(vincoloEsteso.getTipo()) && vincoloEsteso.getMin() == 1 && vincoloEsteso.getMax() == 1)) {
                    continue;
                }
                String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
                ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(codiceListaTitoli);
                if (listaTitoliStrategia != null) {
                    List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
                    ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
                    while (listIteratorlistaStrategiaItem.hasNext()) {
                        ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                        String attributo = listaItem.getAttributo();
                        String valore = listaItem.getValore();
                        caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
                    }
                }
            }
        }
    }


    /**
     * Ricerca tutti i titoli con 'assicurativo compatibile' tra gli attributi aggiuntivi del catalogo e fissa in mantengo i vecchi
     * titoli (in portafoglio) che non rispettano il check (NB: diversamente da quanto si fa in riduciDominioPerEspCon(),
     * non si considerano le esclusioni)
     *
     * @param richiesta51 richiesta
     * @param listaTitoli lista titoli
     * @return lista di titoli validi
     */

    public List<? extends TitoloType> riduciDominioProdottiFinanziarioAssicurativi(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        // Keeps titles that ControlloComplessitaConoscenza9 finds compatible as insurance
        // products. Incompatible titles stay only if held, and are then pinned to their current
        // weight; the others are dropped without logging.
        List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        for(TitoloType titolo : listaTitoli) {
            // Compatibility is judged on the catalogue code against the client's insurance
            // experience from the MiFID parameters.
            if(ControlloComplessitaConoscenza9.isCompatibileComeAssicurativo(getCodiceCatalogo(titolo.getCodice()), richiesta51.getParametriMifid().getEspAssicurativi())) {
                nuovaListaTitoli.add((TitoloPPE)titolo);
            } else{
                if(richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
                    nuovaListaTitoli.add((TitoloPPE)titolo);
                    fissaTitoloInMantengoEsatto(richiesta51, titolo);
                }
            }
        }
        return nuovaListaTitoli;
    }

    /**
     * Aggiorna la mvPtfo aggiornando come massimo quanto il titolo vale nel portafoglio in essere.
     *
     * @param richiesta51
     *            richiesta
     * @param titolo
     *            titolo
     */
    public void fissaTitoloInMantengoEsatto(Richiesta51 richiesta51, TitoloType titolo) {
        // Caps a held title's mvPtfO bounds, an array of {min, max}, at its current share of the
        // original investable amount, editing the arrays in place. The title must be in mvPtfO and
        // in the held ctv map. For example, 3000 held on 10000 with bounds {0.5, 0.8}: max becomes
        // min(0.3, 0.8) = 0.3, and min becomes min(0.3, 0.5) = 0.3.
        Double ctvOld = richiesta51.getCtvTitoliInPtfInEssere().get(titolo.getCodice());
        double maxOld = richiesta51.getMvPtfO().get(titolo.getCodice())[1];
        double minOld = richiesta51.getMvPtfO().get(titolo.getCodice())[0];
//        Bisogna fare il minimo dell'old rispetto anche al massimo perche', ad esempio, se il titolo vale il 90% del ptf ma
//        ha max originale 0,8 devo mettere 0,8. Se ha il min a 0,50 dato che non si possono comprare eccedenze devo mettere a 0,5
        double maxNew = Math.min(ctvOld / richiesta51.getImportoInvestibileOriginale(), maxOld);
        double minNew = Math.min(maxNew, minOld);
        // Writes through to the request's existing array; no new map entry is created.
        richiesta51.getMvPtfO().get(titolo.getCodice())[1] = maxNew;
        richiesta51.getMvPtfO().get(titolo.getCodice())[0] = minNew;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends TitoloType> etap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
        // Caps the domain at MAX_NUM_PRODOTTI when the algorithm is not core-satellite, a model
        // portfolio exists and the list is longer than the cap; otherwise the input list is
        // returned unchanged. The new list is built in stages: pure titles per asset class,
        // non-pure titles, held titles, then extra titles to meet the minimums of filter and
        // non-filter constraints. Lists owned by the request are sorted in place along the way.
        int MAX_NUM_PRODOTTI = PPEVariablesI.MAX_NUM_PRODOTTI_PER_RIDUZIONE_DOMINIO.intValue();
        // La riduzione del dominio non si esegue con l'algoritmo core satellite o senza portafoglio modello
        if (!richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().equalsIgnoreCase(ALGORITMO_CORE_SATELLITE.getValue())
                && richiesta51.getPtfModello() != null && listaTitoli.size() > MAX_NUM_PRODOTTI) {
            // Una percentuale del dominio e' riservata ai titoli non puri (bilanciati), il resto va ai titoli puri
            // in proporzione ai pesi del portafoglio modello
            double PERC_BILANCIATI = PPEVariablesI.PERC_BILANCIATI_PER_RIDUZIONE_DOMINIO.doubleValue();
            // Recupero i titoli non puri
            List<TitoloPPE> listaTitoliNonPuri = richiesta51.getListaTitoliNonPuri();
            // Recupero i titoli puri significativi, anche suddivisi per asset class
            List<TitoloPPE> listaTitoliPuriSignificativi = richiesta51.getListaTitoliPuriSignificativi();
            // Index i of this list is paired with pesiPtfModello[i], so its order must follow the
            // model's asset-class weights.
            List<List<TitoloPPE>> listaTitoliPuriSignificativiPerAC = richiesta51.getListaTitoliPuriSignificativiPerAC();
            if (logger.isDebugEnabled()) {
                logger.debug("Lista dei titoli non puri: " + listaTitoliNonPuri.toString());
                logger.debug("Lista dei titoli puri significativi: " + listaTitoliPuriSignificativi.toString());
                logger.debug("Lista dei titoli puri ordinati per AC: " + listaTitoliPuriSignificativiPerAC.toString());
            }
            List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
            // The model's asset allocation is built once and reused for tev and aderenza below.
            AssetAllocation assetAllocationPtfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta51
                    .getPtfModello());
            double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
            // Numero massimo di titoli puri: il massimo meno la quota riservata ai titoli non puri
            int maxNumTitoliPuri = (int) Math.round(MAX_NUM_PRODOTTI - Math.min((MAX_NUM_PRODOTTI * PERC_BILANCIATI), listaTitoliNonPuri.size()));
            // Pure titles per asset class are sorted by commercial priority, then the first
            // round(weight × maxNumTitoliPuri) are taken. For example, MAX 40, PERC_BILANCIATI
            // 0.25 and 6 non-pure titles give 40 − min(10, 6) = 34 pure slots. A class weighing
            // 0.3 then gets round(10.2) = 10 titles, or fewer if it has fewer.
            for (int i = 0; i < listaTitoliPuriSignificativiPerAC.size(); i++) {
                List<TitoloPPE> listaAC = listaTitoliPuriSignificativiPerAC.get(i);
                /**
                 * Ordino la listaAC in ordine di priorita' commerciale decrescente
                 */
                Collections.sort(listaAC, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        // Negated so that higher priority comes first.
                        return -Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale());
                    }
                });
                // Per ogni asset class prendo al piu' i titoli proporzionali al suo peso nel portafoglio modello
                int toIndex = (int) Math.min(listaAC.size(), Math.round(pesiPtfModello[i] * maxNumTitoliPuri));
                if (logger.isDebugEnabled()) {
                    String titoliPuriAggiunti = "";
                    List<TitoloPPE> lista = listaAC.subList(0, toIndex);
                    if (lista != null) {
                        for (TitoloPPE titoloPPE : lista) {
                            titoliPuriAggiunti += (titoloPPE.getCodice() + " ");
                        }
                    }
                    logger.debug("Titoli puri aggiunti: " + titoliPuriAggiunti);
                }
                // addAll copies the subList view into the new list.
                nuovaListaTitoli.addAll(listaAC.subList(0, toIndex));
            }
            // Se resta spazio nel dominio e i titoli non puri non ci stanno tutti, li seleziono per tev crescente
            if (nuovaListaTitoli.size() < MAX_NUM_PRODOTTI && listaTitoliNonPuri.size() > (MAX_NUM_PRODOTTI - nuovaListaTitoli.size())) {
                // Calcolo la tev di ogni titolo non puro e ordino in tev crescente. A parita' di tev ordino per priorita'.
                for (TitoloPPE titoloNonPuro : listaTitoliNonPuri) {
                    // Reached only when room remains and the non-pure titles do not all fit. For
                    // example, 30 titles taken with MAX 40 and 15 non-pure titles leave 10 slots,
                    // filled by the 10 lowest tev.
                    ParametriProdotto pp = getParametriProdottoFromValore(titoloNonPuro.getCodice());
                    // numScenari viene letto da configurazione
                    List<String> scenari = PAAEngineVariablesI.numScenariPerStepsUryasev.getVectorValues();
                    Integer numScenari = null;
                    try {
                        numScenari = Integer.parseInt(scenari.get(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // tev is computed from the product parameters, the model allocation and the
                    // configured scenario count, then stored on the title for the sort.
                    double tevFull = GestoreAderenza.getInstance().getTevFull(pp, assetAllocationPtfModello, numScenari);
                    // NaN tev becomes Double.MAX_VALUE, so such titles sort last.
                    if (Double.isNaN(tevFull)) {
                        tevFull = Double.MAX_VALUE;
                    }
                    titoloNonPuro.setTevFull(tevFull);
                }
                // Ordino per priorita' e poi, con ordinamento stabile, per tevFull crescente
                Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return -Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale());
                    }
                });
                // Collections.sort is stable, so ties in tev keep the priority order from the
                // previous sort. For example, two titles with tev 0.02 and priorities 5 and 1 end
                // up as 5 then 1.
                Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {
                    @Override
                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return Double.compare(o1.getTevFull(), o2.getTevFull());
                    }
                });
                if (logger.isDebugEnabled()) {
                    String titoliNonPuriAggiunti = "";
                    List<TitoloPPE> lista = listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size());
                    if (lista != null) {
                        for (TitoloPPE titoloPPE : lista) {
                            titoliNonPuriAggiunti += (titoloPPE.getCodice() + " ");
                        }
                    }
                    logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
                }
                // Aggiungo solo quanto serve a riempire il dominio
                nuovaListaTitoli.addAll(listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size()));
            } else if (listaTitoliPuriSignificativi.size() < MAX_NUM_PRODOTTI) {
                // Altrimenti, se i titoli puri significativi sono meno del massimo, aggiungo tutti i non puri
                if (logger.isDebugEnabled()) {
                    String titoliNonPuriAggiunti = "";
                    if (listaTitoliNonPuri != null) {
                        for (TitoloPPE titoloPPE : listaTitoliNonPuri) {
                            titoliNonPuriAggiunti += (titoloPPE.getCodice() + " ");
                        }
                    }
                    logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
                }
                // Reached when no room remains or all non-pure titles fit. In that case all of
                // them are added only if there are fewer pure significant titles than the cap;
                // otherwise none are.
                nuovaListaTitoli.addAll(listaTitoliNonPuri);
            }
            // Aggiungo i Titoli in mantengo. La lista contiene i titoli INVESTIBILI del portafoglio originale di riferimento.
            if (richiesta51.getListaTitoliInMantengo() != null && richiesta51.getListaTitoliInMantengo().size() > 0) {
                if (logger.isDebugEnabled()) {
                    String titoliInMantengoAggiunti = "";
                    if (listaTitoliNonPuri != null) {
                        for (TitoloPPE titoloPPE : richiesta51.getListaTitoliInMantengo()) {
                            titoliInMantengoAggiunti += (titoloPPE.getCodice() + " ");
                        }
                    }
                    logger.debug("Titoli in mantengo aggiunti: " + titoliInMantengoAggiunti);
                }
                // Held titles are appended after the cap is applied and without a presence check,
                // so from here on the list can exceed MAX_NUM_PRODOTTI.
                nuovaListaTitoli.addAll(richiesta51.getListaTitoliInMantengo());
            }
            /**
             * Valuto i titoli da aggiungere in presenza di vincoli filtro non per isin.
             */
            Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin = richiesta51
                    .getMappaTitoliPerComponenteVincoloFiltroNonPerIsin();
            // For each filter component, keyed by its condition map, counts members already in the
            // list, stopping once the count passes MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO. Above
            // that threshold nothing is added. Otherwise members are ranked by aderenza to the
            // model, and the best missing ones are added up to round(min × MAX) minus the count.
            Set<Map<String, Set<String>>> keySet1 = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.keySet();
            for (Map<String, Set<String>> conditions : keySet1) {
                List<TitoloPPE> listaTitoliConditions = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.get(conditions);
                int contatore = 0;
                // For seguente necessario per i vincoli di minimo
                for (TitoloPPE titoloPPE : listaTitoliConditions) {
                    if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                        break;
                    }
                    // Membership relies on TitoloPPE equality.
                    if (nuovaListaTitoli.contains(titoloPPE)) {
                        contatore++;
                    }
                }
                // The test is strictly greater, so a count equal to the threshold still goes on to
                // the additions.
                if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                    // Non aggiungo nulla.
                } else {
                    // TODO Creare metodo per calcolare tev senza salvarla nel bean titolo. Forse basta usare un set temporaneo.
                    for (TitoloPPE titoloConditions : listaTitoliConditions) {
                        ParametriProdotto pp = getParametriProdottoFromValore(titoloConditions.getCodice());
                        AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                        // aderenza of the title's mapped allocation to the model allocation,
                        // stored on the title so the sort below can read it.
                        double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta51, aa, assetAllocationPtfModello);
                        titoloConditions.setAderenza(aderenza);
                    }
                    Collections.sort(listaTitoliConditions, new Comparator<TitoloPPE>() {
                        @Override
                        public int compare(TitoloPPE o1, TitoloPPE o2) {
                            // Highest aderenza first.
                            return -Double.compare(o1.getAderenza(), o2.getAderenza());
                        }
                    });
                    // The minimum is looked up with the same condition map, which must also be a
                    // key of getMappaComponentiVincoloFiltroNonPerIsin.
                    double minDaVincolo = richiesta51.getMappaComponentiVincoloFiltroNonPerIsin().get(conditions).getMin();
                    // A component minimum of 0.1 with MAX 40 needs 4 titles; with 1 already
                    // present, up to 3 are added.
                    int numTitoliDaAggiungere = (int) Math.max(0, Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore);
                    if (numTitoliDaAggiungere > 0) {
                        String titoliAggiuntiPerPresenzaComponenteVincoloFiltro = "";
                        int numTitoliAggiunti = 0;
                        for (int i = 0; i < listaTitoliConditions.size(); i++) {
                            if (numTitoliAggiunti >= numTitoliDaAggiungere) {
                                break;
                            }
                            TitoloPPE titoloPPE = listaTitoliConditions.get(i);
                            // Titles already in the list are skipped and do not count toward the
                            // additions.
                            if (!nuovaListaTitoli.contains(titoloPPE)) {
                                titoliAggiuntiPerPresenzaComponenteVincoloFiltro += (titoloPPE.getCodice() + " ");
                                nuovaListaTitoli.add(titoloPPE);
                                numTitoliAggiunti++;
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Titoli aggiunti per presenza componente vincolo filtro: " + titoliAggiuntiPerPresenzaComponenteVincoloFiltro);
                        }
                    }
                }
            }
            /**
             * Valuto i titoli da aggiungere in presenza di vincoli filtro per isin.
             */
            Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin = richiesta51.getMappaTitoliPerComponenteVincoloFiltroPerIsin();
            // Same procedure for filter components keyed by code, with minimums from
            // getMappaComponentiVincoloFiltroPerIsin.
            Set<String> keySet2 = mappaTitoliPerComponenteVincoloFiltroPerIsin.keySet();
            for (String key : keySet2) {
                List<TitoloPPE> listaTitoliKey = mappaTitoliPerComponenteVincoloFiltroPerIsin.get(key);
                int contatore = 0;
                // For seguente necessario per i vincoli di minimo
                for (TitoloPPE titoloPPE : listaTitoliKey) {
                    if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                        break;
                    }
                    if (nuovaListaTitoli.contains(titoloPPE)) {
                        contatore++;
                    }
                }
                if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                    // Non aggiungo nulla.
                } else {
                    // TODO Creare metodo per calcolare tev senza salvarla nel bean titolo. Forse basta usare un set temporaneo.
                    for (TitoloPPE titoloKey : listaTitoliKey) {
                        ParametriProdotto pp = getParametriProdottoFromValore(titoloKey.getCodice());
                        AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                        double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta51, aa, assetAllocationPtfModello);
                        titoloKey.setAderenza(aderenza);
                    }
                    Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {
                        @Override
                        public int compare(TitoloPPE o1, TitoloPPE o2) {
                            return -Double.compare(o1.getAderenza(), o2.getAderenza());
                        }
                    });
                    double minDaVincolo = richiesta51.getMappaComponentiVincoloFiltroPerIsin().get(key).getMin();
                    int numTitoliDaAggiungere = (int) Math.max(0, Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore);
                    if (numTitoliDaAggiungere > 0) {
                        String titoliAggiuntiPerPresenzaComponenteVincoloFiltro = "";
                        int numTitoliAggiunti = 0;
                        for (int i = 0; i < listaTitoliKey.size(); i++) {
                            if (numTitoliAggiunti >= numTitoliDaAggiungere) {
                                break;
                            }
                            TitoloPPE titoloPPE = listaTitoliKey.get(i);
                            if (!nuovaListaTitoli.contains(titoloPPE)) {
                                titoliAggiuntiPerPresenzaComponenteVincoloFiltro += (titoloPPE.getCodice() + " ");
                                nuovaListaTitoli.add(titoloPPE);
                                numTitoliAggiunti++;
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Titoli aggiunti per presenza componente vincolo filtro per codice: "
                                    + titoliAggiuntiPerPresenzaComponenteVincoloFiltro);
                        }
                    }
                }
            }
            // Same procedure for non-filter constraints, using the
            // MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN threshold. Each constraint's
            // minimum is first turned into a share of the investable amount, and keys are cast to
            // VincoloEsteso.
            Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin = richiesta51.getTitoliPerVincoloNonFiltroPerIsin();
            Set<Vincolo> keySet3 = titoliPerVincoloNonFiltroPerIsin.keySet();
            for (Vincolo key : keySet3) {
                List<TitoloPPE> listaTitoliKey = titoliPerVincoloNonFiltroPerIsin.get(key);
                int contatore = 0;
                // For seguente necessario per i vincoli di minimo
                for (TitoloPPE titoloPPE : listaTitoliKey) {
                    if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue()) {
                        break;
                    }
                    if (nuovaListaTitoli.contains(titoloPPE)) {
                        contatore++;
                    }
                }
                if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue()) {
                } else {
                    // TODO Creare metodo per calcolare tev senza salvarla nel bean titolo? Forse basta usare un set temporaneo.
                    for (TitoloPPE titoloKey : listaTitoliKey) {
                        ParametriProdotto pp = getParametriProdottoFromValore(titoloKey.getCodice());
                        AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                        double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta51, aa, assetAllocationPtfModello);
                        titoloKey.setAderenza(aderenza);
                    }
                    Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {
                        @Override
                        public int compare(TitoloPPE o1, TitoloPPE o2) {
                            return -Double.compare(o1.getAderenza(), o2.getAderenza());
                        }
                    });
                    // Raw minimum of the constraint, still in its own unit.
                    double minDaVincolo = key.getMin();
                    String unita = key.getUnita();
                    String tipo = ((VincoloEsteso) key).getTipo();
                    double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
                    // For NEW constraints, a EURO minimum is divided by the investable amount and
                    // a percentage is used as is.
                    if ("NEW".equalsIgnoreCase(tipo)) {
                        minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo / importoInvestibile : minDaVincolo;
                    } else {
                        // Otherwise the minimum refers to the money not kept: delta = investable −
                        // ctvMantengo, and a non-positive delta raises error "00". For example,
                        // 100000 investable with 40000 kept gives 60000. A PERC minimum of 0.5
                        // becomes 0.3, and a EURO minimum of 15000 becomes 0.25.
                        double componenteDelta = importoInvestibile - richiesta51.getCtvMantengo();
                        if (componenteDelta <= 0) {
                            GestoreErroriAbstract.getInstance().generaEccezione("00");
                        }
                        minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo / componenteDelta : minDaVincolo * (componenteDelta / importoInvestibile);
                    }
                    // A share of 0.3 gives 0.3 × 40 = 12 titles, minus those already present.
                    int numTitoliDaAggiungere = (int) Math.max(0, Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore);
                    /**
                     * Lo aggiungo solo se ho elementi del dominio che soddisfino il minimo...
                     */
                    if (numTitoliDaAggiungere > 0) {
                        String titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin = "";
                        int numTitoliAggiunti = 0;
                        for (int i = 0; i < listaTitoliKey.size(); i++) {
                            if (numTitoliAggiunti >= numTitoliDaAggiungere) {
                                break;
                            }
                            TitoloPPE titoloPPE = listaTitoliKey.get(i);
                            if (!nuovaListaTitoli.contains(titoloPPE)) {
                                titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin += (titoloPPE.getCodice() + " ");
                                nuovaListaTitoli.add(titoloPPE);
                                numTitoliAggiunti++;
                            }
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("Titoli aggiunti per presenza vincolo non filtro per codice: "
                                    + titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin);
                        }
                    }
                }
            }
            return nuovaListaTitoli;
        } else {
            return listaTitoli;
        }
    }

    @Override
    public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
    }

    /**
     * Torna true se deve decidere il picking titoli con tutti i rischi e non rischi (garantiti).
     *
     * @param codiceAdeguatezza
     *            codice di adeguatezza o null
     * @return true se va fatto con ISR
     */
    @Override
    public boolean isStrumentoRischio(String codiceAdeguatezza) {
        GestoreTitoli.getInstance();
        // Delegates to the static GestoreTitoli check on the given code, which callers here obtain
        // through getIsin.
        return GestoreTitoli.isStrumentoRischio(codiceAdeguatezza);
    }

    /**
     * Carica i titoli del dominio preferenziale della strategia, se non rilassato.
     *
     * @param richiesta51
     *            richiesta
     * @param parametriPPE
     *            parametriPPE
     * @param listaTitoliPPE
     *            listaTitoliPPE
     */
    @Override
    public void ldp(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) {
        // Loads the strategy's preferred-domain list unless the request relaxed it. Items are
        // passed as strategy items, so attribute items are expanded over the catalogue.
        if(richiesta51.isDomPrefRelaxed()) {
            return;
        }
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        ListaTitoli list = strategia.getDominioPreferenziale();
        // A strategy without a preferred list, or whose list code is unknown to the bank network's
        // parameters, loads nothing.
        if(list != null && list.getCodiceListaTitoli() != null){
            ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(
                    richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(list.getCodiceListaTitoli());
            if (listaTitoliStrategia != null) {
                List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
                ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
                while (listIteratorlistaStrategiaItem.hasNext()) {
                    ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                    String attributo = listaItem.getAttributo();
                    String valore = listaItem.getValore();
                    caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
                }
            }
        }
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void etlmigecl(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etcnc(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etdtpz(List<? extends TitoloType> listaTitoli) {
        // Removes duplicate titles in place through the list iterator; every element must be a
        // TitoloPPE9. The list shrinks during the scan, so only the last copy of a code survives:
        // [A, B, A] becomes [B, A], and [A, A, A] becomes [A].
        ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
        while(listTitoloIterator.hasNext()) {
            TitoloPPE9 titoloPPE = (TitoloPPE9) listTitoloIterator.next();
            if(contieneTitoloDuplicato(titoloPPE, listaTitoli)) {
                listTitoloIterator.remove();
            }
        }
    }

    /**
     * Metodo osceniamente non efficiente per calcolare se il titolo era gia' presente.
     *
     * @param titoloPPE
     *            titoloPPE
     * @param listTitolo
     *            listTitolo
     * @return boolean
     */
    private boolean contieneTitoloDuplicato(TitoloPPE9 titoloPPE, List<? extends TitoloType> listTitolo) {
        ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        int numeroCopie = 0;
        // The title counts as a match of itself, so a second match means another copy. The scan
        // stops there.
        while(listTitoloIterator.hasNext() && numeroCopie < 2) {
            TitoloPPE9 titoloPPECorrente = (TitoloPPE9) listTitoloIterator.next();
            // A match is either of two alternatives, since && binds tighter than ||. In the first,
            // the current title's ISIN equals this title's code and this code is not marked; in
            // the second, the current title's code equals this code and is not marked. Codes
            // ending with VALORE_MARCATURA therefore never count, and every marked copy survives
            // etdtpz.
            if((titoloPPE.getCodice() != null && titoloPPECorrente.getCodice().trim().length() != 0) && (titoloPPE.getCodice().trim().length() != 0) && (titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice())) && (!titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue()))
                    || (titoloPPECorrente.getCodice().trim().length() != 0) && (titoloPPECorrente.getCodice().equals(titoloPPE.getCodice())) && (!titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue()))) {
                numeroCopie++;
            }
        }
        if(numeroCopie >= 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etvnsaMinMax(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etnslmis(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void egnc(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etpmm(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etpmc(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etpmco(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void etncbr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void umintrlm() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTinCat(SaldoSuitability saldo) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTinCat(String codiceCompleto) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Ritorna il valore di richiesta del titolo identificato dal codice completo.
     */
    @Override
    public double getVR(String codiceCompleto, double ctv, double qta) {

        // Restituisce il valore di richiesta basato sul tipo valore del titolo
        return getValoreRichiesta(GestoreRischio.getInstance().getTitolo(getIsin(codiceCompleto)), ctv, qta);
    }

     /**
     * Torna il valore di richiesta del prodotto: per i titoli a tipo valore "N" la quantita' (o il controvalore
     * diviso il prezzo se la quantita' manca), altrimenti il controvalore.
     *
     * @param titolo
     *            titolo
     * @param ctv
     *            controvalore
     * @param qta
     *            qta
     * @return valore di richiesta da utilizzare per ptf e richiesta
     */
    public static double getValoreRichiesta(Titolo titolo, double ctv, double qta) {
        // Request value. For a title with tipoVal "N" that is not flagged as known-uncovered, it
        // is the quantity, or the ctv divided by the price when the quantity is 0 or NaN. In every
        // other case, including a null title, it is the ctv, and a NaN ctv gives 0.
        double vr = 0.0;
        if ((titolo != null) && (titolo.getDatiTitolo() != null) && !titolo.getDatiTitolo().isNonCopertoConosciuto() && "N".equals(titolo.getDatiTitolo().getTipoVal())) {
            vr = qta;
            if ((qta == 0) || Double.isNaN(qta)) {
                // A ctv of 1000 at price 25 gives 40. A zero price gives Infinity or NaN, which is
                // replaced by 0.
                vr = ctv / titolo.getValorePv();
                if (Double.isNaN(vr) || Double.isInfinite(vr)) vr = 0;
            }
        } else {
            if (!Double.isNaN(ctv)) vr = ctv;
        }
        return vr;
    }


    /**
     * Determina i limiti massimi degli orizzonti temporali in ordine crescente.
     *
     * @param richiesta
     *            richiesta
     * @return limiti massimi degli orizzonti temporali
     */
    public double[] determinaOT(RichiestaSuitability richiesta) {
        // Returns the bucket maxima of the client's bank sorted ascending, the order determinaIOT
        // needs. For example, maxima 5, 1, 3 give [1, 3, 5].
        List<OrizzonteTemporale> otL = getOT(richiesta);

        // ordino il vettore per massimo crescente per il calcolo dell'IOT
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            @Override
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        int i = 0;
        for (Iterator<OrizzonteTemporale> iterator = otL.iterator(); iterator.hasNext();) {
            OrizzonteTemporale otCurr = iterator.next();
            otA[i] = otCurr.getMax();
            i++;
        }
        return otA;
    }



    /**
     * Determina le percentuali richieste per ogni orizzonte temporale, ordinate per massimo crescente.
     *
     * @param richiesta
     *            richiesta
     * @return percentuali per orizzonte temporale
     */
    public double[] determinaPercOT(RichiestaSuitability richiesta) {
        // Percentages in the same ascending-max order, so index i matches index i of determinaOT.
        List<OrizzonteTemporale> otL = getOT(richiesta);

        // ordino il vettore per massimo crescente per il calcolo dell'IOT
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            @Override
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        int i = 0;
        for (Iterator<OrizzonteTemporale> iterator = otL.iterator(); iterator.hasNext();) {
            OrizzonteTemporale otCurr = iterator.next();
            otA[i] = otCurr.getPercentuale();
            i++;
        }
        return otA;
    }

    /**
     * Determina la distribuzione del portafoglio in essere per orizzonte temporale; l'eventuale residuo
     * sotto 1 viene attribuito al primo orizzonte.
     *
     * @param richiesta51
     *            richiesta
     * @return vettore di valori di OT
     */
    public double[] determinaOTfuoriSoglia(Richiesta51 richiesta51) {
        // Share of the held portfolio's value in each horizon bucket. The sorted list is used only
        // for its length, while determinaOTptf fills the values in ascending-max order.
        List<OrizzonteTemporale> otL = determinaOTnoInit(richiesta51);

        // ordino il vettore per massimo crescente per il calcolo dell'IOT
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            @Override
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        determinaOTptf(richiesta51, otA);
        // Any shortfall below 1 goes to the first bucket: shares 0.6 and 0.3 become 0.7 and 0.3.
        // An empty or zero-value portfolio leaves all zeros, so the first bucket gets 1. Sums
        // above 1 are left as they are.
        double sum = 0.0;
        for (int i = 0; i < otA.length; i++) {
            sum += otA[i];
        }
        // sistemo per evitare errori da 0.999999998
        otA[0] = sum < 1.0 ? otA[0] + (1.0 - sum) : otA[0];
        return otA;
    }

    /**
     * Costruisce gli orizzonti temporali della banca con percentuale a zero.
     *
     * @param richiesta
     *            richiesta
     * @return orizzonti temporali
     */
    private List<OrizzonteTemporale> determinaOTnoInit(RichiestaSuitability richiesta) {
        // Bucket codes and maxima come from the suitability parameters of the client's bank, with
        // zero percentages.
        List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()
                )
                .getOrizzontiTemporali();
        List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();

        for(BucketI bucket : otBucketL) {
            OrizzonteTemporale otCurr = new OrizzonteTemporale();
            otCurr.setCodice(bucket.getCodice());
            otCurr.setPercentuale(0.0);
            otCurr.setMax(bucket.getMassimo());
            ot.add(otCurr);
        }
        return ot;
    }

    /**
     * Accumula in otA la quota di controvalore del portafoglio in essere per orizzonte temporale.
     *
     * @param richiesta51
     *            richiesta51
     * @param otA
     *            otA
     */
    public void determinaOTptf(Richiesta51 richiesta51, double[] otA) {
        // Adds each held saldo's share of the portfolio value to the bucket of its zero-delta
        // liquidity time. A non-positive total leaves otA untouched. For example, a 2500 saldo in
        // a 10000 portfolio landing in bucket 1 adds 0.25 to otA[1].
        PtfIsr ptf = richiesta51.getPtfInEssere();
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        if (ctvPtf <= 0) return;
        int n = otA.length;
        for(Object sObj : ptf.getSaldi()) {
          SaldoSuitability saldo = (SaldoSuitability)sObj;
            int iot = determinaIOTDeltaZero(richiesta51, saldo);
            // Indices at or beyond the array length are ignored.
            if (iot < n) {
                otA[iot] += (saldo.getCtv() / ctvPtf);
            }
        }
    }

    /**
     * Costruisce gli orizzonti temporali della banca con le percentuali richieste dal cliente.
     *
     * @param richiesta
     *            richiesta
     * @return orizzonti temporali
     */
    private List<OrizzonteTemporale> getOT(RichiestaSuitability richiesta) {
        // Bucket list of the client's bank, with percentages filled from the client's HPBucket
        // entries whose code matches, ignoring case. Buckets without a match stay at 0, and a
        // later entry with the same code overwrites an earlier one. A new list is returned on each
        // call, so callers may sort it.
        List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()
                )
                .getOrizzontiTemporali();
        List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
        for(BucketI bucket : otBucketL) {
            OrizzonteTemporale otcurr = new OrizzonteTemporale();
            otcurr.setCodice(bucket.getCodice());
            otcurr.setPercentuale(0);
            otcurr.setMax(bucket.getMassimo());
            ot.add(otcurr);
        }

        /** Cerco il codice della situazione di partenza nel vettore di limiti per la vita residua */
        for (Iterator iterator1 = richiesta.getParametriMifid().getHpBucketList().iterator(); iterator1.hasNext();) {
            HPBucket hpBucket = (HPBucket) iterator1.next();
            for (Iterator<OrizzonteTemporale> iterator2 = ot.iterator(); iterator2.hasNext();) {
                OrizzonteTemporale otCurr = iterator2.next();
                if (otCurr.getCodice().equalsIgnoreCase(hpBucket.getCodice())) {
                    // Only the first bucket with a matching code receives the percentage.
                    otCurr.setPercentuale(hpBucket.getPerc());
                    break;
                }
            }
        }
        return ot;
    }

    /**
     * Determina l'orizzonte temporale corretto.
     *
     * @param tr
     *            tr
     * @param otA
     *            otA
     * @return IOT
     */
    public int determinaIOT(double tr, double[] otA) {
        // !Sort(Piu' piccolo al piu' grande)
        for (int i = 0; i < otA.length; i++) {
            // Returns the first bucket whose maximum is at least tr, or the last index when tr
            // exceeds every maximum. With [1, 3, 5], tr 2 and tr 3 give 1 and tr 7 gives 2; an
            // empty array gives −1.
            if (tr <= otA[i]) return i;
        }
        return (otA.length - 1);
    }


      /**
     * Aggiunge il titolo agli insiemi dei titoli liquidabili per ogni orizzonte temporale fino a iot compreso.
     * @param richiesta51 richiesta51
     * @param codiceTitolo codiceCompleto
     * @param iot orizzontre temporale
     */
    private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo, int iot) {
        // A negative index, as determinaIOT returns for an empty array, adds nothing.
        if(iot < 0){
            return;
        }
        Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
        // Adds the code to every bucket from iot down to 0, creating missing sets: index 2 puts
        // the code in the sets for 0, 1 and 2.
        for(int i = iot; i >= 0; i--) {
            Set<String> titoliLiqSet = titoliLiqMap.get(i);
            if(titoliLiqSet == null){
                titoliLiqSet = new HashSet<String>();
            }
            titoliLiqSet.add(codiceTitolo);
            // Stores the set back, so a newly created set becomes part of the request's map.
            titoliLiqMap.put(i, titoliLiqSet);
        }
    }


}
