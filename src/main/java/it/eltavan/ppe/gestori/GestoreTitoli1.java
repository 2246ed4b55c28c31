/*
 * Builds and filters the candidate securities (TitoloPPE) for a picking request held in a
 * Richiesta51. ldppe loads titles from the existing portfolio. ldpvr, ldpvs and ldp load titles
 * from request constraints, strategy constraint lists and the preferred domain, and all three
 * route each (attributo, valore) item through caricaTitoliDaAttributoValore. That method filters
 * on product parameters, allocable status, blacklist, mapping weights, bank network, exclusion
 * sets and risk coverage. The request object is the shared state: titoliCaricati, the exclusion
 * sets (filled by lte and ldppe), mvPtfO and titMA (filled by the loaders and read by llt). Later
 * steps such as riduciDominioPerEspCon and etdtpz narrow the finished list.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.ArrayList;
import java.util.Date;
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
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE1;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita1;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckConoscenza1;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Concrete title manager. The attribute scan in caricaTitoliDaAttributoValore casts the
 * GestoreTitoliAbstract singleton to this class, so that singleton has to be a GestoreTitoli1 for
 * that path to work.
 */
public class GestoreTitoli1 extends GestoreTitoliAbstract implements Parameters , PPEVariablesI
{

    private static final Logger logger = Logger.getLogger(GestoreTitoli1.class);
    public static final String RAPPORTO_INCR = "RAPPORTO_INCR";

    /**
     * Works in two modes. A null, blank or exactly "ISIN" attributo with a non-blank valore treats
     * valore as one product code. A non-blank valore with any other attributo scans every product
     * and keeps those whose parameters match attributo=valore. A blank valore loads nothing in
     * either mode. vincoloRichiesta is true for items coming from request constraints (ldpvr) and
     * false for strategy or preferred-domain lists. It changes the GP rapporto suffix and the
     * titMA and Vptfo bookkeeping. Accepted titles are appended to listaTitoliPPE and their key is
     * added to titoliCaricati.
     */
    protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String attributo, String valore, boolean vincoloRichiesta)
    {
        // The "ISIN" comparison is case-sensitive, so an attribute written as "isin" goes to the
        // attribute scan below instead.
        if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && (valore != null && valore.trim().length() != 0))
        {
            // valore is turned into a ParametriProdottoKey and looked up, so an unknown code gives
            // null and is excluded here.
            ParametriProdotto pp = getParametriProdottoFromValore(valore);

            // se non trovo il titolo non lo carico nel dominio
            if (pp == null)
            {
                logger.debug("Escluso titolo " + valore + " (ParametriProdotto == null)");
                return;
            }
            // alloc is computed apart from the combined test so that the else-if below can log the
            // not-allocable case. Titles rejected only by checkAlt or by the blacklist flag are
            // dropped without a log line.
            boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
            // Besides checkAlt, the product must have the allocable status and must not carry
            // ISBLACKLIST=1.
            if (pp != null && checkAlt(pp) && alloc && !pp.isSelectable("ISBLACKLIST", "1"))
            {
                // The asset allocation is looked up by the product's mapping key. A title with no
                // mapping cannot be placed and is skipped.
                AssetAllocation aa =  GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(),false);
                if (aa==null) {
                    logger.debug("Escluso titolo "+valore+" 8");
                    return;
                }
                // A weight array in which every element equals zero also excludes the title.
                double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                // verifico che i pesi siano != da zero altrimenti salto
                if (areAllElementsZeroEqual(pesiTitolo))
                {
                    logger.debug("Escluso titolo "+valore+" 8");
                    return;
                }

                // The SaldoSuitability is only used to split valore through its getters into the
                // complete, catalog, risk and aggregating parts. It is never added to a portfolio.
                SaldoSuitability s = new SaldoSuitability();
                s.setCodice(valore);
                String codiceCompleto = s.getCodiceCompleto();
                // le delta nan illiquidi inseriti in mantengo e in lista richiesta non hanno mapVptfo
                if (!vincoloRichiesta && richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto))
                {
                    // This runs only for strategy-side loads: a code in the ctvDeltaNaNilliq set
                    // gets its Vptfo entry registered here, because the portfolio pass does not
                    // give it one.
                    GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
                }

                // Se la banca rete non coincide esco
                if (!isCompatibileBancaRete(pp, richiesta51.getParametriMifid().getCodiceBanca()))
                {
                    logger.debug("Escluso titolo " + valore + " per bancarete");
                    return;
                }

                String codiceCatalogo = s.getCodiceCatalogo();
                String codiceRischio = s.getCodiceRischio();
                // codiceCaricamento is the key used for the exclusion sets and for titoliCaricati.
                // It is the catalog code followed by the risk code, plus a rapporto suffix for GP
                // catalogs, so the same GP held on two rapporti gives two distinct keys.
                String codiceCaricamento = codiceCatalogo + codiceRischio;
                ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
                if (pc != null && pc.isTipoGP())
                {
                    // A request item carries its own rapporto in the aggregating part of the code.
                    // A strategy item takes the first rapporto of the picking session instead.
                    if (vincoloRichiesta)
                    {
                        String codRapp = s.getCodiceAggregante();
                        if (StringUtil.isStringNotEmpty(codRapp))
                        {
                            codiceCaricamento = codiceCaricamento + codRapp;
                        }
                    }
                    else
                    {
                        // The picking session must list at least one sub-portfolio rapporto;
                        // get(0) on an empty list throws IndexOutOfBoundsException.
                        String rapporto = richiesta51.getSessionePicking().getRapportiSottoPtf().get(0);
                        if (StringUtil.isStringNotEmpty(rapporto))
                        {
                            codiceCaricamento = codiceCaricamento + rapporto;
                            logger.debug("GP da strategia " + valore + " caricata su rapporto: " + rapporto);
                            // codiceCompleto is rebuilt as the GP code for that rapporto. The
                            // later mvPtfO lookup and the TitoloPPE therefore use the GP form, not
                            // the bare valore.
                            codiceCompleto = GestoreCodiciTitolo1.creaCodiceCompletoGP(valore, rapporto);
                        }
                    }

                }

                // Se il titolo ha un vincolo di esclusione sia da richiesta che da strategia viene scartato
                if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento))
                {
                    return;
                }

                // Only codes with risk coverage are loaded on this path; the else branch just logs
                // the exclusion.
                if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio))
                {
                    // titMA collects strategy-loaded codes that are already in mvPtfO. llt leaves
                    // those entries untouched.
                    if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto))
                    {
                        richiesta51.getTitMA().add(codiceCompleto);
                    }

                    // un sacco di param li setto fissi
                    int iot = 1;
                    // The result is llminI of the code divided by the original investable amount.
                    // For example, 5,000 over 100,000 gives 0.05.
                    double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);

                    // Passing null request and saldo makes createTitoloPPE compute the measures on
                    // the default-parameter path.
                    TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                    titoloPPE.initTitoloPPE(richiesta51);

                    titoloPPE.getId();

                    // Three minimum-allocation values are stored. The first comes from the LM
                    // threshold applied to llminI. The second comes from the LS threshold using
                    // both llminI and llminS. The third is the raw ratio computed above.
                    double lm = llminI(codiceCompleto);
                    double lms = llminS(codiceCompleto);
                    titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
                    titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
                    titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);

                    // Deduplication uses codiceCaricamento in titoliCaricati. ldppe writes to the
                    // same set, so a title already loaded from the portfolio, or by an earlier
                    // item, is not added again.
                    if (!isPresente(richiesta51, codiceCaricamento))
                    {
                        listaTitoliPPE.add(titoloPPE);
                        richiesta51.getTitoliCaricati().add(codiceCaricamento);
                    }
                }
                else
                {

                    logger.debug("Escluso titolo " + codiceCompleto + " per mancata copertura lato rischio");
                }
            }
            else if (!alloc)
            {
                logger.debug("Escluso titolo " + valore + ": titolo non allocabile");
            }
		}
        else
        {
            if (valore != null && valore.trim().length() != 0)
            {
                // selezione per attributo: scorro tutti i prodotti
                Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<>();
                // In the attribute mode, every key of the product map is resolved through the PPE
                // product manager before it is matched.
                prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
                Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();
                while (iter1.hasNext())
                {
                    ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
                    if (pp == null)
                    {
                        continue;
                    }
                    // Inside this branch attributo is always non-null, non-blank and not "ISIN"
                    // whenever valore is non-blank, so the match is pp.isSelectable(attributo,
                    // valore). It is combined with the same checkAlt, allocable and blacklist
                    // rules as the single-code mode.
                    boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
                    if (pp != null && checkAlt(pp) && attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0 && pp.isSelectable(attributo, valore)
                        && alloc && !pp.isSelectable("ISBLACKLIST", "1"))
                    {
                        // The code of each matched product is the ISIN stored in its key (see
                        // getCodiceProdottoFromParametri). A null ISIN skips the product.
                        String codiceCompleto = getCodiceProdottoFromParametri(pp);
                        if (codiceCompleto == null)
                        {
                            continue;
                        }
                        AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                        if (aa == null)
                        {
                            logger.debug("Escluso titolo " + codiceCompleto + " 8");
                            continue;
                        }
                        double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                        // verifico che i pesi siano != da zero altrimenti salto
                        if (areAllElementsZeroEqual(pesiTitolo))
                        {
                            logger.debug("Escluso titolo " + codiceCompleto + " 8");
                            continue;
                        }

                        // This path differs from the single-code path in four ways. There is no
                        // bank-network check and no ctvDeltaNaN update. The GP suffix always comes
                        // from the code's own aggregating part, whatever vincoloRichiesta is. The
                        // minimum allocation uses calcolaPercMinimaAllocazioneDelta instead of the
                        // Orig ratio.
                        SaldoSuitability saldoPerIsin = new SaldoSuitability();
                        saldoPerIsin.setCodice(codiceCompleto);
                        String codiceCatalogo = saldoPerIsin.getCodiceCatalogo();
                        String codiceRischio = saldoPerIsin.getCodiceRischio();
                        String codRapp = saldoPerIsin.getCodiceAggregante();
                        String codiceCaricamento = codiceCatalogo + codiceRischio;
                        ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(saldoPerIsin.getCodiceCatalogo());
                        if (pc != null && pc.isTipoGP() && StringUtil.isStringNotEmpty(codRapp))
                        {
                            codiceCaricamento = codiceCaricamento + codRapp;
                        }

                        // Se il titolo ha un vincolo di esclusione sia da richiesta che da strategia viene scartato
                        if (!richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) && !richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento))
                        {
                            int iot = 1;
                            // Here the exclusion check runs before the risk-coverage test, so an
                            // excluded title is skipped without any log line.
                            double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
                            // The cast needs the title-manager singleton to be an instance of this
                            // class, otherwise a ClassCastException is thrown.
                            if (((GestoreTitoli1) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio))
                            {
                                if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto))
                                {
                                    richiesta51.getTitMA().add(codiceCompleto);
                                }
                                TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                                titoloPPE.initTitoloPPE(richiesta51);
                                titoloPPE.getId();
                                double lm = llminI(codiceCompleto);
                                double lms = llminS(codiceCompleto);
                                titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
                                titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
                                titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);
                                if (!isPresente(richiesta51, codiceCaricamento))
                                {
                                    listaTitoliPPE.add(titoloPPE);
                                    richiesta51.getTitoliCaricati().add(codiceCaricamento);
                                }
                                // After a title is loaded, or found to be already loaded, the loop
                                // moves on. Only a code without risk coverage reaches the log line
                                // below.
                                continue;
                            }
                            logger.debug("Escluso titolo " + codiceCompleto + " 2");
                        }
                    }
                }
            }
        }
    }

    /**
     * When the saldo is null the measures are computed on a unit exposure of 1.0 with the default
     * parameters. A given saldo is computed with the request parameters, and only if it has no
     * measures yet.
     */
    @Override
    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp)
    {
        // Any measure that cannot be computed stays at zero in the resulting TitoloPPE.
        double cVar = 0;
        double expectedLoss = 0;
        double unexpectedLoss = 0;
        double rischioLiquidita = 0;

        // prendo tutte le misure di rischio
        if (saldo != null)
        {
            if (richiesta51 != null && saldo.getMisureIsrSaldo() == null)
            {
                saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
            }

            if (saldo.getMisureIsrSaldo() != null)
            {
                // Expected loss comes from ClientePPEUtils, and unexpected loss is the one-year
                // percentage from the ISR measures.
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
            }
        }
        else
        {
            SaldoIsr saldoIsr = new SaldoIsr();
            saldoIsr.setValoreEsp(1.0);
            // The ISR title is found through the ISIN that GestoreTitoli derives from
            // codiceCompleto.
            saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
            saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
            if (saldoIsr.getMisureIsrSaldo() != null)
            {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
                rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
            }
        }
        // CVaR always comes from the risk-engine Titolo under the default parameters, whichever
        // branch filled the ISR measures. A code the risk engine does not know leaves cVar at 0.
        Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
        if (titolo != null)
        {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            // getCVarp is divided by 100, so a value of 4.5 is stored as 0.045.
            cVar = titolo.getMisure().getCVarp() / 100.0;
        }

        TitoloPPE titoloPPE = new TitoloPPE1(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
        titoloPPE.initTitoloPPE();

        return titoloPPE;
    }

    /**
     * Walks every saldo of the existing portfolio. Each one is first recorded in
     * titoliInPtfInEssere and in the ctv and saldo maps, and a saldo that has no counterpart in
     * the delta portfolio stops there. For the others it derives percMinMax from the delta. A
     * positive value loads the title as exact mantengo with Vptfo bounds. Otherwise, under the
     * old-load algorithm, a fully eligible title is loaded as a free candidate. A position whose
     * ctv plus delta is not positive is added to the portfolio exclusion set.
     */
    @Override
    public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException
    {
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();

        PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
        PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
        Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();

        // The old-load mode is on when the strategy's PPE algorithm name contains the
        // STRATEGIA_CARICA_OLD value, compared without regard to case.
        boolean loadOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(PPEVariablesI.STRATEGIA_CARICA_OLD.getValue().toUpperCase());
        // Today is turned into an integer date once, for the 30-day maturity test below.
        int td = EngineDateUtils.dateToInt(new Date());

        // Every saldo in the portfolio must be a SaldoSuitability, or the cast in the loop throws
        // ClassCastException.
        for (Saldo saldoObject : ptfInEssere.getSaldi())
        {
            // passiamo a SaldoSuitability
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;

            // setto l'indice dell'orizzonte temporale a 1
            int indiceOrizzonteTemporale = 1;
            String codiceCompleto = saldo.getCodiceCompleto();
            String codiceCatalogo = saldo.getCodiceCatalogo();
            String codiceRischio = saldo.getCodiceRischio();
            String codRapp = saldo.getCodiceAggregante();

            // Same key shape as in caricaTitoliDaAttributoValore: catalog plus risk code, with the
            // aggregating rapporto appended for GP catalogs.
            String codiceCaricamento = codiceCatalogo + codiceRischio;
            ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
            if (pc != null && pc.isTipoGP() && StringUtil.isStringNotEmpty(codRapp))
            {
                codiceCaricamento = codiceCaricamento + codRapp;
            }

            // imposto la percentuale minima attraverso il codice completo del titolo
            double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);

            // inserisco il titolo nella lista titoli in essere
            titoliInPtfInEssere.add(codiceCompleto);

            // prendo il ctv
            double ctv = saldo.getCtv();

            // imposto il ctv di questo titolo nella mappa
            richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
            // These maps are filled before the delta lookup, so they hold every portfolio
            // position, including those skipped for lack of a delta.
            richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);

            // ricerco nel ptfInEssereDelta il titolo
            SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());

            // prendo dalla map il eventuale perc di allocazione
            Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
            // se il deltaPorttafoglio NON contiene il titolo
            if (saldoDelta == null)
            {
                // skippo il tutto
                continue;
            }
            else
            {
                // mappOK is false when there is no asset allocation or all weights are zero. It
                // blocks only the old-load path; an exact-mantengo load ignores it.
                boolean mappOK = true;
                ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
                if (pp == null)
                {
                    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
                }
                AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(),false);
                if (aa == null)
                {
                    mappOK = false;
                }
                else
                {
                    // recupero i pesi a partire dal chiavePerMappatura
                    double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                    // verifico che i pesi siano != da zero altrimenti salto
                    if (areAllElementsZeroEqual(pesiTitolo))
                        mappOK = false;

                }

                double percMinMax = 0;
                // A NaN delta means no movement value is given. Positions that are illiquid,
                // naturally whitelisted or near maturity are then kept at least at their current
                // weight.
                double ctvDelta = saldoDelta.getCtv();
                // ctvDelta non valorizzato
                if (Double.isNaN(ctvDelta))
                {
                    // se il titolo scade nei prossimi 30 giorni lo tratto come un titolo illiquido
                    String ds = pp.getValore("DATA_SCADENZA");
                    // DATA_SCADENZA is compared as an integer date with today plus 30 days, so a
                    // non-empty value must be numeric or Integer.valueOf throws
                    // NumberFormatException.
                    boolean ins = (ds != null && !"".equalsIgnoreCase(ds) && Integer.valueOf(ds).intValue() <= EngineDateUtils.aggiungiGiorni(td, 30));
                    // Se il titolo è illiquido o è una whitelist naturale o scade nei prossimi 30 giorni, viene trattato come illiquido
                    if (pp.isIlliquido("ILLIQUIDO", "1") || pp.isSelectable("ISWHITELIST", "1") || ins)
                    {
                        // For example, ctv 20,000 on 100,000 investable gives 0.20; with a request
                        // percentage of 0.25 the larger value, 0.25, is kept.
                        percMinMax = (percVinc == null) ? (ctv / importoInvestibile) : Math.max(ctv / importoInvestibile, percVinc.doubleValue());
                    }
                    // Se il titolo non e' una whitelist naturale, non e' illiquido e non scade nei prossimi 30 giorni, non viene caricato
                    else
                    {
                        // Otherwise only an explicit request percentage can keep the title;
                        // without one percMinMax is 0.
                        percMinMax = (percVinc == null) ? 0 : percVinc;
                    }
                }
                else
                {
                    // Se il ctvDelta e' <= 0 e la somma con ctv da comeplssivamente <= 0 si aggiunge alla lista dei titoli da non caricare
                    if (ctv + ctvDelta <= 0)
                    {
                        // For example, ctv 10,000 with delta -10,000 sums to 0. The key is then
                        // added to the portfolio exclusion set, and later loaders skip it.
                        richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCaricamento);
                    }

                    // Se la somma tra ctvDelta e' ctv e' > 0 ho il nuovo ctv per il calcolo lottoMinimo
                    if (ctv + ctvDelta > 0)
                    {
                        // For example, ctv 10,000 plus delta 5,000 on 100,000 investable gives
                        // 0.15.
                        percMinMax = (ctv + ctvDelta) / importoInvestibile;
                    }
                }

                // se devo caricare un mantengo subordinato in delta, devo caricarlo con l'importo del mantengo
                Double manPc = richiesta51.gettManPC().get(codiceCompleto);
                // A non-positive result is replaced by the mantengo amount when one is set: 8,000
                // on 100,000 gives 0.08.
                percMinMax = ((percMinMax <= 0) && (manPc != null && manPc > 0)) ? (manPc / importoInvestibile) : percMinMax;

                // Se percMinMax e' maggiore di zero il titolo va caricato in mantengo esatto
                boolean loadMan = percMinMax > 0;

                // A title that must be kept but is also excluded by the request or strategy raises
                // VINCOLO_INCOERENTE.
                if (loadMan && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento))
                {
                    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
                }

                if (pp == null)
                {
                    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
                }

                boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());

                // Exact-mantengo loads pass the risk-coverage flag to the seven-argument
                // createTitoloPPE, so titles without coverage take the moke measures instead of
                // being dropped. Duplicates are checked by codiceCompleto in titoliCaricatiFull,
                // not by codiceCaricamento.
                if (loadMan && !isPresenteFull(richiesta51, codiceCompleto))
                {
                    TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp, isStrumentoRischio(codiceRischio));
                    // salvo il titolo pre-intersezione
                    richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);

                    listaTitoliPPE.add(titoloPPE);
                    richiesta51.getTitoliCaricati().add(codiceCaricamento);
                    // Quelli che stanno qui sono quelli che tratteremo in mantengo esatto
                    richiesta51.getMantengoTitoliSet().add(codiceCompleto);

                    // The minimum bound is percMinMax. The maximum is the request's maximum
                    // percentage when present, otherwise percMinMax, which pins the weight: 0.15
                    // and 0.15.
                    Double max = richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);
                    // min = percMinMax, max = percMaxVinc se presente altrimenti percMinMax
                    GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto, percMinMax, (max == null ? percMinMax : max.doubleValue()));

                    // The counter and the list track how many titles are held in exact mantengo;
                    // the list is logged at the end.
                    richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo() + 1);
                    richiesta51.getListaTitoliInMantengo().add(titoloPPE);
                    continue;
                }
                else if (loadOld && isStrumentoRischio(codiceRischio) && !isPresenteFull(richiesta51, codiceCompleto) && !richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) && mappOK && alloc
                    && !pp.isSelectable("ISBLACKLIST", "1"))
                {
                    // Reached only in old-load mode for a risk-covered, mapped, allocable,
                    // non-blacklisted title that is neither excluded nor already loaded. It
                    // becomes a free candidate with no Vptfo bounds and is not added to the
                    // mantengo sets.
                    TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp);
                    // salvo il titolo pre-intersezione
                    richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
                    listaTitoliPPE.add(titoloPPE);
                    richiesta51.getTitoliCaricati().add(codiceCaricamento);
                }
                else
                {
                    // Only missing risk coverage and non-allocable status are logged. Mapping,
                    // blacklist and exclusion rejections produce no line.
                    if (!isStrumentoRischio(codiceRischio))
                        logger.debug("Escluso titolo " + codiceCompleto + " 2");
                    else if (!alloc)
                        logger.debug("Escluso titolo " + codiceCompleto + " 3");
                }
            }
        }
        // The guard avoids building the list string when debug is off.
        if (logger.isDebugEnabled())
        {
            logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
        }
    }

    /**
     * Collects the keys excluded by the exclusion constraints in vincoli, in two passes. The first
     * adds a key directly for each item that has a blank or ISIN attribute and a value. It also
     * records in npi that some item needs attribute matching. The second scans every product
     * against those attribute items and runs only when npi is set and fewer constraints produced a
     * direct key than there are constraints in the list. Non-exclusion constraints also count in
     * that size.
     */
    protected Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli)
    {
        GestoreProdotti gp = GestoreProdotti.getInstance();
        GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();

        Set<String> titoliDaEscludere = new HashSet<>();
        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
        int numEsclusi = 0;
        boolean npi = false;
        for (Vincolo vincolo : vincoli)
        {
            if (gv.isVEscl(vincolo))
            {
                // Dichiaro scartabile il vincolo
                boolean escluso = false;
                for (ItemVincolo itemVincolo : vincolo.getItems())
                {
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    // Here the ISIN attribute is compared without regard to case. Items with a
                    // real attribute or an empty value are left for the product scan.
                    if ((attributo != null && !"ISIN".equalsIgnoreCase(attributo) && attributo.trim().length() != 0) || valore == null || valore.trim().length() == 0)
                    {
                        npi = true;
                        continue;
                    }
                    // The key is the catalog code of valore followed by getIsin of that catalog
                    // code, the same shape the second pass builds for each product.
                    titoliDaEscludere.add(getCodiceCatalogo(valore) + getIsin(getCodiceCatalogo(valore)));
                    escluso = true;
                }
                // numEsclusi counts constraints that gave at least one direct key, not the number
                // of keys.
                if (escluso)
                    numEsclusi++;
            }
        }

        if (numEsclusi < vincoli.size() && npi)
        {
            Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator();
            while (iterator.hasNext())
            {
                ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
                if (pp == null)
                {
                    continue;
                }
                // The catalog code of each product is the internal code of its key (see
                // getCodiceCatalogoFromParametriProdotto).
                String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());
                String codiceIsin = getIsin(codiceCatalogo);
                String codiceCaricamento = codiceCatalogo + codiceIsin;
                for (Vincolo vincolo : vincoli)
                {
                    if (gv.isVEscl(vincolo))
                    {
                        List<ItemVincolo> items = vincolo.getItems();
                        for (ItemVincolo itemVincolo : items)
                        {
                            String attributo = itemVincolo.getAttributo();
                            String valore = itemVincolo.getValore();
                            // Items handled in the first pass, meaning a null or ISIN attribute,
                            // and items without a value are not matched again here.
                            if ((attributo == null || "ISIN".equalsIgnoreCase(attributo)) || valore == null || valore.trim().length() == 0)
                            {
                                // Skippo gli item che non hanno valore o attributo valorizzati.
                                continue;
                            }
                            // An attribute or value that contains the conjunction token, or a
                            // value that contains the disjunction token, is a compound condition.
                            // lmcf parses it into a map that isSelectable(pp, conditions)
                            // evaluates; a plain pair goes straight to pp.isSelectable.
                            if (attributo.contains(CONGIUNZIONE.getValue()) || valore.contains(CONGIUNZIONE.getValue()) || valore.contains(DISGIUNZIONE.getValue()))
                            {
                                // lmcf takes a set of constraints, so the current one is wrapped
                                // in a single-element set.
                                Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
                                vincoloConditions.add(vincolo);
                                Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);
                                if ((isSelectable(pp, conditions)))
                                // Aggiungo il titolo alla lista di titoli da escludere.
                                {
                                    titoliDaEscludere.add(codiceCaricamento);
                                }
                            }
                            else
                            {
                                if ((pp.isSelectable(attributo, valore)))
                                // Aggiungo il titolo alla lista di titoli da escludere.
                                {
                                    titoliDaEscludere.add(codiceCaricamento);
                                }
                            }
                        }
                    }
                }
            }
        }
        return titoliDaEscludere;
    }

    public List<? extends TitoloType> riduciDominioPerGestioniNonCompatibili(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
    {
        return listaTitoli;
    }

    /**
     * Professional clients, by the TIPO_CLIENTE MiFID parameter, get the list back unchanged. For
     * others, a title passing both the complexity and knowledge checks is kept. A failing title is
     * kept only if it is in mvPtfO, and then it is blocked through bloccaTitolo. Any other failing
     * title, or one with no catalog parameters, is dropped. Elements must be TitoloPPE because
     * they are cast when copied.
     */
    public List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
    {
        String tipoCliente = richiesta51.getParametriMifid().getParamByKey("TIPO_CLIENTE");
        if (RichiestaSuitability.isClienteProfessionale(tipoCliente))
        {
            logger.debug("cliente professionale, skip espcon");
            return listaTitoli;
        }

        List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
        for (TitoloType titolo : listaTitoli)
        {
            String codice = titolo.getCodice();
            ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(getCodiceCatalogo(codice));
            if (p == null)
            {
                logger.debug("Escluso titolo " + codice + " (catalogoTitoli.csv == null)");
                continue;
            }

            // New check instances are created for every title; both results are computed before
            // they are combined.
            boolean complessitaCompatibile = new CheckComplessita1().isComplessitaOK(richiesta51, p);
            boolean conoscenzaCompatibile = new CheckConoscenza1().isConoscenzaOK(richiesta51, p);
            boolean compatibile = conoscenzaCompatibile && complessitaCompatibile;

            if (compatibile)
            {
                nuovaListaTitoli.add((TitoloPPE) titolo);
            }
            else if (richiesta51.getMvPtfO().containsKey(codice))
            {
                nuovaListaTitoli.add((TitoloPPE) titolo);
                bloccaTitolo(richiesta51, titolo);
                logger.debug("Titolo fissato in mantengo esatto " + codice + " per complessita");
            }
            else
            {
                logger.debug("Escluso titolo " + codice + " espcon");
            }
        }
        return nuovaListaTitoli;
    }

    /**
     * Sets each title's load flag to true when its catalog's loadNoLoad value equals "LOAD"
     * without regard to case, and to false otherwise. Titles with no catalog parameters keep their
     * current flag.
     */
    public void marcaTitoliLoad(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
    {
        for (TitoloType titolo : listaTitoli)
        {
            String codice = titolo.getCodice();
            ParametriCatalogo1 p = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(getCodiceCatalogo(codice));
            if (p == null)
            {
                continue;
            }

            titolo.setTitoloLoad("LOAD".equalsIgnoreCase(p.getLoadNoLoad()));
        }
    }

    /**
     * Joins the strategy constraints and the request constraints into one list and stores the
     * resulting exclusion keys on the request. caricaTitoliDaAttributoValore and ldppe read this
     * set, so it must be set before them for their checks to apply.
     */
    @Override
    public void lte(Richiesta51 richiesta51)
    {
        List<Vincolo> vincoli = richiesta51.getVincoli();
        List<VincoloEsteso> vincoliStrategia = richiesta51.getStrategiaEffettiva().getVincoli();
        List<Vincolo> vincoliRichiestaStrategia = new ArrayList<Vincolo>();
        vincoliRichiestaStrategia.addAll(vincoliStrategia);
        vincoliRichiestaStrategia.addAll(vincoli);
        Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
        richiesta51.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
        if (logger.isDebugEnabled())
        {
            logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: " + titoliDaEscludereInRichiestaStrategia.toString());
        }
    }

    /**
     * The internal code of the key is used as the catalog code.
     */
    protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey ppk)
    {
        return ppk.getCodiceInterno();
    }

    @Override
    protected boolean isPresente(Richiesta51 richiesta51, String codice)
    {
        // Callers pass codiceCaricamento, the same key caricaTitoliDaAttributoValore and ldppe add
        // to titoliCaricati.
        return richiesta51.getTitoliCaricati().contains(codice);
    }

    @Override
    protected boolean isPresenteFull(Richiesta51 richiesta51, String codice)
    {
        // Called from ldppe with codiceCompleto, so this set is keyed by complete code instead of
        // loading key.
        return richiesta51.getTitoliCaricatiFull().contains(codice);
    }

    /**
     * Divides llminI of the code by the original investable amount: 2,500 over 50,000 gives 0.05.
     * A zero amount gives Infinity, or NaN when llminI is also 0, by double division.
     */
    protected double calcolaPercMinimaAllocazioneOrig(Richiesta51 richiesta51, String codiceCompleto)
    {
        double lottoMinimoIniziale = llminI(codiceCompleto);
        double importoInvestibileOriginale = richiesta51.getImportoInvestibileOriginale();

        return lottoMinimoIniziale / importoInvestibileOriginale;
    }

    @Override
    public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
    {
		// The list is cast unchecked to TitoloPPE, so callers must pass a list of TitoloPPE for
		// the additions to stay type-correct.
		@SuppressWarnings("unchecked")
		List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;
		List<Vincolo> listaVincoli = richiesta51.getVincoli();

		// Every item of every request constraint is loaded with vincoloRichiesta true, whatever
		// the constraint kind. Keys already in the exclusion sets are dropped inside
		// caricaTitoliDaAttributoValore.
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext())
		{
			Vincolo vincolo = vincoliIterator.next();
			List<ItemVincolo> items = vincolo.getItems();
			for (ItemVincolo itemVincolo : items)
			{
				String attributo = itemVincolo.getAttributo();
				String valore = itemVincolo.getValore();
				caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, true);
			}
		}

	}

	@Override
	public String getCodiceProdottoFromParametri(ParametriProdotto pp) 
	{
		// The product code is the ISIN held in the parameter key.
		return pp.getId().getCodiceIsin();	
	}

	@Override
	public ParametriProdotto getParametriProdottoFromValore(String codiceCompleto)
	{
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		// The complete code is turned into a key by the PPE product manager. An unknown code
		// yields null, which callers treat as not found.
		ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
        return gpPPE.getParametriProdotto(ppk);
    }

	@Override
	public void ldpvs(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException

	{
		// vincoli strategia
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
		listaVincoliStrategia = strategia.getVincoli();

		if (listaVincoliStrategia != null)
		{
			ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
			while (listaVincoliStrategiaIterator.hasNext())
			{
				VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
				String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();

				// Each strategy constraint names a title list by code, resolved in the PPE
				// parameters of the request's bank network. An unknown code gives null, and that
				// constraint is skipped.
				ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(codiceListaTitoli);

				if (listaTitoliStrategia != null)
				{
					List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
					ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
					while (listIteratorlistaStrategiaItem.hasNext())
					{
						ListaItem listaItem = listIteratorlistaStrategiaItem.next();
						String attributo = listaItem.getAttributo();
						String valore = listaItem.getValore();
						// Strategy items are loaded with vincoloRichiesta false, so GP titles take
						// the session's first rapporto and matching mvPtfO codes enter titMA.
						caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
					}
				}
			}
		}
	}

    /**
     * A code counts as liquidity when its product type is LIQUIDITA without regard to case. An
     * unknown code returns false.
     */
    public boolean isLiquidita(String codice)
    {
        ParametriProdotto pp =  GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
        if (pp == null)
            return false;
        else
            return "LIQUIDITA".equalsIgnoreCase(pp.getTipo());
    } 
	
	/**
	 * Runs only when the algorithm is not old-load. For each mvPtfO code not in titMA, it looks
	 * for the code's catalog part first among the strategy constraint items and then in the
	 * preferred domain. For GP catalogs the code's rapporto must also equal the session's first
	 * rapporto. When nothing matches, element 1 of that code's mvPtfO array is overwritten in
	 * place with element 0.
	 */
	@Override
	public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
	{
		if (!richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(PPEVariablesI.STRATEGIA_CARICA_OLD.getValue().toUpperCase()))
		{
            Iterator<String> iterator = richiesta51.getMvPtfO().keySet().iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                SaldoSuitability saldo = new SaldoSuitability();
                saldo.setCodice(key);
                String codiceCatalogo = saldo.getCodiceCatalogo();
                String codiceRapporto = saldo.getCodiceAggregante();

                ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
                boolean checkRapporto = (pc != null && pc.isTipoGP());
                // This reads the first session rapporto for every key, even non-GP ones, so an
                // empty rapporto list throws IndexOutOfBoundsException whenever mvPtfO has
                // entries.
                String rapportoToIncr = richiesta51.getSessionePicking().getRapportiSottoPtf().get(0);

                //se non ci sono vincoli sul quel titolo  DI MANTENGO quindi incremento del 100%
                if (!richiesta51.getTitMA().contains(key))
                {
                    //se c'è sugli YT una 51 per quel titolo OPPURE ho il titolo nel dominio preferenziale
                    //quindi non ho incrementi
                    Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();

                    boolean trovato = false;
                    List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
                    for (VincoloEsteso v: vincoli)
                    {
                        for (ItemVincolo it1: v.getItems())
                        {
                            // Constraint items match on the value alone, without regard to case
                            // and whatever the attribute.
                            if (codiceCatalogo.equalsIgnoreCase(it1.getValore()))
                            {
                                if (checkRapporto)
                                {
                                    if (rapportoToIncr.equals(codiceRapporto))
                                    {
                                        trovato = true;
                                    }
                                }
                                else
                                {
                                    trovato = true;
                                }
                                // The first item whose value matches ends the scan of this
                                // constraint, even when a GP rapporto did not match. The next
                                // constraint is still checked while trovato is false.
                                break;
                            }
                        }
                        if (trovato)
                            break;
                    }

                    if (!trovato)
                    {
                        // The preferred domain is read straight from the strategy here, while ldp
                        // resolves it by list code through the PPE parameters.
                        ListaTitoli list = strategiaEffettiva.getDominioPreferenziale();
                        // Non ci sono vincoli associati: bisogna vedere se sto nel dominio preferenziale
                        if (list != null && list.getLista() != null)
                        {
                            List<ListaItem> listaTitoliStrategiaItem = list.getLista();
                            ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
                            while (listIteratorlistaStrategiaItem.hasNext())
                            {
                                ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                                String attributo = listaItem.getAttributo();
                                String valore = listaItem.getValore();

                                // Preferred-domain items match only with a blank, null or exact
                                // "ISIN" attribute and a case-sensitive equal value.
                                if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && (valore != null && valore.trim().length() != 0) && valore.equals(codiceCatalogo))
                                {
                                    if (checkRapporto)
                                    {
                                        if (rapportoToIncr.equals(codiceRapporto))
                                            trovato = true;
                                    }
                                    else
                                    {
                                        trovato = true;
                                    }
                                    break;
                                }
                            }
                        }
                        // The array is shared with the map entry, so the copy changes mvPtfO
                        // itself.
                        if (!trovato)
                            richiesta51.getMvPtfO().get(key)[1] = richiesta51.getMvPtfO().get(key)[0];
                    }
                }
            }
		}

	}

	@Override
	public boolean isStrumentoRischio(String codiceAdeguatezza)
	{
		GestoreTitoli gt = GestoreTitoli.getInstance();
		// Delegates to the GestoreTitoli singleton of the risk engine.
		return gt.isStrumentoRischio(codiceAdeguatezza);
	}

	@Override
	public void ldp(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE)
	{
		// vincoli strategia
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		// qui corrisponde la lista preferenziale
		ListaTitoli list = strategia.getDominioPreferenziale();
		// The preferred domain is used only through its list code, resolved in the bank network's
		// PPE parameters. A missing domain, code or resolved list loads nothing.
		if (list != null && list.getCodiceListaTitoli() != null)
		{
			ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(list.getCodiceListaTitoli());
			if (listaTitoliStrategia != null)
			{
				List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
				ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
				while (listIteratorlistaStrategiaItem.hasNext())
				{
					ListaItem listaItem = listIteratorlistaStrategiaItem.next();
					String attributo = listaItem.getAttributo();
					String valore = listaItem.getValore();
					// Preferred-domain items are loaded like strategy items, with vincoloRichiesta
					// false.
					caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
				}
			}
		}
	}

	@Override
	public void etlmigecl(List<? extends TitoloType> listaTitoli) 
	{
		throw new UnsupportedOperationException("Not yet implemented");

	}

	@Override
	public void etcnc(List<? extends TitoloType> listaTitoli) 
	{
		throw new UnsupportedOperationException("Not yet implemented");

	}

	@Override
	public void etdtpz(List<? extends TitoloType> listaTitoli) 
	{
		// Every element must be a TitoloPPE1. An element is removed through the iterator when
		// contieneTitoloDuplicato finds at least two matches for it in the list as it stands at
		// that moment.
		ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
		while(listTitoloIterator.hasNext())
		{
			TitoloPPE1 titoloPPE = (TitoloPPE1) listTitoloIterator.next();
			// se 2 o più titoli con lo stesso id nella lista dei titoli , si cancellano 
			if(contieneTitoloDuplicato(titoloPPE,listaTitoli))
				listTitoloIterator.remove();
		}	

	}

	/**
	 * Counts list entries matching titoloPPE and stops at 2. An entry matches when its key ISIN
	 * equals the title's code, or when its own code equals the title's code, and a code ending
	 * with the VALORE_MARCATURA value does not count. The title normally matches itself once, so a
	 * code present twice reaches 2 and returns true.
	 */
	private boolean contieneTitoloDuplicato(TitoloPPE1 titoloPPE,List<? extends TitoloType> listTitolo) 
	{

		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		int numeroCopie = 0 ;
		// il contatore serve per eliminare anche il primo inserimento da cui sei partito
		while(listTitoloIterator.hasNext() && numeroCopie < 2)
		{
			TitoloPPE1 titoloPPECorrente = (TitoloPPE1) listTitoloIterator.next();

			if((titoloPPE.getCodice() != null && titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPE.getCodice().trim().length() != 0  && titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) && !titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue()))  || (titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && !titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue())))
				numeroCopie++;

		}
		if(numeroCopie >= 2)
			return true;
		else 
			return false; 

	}

	@Override
	public void etvnsaMinMax(List<? extends TitoloType> listaTitoli) 
	{
		throw new UnsupportedOperationException("Not yet implemented");		
	}

	@Override
	public void etnslmis(List<? extends TitoloType> listaTitoli) 
	{
		throw new UnsupportedOperationException("Not yet implemented");

	}

	@Override
	public void egnc(List<? extends TitoloType> listaTitoli) 
	{
		throw new UnsupportedOperationException("Not yet implemented");

	}

	@Override
	public void etpmm(List<? extends TitoloType> listaTitoli)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etpmc(List<? extends TitoloType> listaTitoli)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etpmco(List<? extends TitoloType> listaTitoli)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etncbr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void umintrlm()
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public boolean isTinCat(SaldoSuitability saldo)
	{
		throw new UnsupportedOperationException("Not yet implemented");
		
	}

	@Override
	public boolean isTinCat(String codiceCompleto)
	{
		throw new UnsupportedOperationException("Not yet implemented");

	}
	
	/**
	 * Like the six-argument version when strumentoRischio is true. When it is false, the measures
	 * come from the request's moke title on a unit exposure with the default parameters. Liquidity
	 * risk then stays 0, and the moke code is stored on the TitoloPPE. It remains null for covered
	 * titles. richiesta51 must be non-null on the moke path.
	 */
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp, boolean strumentoRischio)
	{
		double cVar = 0;
		double expectedLoss = 0;
		double unexpectedLoss = 0;
		double rischioLiquidita = 0;
		String codiceRischioMoke = null;

		// prendo tutte le misure di rischio
		if (strumentoRischio)
		{
            if (saldo != null)
            {
                if (richiesta51 != null && saldo.getMisureIsrSaldo() == null)
                {
                    saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
                }

                if (saldo.getMisureIsrSaldo() != null)
                {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                    unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                    rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
                }
            }
            else
            {
                SaldoIsr saldoIsr = new SaldoIsr();
                saldoIsr.setValoreEsp(1.0);
                saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
                saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
                if (saldoIsr.getMisureIsrSaldo() != null)
                {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                    unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
                    rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
                }
            }
			Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
			if (titolo != null)
			{
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				// As in the other overload, the CVaR percentage is stored as a fraction, so 3.0
				// becomes 0.03.
				cVar = titolo.getMisure().getCVarp() / 100.0;
			}
		}
		else
		{
			// titolo senza copertura di rischio: le misure vengono prese dal titolo moke
			codiceRischioMoke = richiesta51.getTitoloMoke();
			SaldoIsr saldoMoke = new SaldoIsr();
			saldoMoke.setValoreEsp(1.0);
			// The moke code is used directly as the ISR title code, without a getIsin lookup.
			saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioMoke));
			saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());

			if (saldoMoke.getMisureIsrSaldo() != null)
			{
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
				unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
			}

			// The risk-engine Titolo is also looked up by the moke code itself. An unknown code
			// leaves cVar at 0.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioMoke);
			if (titolo != null)
			{
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp() / 100.0;
			}
		}

		TitoloPPE titoloPPE = new TitoloPPE1(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
		// The moke code is set before initTitoloPPE, so initialisation already sees it.
		titoloPPE.setTitoloMoke(codiceRischioMoke);

		titoloPPE.initTitoloPPE();

		return titoloPPE;
	}

	@Override
	public List<? extends TitoloType> etap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
	{
		return null;
	}

	/**
	 * A product is compatible when its parameter map holds exactly "1" under "IsCatCom_" followed
	 * by the bank code; for bank code B1 the key is IsCatCom_B1. A null product, a missing key or
	 * any other value gives false.
	 */
	public static boolean isCompatibileBancaRete(ParametriProdotto pp, String bancaRete)
	{
		if (pp == null)
			return false;
		return ("1".equals(pp.getParametriProdottoMap().get("IsCatCom_" + bancaRete)));
	}
}
