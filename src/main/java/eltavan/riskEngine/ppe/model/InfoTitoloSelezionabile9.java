/*
 * Models one selectable security row for the PPE step that moves a portfolio from its original to
 * its selected composition. Each constructor resolves the security's codes, from two codes, a full
 * code or a portfolio balance, and then calls determinaPP to load the product parameters of the
 * security (pp) and of its aggregating code (ppCodAggr). When doInit is true it then calls init,
 * which fills the row's flags in a fixed order. The suitability test methods swap test portfolios
 * and an empty result list into the shared request, run the controls, and then hand the saved
 * copies back through aggiornaInfoRichiesta. aggiungiSaldoFittizio pads the test portfolios with
 * placeholder balances that stand for the investable amount the security does not absorb.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.GestoreErrori9;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioMercatoGPMulti9;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD9;
import eltavan.utility.RiskEngineException;

/**
 * Classe contenente le info su un titolo rilevanti per il processo di passaggio
 * dal ptf originale al ptf selezionato
 *
 * E' un altro modo di denotare una riga di PPE
 */
public class InfoTitoloSelezionabile9 extends InfoTitoloSelezionabile {

    private final static Logger LOGGER = Logger.getLogger(InfoTitoloSelezionabile9.class);

    /**
     * Product parameters of the aggregating code. determinaPP fills this only when codAggr is
     * non-empty, so it stays null otherwise, and detLottoMinScatAssComp9 then skips its whole
     * calculation.
     */
    private ParametriProdotto ppCodAggr = null;

    /**
     * Key under which the MiFID parameters carry the amount investable in GP multi-line products;
     * aggiungiSaldoFittizio parses its value as a double.
     */
    public final static String IIGPMULTI = "importoInvestibileGPMulti";

    /**
     * primoCodice serves as the full, catalogue and ISIN code at once. codAggr is set empty, so
     * determinaPP skips the aggregator lookup and ppCodAggr stays null. With doInit false no flags
     * are computed until init is called.
     */
    public InfoTitoloSelezionabile9(Richiesta54 richiesta54, String primoCodice, String secondoCodice, boolean doInit)
            throws RiskEngineException {
        this.richiesta54 = richiesta54;
        this.primoCodice = primoCodice;
        this.secondoCodice = secondoCodice;
        this.codiceCompleto = primoCodice;
        this.codiceCatalogo = primoCodice;
        this.codiceIsin = primoCodice;
        this.codAggr = "";
        determinaPP();
        if (doInit) {
            init();
        }
    }

    /**
     * Catalogue code, ISIN and aggregating code are all derived from the full code through the
     * title managers. primoCodice and secondoCodice are not assigned here.
     */
    public InfoTitoloSelezionabile9(Richiesta54 richiesta54, String codiceCompleto, boolean doInit)
            throws RiskEngineException {
        this.richiesta54 = richiesta54;
        this.codiceCompleto = codiceCompleto;
        this.codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceCompleto);
        this.codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
        this.codAggr = ((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).getCodAggr(codiceCompleto);
        determinaPP();
        if (doInit) {
            init();
        }
    }

    /**
     * The balance is kept on the row, and its full and catalogue codes are used directly. The ISIN
     * and aggregating code are looked up from the full code.
     */
    public InfoTitoloSelezionabile9(Richiesta54 richiesta54, SaldoSuitability saldo, boolean doInit)
            throws RiskEngineException {
        this.richiesta54 = richiesta54;
        this.saldo = saldo;
        this.codiceCompleto = saldo.getCodiceCompleto();
        this.codiceCatalogo = saldo.getCodiceCatalogo();
        this.codiceIsin = GestoreTitoli.getInstance().getIsin(saldo.getCodiceCompleto());
        this.codAggr = ((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).getCodAggr(saldo.getCodiceCompleto());
        determinaPP();
        if (doInit) {
            init();
        }
    }

    /**
     * Needs determinaPP to have run first: when pp is null the method returns at once and every
     * flag keeps its previous value.
     */
    @Override
    protected void init() throws RiskEngineException {
        if (this.getParametriProdottoTitolo() == null) {
            return;
        }
        GestoreTitoli gt = GestoreTitoli.getInstance();
        // Must come before detLottoMinScatAssComp9, which reads isTitoloInPtfOld to choose between
        // the initial and the subsequent minimum lot.
        this.setTitoloInPtfOld(isTitoloInPtf(this.richiesta54.getPtfOld()));
        determinaInfoCritiche();
        determinaInfoLottiMinimi();
        determinaLottoMinimoPerSimulazioni();
        determinaIndiceOrizzonteTemporalePerSimulazione();
        determinaAdeguatezzaControlloSuitabilityPerPtfTest();
        this.setTitoloInVincoloCommerciale(determinaTitoloInVincoloCommerciale());
        this.setTitoloGestitoLatoRischio(GestoreTitoli.isStrumentoRischio(codiceIsin));
        this.setTitoloConBancaReteCompatibileConBancaReteInRichiesta(gt
                .isTitoloConBancaReteCompatibileConBancaReteInRichiesta(this.richiesta54.getParametriPicking()
                        .getBancaRete(), this.richiesta54.getParametriMifid().getServizio(), this.codiceCatalogo));
        this.setTitoloInVincoloEsclusione(isTitoloInVincoloEsclusioneInRichiesta());
        this.setTitoloMappatoPerVincoloEsclusioneACinRichiesta(gt
                .isTitoloMappatoPerVincoloEsclusioneACinRichiesta(this.richiesta54.getVincoli(),
                        this.getParametriProdottoTitolo()));
        this.setTitoloInPtfMantengo(isTitoloInPtf(this.richiesta54.getPtfMantengo()));
        this.setTitoloMantengoEsatto(determinaTitoloInMantengoEsatto());
        // Depends on ppCodAggr from determinaPP and on the in-old-portfolio flag set at the top of
        // this method.
        detLottoMinScatAssComp9();
        determinaTitoloMappatoAssetTypeAltro();
    }

    /**
     * Determina i parametri di prodotto:
     * <ul>
     * <li>quelli del fondo</li>
     * <li>e quelli del collettore di appartenena per i fondi in hub</li>
     * </ul>
     *
     * @throws RiskEngineException
     */
    private void determinaPP() throws RiskEngineException {
        // cerco il titolo in catalogo AN
        if (codAggr != null && !"".equalsIgnoreCase(codAggr)) {
            // The aggregating code must be in the catalogue. A null result is reported as error
            // code 16 through GestoreErrori9.
            GestoreProdottiPPE9 gp = (GestoreProdottiPPE9)GestoreProdottiPPEAbstract.getInstance();
            ppCodAggr = gp.getParametriProdotto(codAggr);
            if ( ppCodAggr == null && codAggr != null && !"".equalsIgnoreCase(codAggr))
            // l'oggetto della chiamata non è un fondo a catalogo --> eccezione 16
            {
                LOGGER.debug("Titolo non in catalogo: " + codAggr);
                ((GestoreErrori9)GestoreErroriAbstract.getInstance()).generaEccezione("16", codAggr);
            }
        }
        // The lookup for the security itself runs in every case, even when the aggregator lookup
        // found nothing. A null pp here makes init stop early.
        GestoreProdottiPPE9 gp = (GestoreProdottiPPE9)GestoreProdottiPPEAbstract.getInstance();
        pp = gp.getParametriProdotto(codiceCompleto);
    }





    /**
     * Metodo che attesta se il lotto minimo da superare per x codice aggregante è superato
     */
    private void detLottoMinScatAssComp9() {
        // lotto minimo difirente se GPMulti
        ParametriCatalogo9 pc9 = (ParametriCatalogo9)GestoreSuitability.getInstance().getParametroCatalogo(codAggr);
        // Aggregators of catalogue type GPMULTILINEA skip this check entirely, so the flag keeps
        // whatever value it already had.
        if ( ( pc9 != null ) && "GPMULTILINEA".equalsIgnoreCase(pc9.getTipo())) {
            return;
        }
        // con il codice aggregante potrei lavorare solo se sono in catalogo
        if (ppCodAggr != null) {
            // Becomes true when any balance of the old portfolio has the same aggregating code as
            // this row, compared ignoring case.
            boolean titInOld = false;
            for (Iterator iterator = this.richiesta54.getPtfOld().getSaldi().iterator(); iterator.hasNext();) {
                SaldoSuitability s = (SaldoSuitability)iterator.next();
                String codAggrCurr = s.getCodiceAggregante();
                if ( (codAggrCurr != null) && !"".equalsIgnoreCase(codAggrCurr) && codAggrCurr.equalsIgnoreCase(codAggr)) {
                    titInOld = true;
                    break;
                }
            }
            // The initial lot applies only when neither this security nor any balance with the
            // same aggregator is in the old portfolio and that lot is positive. Otherwise the
            // subsequent lot is used when it is positive, and 0 when it is not. For example, with
            // an initial lot of 5000 and a subsequent lot of 1000, a new product gets 5000 and an
            // already-held one gets 1000.
            double lottoMinimo = 0.0;
            //Se è presente nel portafoglio lo uso il lotto minimo successivo
            if ( !this.isTitoloInPtfOld() && !titInOld && (ppCodAggr.getLottoMinimoIniziale2() > 0.0)) {
                lottoMinimo = ppCodAggr.getLottoMinimoIniziale2();
            } else if (ppCodAggr.getLottoMinimoSuccessivo() > 0.0) {
                lottoMinimo = ppCodAggr.getLottoMinimoSuccessivo();
            }

            // calcolo il ctv corrente del codice aggregante -> il totale delle righe di ptf Delta con lo stesso codice aggregante
            double ctvTot = 0;
            for (Object saldoObject : richiesta54.getPortafoglioSelezionatoDelta().getSaldi()) {
                SaldoSuitability s = (SaldoSuitability)saldoObject;
                if ( (codAggr != null) && !"".equalsIgnoreCase(codAggr) && codAggr.equalsIgnoreCase(s.getCodiceAggregante())) {
                    double ctv = s.getCtv();
                    if ( !Double.isNaN(ctv) && (ctv > 0.0)) {
                        ctvTot += ctv;
                    }
                }
            }

            // calcolo se io ricevo un importo >= lottoMin - ctvTot
            double diff = lottoMinimo - ctvTot;
            // The flag is true when the free investable amount covers the remaining gap. For
            // example, a lot of 5000 with 3000 already in delta leaves a diff of 2000, so 2500
            // gives true and 1500 gives false. When ctvTot already exceeds the lot, diff is
            // negative and any non-negative amount passes.
            setLottoMinScatAssComp(this.richiesta54.getImportoInvestibileLibero() >= diff);
            LOGGER.debug("Lotto minimo da superare per scatola assicurativa per " + codAggr + " pari a: " + diff);
        }
    }

    @Override
    protected void determinaTitoloMappatoAssetTypeAltro() {
        // Total weight of the allocation items that map to an "Altro" asset type. It is forced to
        // 1 when the allocation or its item list is missing.
        double pesoAssetTypeAltro = 0d;
        // estraggo la asset allocation da keyMap
        it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance()
                .getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(codiceCompleto), false);
        // A missing allocation sets the flag to true directly, without consulting the threshold.
        if ( aa == null) {
            // AA non trovata ci si comporta come nel caso di aa failsafe settando il flag setTitoloMappatoAssetTypeAltro a true
            this.setTitoloMappatoAssetTypeAltro(true);
            pesoAssetTypeAltro = 1d;
        } else {
            // ciclo sui componenti dell'aa tramite l'iteratore
            List<AssetAllocationItemType> assetAllocationItemList = aa.getAssetAllocationItemList();
            //si potrebbe fallire per mancanza di assetallocation item nella failsafe
            if (assetAllocationItemList != null) {
                // Only items whose code has an entry in GestoreAssetType.getAssetTypeAltro add
                // their weight. For example, items of 0.3, 0.3 and 0.4 where the first two match
                // give 0.6.
                for (ListIterator<AssetAllocationItemType> assetAllocationItemListIterator = assetAllocationItemList
                        .listIterator(); assetAllocationItemListIterator.hasNext();) {
                    AssetAllocationItemType assetAllocationItem = assetAllocationItemListIterator.next();
                    String codiceAAItitolo = assetAllocationItem.getCodice();
                    double pesoAAItitolo = assetAllocationItem.getPeso();
                    // verifico se per l'assetType del componete della asset allocation ho un peso > 0 in tabella
                    if (GestoreAssetType.getInstance().getAssetTypeAltro(codiceAAItitolo) != null) {
                        pesoAssetTypeAltro += pesoAAItitolo;
                    }
                }
            } else {
                pesoAssetTypeAltro = 1d;
            }
        }

        // mappatura Altro sopra la soglia
        if ( (PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue() < 1.0)
                && (pesoAssetTypeAltro > PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue()) || 
            ((EngineUtils.areEqual(PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue() , 1d)) && (EngineUtils.areEqual(pesoAssetTypeAltro ,PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue() )))) {
            // Reached when the threshold is below 1 and the weight exceeds it, or when both equal
            // 1 within EngineUtils.areEqual. For example, a threshold of 0.5 with a weight of 0.6
            // sets the flag. This branch only ever sets true, so it never clears a true set
            // earlier.
            this.setTitoloMappatoAssetTypeAltro(true);
        }

    }

    /**
     * Determina l'oggetto contenente tutte le informazioni critiche sul titolo
     */
    @Override
    public void determinaInfoCritiche(){
        // Catalogue parameters are looked up by the catalogue code, not by the full code.
        ParametriCatalogo9 pc9 = (ParametriCatalogo9)GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
        // A new object is built on every call, replacing any earlier critical info.
        infoCritiche = new InfoCritiche();

        // With the check enabled, a security missing from the catalogue counts as blacklisted.
        // With it disabled, no security is ever blacklisted.
        if ( PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue() ){
            infoCritiche.setTitoloInBlackList( (pc9 == null) || pc9.isBlackList());
        }else{
            infoCritiche.setTitoloInBlackList(false);
        }
    }

    /**
     * Verifica la suitability del ptf di prova costruito coprendo i lotti minimi del titolo
     */
    @Override
    protected void checkAdeguatezzaControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest, String secondoCodiceTitoloTest,
            String codiceCompletoTitoloTest) throws CloneNotSupportedException, RiskEngineException {
        // Becomes false when the investable amount cannot cover the minimum lot, and is then used
        // as the adequacy result for esito 0 or 1.
        boolean lottiMinimiCoperti = true;

        // The original and delta portfolios are cloned, while the current portfolio is kept by
        // reference because setPtf later swaps ptfSomma in. All three go back through
        // aggiornaInfoRichiesta at the end.
        PtfIsr copiaPtfOriginale = (PtfIsr)this.richiesta54.getPtfOriginale().clone();
        PtfIsr copiaPtf = this.richiesta54.getPtf();
        PtfIsr copiaPtfDelta = (PtfIsr)this.richiesta54.getPtfDelta().clone();

        // A null result from this call means the minimum lot is not covered. The row is then
        // marked inadequate, and the portfolio is rebuilt with the three-argument overload so the
        // controls can still run.
        PtfIsr ptfTest = this.richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest,
                codiceCompletoTitoloTest, true, false);
        if (ptfTest == null) {
            ptfTest = this.richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest,
                    codiceCompletoTitoloTest);
            LOGGER.debug("ATTENZIONE: importo investibile inferiore al lotto minimo per il titolo: "
                    + codiceCompletoTitoloTest);
            lottiMinimiCoperti = false;
            this.setAdeguatoControlloSuitabilityPerPtfTest(false);
        }

        // The full original and delta portfolios are built around the test portfolio and summed,
        // and placeholder balances are then added to all three.
        PtfIsr ptfOrig = this.richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest);
        PtfIsr ptfDelta = this.richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest);
        PtfIsr ptfSomma = this.richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
        aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma);

        stampaPtfTestSuitability("LOTTI MINIMI", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);

        // The controls read the request's own portfolios, so the test portfolios are installed
        // here and must be replaced again afterwards.
        this.richiesta54.setPtfOriginale(ptfOrig);
        this.richiesta54.setPtfDelta(ptfDelta);
        this.richiesta54.setPtf(ptfSomma);

        //Si fa un test del MiFID sul ptf di prova
        List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();
        // The original results are kept aside while the run fills a fresh empty list.
        List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = this.richiesta54.getRisultatiControlli();
        this.richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
        Messaggio messaggio = new Messaggio();
        ParametriMifid parametriMifid = this.richiesta54.getParametriMifid();
        // Each call appends another numOperazioniFrequenza entry carrying its current value. It
        // is removed again once the check has run.
        String nof = parametriMifid.getParamByKey("numOperazioniFrequenza");
        InfoAggiuntivaSE info1 = new InfoAggiuntivaSE("numOperazioniFrequenza", nof);
        parametriMifid.getParam().add(info1);
        messaggio.setRichiesta(this.richiesta54);
        // Runs the suitability controls on the request carried by the message, which at this point
        // holds the test portfolios.
        processaRichiesta31(messaggio);
        parametriMifid.getParam().remove(info1);

        // Codes of the TMD and market-risk improvement controls. Each flag is set only when the
        // matching result has esito 1.
        String codiceControlloTMD = "TMDMIGL_9";
        String codiceControlloRM = "RMMIGL_9";

        Map<String, RisultatoControlloCompleto> risultatiControlliMap = this.richiesta54.getRisultatiControlliMap();
        if (risultatiControlliMap != null) {
            this.setMigliorativoControlloSuitabilityTMDPerPtfTest(risultatiControlliMap.get(codiceControlloTMD)
                    .getRisultatoComplessivo().getEsito() == 1);
            this.setMigliorativaControlloLottiMinimiRM(risultatiControlliMap.get(codiceControlloRM)
                    .getRisultatoComplessivo().getEsito() == 1);
        }

        stampaRisultatoTestSuitability("LOTTI MINIMI", risultatiControlliMap);
        // Takes the appropriateness outcome when the request is an appropriateness request, and
        // the overall outcome otherwise.
        int esito = this.richiesta54.isAppropriatezza() ? this.richiesta54.getEsitoAppropriatezza() : this.richiesta54.getEsito();

        // Esito 1 also marks the row as improving. Esito 0 or 1 sets adequacy to
        // lottiMinimiCoperti, so an uncovered lot stays inadequate. Any other esito leaves both
        // flags as they were.
        if ( esito == 1) {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            this.setMigliorativoControlloSuitabilityPerPtfTest(true);
        }
        if ((esito == 1) || (esito == 0)) {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            this.setAdeguatoControlloSuitabilityPerPtfTest(lottiMinimiCoperti);
        }

        // Runs on every path, so the request always ends with the saved portfolios and results.
        aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
    }

    /**
     * Determina se il titolo è adeguato rispetto ai controlli di suitability inserendolo nel ptf di prova con
     * controvalore pari a ctvMax.
     *
     * @return true se l'esito dei controlli è positivo o ctvMax non è positivo
     */
    @Override
    public boolean checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest,
            String secondoCodiceTitoloTest, String codiceCompletoTitoloTest, double ctvMax) throws CloneNotSupportedException,
            RiskEngineException {

        // A non-positive maximum countervalue leaves nothing to test and is treated as adequate.
        if (ctvMax <= 0.0) {
            return true;
        }

        PtfIsr copiaPtfOriginale = (PtfIsr)this.richiesta54.getPtfOriginale().clone();
        PtfIsr copiaPtf = this.richiesta54.getPtf();
        PtfIsr copiaPtfDelta = (PtfIsr)this.richiesta54.getPtfDelta().clone();

        // Here ctvMax, rather than the minimum lot, sizes the security in the full portfolios and
        // in the placeholder balance.
        PtfIsr ptfTest = this.richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest,
                codiceCompletoTitoloTest);
        PtfIsr ptfOrig = this.richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);
        PtfIsr ptfDelta = this.richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);
        PtfIsr ptfSomma = this.richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);

        aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma, ctvMax);

        stampaPtfTestSuitability("FINALE", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);

        this.richiesta54.setPtfOriginale(ptfOrig);
        this.richiesta54.setPtfDelta(ptfDelta);
        this.richiesta54.setPtf(ptfSomma);

        //Si fa un test del MiFID sul ptf di prova
        List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();
        List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = this.richiesta54.getRisultatiControlli();
        this.richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
        Messaggio messaggio = new Messaggio();
        messaggio.setRichiesta(this.richiesta54);

        // Uses the processaRichiesta313 variant of the control run, unlike the lot test above.
        processaRichiesta313(messaggio);

        stampaRisultatoTestSuitability("FINALE", this.richiesta54.getRisultatiControlliMap());

        // mi rivaluto i controlli con Esito diverso da suitable.
        this.richiesta54.valorizzaControlliSuitabilityFinaleFallitiDebug(codiceCompletoTitoloTest);

        // Esito 0 or 1 accepts ctvMax. Both branches hand the saved portfolios and results back
        // before returning.
        int esito = this.richiesta54.isAppropriatezza() ? this.richiesta54.getEsitoAppropriatezza() : this.richiesta54.getEsito();
        if ( (esito == 1) || (esito == 0)) {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            // il ctv Max passato soddisfa tutti i controlli di suitability
            return true;
        } else {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            // il ctv Max fallisce almeno un controllo di suitability
            return false;
        }
    }



    /**
     * Determina l'indice dell'orizzonte temporale sul quale simulare l'ingresso del titolo
     */
    @Override
    protected void determinaIndiceOrizzonteTemporalePerSimulazione() {

        // A temporary balance carries the full code and, when the security is in the selected
        // portfolio, the start date of its first matching balance; otherwise no start date is set.
        // The residual time computed for the service then selects an index in the horizons built
        // from the request.
        SaldoSuitability saldoTMD = new SaldoSuitability();
        saldoTMD.setCodice(this.codiceCompleto);
        for (Iterator iterator = this.richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();) {
            SaldoSuitability s = (SaldoSuitability)iterator.next();
            // Matching ignores case, and the first match ends the search.
            if (s.getCodiceCompleto().equalsIgnoreCase(this.codiceCompleto)) {
                saldoTMD.setDataInizio(s.getDataInizio());
                break;
            }
        }
        double tempoResiduo = new CalcolatoreTMD9().calcolaTMD(saldoTMD, this.richiesta54.getParametriMifid().getServizio());
        double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(this.richiesta54);
        int indiceOrizzonteTemporale = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
        setIndiceOrizzonteTemporalePerSimulazione(indiceOrizzonteTemporale);
    }


    /**
     * Determina se il titolo è inserito in un'operazione su titoli che implica un vincolo commerciale
     */
    @Override
    protected boolean determinaTitoloInVincoloCommerciale() {
        // With no effective strategy the security is never in a commercial constraint.
        Strategia strategia = this.richiesta54.getStrategiaEffettiva();
        if (strategia != null) {
            for (VincoloEsteso vincoloEsteso : strategia.getVincoli()) {
                for (ItemVincolo itemVincolo : vincoloEsteso.getItems()) {
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    //determino codice
                    String codiceTitolo = ((GestoreTitoli9)(GestoreTitoliAbstract.getInstance())).getParteFissa(codiceCompleto);
                    // An item whose attribute is null, blank or "ISIN" and whose value is
                    // non-blank is an ISIN item. A match returns true, and a mismatch moves on to
                    // the next item.
                    if ( ( (attributo == null) || "ISIN".equals(attributo) || (attributo.trim().length() == 0)) && (valore != null)
                            && (valore.trim().length() != 0)) {
                        if (valore.equalsIgnoreCase(codiceTitolo)) {
                            return true;
                        }
                    } else {
                        if ( (attributo != null) && (attributo.trim().length() != 0) && !"ISIN".equals(attributo)
                                && (valore != null) && (valore.trim().length() != 0)) {
                            // With product parameters present, pp.isSelectable's answer is
                            // returned at once, so no later item or constraint is examined.
                            if (pp != null){
                                return pp.isSelectable(attributo, valore);
                            }else{
                                // Without pp, the parameters are looked up with the catalogue code
                                // as ISIN key. Only a positive answer ends the search here.
                                ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
                                // nel caso il titolo è contenuto in un collettore bisogna guardare i parametri del collettore
                                prodottiKeyType.setCodiceIsin(codiceCatalogo);
                                ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
                                if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
                                    ParametriProdotto ppp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
                                    if ((ppp != null) && ppp.isSelectable(attributo, valore)) {
                                        return true;
                                    }
                                }
                            }
                        }

                    }

                }
            }
        }
        return false;
    }


    /**
     * Determina se il titolo è già presente in uno dei ptf a dispsizione del mandato
     */
    @Override
    protected boolean isTitoloInPtf(PtfIsr ptf) {

        // Membership is decided by the full code, ignoring case.
        for (Object saldoObject : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability)saldoObject;
            if (saldo.getCodiceCompleto().equalsIgnoreCase(this.codiceCompleto)) {
                return true;
            }
        }
        return false;
    }

    @Override
    /**
     * Estrae parametri di prodotto di quello che sto lavorando.
     *
     */
    public ParametriProdotto getParametriProdottoTitolo() throws RiskEngineException {

        // Set by determinaPP. It is null when the full code has no catalogue parameters.
        return this.pp;

    }

    /**
     * Si è in escl commerciale solo se escl ACIN
     */
    @Override
    protected boolean isTitoloInVincoloEsclusioneInRichiesta() {
        // Only constraints whose min and max both equal 0 count as exclusions. The result stays
        // false unless an item matches.
        boolean isTitoloInVincoloInRichiesta = false;
        List<Vincolo> listaVincoliInRichiesta = this.richiesta54.getVincoli();

        // For clients 0, 2 and 6 the full code is compared, and otherwise primoCodice is. In this
        // class only the two-code constructor assigns primoCodice, and a null code makes the
        // method return false.
        String codiceTitolo = !(Util.isCliente0() || Util.isCliente2() || Util.isCliente6()) ? this.primoCodice : this.codiceCompleto;
        if ( (codiceTitolo == null) || (listaVincoliInRichiesta == null)) {
            return isTitoloInVincoloInRichiesta;
        }

        for (ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
                listaVincoliInRichiestaIterator.hasNext();) {
            Vincolo vincolo = listaVincoliInRichiestaIterator.next();

            if (EngineUtils.areEqual(vincolo.getMin(), 0d) && EngineUtils.areEqual(vincolo.getMax(), 0d)) {
                // escl commerciale
                List<ItemVincolo> iv = vincolo.getItems();
                if (iv != null) {
                    for (ListIterator<ItemVincolo> ivIterator = iv.listIterator(); ivIterator.hasNext();) {
                        ItemVincolo itemVincolo = ivIterator.next();
                        String attributo = itemVincolo.getAttributo();
                        String valore = itemVincolo.getValore();

                        // ISIN-type items follow the same rule as in
                        // determinaTitoloInVincoloCommerciale.
                        if ( ( (attributo == null) || "ISIN".equals(attributo) || (attributo.trim().length() == 0)) && (valore != null)
                                && (valore.trim().length() != 0)) {
                            if (valore.equalsIgnoreCase(codiceTitolo)) {

                                return true;
                            }
                        } else {
                            if ( (attributo != null) && (attributo.trim().length() != 0) && !"ISIN".equals(attributo)
                                    && (valore != null) && (valore.trim().length() != 0)) {
                                // As in the commercial check, a present pp decides at once, even
                                // when its answer is false.
                                if (pp != null) {
                                    return pp.isSelectable(attributo, valore);
                                } else {
                                    // The key is built with the no-argument constructor and given
                                    // the catalogue code as ISIN.
                                    ParametriProdottoKey ppk = new ParametriProdottoKey();
                                    ppk.setCodiceIsin(this.codiceCatalogo);
                                    ParametriProdotto ppp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
                                    if ((ppp != null) && ppp.isSelectable(attributo, valore)) {
                                        return true;
                                    }

                                }

                            }

                        }

                    }
                }
            }
        }

        return isTitoloInVincoloInRichiesta;
    }

    /**
     * Metodo utilizzato in fase di test della singola riga delta così da poter testare la differenza fra il delta e la somma di
     * due elementi in modo tale da mantenere almeno per il controllo di suitability sempre valida la somma in qualsiasi
     * condizione
     *
     * @param ptfOrig
     * @param ptfDelta
     * @param ptfSomma
     */
    @Override
    protected void aggiungiSaldoFittizio(PtfIsr ptfOrig, PtfIsr ptfDelta, PtfIsr ptfSomma, Double ctvmax) {
        // If any of the three portfolios is missing, nothing is added.
        if ( (ptfOrig == null) || (ptfDelta == null) || (ptfSomma == null)) {
            return;
        }

        // The placeholder takes whatever part of the free investable amount the tested amount
        // leaves over: ctvmax when given, otherwise the simulation lot. For example, 10000 free
        // with a lot of 2500 gives a placeholder of 7500, and a lot above 10000 gives 0.
        double iil = this.richiesta54.getImportoInvestibileLibero();
        //aggiungo -> max [0; iil - lottominSim]
        double ctvDeltaTitoloFittizio = Math.max(0, iil - (ctvmax == null ? getLottoMinimoPerSimulazioni() : ctvmax));
        double ctvDeltaTitoloFittizioGP = 0d;

        // The GP branch applies only when the aggregating code is non-empty, is in the catalogue,
        // and has type GPMULTILINEA.
        boolean testSuGP = StringUtil.isStringNotEmpty(this.codAggr) &&
                (GestoreSuitability.getInstance().getParametroCatalogo(this.codAggr)!=null)&&
                 "GPMULTILINEA".equalsIgnoreCase(((ParametriCatalogo9)GestoreSuitability.getInstance().getParametroCatalogo(this.codAggr)).getTipo());

        if(testSuGP){
            // Copies the sum portfolio's balances into a typed list, which is what
            // estraiMappaGPMulti takes.
            List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
            for (Iterator iterator = ptfSomma.getSaldi().iterator(); iterator.hasNext();) {
                SaldoSuitability s = (SaldoSuitability)iterator.next();

                listaSaldi.add(s);
            }
            Map<String, PtfIsr> mapGPmulti = new HashMap<String, PtfIsr>();
            // On failure the error is logged and only an "error" entry is stored, so the lookup by
            // codAggr finds nothing and an empty portfolio is used.
            try{
                mapGPmulti = ((ControlloRischioMercatoGPMulti9)(ControlloSuitabilityFactory.getInstance().
                        getControllo("RMMIGL_GP_MULTI_9"))).estraiMappaGPMulti(listaSaldi);
            }catch (RiskEngineException e) {
                LOGGER.error(e);
                mapGPmulti.put("error", new PtfIsr());
            }
            PtfIsr ptf = mapGPmulti.get(this.codAggr);
            PtfIsr ptfGPmulti = (ptf ==null) ? new PtfIsr() :ptf;
            // Double.parseDouble throws if the parameter is null or not numeric.
            double iiGPMulti = Double.parseDouble(this.richiesta54.getParametriMifid().getParamByKey(IIGPMULTI));

            //inveto il controllo sulle somme degli investimenti del cliente sul codice aggregante
            //iilGPMulti=max(0 ; min(iil ; iiGPMulti -somma(ctvGPidim)) + lottoMinSimulazione
            double iilGPMulti = Math.max(0, Math.min(iil, iiGPMulti - GestorePortafogli.calcolaCtvTotale(ptfGPmulti)) +
                    ((ctvmax == null ? getLottoMinimoPerSimulazioni() : ctvmax)));
            // Example: with 10000 free, a GP amount of 8000, 5000 already held in the GP and a lot
            // of 2000, min(10000, 3000) + 2000 = 5000. This leaves 5000 of free placeholder and
            // 3000 of GP placeholder.
            ctvDeltaTitoloFittizio = Math.max(0, iil - iilGPMulti);
            // Remainders below 0.00001 are zeroed so that rounding residue does not create a
            // placeholder balance.
            ctvDeltaTitoloFittizio = (ctvDeltaTitoloFittizio < 0.00001) ? 0 : ctvDeltaTitoloFittizio;
            ctvDeltaTitoloFittizioGP = Math.max(0, iilGPMulti - (ctvmax == null ? getLottoMinimoPerSimulazioni() : ctvmax));
        }
        // The delta and sum balances carry the amount and the original balance carries 0, so
        // original plus delta still equals the sum. The sum balance reuses the delta's request
        // value.
        if (ctvDeltaTitoloFittizio > 0d){
            double vrDelta = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvDeltaTitoloFittizio,0d);
            SaldoSuitability saldoDeltaTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvDeltaTitoloFittizio , 0d, vrDelta,null,null);
            double vrOrig = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), 0d , 0d);
            SaldoSuitability saldoOrigTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), 0d , 0d, vrOrig,null,null);
            double vrSomma = vrDelta;
            SaldoSuitability saldoSommaTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvDeltaTitoloFittizio , 0d, vrSomma,null,null);

            ptfOrig.add(saldoOrigTitoloFittizio);
            ptfDelta.add(saldoDeltaTitoloFittizio);
            ptfSomma.add(saldoSommaTitoloFittizio);
        }
        // Same three-balance pattern, under the GP multi-line placeholder code, for the part of
        // the GP amount beyond the tested amount.
        if (ctvDeltaTitoloFittizioGP > 0d){
            double vrDelta = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO_GP_MULTI.getValue(), ctvDeltaTitoloFittizioGP,0d);
            SaldoSuitability saldoDeltaTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO_GP_MULTI.getValue(),
                    ctvDeltaTitoloFittizioGP , 0d, vrDelta,null,null);
            double vrOrig = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO_GP_MULTI.getValue(), 0d , 0d);
            SaldoSuitability saldoOrigTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO_GP_MULTI.getValue(), 0d , 0d, vrOrig,null,null);
            double vrSomma = vrDelta;
            SaldoSuitability saldoSommaTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO_GP_MULTI.getValue(),
                    ctvDeltaTitoloFittizioGP , 0d, vrSomma,null,null);

            ptfOrig.add(saldoOrigTitoloFittizio);
            ptfDelta.add(saldoDeltaTitoloFittizio);
            ptfSomma.add(saldoSommaTitoloFittizio);
        }
        return;
    }

    /**
     * Determina se il titolo è presente nel ptf delta vincolato
     */
    @Override
    protected boolean isTitoloInPtfDeltaVincolato() {

        // Membership is decided by the full code, ignoring case, against the request's constrained
        // delta portfolio.
        for (Object saldoObject : this.richiesta54.getPtfDeltaVincolato().getSaldi()) {
            SaldoSuitability saldoPtfDeltaVincolato = (SaldoSuitability)saldoObject;
            if (saldoPtfDeltaVincolato.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)) {
                return true;
            }
        }
        return false;
    }

    public ParametriProdotto getPpCodAggr() {
        return ppCodAggr;
    }

    /**
     * A value set here is read by detLottoMinScatAssComp9 only if it is set before init runs.
     */
    public void setPpCodAggr(ParametriProdotto ppCodAggr) {
        this.ppCodAggr = ppCodAggr;
    }

}
