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
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE13;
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
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita13;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD13;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Gestore per i titoli utilizzabile con il mifid
 */
public class GestoreTitoli13 extends GestoreTitoliAbstract implements Parameters, PPEVariablesI {

    private static final Logger logger = Logger.getLogger(GestoreTitoli13.class);

    /**
     * 
     * @param richiesta51
     * @param listaTitoliPPE
     * @param attributo
     * @param valore
     * @param vincoloRichiesta
     */
    protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String attributo, String valore, boolean vincoloRichiesta) {
        //caso vincolo_su_isin (richiesta o strategia)
        if (isVincoloSuISIN(attributo, valore)) {
            //recupero il parametrprodotto
            ParametriProdotto pp = getParametriProdottoFromValore(valore);
            // Two modes. A value carrying an ISIN constraint loads that single product; any other
            // non-blank value scans every product and loads those matching attributo/valore.
            // vincoloRichiesta is true for request constraints (ldpvr) and false for strategy
            // lists (ldpvs, ldp), and only the strategy case touches updMapVptfo and TitMA. A
            // non-null pp that fails checkAlt is dropped without a log line.
            if (pp != null && checkAlt(pp)) {
                //recupero la asset allocation del titolo
                AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                if (aa == null) {
                    //titolo non mappato
                    logger.debug("Escluso titolo " + valore + " 8");
                    return;
                }
                // Escludo i titolo la cui AA è composta da tutti zeri
                double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                // Titles with no mapping, or whose adherence weights are all zero, are excluded
                // with reason 8.
                if (areAllElementsZeroEqual(pesiTitolo)) {
                    logger.debug("Escluso titolo " + valore + " 8");
                    return;
                }
                //recupero il ssaldosuitability
                SaldoSuitability s = new SaldoSuitability();
                s.setCodice(valore);

                // codiceCompleto is read from a SaldoSuitability built on valore, and the request
                // maps below are looked up with it rather than with valore.
                String codiceCompleto = s.getCodiceCompleto();
                //solo per i vincoli di strategia
                if (!vincoloRichiesta && richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto)) {
                    // update treemap
                    GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
                }
                //ricavo il codice per ogni componente
                String codiceCatalogo = getCodiceCatalogo(valore);
                String codiceRischio = getIsin(pp);
                // codiceCaricamento is the key of the exclusion sets and of titoliCaricati, so a
                // product is loaded at most once per request whichever constraint names it. The
                // TitoloPPE is still built and initialised, and determinaIOT has already written
                // the request maps, before the isPresente check drops a duplicate.
                String codiceCaricamento = codiceCatalogo + codiceRischio;
                //Non carico il titolo se a priori esso risulta escluso o per presenza in paf a inizio analisi o per vincolo di esclusione in richiesta/strategia
                if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)
                        || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
                    // Excluded titles return before the IOT is computed, so they leave no trace in
                    // the liquidity maps.
                    return;
                }
                //filtro di strumento in rischio
                if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
                    //solo per i vincoli di strategia
                    if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
                        // Aggiungi il titolo alla mappa come sottoscrizione al max.
                        richiesta51.getTitMA().add(codiceCompleto);
                    }
                    //determino l'orizzontetemporale
                    int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
                    //Calcolo il lotto minimo
                    double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
                    //creo titoloPPE
                    TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                    //inizializzazioen del titolo
                    titoloPPE.initTitoloPPE(richiesta51);
                    //recupero codice completo
                    titoloPPE.getId();
                    //controllo se presente
                    if (!isPresente(richiesta51, codiceCaricamento)) {
                        //aggiunta lista
                        listaTitoliPPE.add(titoloPPE);
                        //aggiunta codice titoliCaricati
                        richiesta51.getTitoliCaricati().add(codiceCaricamento);
                    }
                } else {
                    logger.debug("Escluso titolo " + codiceCompleto + " 2");
                }
            } else if (pp == null) {//se non trovo i parametri prodotto
                //log
                logger.debug("Escluso titolo " + valore + " 1");
            }
        } else if (valore != null && valore.trim().length() != 0) {
            //caso se è presente un vincoo/filtro su cui fare la selezione
            Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<>();
            //recupero i prodotti dalla mappa con i gestori
            prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
            //ciclo la lista
            Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();
            // Only the keys of the product map are used; each pp is fetched again through
            // GestoreProdottiPPEAbstract and may be null.
            while (iter1.hasNext()) {
                //creo l'oggetto Key
                ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
                //VERIFICA SE SONO PRESENTI I PARAMETRI
                if (pp == null) {
                    continue;
                }
                //AND IN PARAMETRI PRODOTTO
                if (!checkAlt(pp) || attributo == null || attributo.trim().length() == 0 || valore == null || valore.trim().length() == 0) {
                    // attributo and valore are tested inside the loop, so a blank attributo skips
                    // every product.
                    continue;
                }
                //SELEZIONO I TITOLI
                if (pp.isSelectable(attributo, valore)) {
                    //generazione prodotti
                    String codiceCompleto = getCodiceProdottoFromParametri(pp);
                    // A product whose full code cannot be built is skipped.
                    if (codiceCompleto == null) {
                        continue;
                    }
                    //recupero assetallocation
                    AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                    if (aa == null) {
                        //parametri prodotto error
                        logger.debug("Escluso titolo " + codiceCompleto + " 8");
                        continue;
                    }
                    // Escludo i titolo la cui AA è composta da tutti zeri
                    double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                    if (areAllElementsZeroEqual(pesiTitolo)) {
                        //parametri prodotto error
                        logger.debug("Escluso titolo " + codiceCompleto + " 8");
                        continue;
                    }
                    //ricavo il codice per ogni componente
                    String codiceCatalogo = getCodiceCatalogo(codiceCompleto);
                    String codiceRischio = getIsin(pp);
                    // Unlike the ISIN branch, the minimum lot comes from
                    // calcolaPercMinimaAllocazioneDelta. The IOT is computed before the
                    // risk-instrument test, so non-risk products still update the liquidity maps.
                    String codiceCaricamento = codiceCatalogo + codiceRischio;
                    //Non carico il titolo se esso risulta escluso da paf in essere o da richiesta/strategia
                    if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
                        continue;
                    }
                    //determino l'orizzontetemporale
                    int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
                    //Calcolo il lotto minimo
                    double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
                    //filtro di strumento in rischio
                    if (((GestoreTitoli13) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
                        //solo per i vincoli di strategia
                        if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
                            // Aggiungi il titolo alla mappa come sottoscrizione al max.
                            richiesta51.getTitMA().add(codiceCompleto);
                        }
                        //creo titoloPPE
                        TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                        //inizializzazioen del titolo
                        titoloPPE.initTitoloPPE(richiesta51);
                        //recupero codice completo
                        titoloPPE.getId();
                        //controllo se presente
                        if (!isPresente(richiesta51, codiceCaricamento)) {
                            //aggiunta lista
                            listaTitoliPPE.add(titoloPPE);
                            //aggiunta codice titoliCaricati
                            richiesta51.getTitoliCaricati().add(codiceCaricamento);
                        }
                    } else {
                        logger.debug("Escluso titolo " + codiceCompleto + " 2");
                    }
                }
            }
        }
    }

    /**
     * 
     * @param ppk
     * @return 
     */
    protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey ppk) {
        // Builds the internal code, the ISIN and five empty fields, each followed by the
        // separator. With separator S, internal code A and ISIN B the result is ASBSSSSSS, seven
        // separators in all.
        return ppk.getCodiceInterno() + PPEVariablesI.SEPARATORE_TITOLI.getValue() + ppk.getCodiceIsin() + PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue();
    }

    /**
     * With a saldo, the ISR measures come from that saldo, computed with the request's parameters
     * when missing. Without one, they come from a unit-exposure ISR
     * saldo on the title's ISIN with default parameters. cVar stays 0 when the risk title is not
     * found.
     */
    @Override
    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp) {
        double cVar = 0.0d;
        double expectedLoss = 0.0d;
        double unexpectedLoss = 0.0d;
        double rischioLiquidita = 0.0d;
        if (saldo != null) {
            if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
                saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
            }
            if (saldo.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
            }
        } else {
            SaldoIsr saldoIsr = new SaldoIsr();
            saldoIsr.setValoreEsp(1d);
            saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
            saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
            if (saldoIsr.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
                rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
            }
        }
        Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
        if (titolo != null) {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            // Scaled by 1/100: 12.5 becomes 0.125.
            cVar = titolo.getMisure().getCVarp() / 100.0d;
        }
        //creo titolo PPE13
        TitoloPPE titoloPPE = new TitoloPPE13(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
        //inizializzo
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }

    /**
     * Walks the saldi of the portfolio in essere and records ctv and saldo for each. For titles
     * that also appear in the delta portfolio it derives a weight, then loads the title either as
     * "mantengo" with fixed bounds or, under the old loading strategy, as an ordinary domain
     * title.
     */
    @Override
    public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {

        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
        PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
        Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();
        // Substring match on the algorithm name, ignoring case; llt repeats the same test.
        boolean loadOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase());
        // Today's date as an integer, compared below against DATA_SCADENZA.
        int td = EngineDateUtils.dateToInt(new Date());
        for (Saldo saldoObject : ptfInEssere.getSaldi()) {
            /* Include i titoli nel dominio di scelta, a meno che per essi non si abbia la seguente condizione:

             ctv + delta <= 0

             dove ctv è il ctv del titolo sul paf in essere e delta è il ctv del delta richiesto sul titolo
             */
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            //determina l'iot per il saldo(viene memorizzato dentro richiesta51
            int indiceOrizzonteTemporale = determinaIOT(richiesta51, saldo);
            // codiceCaricamento (catalogue code plus risk code) keys the exclusion sets and
            // titoliCaricati; codiceCompleto keys the per-request maps.
            String codiceCompleto = saldo.getCodiceCompleto();
            String codiceCatalogo = saldo.getCodiceCatalogo();
            String codiceRischio = saldo.getCodiceRischio();
            String codiceCaricamento = codiceCatalogo + codiceRischio;

            //Calcolo il lotto minimo sull'importo investibile originale
            double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
            //Aggiorno lista titoli presenti nel paf in essere
            titoliInPtfInEssere.add(codiceCompleto);
            //recupero il ctv
            double ctv = saldo.getCtv();
            //aggiorno i ctv dei titoli in ptf in essere nella richiesta
            richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
            //aggiorno i saldi dei titoli in ptf in essere nella richiesta
            richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);
            //saldo del titolo nel ptf delta
            SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());
            Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);

            //Titolo in delta
            if (saldoDelta == null) {
                // A title with no delta saldo is skipped after its ctv and saldo have already been
                // recorded above.
                continue;
            }
            //recupero i parametri prodotto
            ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
            boolean mappOK = true;
            //recupero l'asset allocation
            AssetAllocation aa = (pp == null) ? null : GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
            if (aa == null) {
                //non è stata trovata la asset allocation relativa al titolo
                mappOK = false;
            }
            if (mappOK) {
                // Escludo i titolo la cui AA è composta da tutti zeri
                double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                if (areAllElementsZeroEqual(pesiTitolo)) {
                    mappOK = false;
                }
            }

            // percMinMax is the weight to keep, as a fraction of the original investable amount,
            // and 0 means the title is not kept. Afterwards a positive manPc replaces a
            // non-positive percMinMax: manPc 5000 over 100000 gives 0.05. A manPc of exactly 0
            // turns a positive percMinMax into 0.
            double percMinMax = 0.0D;
            //recupero il ctv del delta
            double ctvDelta = saldoDelta.getCtv();
            //caso tipico: ctv delta valorizzato
            if (!Double.isNaN(ctvDelta)) {
                // Example: ctv 10000 with delta -10000 sums to 0, so the title goes into the
                // exclusion set and percMinMax stays 0. Ctv 10000 with delta 5000 and 100000
                // investable gives 0.15.
                if ((ctv + ctvDelta) <= 0) {
                    //titolo da escludere dalla scelta
                    richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCaricamento);
                }
                if ((ctv + ctvDelta) > 0) {
                    percMinMax = (ctv + ctvDelta) / (importoInvestibile);
                }
            } else {// ctv delta NaN
                //scadenza del titolo
                String ds = (pp == null) ? null : pp.getValore("DATA_SCADENZA");
                // A title counts as expiring when DATA_SCADENZA, read as an integer date, falls
                // within PERIODO_SCADENZA_TITOLO days from today. A non-numeric value makes
                // Integer.valueOf throw NumberFormatException.
                boolean ins = ds != null && !"".equalsIgnoreCase(ds) && (Integer.valueOf(ds) <= EngineDateUtils.aggiungiGiorni(td, PPEVariablesI.PERIODO_SCADENZA_TITOLO.intValue()));
                //caso di Titolo illiquido o Titolo in whitelist o in scadenza
                if (pp != null && (pp.isIlliquido("ILLIQUIDO", "1") || pp.isSelectable("ISWHITELIST", "1") || ins)) {
                    //caso percentuale minima nulla
                    percMinMax = (percVinc == null) ? ctv / importoInvestibile : Math.max(ctv / importoInvestibile, percVinc);
                } else {//caso liquido non scaduto o non in whitelist
                    // A liquid title keeps its held share only up to the requested minimum: share
                    // 0.08 with percVinc 0.05 gives 0.05, and without percVinc percMinMax stays 0.
                    // Illiquid, whitelisted or expiring titles instead keep at least their share,
                    // raised to percVinc when that is higher.
                    if (percVinc != null) { //caso percentuale minima non nulla
                        percMinMax = Math.min(ctv / importoInvestibile, percVinc);
                    }
                }
            }
            //da mantenere
            Double manPc = richiesta51.gettManPC().get(codiceCompleto);
            // Se il titolo risulta da mantenere per importo si utilizza tale importo rapportato all'importo investibile
            percMinMax = (percMinMax <= 0 && manPc != null && manPc > 0) || (percMinMax > 0 && manPc != null && manPc == 0) ? manPc / importoInvestibile : percMinMax;
            //Caso titolo da mantenere
            boolean loadMan = percMinMax > 0;

            //caso titolo da mantenere ma escluso da vincolo di richiesta/strategia
            if (loadMan && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
                // A title that must be kept but is excluded by a request or strategy constraint
                // raises error code 05.
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE); //"Titolo da mantenere in richiesta/strategia  escluso per vincolo di scelta utente in drag";
            }
            //se non trovo i parametri del prodotto
            if (pp == null) {
                //eccezione x se parametroproprodotti è null
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
                continue;
            }
            //vincoli per stabilire se caricare o no il titolo
            if (loadMan && !isPresenteFull(richiesta51, codiceCompleto)) {
                //creo il titoloPPE
                TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp, isStrumentoRischio(codiceRischio));
                //aggiungo alla mappa dei titoli caricati pre intersezione
                richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);

                // The title above comes from the overload that takes the risk flag, so a non-risk
                // instrument gets the measures of the request's moke title.
                listaTitoliPPE.add(titoloPPE);
                //aggiungo alla lista dei codici titoli caricati
                richiesta51.getTitoliCaricati().add(codiceCaricamento);
                richiesta51.getTitoliCaricatiFull().add(codiceCompleto);

                richiesta51.getMantengoTitoliSet().add(codiceCompleto);
                //       aggiornare il map(%Min, %Max)
                Double max = richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);
                // Without a requested maximum, max equals min, so the weight is fixed at
                // percMinMax.
                GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto, percMinMax, (max == null) ? percMinMax : max);
                //aggiornare numProdottiInMantengo
                richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo() + 1);

                //aggiungo alla lista dei titoli in mantengo
                richiesta51.getListaTitoliInMantengo().add(titoloPPE);
                //se sono in presenza della strategia vecchia
            } else if (loadOld && isStrumentoRischio(codiceRischio) //titolo a rischio
                    && !isPresenteFull(richiesta51, codiceCompleto)//Il titolo non è presente nel dominio
                    && !richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)//Il titolo non risulta escluso
                    && mappOK) {
                //creo oggetto
                TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp);
                //aggiungo alla mappa dei titoli caricati pre intersezione
                richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
                //aggiunta lista
                listaTitoliPPE.add(titoloPPE);
                //aggiunta codice titoliCaricati
                richiesta51.getTitoliCaricati().add(codiceCaricamento);
                //aggiunta ai codici totali caricati
                richiesta51.getTitoliCaricatiFull().add(codiceCompleto);
            } else {// no rischio
                // Only non-risk instruments are logged here; titles skipped for other reasons
                // leave no log line.
                if (!isStrumentoRischio(codiceRischio)) {
                    logger.debug("Escluso titolo " + codiceCompleto + " 2");
                }//if

            }

        }//for
        if (logger.isDebugEnabled()) {
            logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
        }
    }

    /**
     * Metodo che restituisce l'insieme dei titoli da escludere dal dominio
     * per effetto dei vincoli di esclusione
     *
     * @param vincoli
     * @return
     */
    protected Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli) {
        // Returns codiceCaricamento keys. ISIN items are added directly. The full product scan
        // runs only when fewer constraints contributed an ISIN item than there are constraints
        // (non-exclusion ones count too) and some exclusion item is not on ISIN. One matching item
        // is enough to exclude a product. An empty constraint list yields an empty set.
        GestoreProdotti gp = GestoreProdotti.getInstance();
        GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        Set<String> titoliDaEscludere = new HashSet<>();
        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
        int numEsclusi = 0;
        boolean npi = false;
        for (Vincolo vincolo : vincoli) {
            //controllo che un vincolo sia di tipo esclusione
            if (gv.isVEscl(vincolo)) {
                boolean escluso = false;
                for (ItemVincolo itemVincolo : vincolo.getItems()) {
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    //controllo se è un vincolo su isin
                    if (isVincoloSuISIN(attributo, valore)) {
                        //generazione codice caricamento
                        titoliDaEscludere.add(getCodiceCatalogo(valore) + getIsin(getCodiceCatalogo(valore)));
                        escluso = true;
                    } else {
                        //notPureISIN
                        npi = true;
                    }
                }
                if (escluso) {
                    numEsclusi++;
                }
            }
        }
        //caso di filtri non su isin
        if (numEsclusi < vincoli.size() && npi) {
            /*
             * Per ogni prodotto verifico se soddisfa i filtri dei vincoli di esclusione
             */
            Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator();
            while (iterator.hasNext()) {
                ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
                if (pp == null) {
                    continue;
                }
                String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());
                String codiceIsin = getIsin(codiceCatalogo);
                String codiceCaricamento = codiceCatalogo + codiceIsin;
                //Verifico solo per i vincoli di esclusione
                for (Vincolo vincolo : vincoli) {
                    if (gv.isVEscl(vincolo)) {
                        //analizzo i filtri(item del vincolo)
                        List<ItemVincolo> items = vincolo.getItems();
                        for (ItemVincolo itemVincolo : items) {
                            String attributo = itemVincolo.getAttributo();
                            String valore = itemVincolo.getValore();
                            // ISIN items are skipped here, since the first pass already handled
                            // them.
                            if (attributo != null && !"ISIN".equalsIgnoreCase(attributo) && valore != null && valore.trim().length() != 0) {
                                //controllo la presenza di congiunzioni o disgiunzioni ;
                                if (attributo.contains(CONGIUNZIONE.getValue()) || valore.contains(CONGIUNZIONE.getValue()) || valore.contains(DISGIUNZIONE.getValue())) {
                                    // Compound items containing CONGIUNZIONE or DISGIUNZIONE are
                                    // parsed by lmcf against this constraint alone and tested with
                                    // isSelectable; plain items use pp.isSelectable directly.
                                    Set<Vincolo> vincoloConditions = new HashSet<>();
                                    vincoloConditions.add(vincolo);
                                    //restituisce solo gli elementi specificati(value) del vincolo
                                    Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);
                                    //caso congiunzioni/disgiunzioni
                                    if (isSelectable(pp, conditions)) {
                                        titoliDaEscludere.add(codiceCaricamento);
                                    }
                                } else {
                                    if (pp.isSelectable(attributo, valore)) {
                                        titoliDaEscludere.add(codiceCaricamento);
                                    }
                                }
                            }
                        }

                    }//per i vincoli di esclusione
                }
            }
        }

        return titoliDaEscludere;
    }

    /**
     * Keeps titles whose complexity fits the request. A title that fails but is in MvPtfO stays
     * and is blocked; the others are dropped. Every kept element must be a TitoloPPE.
     */
    public List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();
        for (TitoloType titolo : listaTitoli) {
            ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(getCodiceCatalogo(titolo.getCodice()));
            boolean complessitaCompatibile = new CheckComplessita13().isComplessitaOK(richiesta51, p);
            String codice = titolo.getCodice();
            //caso di complessità compatibile
            if (complessitaCompatibile) {
                //aggiunta alla lista
                nuovaListaTitoli.add((TitoloPPE) titolo);
                //mantengo il titolo
                continue;
            } else if (richiesta51.getMvPtfO().containsKey(codice)) {
                //se il titolo è da mantenere
                nuovaListaTitoli.add((TitoloPPE) titolo);
                bloccaTitolo(richiesta51, titolo);
            } else {
                //log
                logger.debug("Escluso titolo " + codice + " per espcon");
            }
        }
        return nuovaListaTitoli;
    }

    @Override
    public void lte(Richiesta51 richiesta51) {
        //recupero la lista dei vincoli
        List<Vincolo> vincoli = richiesta51.getVincoli();
        //vincoli della strategia
        List<VincoloEsteso> vincoliStrategia = richiesta51.getStrategiaEffettiva().getVincoli();
        //creo la lista generica dei vincoli
        List<Vincolo> vincoliRichiestaStrategia = new ArrayList<>();
        // Strategy constraints come before request constraints. The loaders read the resulting
        // set, so it has to be filled before they run.
        vincoliRichiestaStrategia.addAll(vincoliStrategia);
        //aggiungo i vincoli alla lista delle strategie
        vincoliRichiestaStrategia.addAll(vincoli);
        //creo la lista dei titoli da escludere dalla richiesta/dal  strategia
        Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
        richiesta51.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
        if (logger.isDebugEnabled()) {
            //log
            logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: " + titoliDaEscludereInRichiestaStrategia.toString());
        }
    }

    /**
     *
     * @param ppk recupero della chiave per l'oggetto prodotto(parametroprodotto)
     * @return codice catalogo
     */
    protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey ppk) {
        return ppk.getCodiceInterno();
    }

    protected int determinaIOT(Richiesta51 richiesta51, SaldoSuitability saldo) {
        return determinaIOT(richiesta51, saldo.getCodiceCompleto(), saldo.getDataInizio(), saldo.getIlliquido());
    }

    /**
     * Determina l'IOT per ciascun titolo
     *
     * @param richiesta51
     * @param codiceTitolo
     * @param dataInizio
     * @param illiquido
     * @return
     */
    protected int determinaIOT(Richiesta51 richiesta51, String codiceTitolo, Integer dataInizio, Integer illiquido) {
        // The temporary saldo carries only code, start date and illiquid flag; callers loading
        // from constraints pass 0 and null for the last two.
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codiceTitolo);
        saldo.setDataInizio(dataInizio);
        saldo.setIlliquido(illiquido);

        double tr = new CalcolatoreTMD13().calcolaTMD(saldo, richiesta51.getParametriMifid().getServizio());
        // The TMD value and the resulting iot are stored per code on the request, and a later call
        // for the same code overwrites both.
        richiesta51.getTrLiqTitoliMap().put(codiceTitolo, tr);
        // Horizon limits are rebuilt and sorted again on every call.
        double[] orizzontiTemporali = determinaOT(richiesta51);
        int iot = determinaIOT(tr, orizzontiTemporali);
        updateTitoliLiq(richiesta51, codiceTitolo, iot);
        richiesta51.getIotLiqTitoliMap().put(codiceTitolo, iot);
        return iot;
    }

    /**
     * Metodo che verifica se il titolo è presente nela lista titoli caricati
     *
     * @param richiesta51
     * @param codice
     * @return
     */
    @Override
    protected boolean isPresente(Richiesta51 richiesta51, String codice) {
        return richiesta51.getTitoliCaricati().contains(codice);
    }

    /**
     * Metodo che verifica se il titolo è presente nela lista titoli caricati
     * per codice completo
     *
     * @param richiesta51
     * @param codice
     * @return
     */
    @Override
    protected boolean isPresenteFull(Richiesta51 richiesta51, String codice) {
        return richiesta51.getTitoliCaricatiFull().contains(codice);
    }

    /**
     * Minimum lot as a fraction of the original investable amount: lot 1000 over 50000 gives 0.02.
     * A zero amount yields Infinity or NaN, not an exception.
     */
    protected double calcolaPercMinimaAllocazioneOrig(Richiesta51 richiesta51, String codiceCompleto) {
        double lottoMinimoIniziale = llminI(codiceCompleto);
        double importoInvestibileOriginale = richiesta51.getImportoInvestibileOriginale();
        return lottoMinimoIniziale / importoInvestibileOriginale;
    }

    /**
     *
     * @param richiesta51
     * @param listaTitoli
     * @throws eltavan.utility.RiskEngineException
     */
    @Override
    public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
        // Request constraints load with vincoloRichiesta true. The unchecked cast requires the
        // list to hold TitoloPPE.
        List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;
        List<Vincolo> listaVincoli = richiesta51.getVincoli();
        ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
        while (vincoliIterator.hasNext()) {
            Vincolo vincolo = vincoliIterator.next();
            List<ItemVincolo> items = vincolo.getItems();
            for (ItemVincolo itemVincolo : items) {
                String attributo = itemVincolo.getAttributo();
                String valore = itemVincolo.getValore();
                caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, true);
            }
        }
    }

    /**
     *
     * @param pp
     * @return
     */
    @Override
    public String getCodiceProdottoFromParametri(ParametriProdotto pp) {
        return getCodiceCompletoFromParametriProdotto(pp.getId());
    }

    /**
     *
     * @param codiceCompleto
     * @return
     */
    @Override
    public ParametriProdotto getParametriProdottoFromValore(String codiceCompleto) {
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
        return gpPPE.getParametriProdotto(ppk);
    }

    /**
     * Caricamento dei titoli dalle liste titoli associate ai vincoli della
     * strategia
     *
     * @param richiesta51
     * @param parametriPPE
     * @param listaTitoliPPE
     * @throws eltavan.utility.RiskEngineException
     */
    @Override
    public void ldpvs(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        //recupero la strategia
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        //recupero la lista dei vincoli
        List<VincoloEsteso> listaVincoliStrategia = new ArrayList<>();
        listaVincoliStrategia = strategia.getVincoli();
        // A strategy without constraints loads nothing, and a constraint whose list code is
        // unknown for the bank network is skipped.
        if (listaVincoliStrategia != null) {//se presenti
            //scorri la lista dei vincoli
            ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
            //ciclo la lista
            while (listaVincoliStrategiaIterator.hasNext()) {
                //recupero il vincolo
                final VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
                //recupero il codice della lista di titoli x il singolo vincolo
                String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
                //recupero i titoli da parametriListe dato il codice
                ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(codiceListaTitoli);
                if (listaTitoliStrategia != null) {//se non è  null la lista dei titoli della strategia
                    //recupero la lista degli item(pacchetto vincoli)
                    List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
                    ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
                    while (listIteratorlistaStrategiaItem.hasNext()) {
                        //recupero l'item
                        ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                        //recupero attributo del item
                        String attributo = listaItem.getAttributo();
                        String valore = listaItem.getValore();
                        caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
                    }
                }//fine codicelista se presente
            }
        }//if
    }

    /**
     *
     * @param codice
     * @return
     */
    public boolean isLiquidita(String codice) {
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
        if (pp == null) {
            return false;
        }
        // An unknown code counts as not liquidity; the type comparison ignores case.
        return "LIQUIDITA".equalsIgnoreCase(pp.getTipo());
    }

    /**
     *
     * @param richiesta51
     * @param listaTitoli
     * @return
     * @throws eltavan.utility.RiskEngineException
     */
    @Override
    public List<? extends TitoloType> etap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {

        final int MAX_NUM_PRODOTTI = PPEVariablesI.MAX_NUM_PRODOTTI_PER_RIDUZIONE_DOMINIO.intValue();
        // The domain is returned unchanged for the core-satellite algorithm, when there is no
        // model portfolio, or when it already has at most MAX_NUM_PRODOTTI titles.
        if (richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue()) || richiesta51.getPtfModello() == null || listaTitoli.size() <= MAX_NUM_PRODOTTI) {
            return listaTitoli;
        }
        final double PERC_BILANCIATI = PPEVariablesI.PERC_BILANCIATI_PER_RIDUZIONE_DOMINIO.doubleValue();

        List<TitoloPPE> listaTitoliNonPuri = richiesta51.getListaTitoliNonPuri();
        List<TitoloPPE> listaTitoliPuriSignificativi = richiesta51.getListaTitoliPuriSignificativi();
        List<List<TitoloPPE>> listaTitoliPuriSignificativiPerAC = richiesta51.getListaTitoliPuriSignificativiPerAC();
        if (logger.isDebugEnabled()) {
            logger.debug("Lista dei titoli non puri: " + listaTitoliNonPuri.toString());
            logger.debug("Lista dei titoli puri significativi: " + listaTitoliPuriSignificativi.toString());
            logger.debug("Lista dei titoli puri ordinati per AC: " + listaTitoliPuriSignificativiPerAC.toString());
        }

        List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();

        //Creo l'assetAllocation del portafoglio modello
        AssetAllocation assetAllocationPtfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta51.getPtfModello());
        //Recupero i pesi per asset class della asset allocation del portafoglio
        double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
        //Numero massimo di titoli puri: max num prodotti meno la quota riservata ai titoli non puri
        //(percentuale bilanciati * max num prodotti, al massimo il numero di titoli non puri)
        int maxNumTitoliPuri = (int) Math.round(MAX_NUM_PRODOTTI - Math.min(MAX_NUM_PRODOTTI * PERC_BILANCIATI, listaTitoliNonPuri.size()));
        //Calcolo il numero di titoli per asset class da riportare negli steps
        int toIndex;
        // Example of the cap above: MAX 20 and PERC_BILANCIATI 0.3 reserve min(6, non-pure count)
        // slots, so 4 non-pure titles leave 16 pure slots and 10 leave 14. pesiPtfModello[i] must
        // refer to the same asset class as the i-th list.
        for (int i = 0; i < listaTitoliPuriSignificativiPerAC.size(); i++) {
            List<TitoloPPE> listaAC = listaTitoliPuriSignificativiPerAC.get(i);
            //Ordino la lista per priorita commerciale decrescente
            Collections.sort(listaAC, new Comparator<TitoloPPE>() {

                public int compare(TitoloPPE o1, TitoloPPE o2) {
                    // Descending commercial priority. The sort reorders the request's own list in
                    // place.
                    return -(Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale()));
                }
            });
            //il toIndex (non compreso) è il minimo tra la dimensione della lista e il numero di titoli previsto per quella asset class
            toIndex = (int) Math.min(listaAC.size(), Math.round(pesiPtfModello[i] * maxNumTitoliPuri));
            if (logger.isDebugEnabled()) {
                String titoliPuriAggiunti = "";
                List<TitoloPPE> lista = listaAC.subList(0, toIndex);
                if (lista != null) {
                    for (Iterator iterator = lista.iterator(); iterator.hasNext();) {
                        TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                        titoliPuriAggiunti += titoloPPE.getCodice() + " ";
                    }
                }

                logger.debug("Titoli puri aggiunti: " + titoliPuriAggiunti);
            }
            nuovaListaTitoli.addAll(listaAC.subList(0, toIndex));
        }

        //Se la lista è ancora < max allora riporto anche i titoli non puri,
        //compatibilmente con il numero, ordinati per tev ex-ante
        if (nuovaListaTitoli.size() < MAX_NUM_PRODOTTI && listaTitoliNonPuri.size() > (MAX_NUM_PRODOTTI - nuovaListaTitoli.size())) {
            //Calcolo il tev ex-ante dei titoli non puri rispetto al portafoglio modello
            for (TitoloPPE titoloNonPuro : listaTitoliNonPuri) {
                ParametriProdotto pp = this.getParametriProdottoFromValore(titoloNonPuro.getCodice());
                List<String> scenari = PAAEngineVariablesI.numScenariPerStepsUryasev.getVectorValues();
                Integer numScenari = null;
                try {// Possibile NumberFormatException
                    // Only the first configured scenario count is used. A non-numeric value leaves
                    // numScenari null, and getTevFull receives it as is.
                    numScenari = Integer.parseInt(scenari.get(0));
                } catch (NumberFormatException e) {
                    NullLogger.getLogger("").debug(e);
                }
                double tevFull = GestoreAderenza.getInstance().getTevFull(pp, assetAllocationPtfModello, numScenari);
                // A NaN tev becomes MAX_VALUE, so those titles sort last.
                if (Double.isNaN(tevFull)) {
                    tevFull = Double.MAX_VALUE;
                }
                titoloNonPuro.setTevFull(tevFull);
            }

            // Collections.sort is stable, so sorting by priority first and then by tev keeps
            // titles with equal tev in descending priority order.
            Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {

                public int compare(TitoloPPE o1, TitoloPPE o2) {
                    return -(Double.compare(o1.getPrioritaCommerciale(), o2.getPrioritaCommerciale()));
                }
            });
            //Ordino i prodotti per tev ex-ante ascendente
            Collections.sort(listaTitoliNonPuri, new Comparator<TitoloPPE>() {

                public int compare(TitoloPPE o1, TitoloPPE o2) {
                    return Double.compare(o1.getTevFull(), o2.getTevFull());
                }
            });

            if (logger.isDebugEnabled()) {
                String titoliNonPuriAggiunti = "";
                List<TitoloPPE> lista = listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size());
                if (lista != null) {
                    for (Iterator iterator = lista.iterator(); iterator.hasNext();) {
                        TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                        titoliNonPuriAggiunti += titoloPPE.getCodice() + " ";
                    }
                }
                logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
            }
            // This branch runs only when non-pure titles outnumber the free slots, so a sublist of
            // exactly that many is in range.
            nuovaListaTitoli.addAll(listaTitoliNonPuri.subList(0, MAX_NUM_PRODOTTI - nuovaListaTitoli.size()));
        } //Se la lista dei titoli puri è ancora < max, allora riporto tutti i titoli non puri
        else if (listaTitoliPuriSignificativi.size() < MAX_NUM_PRODOTTI) {
            // Reached when the list is full or the non-pure titles fit. All non-pure titles are
            // then added whenever the significant pure list is below the cap.
            if (logger.isDebugEnabled()) {
                String titoliNonPuriAggiunti = "";
                if (listaTitoliNonPuri != null) {
                    for (Iterator iterator = listaTitoliNonPuri.iterator(); iterator.hasNext();) {
                        TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                        titoliNonPuriAggiunti += titoloPPE.getCodice() + " ";
                    }
                }
                logger.debug("Titoli non puri aggiunti: " + titoliNonPuriAggiunti);
            }
            nuovaListaTitoli.addAll(listaTitoliNonPuri);
        }
        //Aggiungo i titoli in mantengo quando presenti
        if (richiesta51.getListaTitoliInMantengo() != null && richiesta51.getListaTitoliInMantengo().size() > 0) {
            if (logger.isDebugEnabled()) {
                String titoliInMantengoAggiunti = "";
                if (listaTitoliNonPuri != null) {
                    for (Iterator iterator = richiesta51.getListaTitoliInMantengo().iterator(); iterator.hasNext();) {
                        TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                        titoliInMantengoAggiunti += titoloPPE.getCodice() + " ";
                    }
                }
                logger.debug("Titoli in mantengo aggiunti: " + titoliInMantengoAggiunti);
            }
            // Mantengo titles are added after the cap has been applied, without a membership
            // check.
            nuovaListaTitoli.addAll(richiesta51.getListaTitoliInMantengo());
        }

        //Dopo aver ridotto i titoli, per ogni componente di vincolo filtro (sia per isin che per categoria)
        //con un numero di titoli presenti non superiore al minimo aggiungo i titoli più aderenti
        //fino a coprire il minimo richiesto dal vincolo
        Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin = richiesta51.getMappaTitoliPerComponenteVincoloFiltroNonPerIsin();
        Set<Map<String, Set<String>>> keySet1 = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.keySet();
        for (Map<String, Set<String>> conditions : keySet1) {
            List<TitoloPPE> listaTitoliConditions = mappaTitoliPerComponenteVincoloFiltroNonPerIsin.get(conditions);
            int contatore = 0;
            for (TitoloPPE titoloPPE : listaTitoliConditions) {
                // Counting stops once the count passes the minimum, so contatore is at most MIN+1,
                // which is all the test below needs.
                if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                    break;
                }
                if (nuovaListaTitoli.contains(titoloPPE)) {
                    contatore++;
                }
            }
            // A component is topped up when at most MIN of its titles made it into the new list.
            if (contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                //Calcolo l'aderenza dei singoli titoli
                for (TitoloPPE titoloConditions : listaTitoliConditions) {
                    //recuper i parametri del prodotto
                    ParametriProdotto pp = this.getParametriProdottoFromValore(titoloConditions.getCodice());
                    //assetAllocation del titolo
                    AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                    //aderenza dell'asset allocation del titolo al portafoglio modello
                    double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta51, aa, assetAllocationPtfModello);
                    titoloConditions.setAderenza(aderenza);
                }
                // Most adherent first, so the top-up below takes the best matches. The sort
                // reorders the request's list in place.
                Collections.sort(listaTitoliConditions, new Comparator<TitoloPPE>() {

                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return -(Double.compare(o1.getAderenza(), o2.getAderenza()));
                    }
                });
                double minDaVincolo = richiesta51.getMappaComponentiVincoloFiltroNonPerIsin().get(conditions).getMin();
                // Example: min 0.1 with MAX 20 asks for 2 titles, so with contatore 1 one more is
                // added. Titles already in the list are passed over and not counted.
                int numTitoliDaAggiungere = (int) Math.max(0, Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore);
                if (numTitoliDaAggiungere > 0) {
                    String titoliAggiuntiPerPresenzaComponenteVincoloFiltro = "";
                    int numTitoliAggiunti = 0;
                    for (int i = 0; i < listaTitoliConditions.size(); i++) {
                        if (numTitoliAggiunti >= numTitoliDaAggiungere) {
                            break;
                        }
                        TitoloPPE titoloPPE = listaTitoliConditions.get(i);
                        if (!nuovaListaTitoli.contains(titoloPPE)) {
                            titoliAggiuntiPerPresenzaComponenteVincoloFiltro += titoloPPE.getCodice() + " ";
                            nuovaListaTitoli.add(titoloPPE);
                            numTitoliAggiunti++;
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Titoli aggiunti per presenza componente vincolo filtro: " + titoliAggiuntiPerPresenzaComponenteVincoloFiltro);
                    }
                }
            } //if
        } //for

        Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin = richiesta51.getMappaTitoliPerComponenteVincoloFiltroPerIsin();
        Set<String> keySet2 = mappaTitoliPerComponenteVincoloFiltroPerIsin.keySet();
        for (String key : keySet2) {
            List<TitoloPPE> listaTitoliKey = mappaTitoliPerComponenteVincoloFiltroPerIsin.get(key);
            int contatore = 0;
            for (TitoloPPE titoloPPE : listaTitoliKey) {
                if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                    break;
                }
                if (nuovaListaTitoli.contains(titoloPPE)) {
                    contatore++;
                }
            }
            if (contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO.intValue()) {
                //Calcolo l'aderenza dei singoli titoli
                for (TitoloPPE titoloKey : listaTitoliKey) {
                    //recuper i parametri del prodotto
                    ParametriProdotto pp = this.getParametriProdottoFromValore(titoloKey.getCodice());
                    //assetAllocation del titolo
                    AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                    //aderenza dell'asset allocation del titolo al portafoglio modello
                    double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta51, aa, assetAllocationPtfModello);
                    titoloKey.setAderenza(aderenza);
                }
                Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {

                    public int compare(TitoloPPE o1, TitoloPPE o2) {
                        return -(Double.compare(o1.getAderenza(), o2.getAderenza()));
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
                            titoliAggiuntiPerPresenzaComponenteVincoloFiltro += titoloPPE.getCodice() + " ";
                            nuovaListaTitoli.add(titoloPPE);
                            numTitoliAggiunti++;
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Titoli aggiunti per presenza componente vincolo filtro per codice: " + titoliAggiuntiPerPresenzaComponenteVincoloFiltro);
                    }
                }
            } //if
        } //for

        // Stessa cosa anche per i vincoli non filtro 
        Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin = richiesta51.getTitoliPerVincoloNonFiltroPerIsin();
        Set<Vincolo> keySet3 = titoliPerVincoloNonFiltroPerIsin.keySet();
        for (Vincolo key : keySet3) {
            List<TitoloPPE> listaTitoliKey = titoliPerVincoloNonFiltroPerIsin.get(key);
            int contatore = 0;
            for (TitoloPPE titoloPPE : listaTitoliKey) {
                if (contatore > PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue()) {
                    break;
                }
                if (nuovaListaTitoli.contains(titoloPPE)) {
                    contatore++;
                }
            }
            if (contatore <= PPEVariablesI.MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN.intValue()) {

            //Calcolo l'aderenza dei singoli titoli
            for (TitoloPPE titoloKey : listaTitoliKey) {
                //recuper i parametri del prodotto
                ParametriProdotto pp = this.getParametriProdottoFromValore(titoloKey.getCodice());
                //assetAllocation del titolo
                AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                //aderenza dell'asset allocation del titolo al portafoglio modello
                double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza9(richiesta51, aa, assetAllocationPtfModello);
                titoloKey.setAderenza(aderenza);
            }
            Collections.sort(listaTitoliKey, new Comparator<TitoloPPE>() {

                public int compare(TitoloPPE o1, TitoloPPE o2) {
                    return -(Double.compare(o1.getAderenza(), o2.getAderenza()));
                }
            });
            double minDaVincolo = key.getMin();
            String unita = key.getUnita();
            // Every key of this map must be a VincoloEsteso, or the cast throws
            // ClassCastException.
            String tipo = ((VincoloEsteso) key).getTipo(); // Cast al vincolo esteso per recuperarne il tipo
            double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
            // NEW constraints refer to the whole investable amount: 6000 EURO over 100000 gives
            // 0.06.
            if ("NEW".equalsIgnoreCase(tipo)) {
                //Se il vincolo è di tipo new allora è direttamente utilizzabile
                minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo / importoInvestibile : minDaVincolo;
            } else {
                //Il vincolo si riferisce alla sola componente delta (importo investibile al netto del mantengo)
                double componenteDelta = importoInvestibile - richiesta51.getCtvMantengo();
                // The delta must be positive; code 00 is raised before the division below.
                if (componenteDelta <= 0) {
                    GestoreErroriAbstract.getInstance().generaEccezione("00");
                }
                // Other constraints refer to the delta only. With 100000 investable and 40000 kept
                // the delta is 60000, so 6000 EURO gives 0.1 and a 0.2 percentage gives 0.2 × 0.6
                // = 0.12.
                minDaVincolo = "EURO".equalsIgnoreCase(unita) ? minDaVincolo / componenteDelta : minDaVincolo * (componenteDelta / importoInvestibile);
            }
            int numTitoliDaAggiungere = (int) Math.max(0, Math.round(minDaVincolo * MAX_NUM_PRODOTTI) - contatore);
            if (numTitoliDaAggiungere > 0) {
                String titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin = "";
                int numTitoliAggiunti = 0;
                for (int i = 0; i < listaTitoliKey.size(); i++) {
                    if (numTitoliAggiunti >= numTitoliDaAggiungere) {
                        break;
                    }
                    TitoloPPE titoloPPE = listaTitoliKey.get(i);
                    if (!nuovaListaTitoli.contains(titoloPPE)) {
                        titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin += titoloPPE.getCodice() + " ";
                        nuovaListaTitoli.add(titoloPPE);
                        numTitoliAggiunti++;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Titoli aggiunti per presenza vincolo non filtro per codice: " + titoliAggiuntiPerPresenzaVincoloNonFiltroPerIsin);
                }
            }
            } //if
        }
        return nuovaListaTitoli;
    }

    /**
     * Per i titoli del paf non sottoscrivibili al massimo imposta il massimo
     * pari al minimo
     *
     * @param richiesta51
     * @param listaTitoli
     * @throws eltavan.utility.RiskEngineException
     */
    @Override
    public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
        // Applies only when the strategy is not the old loading one. Each MvPtfO entry not in
        // TitMA gets its max (index 1) set to its min (index 0), so {0.05, 0.2} becomes {0.05,
        // 0.05}. TitMA is filled only while loading strategy items.
        if (!richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase())) {
            Iterator<String> iterator = richiesta51.getMvPtfO().keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (!richiesta51.getTitMA().contains(key)) {
                    richiesta51.getMvPtfO().get(key)[1] = richiesta51.getMvPtfO().get(key)[0];
                }
            }
        }
        return;
    }

    /**
     *
     * @param codiceAdeguatezza
     * @return
     */
    @Override
    public boolean isStrumentoRischio(String codiceAdeguatezza) {
        return GestoreTitoli.getInstance().isStrumentoRischio(codiceAdeguatezza);
    }

    /**
     * Caricamento dei titoli mediante il dominio preferenziale della strategia
     *
     * @param richiesta51
     * @param parametriPPE
     * @param listaTitoliPPE
     */
    @Override
    public void ldp(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) {

        //recupero la strategia
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        //recupero il dominio preferenziale
        ListaTitoli list = strategia.getDominioPreferenziale();
        //controllo che sia presente un dominio preferenziale
        if (list == null || list.getCodiceListaTitoli() == null) {
            // With no preferential domain or no list code, nothing is loaded.
            return;
        }
        //recupero dai parametri la lista del dominio preferenziale
        ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(list.getCodiceListaTitoli());
        if (listaTitoliStrategia != null) {//se non è  null la lista dei titoli della strategia
            //recupero la lista degli item(pacchetto vincoli)
            List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
            ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
            while (listIteratorlistaStrategiaItem.hasNext()) {
                //recupero l'item
                ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                //recupero attributo del item
                String attributo = listaItem.getAttributo();
                String valore = listaItem.getValore();
                // Preferential-domain items load as strategy items (vincoloRichiesta false), so
                // they can enter TitMA and updMapVptfo.
                caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
            }
        }
        return;
    }

    @Override
    public void etlmigecl(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etcnc(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etdtpz(List<? extends TitoloType> listaTitoli) {
        ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
        while (listTitoloIterator.hasNext()) {
            TitoloPPE13 titoloPPE = (TitoloPPE13) listTitoloIterator.next();
            // Each check rescans the list as it stands after earlier removals, so among copies
            // with the same code only the last one survives: [A, B, A] becomes [B, A]. The inner
            // scan finishes before remove(), so the outer iterator sees no concurrent change.
            if (contieneTitoloDuplicato(titoloPPE, listaTitoli)) {
                listTitoloIterator.remove();
            }
        }
    }

    private boolean contieneTitoloDuplicato(TitoloPPE13 titoloPPE, List<? extends TitoloType> listTitolo) {
        ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        int numeroCopie = 0;
        // Scanning stops at the second match, since two are enough to decide.
        while (listTitoloIterator.hasNext() && numeroCopie < 2) {
            TitoloPPE13 titoloPPECorrente = (TitoloPPE13) listTitoloIterator.next();
            // An entry counts as a copy when its code equals this title's code, or when its ISIN
            // equals this title's code. The code test ignores entries whose code ends with
            // VALORE_MARCATURA, and a marked code on this title turns off the ISIN test. The title
            // matches itself when its code is non-blank and unmarked, so two matches mean at least
            // one other copy.
            if ((titoloPPE.getCodice() != null && titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPE.getCodice().trim().length() != 0 && titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) && !titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue())) || (titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && !titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue()))) {
                numeroCopie++;
            }
        }
        if (numeroCopie >= 2) {
            return true;
        }
        return false;
    }

    @Override
    public void etvnsaMinMax(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etnslmis(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void egnc(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmm(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmc(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmco(List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etncbr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void umintrlm() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isTinCat(SaldoSuitability saldo) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isTinCat(String codiceCompleto) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Restituisce i limiti massimi degli orizzonti temporali, ordinati in
     * modo crescente
     *
     * @param richiesta
     * @return
     */
    public double[] determinaOT(RichiestaSuitability richiesta) {
        List<OrizzonteTemporale> otL = getOT(richiesta);
        // Ascending order is required. determinaIOT(double, double[]) returns the first limit not
        // below the time, so an unsorted array would put titles in the wrong bucket.
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        int i = 0;
        for (OrizzonteTemporale otCurr : otL) {
            otA[i] = otCurr.getMax();
            i++;
        }
        return otA;
    }

    /**
     * Restituisce le percentuali degli orizzonti temporali, ordinati per
     * limite massimo crescente
     *
     * @param richiesta
     * @return
     */
    public double[] determinaPercOT(RichiestaSuitability richiesta) {
        // Same sort as determinaOT, so index i refers to the same horizon in both arrays.
        List<OrizzonteTemporale> otL = getOT(richiesta);
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        int i = 0;
        for (OrizzonteTemporale otCurr : otL) {
            otA[i] = otCurr.getPercentuale();
            i++;
        }
        return otA;
    }

    /**
     * Determina la composizione percentuale del paf rispetto agli oti; la
     * parte mancante al 100% viene assegnata al primo orizzonte
     *
     * @param richiesta51
     * @return
     */
    public double[] determinaOTfuoriSoglia(Richiesta51 richiesta51) {
        List<OrizzonteTemporale> otL = determinaOTnoInit(richiesta51);
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        // The array must follow the same ascending-max order as determinaOT, because
        // determinaOTptf indexes it by the iot stored for each saldo.
        determinaOTptf(richiesta51, otA);
        double sum = 0;
        for (int i = 0; i < otA.length; i++) {
            sum = sum + otA[i];
        }
        // Any shortfall from 100% goes to the shortest horizon: {0.2, 0.3, 0.1} sums to 0.6 and
        // becomes {0.6, 0.3, 0.1}. A sum at or above 1 is left as is. Reading otA[0] needs at
        // least one horizon bucket.
        otA[0] = ((sum < 1) ? otA[0] + (1 - sum) : otA[0]);
        return otA;
    }

    /**
     *
     * @param richiesta
     * @return
     */
    private List<OrizzonteTemporale> determinaOTnoInit(RichiestaSuitability richiesta) {
        // Unlike getOT, every percentage here stays 0; only codes and upper limits come from the
        // bank's parameters.
        List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        List<OrizzonteTemporale> ot = new ArrayList<>();
        for (BucketI bucket : otBucketL) {
            OrizzonteTemporale otCurr = new OrizzonteTemporale();
            otCurr.setCodice(bucket.getCodice());
            otCurr.setPercentuale(0d);
            otCurr.setMax(bucket.getMassimo());
            ot.add(otCurr);
        }
        return ot;
    }

    /**
     *
     * @param richiesta51
     * @param otA
     */
    public void determinaOTptf(Richiesta51 richiesta51, double[] otA) {
        PtfIsr ptf = richiesta51.getPtfInEssere();
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        // With no positive portfolio value the array stays at zeros, so determinaOTfuoriSoglia
        // then puts 100% in the first bucket.
        if (ctvPtf <= 0) {
            return;
        }
        int n = otA.length;
        for (Object sObj : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // Reads the iot stored by determinaIOT, so IOTs for the saldi must be computed first.
            // A saldo with no stored iot, or one outside the array, is not counted.
            Integer i = richiesta51.getIotLiqTitoliMap().get(saldo.getCodiceCompleto());
            if (i == null || i < 0 || i >= n) {
                //iot non valido: il saldo non viene conteggiato
                continue;
            }
            // Each saldo adds its share of the portfolio value: ctv 30 over ctvPtf 120 adds 0.25
            // to its bucket.
            otA[i] = otA[i] + saldo.getCtv() / ctvPtf;
        }
    }

    private List<OrizzonteTemporale> getOT(RichiestaSuitability richiesta) {
        List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        List<OrizzonteTemporale> ot = new ArrayList<>();
        for (BucketI bucket : otBucketL) {
            OrizzonteTemporale otcurr = new OrizzonteTemporale();
            otcurr.setCodice(bucket.getCodice());
            otcurr.setPercentuale(0d);
            otcurr.setMax(bucket.getMassimo());
            ot.add(otcurr);
        }
        // Percentages come from getHpBucketList, matched by code ignoring case. A horizon with no
        // matching bucket keeps 0, and each bucket sets only the first horizon with its code.
        for (HPBucket hpBucket : richiesta.getParametriMifid().getHpBucketList()) {
            for (OrizzonteTemporale otCurr : ot) {
                if (otCurr.getCodice().equalsIgnoreCase(hpBucket.getCodice())) {
                    otCurr.setPercentuale(hpBucket.getPerc());
                    break;
                }
            }
        }
        return ot;
    }

    /**
     * Determina in quale orizzonte temporale rientra un TitoloPPE dato il
     * tempoLiquidazione
     *
     * @param tl
     * @param otA
     * @return
     */
    public int determinaIOT(double tl, double[] otA) {
        int iot;
        // Returns the first bucket whose upper limit is at least tl, and the last bucket when tl
        // exceeds every limit. With otA = {1, 3, 5}, tl 2 gives 1 and tl 7 gives 2. An empty otA
        // gives -1, which updateTitoliLiq and determinaOTptf both treat as no bucket.
        for (iot = 0; iot < otA.length; iot++) {
            if (tl <= otA[iot]) {
                return iot;
            }
        }
        return otA.length - 1;
    }

    private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo, int iot) {
        // A negative iot, which only an empty horizon list produces, leaves the map untouched.
        if (iot < 0) {
            return;
        }
        // Set i ends up holding every title whose iot is i or higher: iot 2 adds the code to sets
        // 2, 1 and 0. Repeated calls for one code add nothing new, because the sets drop
        // duplicates.
        Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
        // Assegno il titolo "codiceTitolo" anche a quelli che hanno iot < iot(codiceTitolo)
        for (int i = iot; i >= 0; i--) {
            Set<String> titoliLiqSet = titoliLiqMap.get(i);
            if (titoliLiqSet == null) {
                titoliLiqSet = new HashSet<>();
            }
            titoliLiqSet.add(codiceTitolo);
            titoliLiqMap.put(i, titoliLiqSet);
        }
    }

    /**
     * Like the six-argument overload, but a non-risk instrument takes its measures from the
     * request's moke title, so richiesta51 must be non-null in that case. Here the saldo branch
     * also reads rischioLiquidita.
     */
    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp, boolean strumentoRischio) {
        double cVar = 0.0d;
        double expectedLoss = 0.0d;
        double unexpectedLoss = 0.0d;
        double rischioLiquidita = 0.0d;
        String codiceRischioMoke = null;
        if (strumentoRischio) {
            if (saldo != null) {
                if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
                    saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
                }
                if (saldo.getMisureIsrSaldo() != null) {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                    unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                    rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
                }
            } else {
                SaldoIsr saldoIsr = new SaldoIsr();
                saldoIsr.setValoreEsp(1d);
                saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
                saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
                if (saldoIsr.getMisureIsrSaldo() != null) {
                    expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
                    unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
                    rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
                }
            }
            Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
            if (titolo != null) {
                titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
                cVar = titolo.getMisure().getCVarp() / 100.0d;
            }
        } else {
            //catturo il codice della moke da utilizzare
            codiceRischioMoke = richiesta51.getTitoloMoke();
            // The moke's rischioLiquidita is not read, so it stays 0 for non-risk titles.
            SaldoIsr saldoMoke = new SaldoIsr();
            saldoMoke.setValoreEsp(1d);
            saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioMoke));
            saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
            if (saldoMoke.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
                unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
            }
            Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioMoke);
            if (titolo != null) {
                titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
                cVar = titolo.getMisure().getCVarp() / 100.0d;
            }
        }
        //creo l'oggetto TitoloPPE13
        TitoloPPE titoloPPE = new TitoloPPE13(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
        //setto il titolo Moke
        titoloPPE.setTitoloMoke(codiceRischioMoke);
        // The moke code set above stays null for risk instruments.
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }
}
