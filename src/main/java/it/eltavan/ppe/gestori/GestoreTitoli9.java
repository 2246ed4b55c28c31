/*
 * Builds and trims the set of candidate securities (TitoloPPE) for a picking request, keeping all
 * working state in the Richiesta51 it is given. lte derives the codes excluded by request and
 * strategy constraints. ldppe turns existing-portfolio balances into kept securities and reads
 * that exclusion set, so lte is expected to run first. ldpvr, ldpvs and ldp load further
 * securities through caricaTitoliDaAttributoValore, which skips codes in both exclusion sets. The
 * riduciDominio methods and etap then shrink the list, using the weight bounds in getMvPtfO and
 * the values ldppe stored; determinaIOT and determinaOTptf share per-code time-horizon indices
 * through the request maps.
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
import it.eltavan.ppe.check.impl.CheckComplessitaPicking9;
import it.eltavan.ppe.check.impl.CheckComplessitaProfiloRischioPicking9;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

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
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloComplessitaConoscenza9;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class GestoreTitoli9 extends GestoreTitoliAbstract
        implements Parameters, PPEVariablesI {

    private static final Logger logger = Logger.getLogger(GestoreTitoli9.class);

    /**
     * Calcola i titoli da escludere in base ai vincoli di esclusione della richiesta e della strategia
     * e li imposta nella richiesta.
     * @param richiesta
     */
    @Override
    public void lte(final Richiesta51 richiesta) {
        // Request constraints and the effective strategy's constraints are merged into one list,
        // because the exclusion set has to cover both sources together.
        final List<Vincolo> vincoli = richiesta.getVincoli();
        final List<VincoloEsteso> vincoliStrategia = richiesta.getStrategiaEffettiva().getVincoli();

        final List<Vincolo> vincoliRichiestaStrategia = new ArrayList<Vincolo>();
        vincoliRichiestaStrategia.addAll(vincoliStrategia);
        vincoliRichiestaStrategia.addAll(vincoli);
        // The result is a set, so a code excluded by both a strategy and a request constraint is
        // stored once; the order of the merged list does not change the outcome.
        final Set<String> titoliDaEscludereInRichiestaStrategia = this.getTitoliDaEscludere(vincoliRichiestaStrategia);
        richiesta.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
        if (logger.isDebugEnabled()) {
            logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: "
                    + titoliDaEscludereInRichiestaStrategia.toString());
        }
    }

    /**
     * Two passes. The first adds codes named directly in exclusion items, where the attribute is
     * null, blank or ISIN. The second scans the whole product catalogue, but only when some
     * constraint in the list did not exclude at least one code that way. It then matches each
     * product against the attribute/value items of the exclusion constraints.
     */
    protected Set<String> getTitoliDaEscludere(final List<? extends Vincolo> vincoli) {

        final GestoreProdotti gp = GestoreProdotti.getInstance();
        final GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
        final GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();

        final Set<String> titoliDaEscludere = new HashSet<String>();

        final Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
        // numEsclusi counts constraints with at least one code item, not items. A constraint with
        // two ISIN items adds 1.
        int numEsclusi = 0;
        for (final Vincolo vincolo : vincoli) {
            // isVEscl decides whether a constraint is an exclusion; all other constraints are
            // ignored in both passes.
            if (gv.isVEscl(vincolo)) {
                boolean escluso = false;
                for (final ItemVincolo itemVincolo : vincolo.getItems()) {
                    final String attributo = itemVincolo.getAttributo();
                    final String valore = itemVincolo.getValore();
                    // The null test comes first so trim is not called on a null attribute. The
                    // ISIN comparison here ignores case. An item with a blank value is skipped
                    // even when its attribute is empty.
                    if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) &&
                            valore != null && valore.trim().length() != 0) {
                        // The item value is reduced to its catalogue code, so the set holds
                        // catalogue codes, not full codes.
                        titoliDaEscludere.add(this.getCodiceCatalogo(valore));
                        escluso = true;
                    }
                }
                // Without this flag a constraint whose items are all attribute-based would count
                // as handled, and the catalogue scan could be skipped wrongly.
                if (escluso) {
                    numEsclusi++;
                }
            }
        }

        //se non tutti i vincoli sono esclusioni per codice si procede al controllo per singolo prodotto
        if (numEsclusi < vincoli.size()) {
            for (final Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator(); iterator.hasNext();) {
                // Catalogue keys with no PPE product parameters are skipped, so they can never be
                // excluded by attribute.
                final ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
                if (pp == null) {
                    continue;
                }
                // Catalogue code of the scanned product, taken from its key; this is the value
                // added to the exclusion set when a rule matches.
                final String codiceCatalogo = this.getCodiceCatalogoFromParametriProdotto(pp.getId());
                for (final Vincolo vincolo : vincoli) {
                    if (gv.isVEscl(vincolo)) {
                        final List<ItemVincolo> items = vincolo.getItems();
                        for (final ItemVincolo itemVincolo : items) {
                            final String attributo = itemVincolo.getAttributo();
                            final String valore = itemVincolo.getValore();
                            // Only attribute-based items are tested here; null or ISIN attributes
                            // were handled in the first pass.
                            if (attributo != null && !"ISIN".equalsIgnoreCase(attributo) && valore != null &&
                                    valore.trim().length() != 0) {
                                // A composite condition, marked by the CONGIUNZIONE token in the
                                // attribute or value, or by DISGIUNZIONE in the value, is parsed
                                // by lmcf into a map from attribute to allowed values. Only the
                                // current constraint is passed to lmcf, and the product is tested
                                // against that map.
                                if (attributo.contains(CONGIUNZIONE.getValue()) || valore.contains(CONGIUNZIONE.getValue()) ||
                                        valore.contains(DISGIUNZIONE.getValue())) {
                                    final Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
                                    vincoloConditions.add(vincolo);
                                    final Map<String, Set<String>> conditions = this.lmcf(attributo, vincoloConditions);
                                    if (this.isSelectable(pp, conditions)) {
                                        titoliDaEscludere.add(codiceCatalogo);
                                    }
                                } else {
                                    // Simple case: a single attribute/value pair is tested
                                    // directly on the product parameters.
                                    if (pp.isSelectable(attributo, valore)) {
                                        titoliDaEscludere.add(codiceCatalogo);
                                    }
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
     * The catalogue code is the internal code of the product key; the ISIN part is not used.
     */
    protected String getCodiceCatalogoFromParametriProdotto(final ParametriProdottoKey ppk) {
        return ppk.getCodiceInterno();
    }

    /**
     * Carica nel dominio della PPE i titoli del ptf in essere da mantenere.
     * @param richiesta
     * @param listaTitoliPPE
     * @throws eltavan.utility.RiskEngineException
     */
    @Override
    public void ldppe(final Richiesta51 richiesta, final List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {

        // Singletons used for the product parameters and the catalogue (suitability) parameters of
        // each held security.
        final GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        final GestoreSuitability gs = GestoreSuitability.getInstance();

        final PtfIsr ptfInEssere = richiesta.getPtfInEssere();

        final PtfIsr ptfInEssereDelta = richiesta.getPtfInEssereDelta();

        // Percentages below are computed against the original investable amount, not the current
        // one.
        final double importoInvestibile = richiesta.getImportoInvestibileOriginale();
        final Set<String> titoliInPtfInEssere = richiesta.getTitoliInPtfInEssere();

        // Each balance is cast to SaldoSuitability, so the existing portfolio must hold
        // SaldoSuitability objects or the cast fails.
        for (final Iterator<Saldo> iterator = ptfInEssere.getSaldi().iterator(); iterator.hasNext();) {
            final Saldo saldoObject = iterator.next();
            final SaldoSuitability saldo = (SaldoSuitability) saldoObject;

            //determinazione iot
            final int indiceOrizzonteTemporale = this.determinaIOT(richiesta, saldo);

            final String codiceCompleto = saldo.getCodiceCompleto();

            final String codiceCatalogo = saldo.getCodiceCatalogo();

            // Example: a minimum initial lot of 1000 with an original investable amount of 50000
            // gives 0.02.
            final double percMinAllocazione = this.calcolaPercMinimaAllocazioneOrig(richiesta, codiceCompleto);

            // These registrations happen before the delta lookup, so a held security enters the
            // code set and the value and balance maps even when it has no delta balance and is
            // later skipped.
            titoliInPtfInEssere.add(codiceCompleto);

            final double ctv = saldo.getCtv();

            richiesta.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
            richiesta.getSaldiInPtfInEssere().put(codiceCompleto, saldo);

            // The delta portfolio is searched by full code. A held security with no delta balance
            // is not kept and gets no bounds.
            final SaldoSuitability saldoDelta =
                    GestorePortafogli.saldoDaPtfPerCodiceCompleto(
                    codiceCompleto, ptfInEssereDelta.getSaldi());
            if (saldoDelta == null) {
                continue;
            }

            final ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
            // percMinMax stays 0 unless a branch below sets it. 0 means the security is not turned
            // into a kept TitoloPPE.
            double percMinMax = 0;
            final double ctvDelta = saldoDelta.getCtv();
            // A NaN delta value is treated specially: the catalogue flags decide whether the
            // security is excluded or kept at its current weight.
            if (Double.isNaN(ctvDelta)) {

                // The cast assumes the catalogue returns ParametriCatalogo9 objects for this
                // engine.
                final ParametriCatalogo9 pc = (ParametriCatalogo9) gs.getParametroCatalogo(codiceCatalogo);
                // A held code missing from the catalogue is reported with
                // TITOLO_NON_IN_CATALOGO_IN_PTF through the GestoreErrori9 instance.
                if (pc == null) {
                    ((GestoreErrori9) GestoreErroriAbstract.getInstance()).generaEccezione(GestoreErroriAbstract.TITOLO_NON_IN_CATALOGO_IN_PTF, codiceCompleto);
                }

                // With the critical-information check switched on, a blacklisted security is added
                // to the exclusions from the existing portfolio, and the illiquid/whitelist branch
                // is not tried.
                if (PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue() && pc.isBlackList()) {
                    richiesta.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCatalogo);
                } else if ((pp != null && pp.isIlliquido("ILLIQUIDO", "1")) || pc.isWhiteList()) {
                    richiesta.getCtvDeltaNaNilliqSet().add(codiceCompleto);
                    percMinMax = ctv / importoInvestibile;
                }
            } else {
                //ctvOld + ctvDelta <= 0 --> il titolo viene rimosso dal ptf
                if (ctv + ctvDelta <= 0) {
                    richiesta.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCatalogo);
                }
                // The security stays in the portfolio with value ctv + ctvDelta. Example: (10000 +
                // 5000) / 50000 gives a weight of 0.3.
                if ((ctv + ctvDelta) > 0) {
                    // Keeping a security that the request or strategy excludes is contradictory,
                    // so VINCOLO_INCOERENTE is raised.
                    if (richiesta.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)) {
                        GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                    }

                    percMinMax = (ctv + ctvDelta) / importoInvestibile;
                }
            }
            // This repeats the coherence check for any positive weight, which also covers the
            // NaN-delta branch where the check above is not reached.
            if (percMinMax > 0) {
                if (richiesta.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)) {
                    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                }
            }
            // Every balance that gets this far needs product parameters, including those with zero
            // weight; a missing entry is reported as TITOLO_NON_PRESENTE.
            if (pp == null) {
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
            } else {
                if (percMinMax > 0) {

                    // Occorre creare il titolo per l'isr del moke
                    final String codiceRischio = this.getIsin(pp);
                    // The seven-argument variant is used. When the ISIN of the product is not a
                    // risk instrument, the measures come from the request's getTitoloMoke code
                    // instead of the security itself.
                    final TitoloPPE titoloPPE = this.createTitoloPPE(richiesta,
                            saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp,
                            isStrumentoRischio(codiceRischio));
                    // isPresente guards all the registrations below, so a code already loaded is
                    // not added twice to the list or to the kept counters.
                    if (!this.isPresente(richiesta, codiceCompleto)) {
                        richiesta.getMantengoTitoliSet().add(codiceCompleto);
                        richiesta.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
                        //Inserito il codiceCatalogo in caricati perche' in questo
                        //modo non verrà ricaricato in mantengo
                        listaTitoliPPE.add(titoloPPE);
                        // The catalogue code, not the full code, is recorded as loaded, so later
                        // loaders that check by catalogue code see it as present.
                        richiesta.getTitoliCaricati().add(codiceCatalogo);

                        // The weight is handed to updMapVptfo with the full code; the reduction
                        // methods later read bounds for this code from getMvPtfO.
                        GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta, codiceCompleto, percMinMax);
                        //deve essere aggiornato anche il numero di prodotti in mantengo
                        richiesta.setNumProdottiInMantengo(richiesta.getNumProdottiInMantengo() + 1);

                        //devono essere anche aggiornati i prodotti da mantenere
                        richiesta.getListaTitoliInMantengo().add(titoloPPE);
                    }
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Lista titoli in mantengo: " + richiesta.getListaTitoliInMantengo().toString());
        }

    }

    /**
     * Builds a TitoloPPE9 with expected loss, one-year unexpected loss and CVaR. With a balance,
     * its ISR measures are computed with the request's parameters when not yet present. Without
     * one, a SaldoIsr with exposure 1 is built on the ISR security found by the ISIN of
     * codiceCompleto, using default parameters. A measure stays 0 when the engines return nothing.
     * The fourth constructor argument is fixed at 0, and initTitoloPPE is called before returning.
     */
    @Override
    public TitoloPPE createTitoloPPE(final Richiesta51 richiesta, final SaldoSuitability saldo,
            final int indiceOrizzonteTemporale, final String codiceCompleto,
            final double percMinAllocazione, final ParametriProdotto pp) {

        double cVar = 0;
        double expectedLoss = 0;
        double unexpectedLoss = 0;

        if (saldo != null) {
            // A null request skips the calculation; the balance is then used only if it already
            // carries ISR measures.
            if (richiesta != null && saldo.getMisureIsrSaldo() == null) {
                saldo.calcolaMisureIsr(richiesta.getParametriCalcolo());
            }
            if (saldo.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
            }
        } else {
            final SaldoIsr saldoIsr = new SaldoIsr();
            saldoIsr.setValoreEsp(1d);
            saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
            saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
            if (saldoIsr.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
            }
        }

        final Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
        if (titolo != null) {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            // The CVarp measure is divided by 100; for example 12.5 becomes 0.125.
            cVar = titolo.getMisure().getCVarp() / 100d;
        }

        final TitoloPPE titoloPPE = new TitoloPPE9(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, pp);
        titoloPPE.initTitoloPPE();

        return titoloPPE;
    }

    protected int determinaIOT(final Richiesta51 richiesta, final SaldoSuitability saldo) {
        // Delegates with the balance's full code, start date and illiquidity flag, so held
        // securities get a residual time that depends on their own data.
        return this.determinaIOT(richiesta, saldo.getCodiceCompleto(), saldo.getDataInizio(), saldo.getIlliquido());
    }

    /**
     * A temporary SaldoSuitability carries the code, start date and illiquid flag so
     * calcolaTempoResiduo can be reused for codes without a real balance. The residual time is
     * mapped to a horizon index over the sorted bucket maxima. Both values are stored in the
     * request under the code, and the code is added to the liquidity sets from that index down to
     * 0. Loaders of new securities call this with dataInizio 0 and illiquido null.
     */
    protected int determinaIOT(final Richiesta51 richiesta, final String codiceTitolo, final Integer dataInizio, final Integer illiquido) {

        final SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codiceTitolo);
        saldo.setDataInizio(dataInizio);
        saldo.setIlliquido(illiquido);
        // The residual time depends on the MiFID service of the request; the last two arguments
        // are passed as 0 and null.
        final double tr = GestoreSuitability.getInstance().calcolaTempoResiduo(saldo, richiesta.getParametriMifid().getServizio(), 0, null);
        richiesta.getTrLiqTitoliMap().put(codiceTitolo, tr);

        // Bucket maxima are recomputed on each call, sorted ascending, so the index always refers
        // to the sorted order.
        final double OT[] = this.determinaOT(richiesta);

        final int iot = this.determinaIOT(tr, OT);

        this.updateTitoliLiq(richiesta, codiceTitolo, iot);

        richiesta.getIotLiqTitoliMap().put(codiceTitolo, iot);

        return iot;
    }

    /**
     * Minimum allocation as a fraction of the original investable amount. Example: a lot of 2500
     * and an amount of 100000 give 0.025. With an amount of 0, double division yields infinity, or
     * NaN when the lot is 0 too.
     */
    protected double calcolaPercMinimaAllocazioneOrig(final Richiesta51 richiesta, final String codiceCompleto) {

        final double lottoMinimoIniziale = this.llminI(codiceCompleto);
        final double importoInvestibileOriginale = richiesta.getImportoInvestibileOriginale();
        return lottoMinimoIniziale / importoInvestibileOriginale;
    }

    /**
     * Carica i titoli indicati nei vincoli della richiesta.
     * @param richiesta
     * @param listaTitoli
     */
    @Override
    public void ldpvr(final Richiesta51 richiesta, final List<? extends TitoloType> listaTitoli) throws RiskEngineException {
        // The list is cast without a check, so the caller must pass TitoloPPE elements.
        final List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;

        // Inserisco i titoli nella lista anche in base a quello espresso nei vincoli
        // della richiesta
        final List<Vincolo> listaVincoli = richiesta.getVincoli();
        Vincolo vincolo;
        for (final ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
                vincoliIterator.hasNext();) {
            vincolo = vincoliIterator.next();
            final List<ItemVincolo> items = vincolo.getItems();
            for (final ItemVincolo itemVincolo : items) {
                final String attributo = itemVincolo.getAttributo();
                final String valore = itemVincolo.getValore();
                // true marks these as request items, so only items that name a security by code
                // load anything; attribute items of request constraints are ignored by the loader.
                this.caricaTitoliDaAttributoValore(richiesta, listaTitoliPPE, attributo, valore, true);
            }
        }
    }

    /**
     * Carica i titoli individuati dalla coppia attributo/valore. Per i vincoli della richiesta sono caricati
     * solo i titoli indicati per codice.
     * @param richiesta
     * @param listaTitoliPPE
     * @param attributo
     * @param valore
     * @param vincoloRichiesta
     */
    protected void caricaTitoliDaAttributoValore(final Richiesta51 richiesta, final List<TitoloPPE> listaTitoliPPE, final String attributo,
            final String valore, final boolean vincoloRichiesta) {

        // Two branches. An item with no, blank or ISIN attribute names one security by its value.
        // Any other attribute selects every catalogue product matching the pair, and only for
        // strategy items. The ISIN comparison here is case-sensitive.
        if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) &&
                (valore != null && valore.trim().length() != 0)) {
            final ParametriProdotto pp = this.getParametriProdottoFromValore(valore);
            if (pp != null) {
                // Securities without an asset-allocation mapping, or whose weights are all zero,
                // are skipped, since they cannot contribute to the allocation.
                final AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                if (aa == null) {
                    return;
                }
                final double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                if (this.areAllElementsZeroEqual(pesiTitolo)) {
                    return;
                }
                // A SaldoSuitability is used only to turn the item value into the full code
                // format.
                final SaldoSuitability s = new SaldoSuitability();
                s.setCodice(valore);
                final String codiceCompleto = s.getCodiceCompleto();
                // For strategy items, a held security in the NaN-illiquid set gets its bounds
                // updated by updMapVptfo before the exclusion check below, so this runs even if
                // the security is then skipped.
                if (!vincoloRichiesta && richiesta.getCtvDeltaNaNilliqSet().contains(codiceCompleto)) {
                    GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta, codiceCompleto);
                }
                final String codiceCatalogo = this.getCodiceCatalogo(valore);

                //Controlla i vincoli di esclusione
                if (richiesta.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCatalogo) ||
                        richiesta.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)) {
                    return; // ignora perché titolo da escludere
                }
                final String codiceRischio = this.getIsin(pp);
                // Only risk instruments are loaded in this branch; any other code is silently
                // dropped.
                if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
                    final int iot = this.determinaIOT(richiesta, codiceCompleto, 0, null);

                    // The minimum allocation uses the original investable amount here, while the
                    // attribute branch uses calcolaPercMinimaAllocazioneDelta.
                    final double percMinAllocazione = this.calcolaPercMinimaAllocazioneOrig(richiesta, codiceCompleto);

                    // Request and balance are passed as null, so the measures come from a SaldoIsr
                    // with exposure 1 built on the ISIN of the full code.
                    final TitoloPPE titoloPPE = this.createTitoloPPE(null, null, iot, codiceCompleto,
                            percMinAllocazione, pp);
                    // initTitoloPPE(richiesta) runs after the no-argument initTitoloPPE call
                    // inside createTitoloPPE.
                    titoloPPE.initTitoloPPE(richiesta);
                    titoloPPE.getId();
                    // Presence is checked here by catalogue code and the catalogue code is
                    // recorded as loaded.
                    if (!this.isPresente(richiesta, codiceCatalogo)) {
                        listaTitoliPPE.add(titoloPPE);
                        richiesta.getTitoliCaricati().add(codiceCatalogo);
                    }

                }
            }
        } else {
            // A blank value loads nothing, whatever the attribute.
            if (valore == null || valore.trim().length() == 0) {
                return;
            }

            // Request constraints never expand an attribute into catalogue products; only strategy
            // lists and the preferential domain do.
            if (vincoloRichiesta) {
                return;
            }
            //Occorre prendere tutti titoli che hanno tra i propri attributi attributo valore
            Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
            // The whole product catalogue is scanned, and each product is kept only if its PPE
            // parameters exist and match the attribute/value pair.
            prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
            for (final Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator(); iter1.hasNext();) {
                final ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
                if (pp != null &&
                        attributo != null && attributo.trim().length() != 0 &&
                        valore != null && valore.trim().length() != 0 &&  //condizione sempre vera
                        pp.isSelectable(attributo, valore)) {

                    // The full code is built from the product key, with the internal code, the
                    // ISIN and three empty fields.
                    final String codiceCompleto = this.getCodiceProdottoFromParametri(pp);
                    if (codiceCompleto == null) {
                        continue;
                    }
                    // The one-argument getAATitolo is used here, unlike the code branch above,
                    // which passes false as a second argument.
                    final AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura());
                    if (aa == null) {
                        continue;
                    }
                    final double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                    if (this.areAllElementsZeroEqual(pesiTitolo)) {
                        continue;
                    }
                    final String codiceCatalogo = this.getCodiceCatalogo(codiceCompleto);

                    if (richiesta.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCatalogo) ||
                            richiesta.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCatalogo)) {
                        continue; // ignora perché titolo da escludere
                    }
                    final int iot = this.determinaIOT(richiesta, codiceCompleto, 0, null);
                    // Minimum allocation here comes from the delta variant rather than from
                    // calcolaPercMinimaAllocazioneOrig.
                    final double percMinAllocazione = this.calcolaPercMinimaAllocazioneDelta(richiesta, codiceCompleto);
                    final String codiceRischio = this.getIsin(pp);
                    // The risk-instrument test goes through the shared GestoreTitoliAbstract
                    // instance cast to GestoreTitoli9, so that instance must be of this class.
                    if (((GestoreTitoli9) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
                        final TitoloPPE titoloPPE = this.createTitoloPPE(null, null, iot, codiceCompleto,
                                percMinAllocazione, pp);

                        titoloPPE.initTitoloPPE(richiesta);
                        titoloPPE.getId();

                        // In this branch presence is checked by full code, and the security's own
                        // code is recorded as loaded.
                        if (!this.isPresente(richiesta, codiceCompleto)) {
                            listaTitoliPPE.add(titoloPPE);
                            richiesta.getTitoliCaricati().add(titoloPPE.getCodice());
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getCodiceProdottoFromParametri(final ParametriProdotto pp) {
        // The full code is derived from the product key alone; see
        // getCodiceCompletoFromParametriProdotto.
        return this.getCodiceCompletoFromParametriProdotto(pp.getId());
    }

    protected String getCodiceCompletoFromParametriProdotto(final ParametriProdottoKey ppk) {
        // Five fields joined by four SEPARATORE_TITOLI tokens: internal code, ISIN, then three
        // empty fields. For internal code A and ISIN B the result is A, separator, B, separator,
        // separator, separator.
        return ppk.getCodiceInterno() + SEPARATORE_TITOLI.getValue() +
                ppk.getCodiceIsin() + SEPARATORE_TITOLI.getValue() + "" +
                SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue() + "";
    }

    @Override
    public ParametriProdotto getParametriProdottoFromValore(final String codiceCompleto) {
        final GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        // Despite its name the argument is a full code; the key is built from it and then used to
        // fetch the PPE product parameters, which may be null.
        final ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
        return gpPPE.getParametriProdotto(ppk);
    }

    /**
     * Carica i titoli delle liste associate ai vincoli della strategia.
     * @param richiesta
     * @param parametriPPE
     * @param listaTitoliPPE
     * @throws eltavan.utility.RiskEngineException
     */
    @Override
    public void ldpvs(final Richiesta51 richiesta, final ParametriSessionePicking parametriPPE, final List<TitoloPPE> listaTitoliPPE)
            throws RiskEngineException {
        final Strategia strategia = richiesta.getStrategiaEffettiva();

        List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
        listaVincoliStrategia = strategia.getVincoli();

        // A strategy without constraints loads nothing. Each constraint names a security list in
        // the PPE parameters of the request's bank network, and a missing list is skipped.
        if (listaVincoliStrategia != null) {
            for (final ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator(); listaVincoliStrategiaIterator.hasNext();) {
                final VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
                final String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
                final ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta.getParametriPicking().getBancaRete())
                        .getListaTitoli(codiceListaTitoli);
                if (listaTitoliStrategia != null) {
                    final List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
                    for (final ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator(); listIteratorlistaStrategiaItem.
                            hasNext();) {
                        final ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                        final String attributo = listaItem.getAttributo();
                        final String valore = listaItem.getValore();
                        // false marks these as strategy items, so both code items and attribute
                        // items are loaded, and the NaN-illiquid bounds update can apply.
                        this.caricaTitoliDaAttributoValore(richiesta, listaTitoliPPE, attributo, valore, false);
                    }
                }
            }
        }
    }

    /**
     * Keeps securities whose catalogue parameters pass the complexity check. A failing security
     * stays only if it already has bounds in getMvPtfO, that is if it is held. Unless it is cash,
     * its bounds are then capped at the current weight by fissaTitoloInMantengoEsatto. Other
     * failing securities are dropped. The result is a new list and the input is left as it is.
     */
    public List<? extends TitoloType> riduciDominioPerEspCon(final Richiesta51 richiesta, final List<? extends TitoloType> listaTitoli) {
        final List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        for (final TitoloType titolo : listaTitoli) {
            final ParametriCatalogoSuitabilityI pc = GestoreSuitability.getInstance().getParametroCatalogo(this.getCodiceCatalogo(titolo.getCodice()));
            final boolean complessitaCompatibile = new CheckComplessitaPicking9().isComplessitaOK(richiesta, pc);
            if (complessitaCompatibile) {
                nuovaListaTitoli.add((TitoloPPE) titolo);
            } else {
                if (richiesta.getMvPtfO().containsKey(titolo.getCodice())) {
                    nuovaListaTitoli.add((TitoloPPE) titolo);
                    // Cash keeps its original bounds, while other held securities can no longer be
                    // bought beyond their current weight.
                    if (!this.isLiquidita(titolo.getCodice()))
                    {
                        this.fissaTitoloInMantengoEsatto(richiesta, titolo);
                    }
                }
            }
        }
        return nuovaListaTitoli;
    }

    public boolean isLiquidita(final String codice) {
        // An unknown product counts as not cash; the type comparison ignores case.
        final ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
        if (pp == null) {
            return false;
        }
        return "LIQUIDITA".equalsIgnoreCase(pp.getTipo());
    }

    /**
     * Same keep-or-fix pattern as riduciDominioPerEspCon, with the test being whether the
     * catalogue code is compatible as an insurance product given the client's insurance
     * experience.
     */
    public List<? extends TitoloType> riduciDominioProdottiFinanziarioAssicurativi(final Richiesta51 richiesta,
            final List<? extends TitoloType> listaTitoli) {
        final List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        for (final TitoloType titolo : listaTitoli) {
            if (ControlloComplessitaConoscenza9.isCompatibileComeAssicurativo(this.getCodiceCatalogo(titolo.getCodice()),
                    richiesta.getParametriMifid().getEspAssicurativi())) {
                nuovaListaTitoli.add((TitoloPPE) titolo);
            } else {
                if (richiesta.getMvPtfO().containsKey(titolo.getCodice())) {
                    nuovaListaTitoli.add((TitoloPPE) titolo);
                    if (!this.isLiquidita(titolo.getCodice())) {
                        this.fissaTitoloInMantengoEsatto(richiesta, titolo);
                    }
                }
            }
        }
        return nuovaListaTitoli;
    }

    /**
     * Each getMvPtfO entry is a [min, max] pair of weights, changed in place. The new max is the
     * lower of the current weight and the old max; the new min is the lower of the new max and the
     * old min. Example: value 10000 over 50000 gives 0.2; old [0.1, 0.3] becomes [0.1, 0.2], and
     * old [0.25, 0.3] becomes [0.2, 0.2]. The code must have a stored value, because the Double is
     * unboxed.
     */
    public void fissaTitoloInMantengoEsatto(final Richiesta51 richiesta, final TitoloType titolo) {
        final Double ctvOld = richiesta.getCtvTitoliInPtfInEssere().get(titolo.getCodice());
        final double maxOld = richiesta.getMvPtfO().get(titolo.getCodice())[1];
        final double minOld = richiesta.getMvPtfO().get(titolo.getCodice())[0];

        final double maxNew = Math.min(ctvOld / richiesta.getImportoInvestibileOriginale(), maxOld);
        final double minNew = Math.min(maxNew, minOld);
        richiesta.getMvPtfO().get(titolo.getCodice())[1] = maxNew;
        richiesta.getMvPtfO().get(titolo.getCodice())[0] = minNew;

    }

    /**
     * For algorithms other than core satellite with a model portfolio, caps the domain near
     * MAX_NUM_PRODOTTI. It takes the top pure securities of each asset class in proportion to the
     * model weights, then non-pure ones ranked by tevFull, then the kept securities. It then tops
     * up filter components and non-filter constraints with their best-adherence securities. The
     * pre-split lists come from the request.
     */
    @Override
    public List<? extends TitoloType> etap(final Richiesta51 richiesta, final List<? extends TitoloType> listaTitoli) throws RiskEngineException {
        final int MAX_NUM_PRODOTTI = PPEVariablesI.MAX_NUM_PRODOTTI_PER_RIDUZIONE_DOMINIO.intValue();

        if (!richiesta.getStrategiaEffettiva().getAlgoritmoPPE().equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue())) {
            // No model portfolio, or a list already within the limit, leaves the domain unchanged.
            if (richiesta.getPtfModello() == null || listaTitoli.size() <= MAX_NUM_PRODOTTI) {
                return (listaTitoli);
            } else {
                final double PERC_BILANCIATI = PPEVariablesI.PERC_BILANCIATI_PER_RIDUZIONE_DOMINIO.doubleValue();
                final List<TitoloPPE> listaTitoliNonPuri = richiesta.getListaTitoliNonPuri();
                final List<TitoloPPE> listaTitoliPuriSignificativi = richiesta.getListaTitoliPuriSignificativi();
                //titoli puri divisi per AC
                final List<List<TitoloPPE>> listaTitoliPuriSignificativiPerAC = richiesta.getListaTitoliPuriSignificativiPerAC();
                if (logger.isDebugEnabled()) {
                    logger.debug("Lista dei titoli non puri: " + listaTitoliNonPuri.toString());
                    logger.debug("Lista dei titoli puri significativi: " + listaTitoliPuriSignificativi.toString());
                    logger.
                            debug("Lista dei titoli puri ordinati per AC: " + listaTitoliPuriSignificativiPerAC.toString());
                }
                final List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();

                final AssetAllocation assetAllocationPtfModello =
                        GestorePortafogliModelloAssetClassAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta.getPtfModello());

                final double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
                // Slots left for pure securities once balanced ones get up to PERC_BILANCIATI of
                // the limit. Example: limit 30, share 0.4 and 20 non-pure give min(12, 20) = 12,
                // so 18 pure slots. With 5 non-pure the result is 25.
                final int maxNumTitoliPuri =
                        (int) Math.round(MAX_NUM_PRODOTTI - Math.min(MAX_NUM_PRODOTTI * PERC_BILANCIATI, listaTitoliNonPuri.size())); //numero di prodotti
                //puri da prendere
                for (int i = 0; i < listaTitoliPuriSignificativiPerAC.size(); i++) {
                    final List<TitoloPPE> listaAC = listaTitoliPuriSignificativiPerAC.get(i);
                    //ordino la lista per priorità commerciale decrescente
                    Collections.sort(listaAC, new Comparator<TitoloPPE>() {
                        public int compare(final TitoloPPE o1, final TitoloPPE o2) {
                            return -Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale());
                        }
                    });
                    // Example: weight 0.25 and 18 pure slots give round(4.5) = 5, capped at the
                    // class list size. A weight of 0 adds nothing from that class.
                    final int toIndex = (int) Math.min(listaAC.size(), Math.round(pesiPtfModello[i] * maxNumTitoliPuri));
                    if (logger.isDebugEnabled()) {
                        String titoliPuriAggiunti = "";
                        final List<TitoloPPE> lista = listaAC.subList(0, toIndex);
                        if (lista != null) {
                            for (final TitoloPPE titoloPPE : lista) {
                                titoliPuriAggiunti = titoliPuriAggiunti + titoloPPE.getCodice() + " ";
                            }
                        }
                        logger.debug("Titoli puri aggiunti: " + titoliPuriAggiunti);
                    }
                    nuovaListaTitoli.addAll(listaAC.subList(0, toIndex));
                }
                //se la lista è inferiore al massimo, si aggiungano i prodotti non puri migliori in base
                //alla distanza dalla AA target.
                if (nuovaListaTitoli.size() < MAX_NUM_PRODOTTI && listaTitoliNonPuri.size() > (MAX_NUM_PRODOTTI - nuovaListaTitoli.size())) {
                    for (final TitoloPPE titoloNonPuro : listaTitoliNonPuri) {
                        final ParametriProdotto pp = this.getParametriProdottoFromValore(titoloNonPuro.getCodice());

                        // The first configured scenario count is parsed. If it is not a number,
                        // numScenari stays null and is passed on as such.
                        final List<String> scenari = PAAEngineVariablesI.numScenariPerStepsUryasev.getVectorValues();

                        Integer numScenari = null;
                        try {
                            //il primo valore è usato come numero di scenari
                            numScenari = Integer.parseInt(scenari.get(0));
                        } catch (final NumberFormatException e) {
                            NullLogger.getLogger("").debug(e);
                        }

                        // tevFull measures the distance of the product's allocation from the model
                        // portfolio allocation; a lower value ranks earlier.
                        double tevFull = GestoreAderenza.getInstance().getTevFull(pp, assetAllocationPtfModello, numScenari);
                        if (Double.isNaN(tevFull)) {
                            tevFull = Double.MAX_VALUE;
                            //lo si metta in fondo all'elenco
                        }
                        titoloNonPuro.setTevFull(tevFull);
                    }

                    //si ordina per priorità commerciale
                    Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {
                        public int compare(final TitoloPPE o1, final TitoloPPE o2) {
                            return -Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale());
                        }
                    });
                    //si ordina per tevFull
                    //a parità di tevFull resta l'ordine per priorità commerciale
                    Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {
                        public int compare(final TitoloPPE o1, final TitoloPPE o2) {
                            return Double.compare(o1.getTevFull(), o2.getTevFull());
                        }
                    });
                    //prendo tanti prodotti quanti mi permette di portare alla dimensione specificata
                    if (logger.isDebugEnabled()) {
                        String titoliNonPuriAggiunti = "";
                        final List<TitoloPPE> lista = listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size());
                        if (lista != null) {
                            for (final TitoloPPE titoloPPE : lista) {
                                titoliNonPuriAggiunti = titoliNonPuriAggiunti + titoloPPE.getCodice() + " ";
                            }
                        }
                        logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
                    }
                    // The condition above ensures the non-pure list is longer than the free slot
                    // count, so the subList bounds are valid.
                    nuovaListaTitoli.addAll(listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size()));
                } else {
                    // Reached when the limit is already met or all non-pure securities fit. Then
                    // they are all added, but only if the significant pure list is shorter than
                    // the limit. Example: with 30 already chosen, 12 significant pure and a limit
                    // of 30, all non-pure are still added.
                    if (listaTitoliPuriSignificativi.size() < MAX_NUM_PRODOTTI) {
                        //non occorre calcolare la distanza da AA: si prendano tutti i prodotti.
                        if (logger.isDebugEnabled()) {
                            String titoliNonPuriAggiunti = "";
                            if (listaTitoliNonPuri != null) {
                                for (final TitoloPPE titoloPPE : listaTitoliNonPuri) {
                                    titoliNonPuriAggiunti = titoliNonPuriAggiunti + titoloPPE.getCodice() + " ";
                                }
                            }
                            logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
                        }
                        nuovaListaTitoli.addAll(listaTitoliNonPuri);
                    }
                }

                //si aggiungono i prodotti in mantengo
                if (richiesta.getListaTitoliInMantengo() != null && richiesta.getListaTitoliInMantengo().size() > 0) {
                    if (logger.isDebugEnabled()) {
                        String titoliInMantengoAggiunti = "";
                        if (listaTitoliNonPuri != null) {
                            for (final TitoloPPE titoloPPE : richiesta.getListaTitoliInMantengo()) {
                                titoliInMantengoAggiunti = titoliInMantengoAggiunti + titoloPPE.getCodice() + " ";
                            }
                        }
                        logger.debug("Titoli in mantengo aggiunti: " + titoliInMantengoAggiunti);
                    }
                    nuovaListaTitoli.addAll(richiesta.getListaTitoliInMantengo());
                }

                //controllo presenza componente vincolo filtro: per ogni componente di vincolo filtro
                //si prendano almeno i prodotti richiesti dal minimo del vincolo.
                //Tali prodotti saranno presi tra quelli con aderenza migliore.
                final Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin =
                        richiesta.getMappaTitoliPerComponenteVincoloFiltroNonPerIsin();
                final Set<Map<String, Set<String>>> keySet1 = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.keySet();
                // For each filter component, contatore counts its securities already chosen.
                // Counting stops once it passes the configured minimum, so only whether the
                // minimum is reached matters.
                for (final Map<String, Set<String>> conditions : keySet1) {
                    final List<TitoloPPE> listaTitoliConditions = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.get(conditions);
                    int contatore = 0;
                    for (final TitoloPPE titoloPPE : listaTitoliConditions) {
                        if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                            break;
                        }
                        if (nuovaListaTitoli.contains(titoloPPE)) {
                            contatore++;
                        }
                    }

                    // Adherence is computed against the model portfolio for every security of the
                    // component, then the component's list in the request is sorted best first.
                    if (contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                        // calcolo aderenza di tutti i prodotti nella listaTitoliConditions
                        for (final TitoloPPE titoloConditions : listaTitoliConditions) {
                            final ParametriProdotto pp = this.getParametriProdottoFromValore(titoloConditions.getCodice());
                            final AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);

                            final double aderenza =
                                    GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta, aa, assetAllocationPtfModello);
                            titoloConditions.setAderenza(aderenza);
                        }

                        //si ordina per aderenza
                        Collections.sort(listaTitoliConditions, new Comparator<TitoloPPE>() {
                            public int compare(final TitoloPPE o1, final TitoloPPE o2) {
                                return -Double.compare(o1.getAderenza(), o2.getAderenza());
                            }
                        });
                        //numero di titoli da aggiungere in base al minimo del vincolo
                        final double minDaVincolo = richiesta.getMappaComponentiVincoloFiltroNonPerIsin().get(conditions).getMin();
                        // Example: a constraint minimum of 0.1 and a limit of 30 require
                        // round(3.0) = 3 securities; with 1 already chosen, 2 more are added,
                        // skipping those already in the list.
                        final int numTitoliDaAggiungere = (int) Math.max(0, (Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore));

                        if (numTitoliDaAggiungere > 0) {
                            String titoliAggiuntiPerPresenzaComponenteVincoloFiltro = "";
                            int numTitoliAggiunti = 0;
                            //aggiungo quelli con migliore aderenza.
                            for (int i = 0; i < listaTitoliConditions.size() && numTitoliAggiunti < numTitoliDaAggiungere; i++) {
                                final TitoloPPE titoloPPE = listaTitoliConditions.get(i);
                                if (!nuovaListaTitoli.contains(titoloPPE)) {
                                    titoliAggiuntiPerPresenzaComponenteVincoloFiltro =
                                            titoliAggiuntiPerPresenzaComponenteVincoloFiltro + titoloPPE.getCodice() + " ";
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

                //controllo presenza componente vincolo filtro per codice: per ogni codice
                //si prendano almeno i prodotti richiesti dal minimo del vincolo.
                //Tali prodotti saranno presi tra quelli con aderenza migliore.
                final Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin =
                        richiesta.getMappaTitoliPerComponenteVincoloFiltroPerIsin();
                final Set<String> keySet2 = mappaTitoliPerComponenteVincoloFiltroPerIsin.keySet();
                // Same top-up as above, for filter components keyed by code; the same
                // MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO threshold applies.
                for (final String key : keySet2) {
                    final List<TitoloPPE> listaTitoliKey = mappaTitoliPerComponenteVincoloFiltroPerIsin.get(key);
                    int contatore = 0;
                    for (final TitoloPPE titoloPPE : listaTitoliKey) {
                        if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                            break;
                        }
                        if (nuovaListaTitoli.contains(titoloPPE)) {
                            contatore++;
                        }
                    }

                    if (contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                        // calcolo aderenza di tutti i prodotti nella listaTitoliKey
                        for (final TitoloPPE titoloKey : listaTitoliKey) {
                            final ParametriProdotto pp = this.getParametriProdottoFromValore(titoloKey.getCodice());
                            final AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);

                            final double aderenza =
                                    GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta, aa, assetAllocationPtfModello);
                            titoloKey.setAderenza(aderenza);
                        }

                        //si ordina per aderenza
                        Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {
                            public int compare(final TitoloPPE o1, final TitoloPPE o2) {
                                return -Double.compare(o1.getAderenza(), o2.getAderenza());
                            }
                        });
                        //numero di titoli da aggiungere in base al minimo del vincolo
                        final double minDaVincolo = richiesta.getMappaComponentiVincoloFiltroPerIsin().get(key).getMin();
                        final int numTitoliDaAggiungere = (int) Math.max(0, (Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore));

                        if (numTitoliDaAggiungere > 0) {
                            String titoliAggiuntiPerPresenzaComponenteVincoloFiltro = "";
                            int numTitoliAggiunti = 0;
                            //aggiungo quelli con migliore aderenza.
                            for (int i = 0; i < listaTitoliKey.size() && numTitoliAggiunti < numTitoliDaAggiungere; i++) {
                                final TitoloPPE titoloPPE = listaTitoliKey.get(i);
                                if (!nuovaListaTitoli.contains(titoloPPE)) {
                                    titoliAggiuntiPerPresenzaComponenteVincoloFiltro =
                                            titoliAggiuntiPerPresenzaComponenteVincoloFiltro + titoloPPE.getCodice() + " ";
                                    nuovaListaTitoli.add(titoloPPE);
                                    numTitoliAggiunti++;
                                }
                            }

                            if (logger.isDebugEnabled()) {
                                logger.
                                        debug("Titoli aggiunti per presenza componente vincolo filtro per codice: " + titoliAggiuntiPerPresenzaComponenteVincoloFiltro);
                            }
                        }
                    }
                }

                //controllo presenza vincolo non filtro per codice: per ogni vincolo
                //si prendano almeno i prodotti richiesti dal minimo del vincolo.
                //Tali prodotti saranno presi tra quelli con aderenza migliore.
                final Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin = richiesta.getTitoliPerVincoloNonFiltroPerIsin();
                final Set<Vincolo> keySet3 = titoliPerVincoloNonFiltroPerIsin.keySet();
                // Non-filter constraints by code. Adherence sorting depends on the count
                // threshold, but the number to add is computed for every constraint. When the
                // count is above the threshold, the list is used in its existing order.
                for (final Vincolo key : keySet3) {
                    final List<TitoloPPE> listaTitoliKey = titoliPerVincoloNonFiltroPerIsin.get(key);
                    int contatore = 0;
                    for (final TitoloPPE titoloPPE : listaTitoliKey) {
                        if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue()) {
                            break;
                        }
                        if (nuovaListaTitoli.contains(titoloPPE)) {
                            contatore++;
                        }
                    }

                    if (contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue())
                    {
                        // calcolo aderenza di tutti i prodotti nella listaTitoliKey
                        for (final TitoloPPE titoloKey : listaTitoliKey) {
                            final ParametriProdotto pp = this.getParametriProdottoFromValore(titoloKey.getCodice());
                            final AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);

                            final double aderenza =
                                    GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta, aa, assetAllocationPtfModello);
                            titoloKey.setAderenza(aderenza);
                        }

                        //si ordina per aderenza
                        Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {
                            public int compare(final TitoloPPE o1, final TitoloPPE o2) {
                                return -Double.compare(o1.getAderenza(), o2.getAderenza());
                            }
                        });
                    }
                    //numero di titoli da aggiungere in base al minimo del vincolo
                    double minDaVincolo = key.getMin();
                    final String unita = key.getUnita();
                    // Keys are cast to VincoloEsteso, so every key in this map must be one.
                    final String tipo = ((VincoloEsteso) key).getTipo();
                    final double importoInvestibile = richiesta.getParametriPicking().getImportoInvestibile();
                    // For NEW constraints, a EURO minimum becomes a fraction of the investable
                    // amount; other units are taken as already a fraction. Example: 8000 EURO over
                    // 100000 gives 0.08.
                    if ("NEW".equalsIgnoreCase(tipo)) //NUOVO IMPIEGO
                    {
                        minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo / importoInvestibile : minDaVincolo;
                    } else {
                        // Otherwise the minimum refers to the part of the amount not already kept.
                        // Example: investable 100000 and kept 60000 give a delta of 40000. A
                        // minimum of 0.2 becomes 0.2 × 0.4 = 0.08, and 8000 EURO becomes 0.2.
                        final double componenteDelta = importoInvestibile - richiesta.getCtvMantengo();
                        // A delta of zero or less leaves nothing to place, so an error is raised
                        // through generaEccezione before any division by it.
                        if (componenteDelta <= 0) {
                            GestoreErroriAbstract.getInstance().generaEccezione("00");
                        }
                        minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo / componenteDelta : minDaVincolo * (componenteDelta / importoInvestibile);
                    }
                    // Example: 0.08 × 30 = 2.4 rounds to 2; minus the securities already counted,
                    // never below 0.
                    final int numTitoliDaAggiungere = (int) Math.max(0, (Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore));

                    if (numTitoliDaAggiungere > 0) {
                        String titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin = "";
                        int numTitoliAggiunti = 0;
                        //aggiungo quelli con migliore aderenza.
                        for (int i = 0; i < listaTitoliKey.size() && numTitoliAggiunti < numTitoliDaAggiungere; i++) {
                            final TitoloPPE titoloPPE = listaTitoliKey.get(i);
                            if (!nuovaListaTitoli.contains(titoloPPE)) {
                                titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin =
                                        titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin + titoloPPE.getCodice() + " ";
                                nuovaListaTitoli.add(titoloPPE);
                                numTitoliAggiunti++;
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.
                                    debug("Titoli aggiunti per presenza vincolo non filtro per codice: " + titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin);
                        }
                    }
                }

                return nuovaListaTitoli;
            }
        } else //algoritmo core satellite
        {
            return (listaTitoli);
        }
    }

    @Override
    public void llt(final Richiesta51 richiesta, final List<? extends TitoloType> listaTitoli) throws RiskEngineException {
    }

    @Override
    public boolean isStrumentoRischio(final String codiceAdeguatezza) {
        // Delegates the test to the GestoreTitoli singleton.
        return GestoreTitoli.getInstance().isStrumentoRischio(codiceAdeguatezza);
    }

    @Override
    public void ldp(final Richiesta51 richiesta, final ParametriSessionePicking parametriPPE, final List<TitoloPPE> listaTitoliPPE) {
        // Loads the strategy's preferential domain list as strategy items, so attribute items
        // expand over the catalogue. A missing list or list code loads nothing, as does a code not
        // found in the PPE parameters of the bank network.
        final Strategia strategia = richiesta.getStrategiaEffettiva();

        final ListaTitoli list = strategia.getDominioPreferenziale();
        if (list == null || list.getCodiceListaTitoli() == null) {
            return;
        }
        final ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta.getParametriPicking().getBancaRete()).getListaTitoli(
                list.getCodiceListaTitoli());
        if (listaTitoliStrategia != null) {
            final List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
            for (final ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator(); listIteratorlistaStrategiaItem.
                    hasNext();) {
                final ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                final String attributo = listaItem.getAttributo();
                final String valore = listaItem.getValore();
                this.caricaTitoliDaAttributoValore(richiesta, listaTitoliPPE, attributo, valore, false);
            }
        }
    }

    @Override
    public void etlmigecl(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etcnc(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etdtpz(final List<? extends TitoloType> listaTitoli) {
        // An element is removed while the list is being walked whenever it still has a duplicate.
        // With copies A, A, A, the first sees 3 matches and is removed, the second sees 2 and is
        // removed, and the third sees only itself and stays. So the last copy survives. Every
        // element must be a TitoloPPE9.
        for (final ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator(); listTitoloIterator.hasNext();) {
            final TitoloPPE9 titoloPPE = (TitoloPPE9) listTitoloIterator.next();
            if (this.contieneTitoloDuplicato(titoloPPE, listaTitoli)) {
                listTitoloIterator.remove();
            }
        }
    }

    /**
     * Counts elements that match the given security, stopping at 2. An element matches when its
     * key ISIN equals the given code and that code is not marked, or when its own code equals the
     * given code and is not marked. The given security is in the list, so its own match adds 1; a
     * count of 2 means one other copy. Codes ending with VALORE_MARCATURA are never counted as
     * equal codes.
     */
    private boolean contieneTitoloDuplicato(final TitoloPPE9 titoloPPE, final List<? extends TitoloType> listTitolo) {
        final ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        int numeroCopie = 0;
        while (listTitoloIterator.hasNext() && numeroCopie < 2) {
            final TitoloPPE9 titoloPPECorrente = (TitoloPPE9) listTitoloIterator.next();
            if ((titoloPPE.getCodice() != null && titoloPPECorrente.getCodice().trim().length() != 0 &&
                    titoloPPE.getCodice().trim().length() != 0 &&
                    titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) &&
                    !titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue())) ||
                    (titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) &&
                    !titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue()))) {
                numeroCopie++;
            }
        }

        if (numeroCopie >= 2) {
            return true;
        }

        return false;
    }

    @Override
    public void etvnsaMinMax(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etnslmis(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void egnc(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmm(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmc(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmco(final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etncbr(final Richiesta51 richiesta, final List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void umintrlm() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isTinCat(final SaldoSuitability saldo) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isTinCat(final String codiceCompleto) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public double[] determinaOT(final RichiestaSuitability richiesta) {
        // Bucket maxima sorted ascending. Example: maxima 1, 5 and 3 give [1, 3, 5].
        // determinaIOT(double, double[]) relies on this order.
        final List<OrizzonteTemporale> otL = this.getOT(richiesta);

        //ordinato per max (crescente)
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            public int compare(final OrizzonteTemporale ot1, final OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });

        final double[] otA = new double[otL.size()];
        int i = 0;
        for (final OrizzonteTemporale otCurr : otL) {
            otA[i] = otCurr.getMax();
            i++;
        }
        return otA;
    }

    public double[] determinaPercOT(final RichiestaSuitability richiesta) {
        // Same bucket order as determinaOT, but returns the percentages taken from the request's
        // holding-period buckets. A bucket with no matching entry stays at 0.
        final List<OrizzonteTemporale> otL = this.getOT(richiesta);

        //ordinato per max (crescente)
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            public int compare(final OrizzonteTemporale ot1, final OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });

        final double[] otA = new double[otL.size()];
        int i = 0;
        for (final OrizzonteTemporale otCurr : otL) {
            otA[i] = otCurr.getPercentuale();
            i++;
        }
        return otA;
    }

    /**
     * Distribution of the existing portfolio over the sorted buckets. Any shortfall to 1 goes to
     * the first slot. Example: weights [0, 0.5, 0.4] sum to 0.9, so the first becomes 0.1. A
     * portfolio with zero value gives [1, 0, 0]. At least one bucket is needed for the first slot
     * to exist.
     */
    public double[] determinaOTfuoriSoglia(final Richiesta51 richiesta) {
        final List<OrizzonteTemporale> otL = this.determinaOTnoInit(richiesta);

        //ordinato per max (crescente)
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            public int compare(final OrizzonteTemporale ot1, final OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });

        final double[] otA = new double[otL.size()];

        this.determinaOTptf(richiesta, otA);

        double sum = 0.0;
        for (int i = 0; i < otA.length; i++) {
            sum += otA[i];
        }
        otA[0] = (sum < 1) ? otA[0] + (1 - sum) : otA[0];
        return otA;
    }

    /**
     * Buckets from the bank's suitability parameters with every percentage at 0; unlike getOT, the
     * request's holding-period percentages are not applied.
     */
    private List<OrizzonteTemporale> determinaOTnoInit(final RichiestaSuitability richiesta) {
        final List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        final List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
        for (final BucketI bucket : otBucketL) {
            final OrizzonteTemporale otCurr = new OrizzonteTemporale();
            otCurr.setCodice(bucket.getCodice());
            otCurr.setPercentuale(0.0);
            otCurr.setMax(bucket.getMassimo());
            ot.add(otCurr);
        }

        return ot;
    }

    /**
     * Distribuisce le quote dei saldi del ptf in essere sugli orizzonti temporali in base all'IOT di ciascun titolo.
     * @param richiesta
     * @param otA
     */
    public void determinaOTptf(final Richiesta51 richiesta, final double[] otA) {
        final PtfIsr ptf = richiesta.getPtfInEssere();
        final double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        // With zero or negative portfolio value there is nothing to divide by, so the array is
        // left as it is.
        if (ctvPtf <= 0) {
            return;
        }
        final int n = otA.length;

        for (final Object sObj : ptf.getSaldi()) {
            final SaldoSuitability saldo = (SaldoSuitability) sObj;
            final Integer i = richiesta.getIotLiqTitoliMap().get(saldo.getCodiceCompleto());
            // Codes without a stored index, or with one outside the array, contribute nothing.
            if (i == null || i < 0 || i >= n) {
                continue;
            }
            // The index is reversed: with 3 buckets, index 0, the shortest horizon, goes to slot
            // 2, and index 2 goes to slot 0.
            otA[n - i - 1] += saldo.getCtv() / ctvPtf;
        }
    }

    private List<OrizzonteTemporale> getOT(final RichiestaSuitability richiesta) {
        // Buckets come from the bank parameters with their maxima; percentages start at 0 and are
        // then filled from the request.
        final List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        final List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
        for (final BucketI bucket : otBucketL) {
            final OrizzonteTemporale otcurr = new OrizzonteTemporale();
            otcurr.setCodice(bucket.getCodice());
            otcurr.setPercentuale(0.0);
            otcurr.setMax(bucket.getMassimo());
            ot.add(otcurr);
        }

        for (final Object hpBucketObj : richiesta.getParametriMifid().getHpBucketList()) {
            final HPBucket hpBucket = (HPBucket) hpBucketObj;
            for (final OrizzonteTemporale otCurr : ot) {
                // Codes match ignoring case; the break stops at the first bucket with that code.
                if (otCurr.getCodice().equalsIgnoreCase(hpBucket.getCodice())) {
                    otCurr.setPercentuale(hpBucket.getPerc());
                    break;
                }
            }
        }
        return ot;
    }

    /**
     * Returns the first bucket whose maximum is at least the residual time. With maxima [1, 3, 5],
     * a time of 1 gives 0, 2 gives 1, and 7 gives 2, the last bucket. With no buckets the result
     * is -1.
     */
    public int determinaIOT(final double tr, final double[] otA) {

        for (int i = 0; i < otA.length; i++) {
            if (tr <= otA[i]) {
                return i;
            }
        }
        //oltre tutti gli OT: si restituisce l'ultimo
        return otA.length - 1;
    }

    /**
     * Aggiorna la mappa TitoliLiqMap in richiesta
     * @param richiesta riferimento alla richiesta
     * @param codiceTitolo codice di un titolo in ptfinessere
     * @param iot orizzonte temporale del codiceTitolo
     * @see Richiesta51
     */
    private void updateTitoliLiq(final Richiesta51 richiesta, final String codiceTitolo, final int iot) {

        // A negative index, which only an empty bucket array produces, leaves the liquidity map
        // unchanged.
        if (iot < 0) {
            return;
        }

        final Map<Integer, Set<String>> titoliLiqMap = richiesta.getTitoliLiqMap();
        Set<String> titoliLiqSet;

        // The code is added to every index from iot down to 0; iot 2 fills sets 2, 1 and 0. So the
        // set at index k holds codes whose index is k or higher.
        for (int i = iot; i >= 0; i--) {
            titoliLiqSet = titoliLiqMap.get(i);
            if (titoliLiqSet == null) {
                titoliLiqSet = new HashSet<String>();
            }
            titoliLiqSet.add(codiceTitolo);
            // put is needed for a newly created set; for an existing one it stores the same set
            // again.
            titoliLiqMap.put(i, titoliLiqSet); //sovrascrivo
        }
    }

    /**
     * Same measures as the six-argument variant when strumentoRischio is true. Otherwise expected
     * loss, unexpected loss and CVaR come from the request's getTitoloMoke code. In that branch a
     * non-null request is required. The moke code is stored on the security, and stays null for
     * risk instruments.
     */
    public TitoloPPE createTitoloPPE(final Richiesta51 richiesta, final SaldoSuitability saldo,
            final int indiceOrizzonteTemporale, final String codiceCompleto,
            final double percMinAllocazione, final ParametriProdotto pp, final boolean strumentoRischio) {

        double cVar = 0;
        double expectedLoss = 0;
        double unexpectedLoss = 0;
        String codiceRischioMoke = null;
        if (strumentoRischio) {
            if (saldo != null) {
                if (richiesta != null && saldo.getMisureIsrSaldo() == null) {
                    saldo.calcolaMisureIsr(richiesta.getParametriCalcolo());
                }
                if (saldo.getMisureIsrSaldo() != null) {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                    unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                }
            } else {
                final SaldoIsr saldoIsr = new SaldoIsr();
                saldoIsr.setValoreEsp(1d);
                saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
                saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
                if (saldoIsr.getMisureIsrSaldo() != null) {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                    unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
                }
            }

            final Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
            if (titolo != null) {
                titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
                cVar = titolo.getMisure().getCVarp() / 100d;
            }
        } else {
            codiceRischioMoke = richiesta.getTitoloMoke();
            // A SaldoIsr with exposure 1 on the moke security gives per-unit measures, computed
            // with default parameters.
            final SaldoIsr saldoMoke = new SaldoIsr();
            saldoMoke.setValoreEsp(1d);
            saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioMoke));
            saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
            if (saldoMoke.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
                unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
            }

            final Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioMoke);
            if (titolo != null) {
                titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
                // The CVarp measure is divided by 100, as for risk instruments.
                cVar = titolo.getMisure().getCVarp() / 100d;
            }
        }

        final TitoloPPE titoloPPE = new TitoloPPE9(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0,
                expectedLoss, unexpectedLoss, cVar, pp);
        titoloPPE.setTitoloMoke(codiceRischioMoke);
        titoloPPE.initTitoloPPE();

        return titoloPPE;
    }

    /**
     * Same keep-or-fix pattern as riduciDominioPerEspCon, using the complexity/risk-profile check.
     * The catalogue parameters are cast to ParametriCatalogo9 before the check.
     */
    public List<? extends TitoloType> riduciDominioPerComplessitaProfiloRischio(final Richiesta51 richiesta,
            final List<? extends TitoloType> listaTitoli) {
        final List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        for (final TitoloType titolo : listaTitoli) {
            final ParametriCatalogo9 p = (ParametriCatalogo9) GestoreSuitability.getInstance().getParametroCatalogo(this.getCodiceCatalogo(titolo.getCodice()));
            final boolean complessitaCompatibile = new CheckComplessitaProfiloRischioPicking9().isComplessitaProfiloRischioOK(richiesta, p);
            if (complessitaCompatibile) {
                nuovaListaTitoli.add((TitoloPPE) titolo);
            } else {
                if (richiesta.getMvPtfO().containsKey(titolo.getCodice())) {
                    nuovaListaTitoli.add((TitoloPPE) titolo);
                    if (!this.isLiquidita(titolo.getCodice())) {
                        this.fissaTitoloInMantengoEsatto(richiesta, titolo);
                    }
                }
            }
        }
        return nuovaListaTitoli;
    }

}
