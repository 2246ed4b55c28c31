/*
 * Gathers candidate instruments for a picking request (Richiesta51), filters them against
 * catalogue, mapping, bank, service-model and exclusion rules, and wraps each one that passes in a
 * TitoloPPE16 carrying risk measures and a time-horizon index. Codes are handled as
 * separator-delimited full codes of eight fields whose first two are ISIN and internal code, and
 * getSaldo turns any short or full code into a SaldoSuitability from which the other methods read
 * catalogue and risk codes. The loaders for the existing portfolio (ldppe), request constraints
 * (ldpvr), strategy lists (ldpvs) and the preferred domain (ldp) all end in
 * caricaTitoliDaAttributoValore or createTitoloPPE. Shared state lives on the Richiesta51: loaded
 * keys, exclusion sets, mvPtfO, titMA and the liquidity maps written by determinaIOT. The loaders
 * read the exclusion set stored by lte, and llt reads the titMA entries the loaders add, so those
 * writers must run first for the checks to see their data.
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
import eltavan.riskEngine.ppe.model.TitoloPPE16;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitabilityConverterI;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo16;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita16;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.riskEngine.suitabilityEngine.supplier.cliente.ClienteFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloConoscenza16;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD16;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Silences the unchecked generic casts this class relies on, such as viewing a wildcard TitoloType
 * list as List<TitoloPPE> in ldpvr and the raw Iterator loops over horizon buckets.
 */
@SuppressWarnings("unchecked")
public class GestoreTitoli16 extends GestoreTitoliAbstract implements Parameters, PPEVariablesI {

    private static final Logger logger = Logger.getLogger(GestoreTitoli16.class);

    @Override
    public boolean isTinCat(String codiceCompleto) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean isTinCat(SaldoSuitability saldo) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getCodiceCatalogo(String codice) {
        // Resolves the input through getSaldo, so a short catalogue code and a full code both
        // yield the same catalogue code; the input itself is returned only when no saldo comes
        // back.
        SaldoSuitability s = getSaldo(codice);
        return s != null ? s.getCodiceCatalogo() : codice;
    }

    /**
     * Abbina il saldo al titolo e ricrea il saldo pulito in modo da riempire tutti i campi mancanti
     */
    public SaldoSuitability getSaldo(SaldoSuitability s) {
        // Rebuilds the saldo from its full code so that all catalogue-derived fields are filled
        // afresh, then copies across only the position-specific values of the incoming saldo.
        SaldoSuitability newS = getSaldo(s.getCodiceCompleto());
        double ctv = s == null ? 0d : s.getCtv();
        double qta = s == null ? 0d : s.getQuantita();
        // Illiquido and dataInizio default to 0 when missing, whereas flagPAC and properties are
        // passed on as they are, null included.
        Integer illiquido = s != null && s.getIlliquido() != null ? s.getIlliquido() : 0;
        Integer dataInizio = s != null && s.getDataInizio() != null ? s.getDataInizio() : 0;
        Integer flagPAC = s == null ? null : s.getFlagPAC();
        List<InfoAggiuntivaSE> properties = s == null ? null : s.getProperties();
        // The rebuilt saldo takes its countervalue and quantity only from the source portfolio
        // position, never from catalogue data.
        newS.setCtv(ctv); // tengo solo il ctv del portafoglio originale
        newS.setQuantita(qta);
        newS.setIlliquido(illiquido);
        newS.setDataInizio(dataInizio);
        newS.setFlagPAC(flagPAC);
        newS.setProperties(properties);
        // Clears any stored original countervalue so that later steps see only the copied ctv.
        newS.setCtvOrig(null);
        // When the catalogue entry has a non-empty aggregating code and its parameters exist and
        // are not of the multi-GP type, the saldo is re-keyed to the aggregating code; otherwise
        // it keeps its own code.
        String codAggr = newS.getCodiceAggregante();
        ParametriCatalogo16 pc = (ParametriCatalogo16) GestoreSuitability.getInstance().getParametroCatalogo(codAggr);
        if (codAggr != null && !"".equals(codAggr) && pc != null && !pc.isTipoGpMulti()) {
            newS.setCodice(codAggr);
        }
        // The title lookup runs last so that it uses the code as possibly replaced by the
        // aggregating code just above.
        newS.trovaTitolo();
        return newS;
    }

    public SaldoSuitability getSaldo(String codice) {
        // The backslash makes the separator match literally in the regex, and limit -1 keeps
        // trailing empty fields, so a code built by getCodiceCompleto splits into exactly eight
        // parts instead of being trimmed to two.
        String codici[] = codice.split("\\" + new SaldoSuitability().getSeparatore(), -1);
        // singola chiave, il codice è il codice catalogo
        if (codici.length == 1) {
            // Controllo se l'oggetto cercato è in catalogo, altrimenti uso il codice
            // di input
            ParametriCatalogo16 pc = (ParametriCatalogo16) GestoreSuitability.getInstance().getParametroCatalogo(codice);
            // A short code found in the catalogue is expanded with its ISIN in front. For a short
            // code ABC with ISIN X this recurses on X+sep+ABC followed by six more separators,
            // which splits into eight fields with ISIN first and ABC second.
            if (pc != null) {
                return getSaldo(pc.getCodiceIsin() + getCodiceCompleto(codice));
            }
            // A short code not in the catalogue recurses with an empty ISIN field, which the
            // full-code branch below then tries to fill from the catalogue by internal code.
            return getSaldo(getCodiceCompleto(codice));
        }
        // In questa sezione ci sono tutte le chiavi del saldoSuitability
        SaldoSuitabilityConverterI ssc = ClienteFactory.getInstance().getSaldoSuitabilityConverter();
        String codIsin = codici[0];
        String codiceInterno = codici[1];
        // An empty ISIN is filled from the catalogue entry of the internal code; if there is none,
        // the placeholder NA is used and a warning is logged, so a saldo is still built.
        if (codIsin == null || "".equalsIgnoreCase(codIsin)) {
            // Controllo se l'oggetto cercato è in catalogo
            ParametriCatalogo16 pc = (ParametriCatalogo16) GestoreSuitability.getInstance().getParametroCatalogo(codiceInterno);
            if (pc != null) {
                codIsin = pc.getCodiceIsin();
            }
            else {
                logger.warn("Chiavi non valide per il codice:" + codice);
                codIsin = "NA";
            }
        }
        // The converter takes its arguments in a different order from the fields: fields 4 and 5
        // come before fields 2 and 3, then fields 6 and 7.
        SaldoSuitability s = ssc.toSaldoSuitability(codIsin, codiceInterno, codici[4] != null ? codici[4] : "", codici[5] != null ? codici[5] : "",
                codici[2] != null ? codici[2] : "", codici[3] != null ? codici[3] : "", codici[6] != null ? codici[6] : "", codici[7] != null ? codici[7] : "");
        // Links the new saldo to its title data before it is returned to callers, which read its
        // catalogue and risk codes.
        s.trovaTitolo();
        return s;
    }

    /**
     * Questo metodo mi restituisce un codice completo partendo da un qualsiasi codice
     */
    public String getCodiceCompleto(String codice) {
        // Gestisco il codice corretto anche in input
        String sep = new SaldoSuitability().getSeparatore();
        // Uses the same literal-separator split as getSaldo; any input that already contains a
        // separator is treated as a full code and returned unchanged.
        String codici[] = codice.split("\\" + sep, -1);
        if (codici.length != 1) return codice;
        // Wraps a short code as an eight-field full code with an empty ISIN: with separator | the
        // code ABC becomes |ABC||||||, that is, seven separators with ABC in the second field.
        return sep + codice + sep + sep + sep + sep + sep + sep;
    }

    /**
     * Carica nella lista i titoli che soddisfano la coppia attributo/valore.
     */
    protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, final String attributo, final String valore, boolean vincoloRichiesta) {
        // Se isin non vuoto lavoro con l'isin (Link diretto al codice completo)
        if ((attributo == null || ("ISIN".equals(attributo) || attributo.trim().length() == 0)) && (valore != null && valore.trim().length() != 0)) {
            // Strategy and list values are short codes and are expanded to full codes before the
            // product lookup, while request-constraint values are passed through unchanged as they
            // already carry the full form.
            ParametriProdotto pp = getParametriProdottoFromValore(
                    !vincoloRichiesta ? ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getCodiceCompleto(valore) : valore);
            // A product is kept only if it exists, passes checkAlt and has the allocatable status;
            // any failure loads nothing for this value.
            if (pp == null || !checkAlt(pp) || !PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus())) {
                return;
            }
            // The asset allocation of the product must exist and have at least one non-zero
            // weight, since the weights feed the adherence calculation.
            AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
            if (aa == null) {
                return;
            }
            double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
            if (areAllElementsZeroEqual(pesiTitolo)) {
                return;
            }
            SaldoSuitability s = new SaldoSuitability();
            // The freshly constructed saldo is replaced at once by the one getSaldo returns, which
            // supplies the full, catalogue and risk codes used below.
            s = getSaldo(valore);
            String codiceCompleto = s.getCodiceCompleto();
            // For strategy loads, a code found in the request's ctvDeltaNaNilliq set has its
            // mvPtfO entry updated before the remaining filters run, so this update happens even
            // if the title is then excluded.
            if (!vincoloRichiesta && richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto)) {
                GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
            }
            // Bank-network and service-model compatibility are checked against the request's MiFID
            // parameters; the title is skipped when either check fails, and the reason is logged
            // at debug level.
            if (!isCompatibileBancaRete(pp, richiesta51.getParametriMifid().getCodiceBanca())) {
                logger.debug("Titolo " + codiceCompleto + " escluso per mancata compatibilita banca rete");
                return;
            }
            if (!isCompatibileModelloDiServizio(pp, richiesta51.getParametriMifid().getServizio())) {
                logger.debug("Titolo " + codiceCompleto + " escluso per mancata compatibilita modello di servizio");
                return;
            }
            String codiceCatalogo = getCodiceCatalogo(valore);
            String codiceRischio = s.getCodiceRischio();
            // The loading key is catalogue code followed by risk code. The same key form is used
            // by getTitoliDaEscludere, titoliCaricati and ldppe, so exclusions and duplicate
            // checks match across all loaders.
            String codiceCaricamento = codiceCatalogo + codiceRischio;
            // Abbiamo utilizzato il metodo contains perchè non andiamo a ragionare per
            // codice completo ma per codice catalogo
            if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)
                    || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
                return;
            }
            // Only instruments that count as risk instruments are turned into candidates.
            if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
                // Strategy loads record titles already present in mvPtfO in titMA; llt later skips
                // these when it resets mvPtfO bounds.
                if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
                    richiesta51.getTitMA().add(codiceCompleto);
                }
                // The horizon index is computed with dataInizio 0 and no illiquidity flag, and as
                // a side effect it writes the request's liquidity maps for this code.
                int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
                double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
                // With a null request and null saldo, createTitoloPPE derives the risk measures
                // from a synthetic ISR position of exposure 1 on this title.
                TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                titoloPPE.initTitoloPPE(richiesta51);
                titoloPPE.getId();
                // Adds the candidate only if its loading key is not yet among the loaded titles,
                // so a title reached through several lists or items enters the list once.
                if (!isPresente(richiesta51, codiceCaricamento)) {
                    listaTitoliPPE.add(titoloPPE);
                    richiesta51.getTitoliCaricati().add(codiceCaricamento);
                }
            }
        }
        else {
            // Non ho ISIN lavoro recuperando tutti i catalogo e verifico qui
            // le compatibilità con gli altri campi
            if (valore == null || valore.trim().length() == 0) return;
            // A request constraint with a non-ISIN attribute loads nothing; only strategy and
            // preferred-domain lists scan the whole catalogue this way.
            if (vincoloRichiesta) return;
            Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
            // The freshly created map is discarded; the loop scans the map held by
            // GestoreProdotti, and each key is resolved to product parameters through the PPE
            // product manager.
            prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
            // Verifico per ogni elemento in lista.selectable(attributo, valore)
            for (Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator(); iter1.hasNext();) {
                ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
                if (pp == null || !checkAlt(pp)) {
                    continue;
                }
                // The product must match the attribute/value pair through isSelectable and have
                // the allocatable status.
                if (attributo == null || attributo.trim().length() == 0 || valore == null || valore.trim().length() == 0 || !pp.isSelectable(attributo, valore)
                        || !PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus())) {
                    continue;
                }
                // sulla base della risposta caricare l'AA.
                AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
                if (aa == null) {
                    continue;
                }
                double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                if (areAllElementsZeroEqual(pesiTitolo)) {
                    continue;
                }
                // Builds the eight-field full code from the product key, with ISIN and internal
                // code filled and the other fields empty.
                String codiceCompleto = getCodiceProdottoFromParametri(pp);
                // invece di controllare tutti gli attributi controllo solo che il codice
                // completo non è null
                if (codiceCompleto == null) {
                    continue;
                }
                if (!isCompatibileBancaRete(pp, richiesta51.getParametriMifid().getCodiceBanca())) {
                    logger.debug("Titolo " + codiceCompleto + " escluso per mancata compatibilita banca rete");
                    continue;
                }
                if (!isCompatibileModelloDiServizio(pp, richiesta51.getParametriMifid().getServizio())) {
                    logger.debug("Titolo " + codiceCompleto + " escluso per mancata compatibilita modello di servizio");
                    continue;
                }
                SaldoSuitability s = new SaldoSuitability();
                s = getSaldo(codiceCompleto);
                String codiceCatalogo = s.getCodiceCatalogo();
                String codiceRischio = s.getCodiceRischio();
                // The loading key comes from the rebuilt saldo, so it has the same
                // catalogue-plus-risk-code form as in the ISIN branch.
                String codiceCaricamento = codiceCatalogo + codiceRischio;
                // Abbiamo utilizzato il metodo contains perchè non andiamo a ragionare per
                // codice completo ma per codice catalogo
                if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)
                        || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
                    continue;
                }
                // Unlike the ISIN branch, the horizon index is computed before the risk-instrument
                // check, so liquidity maps are written for non-risk products too.
                int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
                // This branch takes its minimum allocation from calcolaPercMinimaAllocazioneDelta,
                // whereas the ISIN branch uses the original investable amount.
                double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
                if (((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
                    if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
                        richiesta51.getTitMA().add(codiceCompleto);
                    }
                    TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
                    titoloPPE.initTitoloPPE(richiesta51);
                    titoloPPE.getId();
                    // The same duplicate guard as in the ISIN branch: one candidate per loading
                    // key across every load in the request.
                    if (!isPresente(richiesta51, codiceCaricamento)) {
                        listaTitoliPPE.add(titoloPPE);
                        richiesta51.getTitoliCaricati().add(codiceCaricamento);
                    }
                }
            }
        }
    }

    /**
     * metodo che dati i parametri prodotto ed un codice banca restituisce vero o falso a seconda che il titolo sia compatibile con
     * la banca
     */
    public static boolean isCompatibileBancaRete(ParametriProdotto pp, String codiceBanca) {
        // Reads the flag keyed by ISCATCOM_0 followed by the bank code; with bank code 5 the key
        // is ISCATCOM_05. Only the exact value 1 counts as compatible, so a missing key gives
        // false.
        return "1".equals(pp.getParametriProdottoMap().get("ISCATCOM_0" + codiceBanca));
    }

    /**
     * metodo che dati i parametri prodotto ed un modello di servizio restituisce vero o falso a seconda che il titolo sia compatibile con
     * il modello di servizio
     */
    public static boolean isCompatibileModelloDiServizio(ParametriProdotto pp, String modelloServizio) {
        // The service model is first translated through the suitability service-model map, and the
        // product flag CORE_LIST_ plus that code must equal 1.
        String codice = GestoreSuitability.getInstance().getModelliServizioMap().get(modelloServizio);
        return "1".equals(pp.getParametriProdottoMap().get("CORE_LIST_" + codice));
    }

    protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey ppk) {
        // Produces ISIN, separator, internal code and then six more separators, giving eight
        // fields: the same shape as getCodiceCompleto but with the ISIN filled in.
        return ppk.getCodiceIsin() + SEPARATORE_TITOLI.getValue() + ppk.getCodiceInterno() + SEPARATORE_TITOLI.getValue() + ""
                + SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue() + ""
                + SEPARATORE_TITOLI.getValue() + "" + SEPARATORE_TITOLI.getValue();
    }

    @Override
    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto,
            double percMinAllocazione, ParametriProdotto pp) {
        // Every measure stays 0 when no ISR measures or risk title can be obtained.
        double cVar = 0d;
        double expectedLoss = 0d;
        double unexpectedLoss = 0d;
        double rischioLiquidita = 0d;
        if (saldo != null) {
            // A saldo without ISR measures has them computed with the request's calculation
            // parameters, but only when a request is given.
            if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
                saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
            }
            if (saldo.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
            }
        }
        else {
            // Without a saldo, a synthetic ISR position of exposure 1 on the title's ISIN gives
            // per-unit expected loss, one-year unexpected loss and liquidity risk.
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
            // CVaR is divided by 100 to move it from percent to a fraction: a CVarp of 5 becomes
            // 0.05.
            cVar = titolo.getMisure().getCVarp() / 100;
        }
        // The fourth argument is fixed at 0 for every title this method builds.
        TitoloPPE titoloPPE = new TitoloPPE16(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar,
                rischioLiquidita, pp);
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }

    /**
     * Caricamento dei titoli del portafoglio di partenza, tenendo conto del portafoglio delta
     * 
     * @throws RiskEngineException
     */
    @Override
    public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        // Walks the current portfolio together with its delta portfolio to choose which held
        // titles are kept as mandatory candidates and which are reloaded as ordinary ones.
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
        PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
        Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();
        // Scorro il portafoglio in essere
        boolean loadOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase());
        for (Saldo saldoObject : ptfInEssere.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            // Determina indice
            int indiceOrizzonteTemporale = determinaIOT(richiesta51, saldo);
            // Determina codiceCatalogo
            String codiceCompleto = saldo.getCodiceCompleto();
            String codiceCatalogo = saldo.getCodiceCatalogo();
            String codiceRischio = saldo.getCodiceRischio();
            String codiceCaricamento = codiceCatalogo + codiceRischio;
            double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
            // Every held title is recorded with its ctv and saldo before the delta check, so these
            // maps cover the whole current portfolio even for titles skipped below.
            titoliInPtfInEssere.add(codiceCompleto);
            double ctv = saldo.getCtv();
            richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
            richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);
            SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());
            Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
            // A held title with no matching saldo in the delta portfolio is not loaded at all.
            if (saldoDelta == null) {
                continue;
            }
            ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
            // reperisco AA del titolo
            boolean mappOK = true;
            // mappOK becomes false when the product is unknown, has no asset allocation or has
            // all-zero weights; it blocks only the legacy branch, not the keep branch.
            AssetAllocation aa = pp == null ? null : GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
            if (aa == null) {
                mappOK = false;
            }
            if (mappOK) {
                double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
                if (areAllElementsZeroEqual(pesiTitolo)) {
                    mappOK = false;
                }
            }
            // Determino percMinMAx
            double percMinMax = 0d;
            double ctvDelta = saldoDelta.getCtv();
            // A NaN delta ctv means no amount was given, so the request's per-title constraint
            // percentage is used when one exists.
            if (Double.isNaN(ctvDelta)) {
                if (percVinc != null) {
                    percMinMax = percVinc;
                }
            }
            else {
                // A delta that brings the position to zero or below puts the title in the
                // exclusion set read by the loaders and the legacy branch; for example ctv 10000
                // with delta -10000 excludes it.
                if (ctv + ctvDelta <= 0) { // Se valore di ctv <= 0
                    // escludo il titolo
                    richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCaricamento);
                }
                if (ctv + ctvDelta > 0) {
                    // The kept share is the resulting position over the original investable
                    // amount: ctv 20000, delta -5000 and amount 100000 give 0.15.
                    percMinMax = (ctv + ctvDelta) / importoInvestibile;
                }
            }
            Double manPc = richiesta51.gettManPC().get(codiceCompleto);
            // Se non ho una percentuale positiva uso quella impostata a mano
            percMinMax = percMinMax <= 0d && manPc != null && manPc.doubleValue() > 0d ? manPc.doubleValue() / importoInvestibile : percMinMax;
            // Any positive share marks the title as one to keep.
            boolean loadMan = percMinMax > 0d;
            // un titolo da mantenere non può essere escluso da richiesta o strategia
            if (loadMan && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
                // A title that must be kept but is excluded by request or strategy constraints is
                // reported as an inconsistent constraint.
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
            }
            if (pp == null) {
                // A held title missing from the product catalogue is reported; when
                // generaEccezione returns, the saldo is skipped.
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
                continue;
            }
            if (loadMan && !isPresenteFull(richiesta51, codiceCompleto)) {
                // Kept titles use the variant that takes the risk-instrument flag, so non-risk
                // holdings get proxy risk measures instead of being dropped.
                TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp,
                        isStrumentoRischio(codiceRischio));
                richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
                listaTitoliPPE.add(titoloPPE);
                richiesta51.getTitoliCaricati().add(codiceCaricamento);
                // Titolo da mantenere nel portafoglio consigliato
                richiesta51.getMantengoTitoliSet().add(codiceCompleto);
                // Se ho un mantengo a mano imposto il percMinMax pari al vincolo di
                // investimento del titolo.
                Double max = richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);
                // The kept share becomes the title's minimum, and its maximum is the request's
                // maximum constraint when present, otherwise the same share, which pins the
                // weight.
                GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto, percMinMax, (max == null ? percMinMax : max.doubleValue()));
                richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo() + 1);
                richiesta51.getListaTitoliInMantengo().add(titoloPPE);
            }
            else if (loadOld && isStrumentoRischio(codiceRischio) && !isPresenteFull(richiesta51, codiceCompleto)
                    && !richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) && mappOK
                    && PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus())) {
                TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp);
                richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
                listaTitoliPPE.add(titoloPPE);
                richiesta51.getTitoliCaricati().add(codiceCaricamento);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
        }
    }

    protected Set<String> getTitoliDaEscludere(List< ? extends Vincolo> vincoli) {
        // Accedo ai gestori
        GestoreProdotti gp = GestoreProdotti.getInstance();
        GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        // Builds the set of loading keys (catalogue code plus risk code) that exclusion
        // constraints rule out.
        Set<String> titoliDaEscludere = new HashSet<String>();
        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
        int numEsclusi = 0;
        boolean npi = false;
        for (Vincolo vincolo : vincoli) {
            // Only constraints that isVEscl treats as exclusions are considered; the others are
            // ignored here but still count in vincoli.size() below.
            if (gv.isVEscl(vincolo)) {
                // Scorro tutti i vincoli iniziando a cercare per isin
                boolean escluso = false;
                for (ItemVincolo itemVincolo : vincolo.getItems()) {
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    // With the usual precedence this skips items that have a real non-ISIN
                    // attribute, or that have no value; each such item sets npi to request the
                    // catalogue scan.
                    if (attributo != null && !"ISIN".equalsIgnoreCase(attributo) && attributo.trim().length() != 0
                            || valore == null || valore.trim().length() == 0) {
                        npi = true;
                        continue;
                    }
                    // getIsin returns the risk code, so the key matches the
                    // catalogue-plus-risk-code form used by the loaders. It throws when the value
                    // is not in the catalogue.
                    titoliDaEscludere.add(getCodiceCatalogo(valore) + getIsin(getCodiceCatalogo(valore)));
                    escluso = true;
                }
                // Counts constraints that produced at least one ISIN exclusion.
                if (escluso) numEsclusi++;
            }
        }
        // Scorro tutti i prodotti escludendo quelli che soddisfano
        // i criteri
        if (numEsclusi < vincoli.size() && npi) {
            for (Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator(); iterator.hasNext();) {
                ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
                if (pp == null) {
                    continue;
                }
                String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());
                String codiceIsin = getIsin(codiceCatalogo);
                String codiceCaricamento = codiceCatalogo + codiceIsin;
                // Ora devo scorrere gli altri gruppi di vincoli finchè non lo trovo
                for (Vincolo vincolo : vincoli) {
                    if (gv.isVEscl(vincolo)) {
                        List<ItemVincolo> items = vincolo.getItems();
                        for (ItemVincolo itemVincolo : items) {
                            String attributo = itemVincolo.getAttributo();
                            String valore = itemVincolo.getValore();
                            if (attributo != null && !"ISIN".equalsIgnoreCase(attributo) && valore != null
                                    && valore.trim().length() != 0) {
                                // Attributes or values holding the conjunction or disjunction
                                // markers are parsed into conditions through lmcf and tested with
                                // isSelectable; plain pairs use the product's own isSelectable.
                                if (attributo.contains(CONGIUNZIONE.getValue()) || valore.contains(CONGIUNZIONE.getValue())
                                        || valore.contains(DISGIUNZIONE.getValue())) {
                                    // Caso in cui trovo concatenazioni, ricavo le
                                    // condizioni dal vincolo e verifico il titolo
                                    Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
                                    vincoloConditions.add(vincolo);
                                    Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);
                                    if (isSelectable(pp, conditions)) {
                                        titoliDaEscludere.add(codiceCaricamento);
                                    }
                                }
                                else if (pp.isSelectable(attributo, valore)) {
                                    // Se il titolo soddisfa la coppia attributo
                                    // valore lo escludo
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

    /**
     * Filtra il portafoglio consigliato togliendo i titoli che non rispettano il vincolo
     * dell'esperienza pregressa
     */
    public List< ? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List< ? extends TitoloType> listaTitoli) {
        // The check is skipped, and the list returned as given, when any of the SKIPESPCON,
        // SKIPALL or SKIPESPCONCONC professional-management checks applies.
        if (!new CheckGestione16("SKIPESPCON").isGestioneProfessionale(richiesta51) && !new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51)
                && !new CheckGestione16("SKIPESPCONCONC").isGestioneProfessionale(richiesta51)) {
            // Per ogni titolo nel ptf consigliato eseguo
            List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
            GestoreSuitability gs = GestoreSuitability.getInstance();
            String codiceBanca = richiesta51.getParametriMifidOrdinante().getCodiceBanca();
            for (TitoloType titolo : listaTitoli) {
                // Each title's catalogue parameters are looked up by the catalogue code of its
                // full code.
                ParametriCatalogo16 p = (ParametriCatalogo16) gs.getParametroCatalogo(getCodiceCatalogo(titolo.getCodice()));
                String conoscenza = p.getConoscenza();
                // A knowledge category of -1 marks the instrument's category as invalid for this
                // check.
                boolean categoriaSaldoValida = !"-1".equals(conoscenza);
                ControlloConoscenza16 c = new ControlloConoscenza16();
                List<RispostaConoscenza> risposte = richiesta51.getParametriMifidOrdinante().getRisposteConoscenza();
                String risp = c.loadRispostaForStrumento(p, risposte);
                // The client's stored knowledge answer for the instrument must be exactly 1.
                boolean risLoad = (risp != null && "1".equals(risp));
                boolean movimentatoDeltaAcq = true;
                // The knowledge check is run as if the title had been bought in the delta.
                boolean saldoConosciuto = c.isCompatibileConoscenza(p, risposte, movimentatoDeltaAcq);
                double esperienzaMinimaTitolo = gs.getEsperienzaMinimaTitolo(p, codiceBanca);
                // A minimum-experience value of -1 fails the complexity check without calling
                // CheckComplessita16.
                boolean complessitaCompatibile = esperienzaMinimaTitolo != -1d && new CheckComplessita16().isComplessitaOK(richiesta51, p);
                // A title is kept when all four conditions hold: complexity, answer 1, valid
                // category and compatible knowledge.
                if (complessitaCompatibile && risLoad && categoriaSaldoValida && saldoConosciuto) {
                    // Se tutti i controlli sono superati il titolo lo aggiungo
                    // alla nuova lista
                    nuovaListaTitoli.add((TitoloPPE) titolo);
                }
                else {
                    // caso alternativo controllo se presente nel portafogli
                    // originale se si lo aggiungo in automatico
                    if (richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
                        nuovaListaTitoli.add((TitoloPPE) titolo);
                        // aggiungo nella lista titoli bloccati
                        bloccaTitolo(richiesta51, titolo);
                    }
                }
            }
            return nuovaListaTitoli;
        }
        else {
            return listaTitoli;
        }
    }

    @Override
    public String getCodAggr(String codice) {
        SaldoSuitability s = getSaldo(codice);
        return s != null ? s.getCodiceCatalogo() : null;
    }

    @Override
    public String getIsin(String codiceCatalogo) {
        // Requires the code to be in the product catalogue and throws otherwise; the value
        // returned is the saldo's risk code, not a separate ISIN field.
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (pp == null) {
            throw new RuntimeException("Titolo non in catalogo");
        }
        return getSaldo(codiceCatalogo).getCodiceRischio();
    }

    @Override
    public String getCodiceMappatura(String codice) {
        SaldoSuitability s = getSaldo(codice);
        return s != null ? s.getCodiceCatalogo() : null;
    }

    @Override
    public String getParteFissa(String codice) {
        SaldoSuitability s = getSaldo(codice);
        // Returns the first field of the full code, for example the ISIN in ISIN|ABC||||||; when
        // no saldo is found the input itself is split.
        String codiceCompleto = s != null ? s.getCodiceCompleto() : codice;
        String codici[] = codiceCompleto.split("\\" + s.getSeparatore());
        return codici[0];
    }

    @Override
    public void lte(Richiesta51 richiesta51) {
        // Strategy constraints come first and request constraints after them in the merged list,
        // and the exclusion keys from both are stored on the request for the loaders to read.
        List<Vincolo> vincoli = richiesta51.getVincoli();
        List<VincoloEsteso> vincoliStrategia = richiesta51.getStrategiaEffettiva().getVincoli();
        List<Vincolo> vincoliRichiestaStrategia = new ArrayList<Vincolo>();
        vincoliRichiestaStrategia.addAll(vincoliStrategia);
        vincoliRichiestaStrategia.addAll(vincoli);
        // concateno i vincoli e ricavo i titoli da escludere
        Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
        richiesta51.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
        if (logger.isDebugEnabled()) {
            logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: "
                    + titoliDaEscludereInRichiestaStrategia.toString());
        }
    }

    protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey ppk) {
        // The catalogue code of a product key is its internal code, which is also the second field
        // of the full code.
        return ppk.getCodiceInterno();
    }

    protected int determinaIOT(Richiesta51 richiesta51, SaldoSuitability saldo) {
        // Uses the saldo's own start date and illiquidity flag, unlike the loaders, which pass 0
        // and null.
        return determinaIOT(richiesta51, saldo.getCodiceCompleto(), saldo.getDataInizio(), saldo.getIlliquido());
    }

    protected int determinaIOT(Richiesta51 richiesta51, String codiceTitolo, Integer dataInizio, Integer illiquido) {
        SaldoSuitability saldo = new SaldoSuitability();
        // The saldo is rebuilt from the code and then given the supplied start date and
        // illiquidity, so the time-to-liquidity reflects the position rather than catalogue
        // defaults.
        saldo = getSaldo(codiceTitolo);
        // Utilizzo i parametri passati in input per creare il saldoSuitability
        saldo.setDataInizio(dataInizio);
        saldo.setIlliquido(illiquido);
        // Time to liquidity depends on the request's service model, and is stored per title before
        // being placed in a horizon bucket.
        double tr = new CalcolatoreTMD16().calcolaTMD(saldo, richiesta51.getParametriMifid().getServizio());
        richiesta51.getTrLiqTitoliMap().put(codiceTitolo, tr);
        double[] orizzontiTemporali = determinaOT(richiesta51);
        final int iot = determinaIOT(tr, orizzontiTemporali);
        // The title is added to the liquidity sets of every horizon up to its index, and then its
        // index is stored on the request.
        updateTitoliLiq(richiesta51, codiceTitolo, iot);
        richiesta51.getIotLiqTitoliMap().put(codiceTitolo, iot);
        return iot;
    }

    @Override
    protected boolean isPresente(Richiesta51 richiesta51, String codice) {
        // Membership is checked on loading keys (catalogue code plus risk code), not on full
        // codes.
        return richiesta51.getTitoliCaricati().contains(codice);
    }

    @Override
    protected boolean isPresenteFull(Richiesta51 richiesta51, String codice) {
        // Checks the full-load set, which is keyed by the full code passed in.
        return richiesta51.getTitoliCaricatiFull().contains(codice);
    }

    protected double calcolaPercMinimaAllocazioneOrig(Richiesta51 richiesta51, String codiceCompleto) {
        double lottoMinimoIniziale = llminI(codiceCompleto);
        // importoInvestibile fisso
        double importoInvestibileOriginale = richiesta51.getImportoInvestibileOriginale();
        // Minimum lot over the original investable amount: 1000 over 50000 gives 0.02. Because
        // this is double division, a zero amount gives Infinity instead of throwing.
        return lottoMinimoIniziale / importoInvestibileOriginale;
    }

    @Override
    public void ldpvr(Richiesta51 richiesta51, List< ? extends TitoloType> listaTitoli) throws RiskEngineException {
        // Each item of each request constraint is loaded as a request constraint, so only ISIN
        // items can add titles.
        List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;
        List<Vincolo> listaVincoli = richiesta51.getVincoli();
        ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
        // Itero ed estraggo la lista di items dal vincolo.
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

    @Override
    public String getCodiceProdottoFromParametri(ParametriProdotto pp) {
        // ritorna il codice completo
        return getCodiceCompletoFromParametriProdotto(pp.getId());
    }

    @Override
    public ParametriProdotto getParametriProdottoFromValore(String codiceCompleto) {
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        // Builds the product key from the full code and returns that key's parameters, or whatever
        // the PPE product manager returns when the key is unknown.
        ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
        return gpPPE.getParametriProdotto(ppk);
    }

    @Override
    public void ldpvs(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        // Loads titles from the title lists named by the strategy constraints, resolved through
        // the PPE parameters of the request's bank network.
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
        // Ricavo i vincoli della strategia
        listaVincoliStrategia = strategia.getVincoli();
        if (listaVincoliStrategia != null) {
            ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
            // Faccio un loop fra i vincoli presenti nella strategia.
            while (listaVincoliStrategiaIterator.hasNext()) {
                VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
                // Ricavo il codice di ogni lista
                String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
                ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
                        .getListaTitoli(codiceListaTitoli);
                // A list code not found in the parameters adds nothing; each attribute/value item
                // of a found list is loaded as a strategy item.
                if (listaTitoliStrategia != null) {
                    // Ricavo la lista di ListaItem che contiene oggetti attributo e
                    // valore, di ogni lista.
                    List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
                    ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
                    // Faccio un loop attraverso "ListaItem" in modo da ricavare
                    // "Attributo" e "Valore".
                    while (listIteratorlistaStrategiaItem.hasNext()) {
                        ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                        String attributo = listaItem.getAttributo();
                        String valore = listaItem.getValore();
                        // Inserimento nella lista dei titoli derivanti dai vincoli della strategia
                        caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
                    } // Fine loop di ListaItem
                } // Fine If
            } // Fine loop di Vincoli Strategia
        } // Fine If
    }

    public boolean isLiquidita(String codice) {
        // A code not in the catalogue counts as not liquidity; otherwise the product type must be
        // LIQUIDITA, ignoring case.
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
        if (pp == null) {
            return false;
        }
        return "LIQUIDITA".equalsIgnoreCase(pp.getTipo());
    }

    @Override
    public void llt(Richiesta51 richiesta51, List< ? extends TitoloType> listaTitoli) throws RiskEngineException {
        // Same legacy-mode test as in ldppe; in legacy mode mvPtfO bounds are left untouched.
        boolean oldFashon = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase());
        // Ora itero nella mappa mvPtfO e per ogni chiave controllo sia
        // presente in un vincolo della strategia, nel caso non ci fosse lo propongo nei
        // valori minimi
        if (!oldFashon) {
            for (Iterator<String> iterator = richiesta51.getMvPtfO().keySet().iterator(); iterator.hasNext();) {
                String key = iterator.next();
                String codiceCatalogo = ((GestoreTitoli18) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(key);
                // Titles recorded in titMA were already loaded from a strategy list by
                // caricaTitoliDaAttributoValore and are skipped here.
                if (!richiesta51.getTitMA().contains(key)) {
                    // Scorro i vincoli esteso della strategia
                    Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
                    List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
                    boolean trovato = false;
                    // The labelled block lets the inner match exit both loops at once; the
                    // catalogue code is compared with item values ignoring case.
                    L1: {
                        for (VincoloEsteso v : vincoli) {
                            for (ItemVincolo it1 : v.getItems()) {
                                if (codiceCatalogo.equalsIgnoreCase(it1.getValore())) {
                                    trovato = true;
                                    break L1;
                                }
                            }
                        }
                    }
                    if (!trovato) {
                        // sovrascrivo il secondo valore con il primo
                        richiesta51.getMvPtfO().get(key)[1] = richiesta51.getMvPtfO().get(key)[0];
                    }
                }
            }
        }
    }

    @Override
    public boolean isStrumentoRischio(String codiceAdeguatezza) {
        return GestoreTitoli.getInstance().isStrumentoRischio(codiceAdeguatezza);
    }

    @Override
    public void ldp(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) {
        // Loads the strategy's preferred-domain list, if it names a list code, through the same
        // path as strategy constraints.
        Strategia strategia = richiesta51.getStrategiaEffettiva();
        ListaTitoli list = strategia.getDominioPreferenziale();
        if (list == null || list.getCodiceListaTitoli() == null) {
            return;
        }
        ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
                .getListaTitoli(list.getCodiceListaTitoli());
        if (listaTitoliStrategia != null) {
            // Ricavo la lista di ListaItem che contiene oggetti attributo e valore,
            // di ogni lista.
            List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
            ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
            // Faccio un loop attraverso "ListaItem" in modo da ricavare "Attributo" e
            // "Valore".
            while (listIteratorlistaStrategiaItem.hasNext()) {
                ListaItem listaItem = listIteratorlistaStrategiaItem.next();
                String attributo = listaItem.getAttributo();
                String valore = listaItem.getValore();
                // Metodo per l'inserimento,nella lista, dei titoli derivanti dal
                // dominio preferenziale della strategia
                caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
            }
        }
    }

    @Override
    public List< ? extends TitoloType> etap(Richiesta51 richiesta51, List< ? extends TitoloType> listaTitoli) throws RiskEngineException {
        return null;
    }

    @Override
    public void etlmigecl(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etcnc(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etdtpz(List< ? extends TitoloType> listaTitoli) {
        // Removes a title whenever contieneTitoloDuplicato finds it at least twice. With two
        // copies of A, the first counts 2 and is removed, the second then counts 1 and stays, so
        // one copy is kept; three copies reduce the same way to one.
        ListIterator< ? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
        while (listTitoloIterator.hasNext()) {
            // Cursore del titolo ottenuto
            TitoloPPE16 titoloPPE = (TitoloPPE16) listTitoloIterator.next();
            if (contieneTitoloDuplicato(titoloPPE, listaTitoli)) {
                listTitoloIterator.remove();
            }
        }
    }

    private boolean contieneTitoloDuplicato(TitoloPPE16 titoloPPE, List< ? extends TitoloType> listTitolo) {
        ListIterator< ? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        // The count includes the title itself, so 2 means at least one other match, and the scan
        // stops as soon as 2 is reached.
        int numeroCopie = 0;
        while (listTitoloIterator.hasNext() && numeroCopie < 2) {
            // Cursore per scorrere la lista
            TitoloPPE16 titoloPPECorrente = (TitoloPPE16) listTitoloIterator.next();
            // Confronto dei codici
            if (titoloPPE.getCodice() != null && ((titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPE.getCodice().trim().length() != 0
                    && titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()))
                    && !titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue()))
                    || ((titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()))
                            && !titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue()))) {
                numeroCopie++;
            }
        }
        if (numeroCopie >= 2) {
            // Metto 2 perchè ho il titoloPPE che è un duplicato e rimane, ed altri
            // duplicati
            return true;
        }
        return false;
    }

    @Override
    public void etvnsaMinMax(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etnslmis(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void egnc(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmm(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmc(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etpmco(List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void etncbr(Richiesta51 richiesta51, List< ? extends TitoloType> listaTitoli) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void umintrlm() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public double[] determinaOT(RichiestaSuitability richiesta) {
        // Returns the bank's horizon maxima in ascending order, which determinaIOT needs to find
        // the first bucket a title fits.
        List<OrizzonteTemporale> otL = getOT(richiesta);
        // Prima di chiudere ordino in modo crescente gli orizzonti temporali e
        // li salvo in una lista che poi trasformo in un array, alla pari
        // dell'indice
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {

            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                // Confronto il campo max dell'orizzonteTemporale
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        int i = 0;
        for (Iterator iterator = otL.iterator(); iterator.hasNext();) {
            OrizzonteTemporale otCurr = (OrizzonteTemporale) iterator.next();
            otA[i] = otCurr.getMax();
            i++;
        }
        return otA;
    }

    public double[] determinaPercOT(RichiestaSuitability richiesta) {
        // Returns the client's holding-period percentages in the same ascending-maximum order as
        // determinaOT, so the indices of the two arrays line up.
        List<OrizzonteTemporale> otL = getOT(richiesta);
        // Prima di chiudere ordino in modo crescente gli orizzonti temporali e
        // li salvo in una lista che poi trasformo in un array, alla pari
        // dell'indice
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {

            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                // Confronto il campo max dell'orizzonteTemporale
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        int i = 0;
        for (Iterator iterator = otL.iterator(); iterator.hasNext();) {
            OrizzonteTemporale otCurr = (OrizzonteTemporale) iterator.next();
            otA[i] = otCurr.getPercentuale();
            i++;
        }
        return otA;
    }

    public double[] determinaOTfuoriSoglia(Richiesta51 richiesta51) {
        // Measures how the current portfolio is spread across the bank's horizons; the buckets
        // start at 0 and only their count sizes the array.
        List<OrizzonteTemporale> otL = determinaOTnoInit(richiesta51);
        Collections.sort(otL, new Comparator<OrizzonteTemporale>() {

            @Override
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                // Confronto il campo max dell'orizzonteTemporale
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
        double[] otA = new double[otL.size()];
        // Fills each bucket with portfolio ctv shares through the horizon indices stored by
        // determinaIOT, so ldppe must have run for this request.
        determinaOTptf(richiesta51, otA);
        double sum = 0;
        for (int i = 0; i < otA.length; i++) {
            sum = sum + otA[i];
        }
        // Se la somma è inferiore di 1 aggiungo la differenza al primo orizzonte
        otA[0] = (sum < 1d ? otA[0] + (1d - sum) : otA[0]);
        return otA;
    }

    private List<OrizzonteTemporale> determinaOTnoInit(RichiestaSuitability richiesta) {
        // Builds one zero-percentage horizon per bank bucket, with no client holding-period data.
        List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
        for (Iterator iterator = otBucketL.iterator(); iterator.hasNext();) {
            BucketI bucket = (BucketI) iterator.next();
            OrizzonteTemporale otCurr = new OrizzonteTemporale();
            otCurr.setCodice(bucket.getCodice());
            otCurr.setPercentuale(0d);
            otCurr.setMax(bucket.getMassimo());
            ot.add(otCurr);
        }
        return ot;
    }

    public void determinaOTptf(Richiesta51 richiesta51, double[] otA) {
        PtfIsr ptf = richiesta51.getPtfInEssere();
        // With a zero or negative portfolio ctv nothing is added, which avoids dividing by zero.
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        if (ctvPtf <= 0d) return;
        int n = otA.length;
        for (Object sObj : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // Saldi without a stored horizon index, or with one outside the array, are left out,
            // so the shares can sum to less than 1.
            Integer i = richiesta51.getIotLiqTitoliMap().get(saldo.getCodiceCompleto());
            if (i != null && i >= 0d && i < n) {
                otA[i] += saldo.getCtv() / ctvPtf;
            }
        }
    }

    /**
     * Calcola orizzonti temporali sulla base di HPBucket
     * 
     * @param richiesta
     * @return
     */
    private List<OrizzonteTemporale> getOT(RichiestaSuitability richiesta) {
        // prendo gli orizzonti temporali dai parametri della banca
        List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        // Starts from the bank's buckets at 0 percent and then copies in the client's
        // holding-period percentages.
        List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
        for (Iterator iterator = otBucketL.iterator(); iterator.hasNext();) {
            BucketI bucket = (BucketI) iterator.next();
            OrizzonteTemporale otcurr = new OrizzonteTemporale();
            otcurr.setCodice(bucket.getCodice());
            otcurr.setPercentuale(0d);
            otcurr.setMax(bucket.getMassimo());
            ot.add(otcurr);
        }
        for (Iterator iterator = richiesta.getParametriMifid().getHpBucketList().iterator(); iterator.hasNext();) {
            HPBucket hpBucket = (HPBucket) iterator.next();
            for (Iterator iterator2 = ot.iterator(); iterator2.hasNext();) {
                OrizzonteTemporale otCurr = (OrizzonteTemporale) iterator2.next();
                // Bucket codes match ignoring case and only the first match takes the percentage;
                // buckets with no matching holding-period entry stay at 0.
                if (otCurr.getCodice().equalsIgnoreCase(hpBucket.getCodice())) {
                    otCurr.setPercentuale(hpBucket.getPerc());
                    break;
                }
            }
        }
        return ot;
    }

    public int determinaIOT(double tr, double[] otA) {
        // Returns the first horizon whose maximum is at least the time to liquidity: with maxima
        // 1, 3 and 5, a value of 2 gives index 1 and a value of 7 falls through to the last index,
        // 2. An empty array gives -1.
        for (int i = 0; i < otA.length; i++) {
            if (tr <= otA[i]) {
                return i;
            }
        }
        return otA.length - 1;
    }

    /* Aggiunge il titolo agli insiemi dei titoli liquidi per gli orizzonti da 0 a iot */
    private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo, int iot) {
        // A negative index, as returned for an empty horizon array, adds the title to no set.
        if (iot < 0) return;
        Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
        // With index 2 the title enters the sets for horizons 2, 1 and 0, creating any missing set
        // on the way.
        for (int i = iot; i >= 0; i--) {
            Set<String> titoliLiqSet = titoliLiqMap.get(i);
            if (titoliLiqSet == null) {
                titoliLiqSet = new HashSet<String>();
            }
            titoliLiqSet.add(codiceTitolo);
            titoliLiqMap.put(i, titoliLiqSet);
        }
    }

    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto,
            double percMinAllocazione, ParametriProdotto pp, boolean strumentoRischio) {
        double cVar = 0d;
        double expectedLoss = 0d;
        double unexpectedLoss = 0d;
        double rischioLiquidita = 0d;
        String codiceRischioMoke = null;
        // Risk instruments get measures computed exactly as in the six-argument variant; other
        // instruments borrow them from the request's proxy title.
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
            }
            else {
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
                cVar = titolo.getMisure().getCVarp() / 100;
            }
        }
        else {
            // Non-risk instruments take their expected loss, unexpected loss and CVaR from the
            // request's proxy title code, so a request is required here; liquidity risk stays 0.
            codiceRischioMoke = richiesta51.getTitoloMoke();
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
                cVar = titolo.getMisure().getCVarp() / 100;
            }
        }
        TitoloPPE titoloPPE = new TitoloPPE16(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar,
                rischioLiquidita, pp);
        // The proxy code is recorded on the result, and stays null for risk instruments.
        titoloPPE.setTitoloMoke(codiceRischioMoke);
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }
}
