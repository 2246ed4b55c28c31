package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.ppe.gestori.GestorePostPicking21;
import it.eltavan.ppe.gestori.GestoreTitoli21;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta313;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD12;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD21;
import eltavan.utility.RiskEngineException;

/**
 * Rappresenta le informazioni relative ad un titolo selezionabile dal PPE21.
 * 
 */
public class InfoTitoloSelezionabile21 extends InfoTitoloSelezionabile
{
    // Logger per la classe
    private static final Logger LOGGER = Logger.getLogger(InfoTitoloSelezionabile21.class);

    // Indica se un titolo comprato e' fuori dal perimetro dei bisogni.
    boolean titoloFuoriPerimetro = false;

    /**
     * Costruisce un titolo selezionabile a partire dai codici passati.
     * 
     * @param r
     * @param primoCodice
     * @param secondoCodice
     * @param doInit
     *            viene passato ad init()
     * @throws RiskEngineException
     */
    public InfoTitoloSelezionabile21(Richiesta54 r, String primoCodice, String secondoCodice, boolean doInit)
            throws RiskEngineException
    {
        // Only one code is available, so the catalogue and ISIN codes both take primoCodice. saldo
        // stays null, so determinaPP looks up the product by codiceCompleto.
        richiesta54 = r;
        this.primoCodice = primoCodice;
        this.secondoCodice = secondoCodice;

        codiceCompleto = primoCodice;
        codiceCatalogo = primoCodice;
        codiceIsin = primoCodice;

        codAggr = "";

        // pp must be set before init, which reads it through the blacklist, commercial constraint
        // and exclusion checks.
        determinaPP();

        super.correggiLottoMinimo56();

        if (doInit)
            init();

    }

    /**
     * Crea un titolo selezionabile a partire dal codice titolo passato.
     * 
     * @param r
     * @param codiceCompleto
     * @param doInit
     *            viene passato ad init()
     * @throws RiskEngineException
     */
    public InfoTitoloSelezionabile21(Richiesta54 r, String codiceCompleto, boolean doInit)
            throws RiskEngineException
    {
        richiesta54 = r;
        this.codiceCompleto = codiceCompleto;
        codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceCompleto);
        codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);

        codAggr = "";

        determinaPP();
        super.correggiLottoMinimo56();
        pc = (ParametriCatalogo21) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
        // A listed title counts as not held: zero saldo, as determinaSaldo builds for Cliente0.
        saldo = new SaldoSuitability(codiceCompleto, 0d, 0d, 0d, null, null);

        if (doInit)
            init();
    }

    /**
     * Crea un titolo selezionabile a partire da un saldo passato.
     * 
     * @param richiesta54
     * @param saldo
     * @param doInit
     *            viene passato ad init()
     * @throws RiskEngineException
     */
    public InfoTitoloSelezionabile21(Richiesta54 richiesta54, SaldoSuitability saldo, boolean doInit)
            throws RiskEngineException
    {
        this.richiesta54 = richiesta54;
        // saldo is set before determinaPP so the product parameters come from the balance rather
        // than from the code.
        this.saldo = saldo;
        codiceCompleto = saldo.getCodiceCompleto();
        codiceCatalogo = saldo.getCodiceCatalogo();
        codiceIsin = GestoreTitoli.getInstance().getIsin(saldo.getCodiceCompleto());

        codAggr = "";

        determinaPP();

        super.correggiLottoMinimo56();

        if (doInit)
        {
            pc = (ParametriCatalogo21) GestoreSuitability.getInstance().getParametroCatalogo(
                    this.saldo.getCodiceCatalogo());
            init();
        }
    }

    /**
     * Inizializza le informazioni relative al titolo.
     * 
     */
    @Override
    protected void init() throws RiskEngineException
    {
        GestoreTitoli gt = GestoreTitoli.getInstance();

        setTitoloInPtfOld(isTitoloInPtf(richiesta54.getPtfOld()));

        determinaInfoCritiche();

        determinaInfoLottiMinimi();

        // In caso di richiesta di tipo 56 il lotto minimo per le
        // simulazioni non viene determinato sul prodotto

        if (!richiesta54.getCod().equals("56"))
            determinaLottoMinimoPerSimulazioni();

        // determino l'indice TMD del titolo selezionabile

        determinaIndiceOrizzonteTemporalePerSimulazione();

        // determino se il titolo selezionabile supera il controllo
        // della suitability quando inserito nel portafoglio test.
        determinaAdeguatezzaControlloSuitabilityPerPtfTest();
        setTitoloInVincoloCommerciale(determinaTitoloInVincoloCommerciale());
        setTitoloGestitoLatoRischio(GestoreTitoli.isStrumentoRischio(codiceIsin));

        setTitoloConBancaReteCompatibileConBancaReteInRichiesta(
                gt.isTitoloConBancaReteCompatibileConBancaReteInRichiesta(
                        richiesta54.getParametriPicking().getBancaRete(), richiesta54.getParametriMifid()
                                .getServizio(), codiceCatalogo));
        setTitoloSelezionatoInIterazioniPrecedenti(isTitoloInPtfDeltaVincolato());
        setTitoloInVincoloEsclusione(isTitoloInVincoloEsclusioneInRichiesta());
        setTitoloMappatoPerVincoloEsclusioneACinRichiesta(gt.isTitoloMappatoPerVincoloEsclusioneACinRichiesta(
                richiesta54.getVincoli(), getParametriProdottoTitolo()));
        setTitoloInPtfMantengo(isTitoloInPtf(richiesta54.getPtfMantengo()));
        setTitoloMantengoEsatto(determinaTitoloInMantengoEsatto());
        determinaTitoloMappatoAssetTypeAltro();

        // info fuori perimetro
        setTitoloFuoriPerimetro(!GestorePortafogliBisogno21.isInPerimetroBisogni(saldo));
    }

    /**
     * Determina i parametri prodotto per il titolo.
     * 
     */
    private void determinaPP()
    {
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        if (saldo == null)
            pp = gpPPE.getParametriProdotto(codiceCompleto);
        else
            pp = gpPPE.getParametriProdotto(saldo);
    }

    /**
     * Determina se il titolo e' mappato su asset type altro.
     * 
     */
    @Override
    protected void determinaTitoloMappatoAssetTypeAltro()
    {
        double pesoAssetTypeAltro = 0.0;
        it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(
                GestoreTitoli.getInstance().getCodiceMappatura(codiceCompleto), false);
        // No allocation for the mapping code counts as fully "altro" and is flagged straight away.
        if (aa == null)
        {
            setTitoloMappatoAssetTypeAltro(true);
            pesoAssetTypeAltro = 1.0;
        }
        else
        {
            List<AssetAllocationItemType> assetAllocationItemList = aa.getAssetAllocationItemList();
            if (assetAllocationItemList != null)
            {
                ListIterator<AssetAllocationItemType> assetAllocationItemListIterator = assetAllocationItemList
                        .listIterator();
                while (assetAllocationItemListIterator.hasNext())
                {
                    AssetAllocationItemType assetAllocationItem = assetAllocationItemListIterator
                            .next();
                    String codiceAAItitolo = assetAllocationItem.getCodice();
                    double pesoAAItitolo = assetAllocationItem.getPeso();
                    // Only items whose code resolves to an "altro" asset type add their weight;
                    // the rest are ignored.
                    if (GestoreAssetType.getInstance().getAssetTypeAltro(codiceAAItitolo) != null)
                        pesoAssetTypeAltro += pesoAAItitolo;
                }
            }
            else
            {
                // A null item list also counts as weight 1.0, but the flag then depends on the
                // threshold test below.
                pesoAssetTypeAltro = 1.0;
            }
        }

        // Two threshold modes. Below 1.0 the flag is set when the "altro" weight strictly exceeds
        // the threshold: with threshold 0.5, weights 0.3 + 0.3 = 0.6 give true. At 1.0, compared
        // with tolerance, only a title weighted entirely on "altro" is flagged. A threshold above
        // 1.0 never flags here. This method only ever sets the flag to true and never resets it.
        if (((PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue() < 1.0) && (pesoAssetTypeAltro > PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO
                .doubleValue()))
                || (EngineUtils.areEqual(PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue(), 1.0) && EngineUtils
                        .areEqual(pesoAssetTypeAltro, PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO
                                .doubleValue())))
            setTitoloMappatoAssetTypeAltro(true);
    }

    /**
     * Determina le informazioni critiche relative al titolo.
     * 
     */
    @Override
    public void determinaInfoCritiche()
    {
        infoCritiche = new InfoCritiche21();
        // A title with no product parameters is treated as blacklisted.
        infoCritiche.setTitoloInBlackList((pp == null) || (pp.isSelectable("ISBLACKLIST", "1")));
    }

    /**
     * Determina se un titolo supera in qualsiasi caso il check suitability (Mantengo Completo & Acquisto con ctv
     * massimo - ctv sul resto).
     * 
     * @param primoCodiceTitoloTest
     * @param secondoCodiceTitoloTest
     * @param codiceCompletoTitoloTest
     * @param ctvMax
     * 
     * @return
     */
    @Override
    public boolean checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest,
            String secondoCodiceTitoloTest, String codiceCompletoTitoloTest, double ctvMax)
            throws CloneNotSupportedException, RiskEngineException
    {
        // E' inutile calcolare l'idoneita' per gli asset che risultano gia
        // inadeguati secondo i controlli bloccanti
        if (ctvMax <= 0.0)
            return true;

        // Preparo la copia degli oggetti da utilizzare nell'iterazione

        // Preparo il ptf originale che servira'..
        // ..in qualita' di ptfOld ricostruito nel picking
        PtfIsr copiaPtfOriginale = (PtfIsr) richiesta54.getPtfOriginale().clone();
        // ..solo in fase di update della richiesta
        PtfIsr copiaPtf = richiesta54.getPtf();

        // Preparo la copia del delta mantengo da utilizzare nell'iterazione
        PtfIsr copiaPtfDelta = (PtfIsr) richiesta54.getPtfDelta().clone();

        // costruisco portafoglio test gestendo la presenza di eventuali saldi fittizzi
        PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest,
                codiceCompletoTitoloTest);

        // Preparo il portafoglio originale fullrefresh
        PtfIsr ptfOrig = richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);

        // Preparo il delta fullrefresh
        PtfIsr ptfDelta = richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);

        // Preparo il test relativo all'iterazione corrente
        PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);

        aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma, ctvMax);

        // Debug
        stampaPtfTestSuitability("FINALE", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);

        // Aggiorno la richiesta con i nuovi original, delta,test

        richiesta54.setPtfOriginale(ptfOrig);
        richiesta54.setPtfDelta(ptfDelta);
        // The request now points to ptfSomma. The reference kept in copiaPtf was not cloned, so
        // restoring it relies on the check not changing that earlier portfolio object.
        richiesta54.setPtf(ptfSomma);

        // Preparo pulita la struttura con i risutlati dei controlli
        List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();
        // The original results are swapped out so the check writes into an empty list. The restore
        // puts them back on both outcomes.
        List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = richiesta54.getRisultatiControlli();
        richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);

        // Popolo il messaggio e lo invio al motore suitability che si occupera'
        // di calcolere i check
        // necessari
        Messaggio messaggio = new Messaggio();
        messaggio.setRichiesta(richiesta54);
        processaRichiesta313(messaggio);

        // Debug
        stampaRisultatoTestSuitability("FINALE", richiesta54.getRisultatiControlliMap());

        // Valorizza i controlli falliti solo per debug
        richiesta54.valorizzaControlliSuitabilityFinaleFallitiDebug(codiceCompletoTitoloTest);

        // Al termine dei controlli, estraggo l'esito finale dalla richiesta
        // e in base a questo valorizzo il flag indicante se l'asset e'
        // suitable o no
        // Considero anche l'appropriatezza
        int esito = richiesta54.isAppropriatezza() ? richiesta54.getEsitoAppropriatezza() : richiesta54.getEsito();

        // Only outcomes 0 and 1 count as passing. Any other outcome restores the request and
        // returns false.
        if ((esito != 0) && (esito != 1))
        {
            // Ripristino lo stato iniziale della richiesta
            aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta,
                    listaRisultatiControlliOriginali);
            return false;
        }

        // Ripristino lo stato iniziale della richiesta
        aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);

        return true;
    }

    /**
     * Determina se l'acquisto minimo di un titolo e' adeguato, gli altri titoli riamangono fissi.
     * 
     * @param primoCodiceTitoloTest
     * @param secondoCodiceTitoloTest
     * @param codiceCompletoTitoloTest
     */
    @Override
    protected void checkAdeguatezzaControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest,
            String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) throws CloneNotSupportedException,
            RiskEngineException
    {
        // per default set true
        boolean lottiMinimiCoperti = true;

        // Preparo la copia degli oggetti da utilizzare nell'iterazione

        // Preparo il ptf originale che servira'..
        // ..in qualita' di ptfOld ricostruito nel picking
        PtfIsr copiaPtfOriginale = (PtfIsr) richiesta54.getPtfOriginale().clone();
        // ..solo in fase di update della richiesta
        PtfIsr copiaPtf = richiesta54.getPtf();

        // Preparo la copia del delta mantengo da utilizzare nell'iterazione
        PtfIsr copiaPtfDelta = (PtfIsr) richiesta54.getPtfDelta().clone();

        //  CONTROLLO LOTTI MINIMI PADRE
        PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest,
                codiceCompletoTitoloTest, true, false);

        // The parent lot is tested on the copies, so the request's own portfolios are not touched
        // by this step.
        ptfTest = checkLottoMinimoPadre(copiaPtfOriginale, copiaPtfDelta, richiesta54.getImportoInvestibileLibero()) ? ptfTest
                : null;

        // in caso di lotto minimo padre negativo, per poter proseguire con i controlli suitability
        // va creato un test con i parametri di ctvd/ctvf originali
        if (ptfTest == null)
        {
            // Rebuilt with the default arguments so the suitability checks below can still run.
            // The title can no longer end up adequate, because lottiMinimiCoperti is now false.
            ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest,
                    codiceCompletoTitoloTest);
            LOGGER.debug("ATTENZIONE: importo investibile inferiore al lotto minimo per il titolo: "
                    + codiceCompletoTitoloTest);
            lottiMinimiCoperti = false;
            // in ogni caso se effettivamente non ho copertura di lotto minimo
            setAdeguatoControlloSuitabilityPerPtfTest(false);
        }

        // Preparo il portafoglio originale fullrefresh
        PtfIsr ptfOrig = richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest);

        // Preparo il delta fullrefresh
        PtfIsr ptfDelta = richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
                secondoCodiceTitoloTest, codiceCompletoTitoloTest);

        // Preparo il test relativo all'iterazione corrente
        PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);

        aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma);

        // Debug
        stampaPtfTestSuitability("LOTTI MINIMI", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);

        // Aggiorno la richiesta con i nuovi original, delta,test
        richiesta54.setPtfOriginale(ptfOrig);
        richiesta54.setPtfDelta(ptfDelta);
        richiesta54.setPtf(ptfSomma);

        // Preparo pulita la struttura con i risutlati dei controlli
        List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();
        List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = richiesta54.getRisultatiControlli();
        richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);

        // aggiungo le info aggiuntive versamenti/prelievi ai parametri Mifid
        double ctvOld = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfOld());
        double ii = richiesta54.getParametriPicking().getImportoInvestibile();
        // The two entries are mirror values. Example: investable 100000 and old portfolio 80000
        // give versamenti "20000.0" and prelievi "-20000.0".
        InfoAggiuntivaSE info1 = new InfoAggiuntivaSE("versamenti", String.valueOf(ii - ctvOld));
        InfoAggiuntivaSE info2 = new InfoAggiuntivaSE("prelievi", String.valueOf(ctvOld - ii));

        ParametriMifid parametriMifid = richiesta54.getParametriMifid();
        parametriMifid.getParam().add(info1);
        parametriMifid.getParam().add(info2);

        // Popolo il messaggio e lo invio al motore suitability che si occupera'
        // di calcolere i check necessari
        Messaggio messaggio = new Messaggio();
        messaggio.setRichiesta(richiesta54);

        processaRichiesta313(messaggio);
        parametriMifid.getParam().remove(info1);
        parametriMifid.getParam().remove(info2);

        // Analizza i controlli alla ricerca di migliorativi, in particolare
        // cerca il migliorativo TMDMIGL_21 & RC|RM MIGL_21
        Map<String, RisultatoControlloCompleto> risultatiControlliMap = richiesta54.getRisultatiControlliMap();
        if (risultatiControlliMap != null)
        {
            // TMDMIGL_21
            if (risultatiControlliMap.get("TMDMIGL_21").getRisultatoComplessivo().getEsito() == 1)
                setMigliorativoControlloSuitabilityTMDPerPtfTest(true);

            // determino se il titolo supera o meno il controllo suitability con
            // asset ridotto ai lotti minimi

            setMigliorativaControlloLottiMinimiRC(risultatiControlliMap.get("RCMIGL_21")
                    .getRisultatoComplessivo().getEsito() == 1);
            setMigliorativaControlloLottiMinimiRM(risultatiControlliMap.get("RMMIGL_21")
                    .getRisultatoComplessivo().getEsito() == 1);
        }

        // Debug
        stampaRisultatoTestSuitability("LOTTI MINIMI", risultatiControlliMap);

        int esito = richiesta54.isAppropriatezza() ? richiesta54.getEsitoAppropriatezza() : richiesta54.getEsito();

        if (esito == 1)
        {
            // Ripristino lo stato iniziale della richiesta
            aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            setMigliorativoControlloSuitabilityPerPtfTest(true);
        }

        // Al termine dei controlli, estraggo l'esito finale dalla richiesta
        // e in base a questo valorizzo il flag indicante se l'asset e'
        // suitable o no
        if ((esito == 0) || (esito == 1))
        {
            // Ripristino lo stato iniziale della richiesta
            aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            // Adequacy follows the lot check, so a passing suitability outcome still leaves the
            // flag false when the parent lot is not covered. For any outcome other than 0 or 1 the
            // flag keeps the value it had.
            setAdeguatoControlloSuitabilityPerPtfTest(lottiMinimiCoperti);
        }

        // Ripristino lo stato iniziale della richiesta
        aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);

        // per titoli appartenenti a famiglia = 'GP' verifica valore rischio singola GP
        if (isAdeguatoControlloSuitabilityPerPtfTest() && ((ParametriCatalogo21) pc).isFamigliaGP())
        {
            if (!isAdeguataSingolaGP())
            {
                LOGGER.debug("ATTENZIONE: " + codiceCompletoTitoloTest + " maxInv=0 per inadeguatezza suitability singola GP");
                setAdeguatoControlloSuitabilityPerPtfTest(false);
            }
        }
    }

    /**
     * Determina se il titolo ha il lotto minimo padre raggiunto o meno al netto degli acquisti
     * 
     * @param ptfOrig
     * @param ptfDelta
     * @param importoInvestibileLibero
     * @return
     * @throws RiskEngineException
     */
    private boolean checkLottoMinimoPadre(PtfIsr ptfOrig, PtfIsr ptfDelta, double importoInvestibileLibero)
            throws RiskEngineException
    {
        boolean mantengo = false;
        double lotto = 0.0;
        double storno = 0.0;

        String codPadre = getParametriProdottoTitolo().getParametriProdottoMap().get(
                "CODICE_PADRE");

        if (((ParametriCatalogo21) pc).isFamigliaGP() && codPadre != null && !codPadre.isEmpty())
        {
            mantengo = isGPMantengo(ptfOrig, codPadre);
            storno = getDeltaAcquistoGP(ptfDelta, codPadre);
            // A parent already held in the original portfolio only needs the follow-up lot;
            // otherwise the minimum parent lot applies. A missing or non-numeric map value makes
            // the parse throw.
            lotto = mantengo ? Double.parseDouble(getParametriProdottoTitolo()
                    .getParametriProdottoMap().get("LOTTOSUCCESSIVOPADRE"))
                    : Double.parseDouble(getParametriProdottoTitolo().getParametriProdottoMap().get(
                            "LOTTOMINIMOPADRE"));
        }
        else
        {
            // This local shadows the codAggr field, which the constructors set to ""; the
            // aggregate code is taken from the balance instead.
            String codAggr = saldo.getCodiceAggregante();

            if (((ParametriCatalogo21) pc).isFamigliaPZ() && codAggr != null && !codAggr.isEmpty())
            {
                mantengo = isPolizzaMantengo(ptfOrig, codAggr);
                storno = getDeltaAcquistoPolizze(ptfDelta, codAggr);
                // valuta la presenza di rapporto
                String codRapp = saldo.getSestoCodice();
                boolean includiRapporto = codRapp != null && !codRapp.isEmpty()
                        && "true".equalsIgnoreCase(saldo.getProperty("BLOCCA_RAPPORTO"));

                // recupera i parametri prodotto relativi all'aggregante del saldo
                ParametriProdotto ppPadre = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(saldo);

                // With a blocked relationship (sixth code present and BLOCCA_RAPPORTO true), the
                // minimum parent lot applies even when the aggregate is already held.
                lotto = mantengo && !includiRapporto ? Double.parseDouble(ppPadre
                        .getParametriProdottoMap().get("LOTTOSUCCESSIVOPADRE")) : Double
                        .parseDouble(ppPadre.getParametriProdottoMap().get(
                                "LOTTOMINIMOPADRE"));
            }
        }

        LOGGER.debug("Lotto: " + lotto + ", acquisto: " + storno + ", da coprire: " + (lotto - storno)
                + ", importoInvestibileLibero: " + importoInvestibileLibero);

        // Passes when the lot still to cover, net of what the delta already buys, fits in the free
        // investable amount. Example: lot 10000, already bought 4000, free 5000 gives 6000 > 5000,
        // so false. When neither the GP nor the PZ branch applies, lot and purchase stay 0 and the
        // check passes for any free amount of 0 or more.
        return (lotto - storno) <= importoInvestibileLibero;
    }

    /**
     * Determina se l'asset e' mantenuto nell'originale con il medesimo codice padre.
     * 
     * @param ptfOrig
     * @param codPadre
     * @return
     */
    private boolean isGPMantengo(PtfIsr ptfOrig, String codPadre)
    {
        for (Object saldoObj : ptfOrig.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            // Balances with zero or negative value do not count as held. A NaN value is not
            // skipped here, unlike in the delta sums.
            if (saldo.getCtv() <= 0.0)
                continue;

            ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.getInstance()
                    .getParametroCatalogo(saldo.getCodiceCatalogo());

            if (pc != null && pc.isFamigliaGP())
            {
                GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
                ParametriProdotto pp = gpPPE.getParametriProdotto(gpPPE.createParametriProdottoKey(saldo));

                // Matches only GP balances whose product parameters carry the same CODICE_PADRE; a
                // balance without parameters is ignored.
                if (pp != null && codPadre.equals(pp.getParametriProdottoMap().get("CODICE_PADRE")))
                    return true;
            }
        }

        return false;
    }

    /**
     * Determina il ctv acquistato per il codice padre
     * 
     * @param ptfDelta
     * @param codPadre
     * @return
     */
    private double getDeltaAcquistoGP(PtfIsr ptfDelta, String codPadre)
    {
        double ctvTot = 0.0;

        for (Object saldoObj : ptfDelta.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            double ctv = saldo.getCtv();
            // Only positive purchases add up; sales and NaN values are skipped.
            if (ctv <= 0.0 || Double.isNaN(ctv))
                continue;

            ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.getInstance()
                    .getParametroCatalogo(saldo.getCodiceCatalogo());

            if (pc != null && pc.isFamigliaGP())
            {
                GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
                ParametriProdotto pp = gpPPE.getParametriProdotto(gpPPE.createParametriProdottoKey(saldo));

                if (pp != null && codPadre.equals(pp.getParametriProdottoMap().get("CODICE_PADRE")))
                    ctvTot += ctv;
            }
        }

        return ctvTot;
    }

    /**
     * Determina se l'asset e' mantenuto nell'originale con il medesimo codice aggregante
     * 
     * @param ptfOrig
     * @param codAggr
     * @return
     */
    private boolean isPolizzaMantengo(PtfIsr ptfOrig, String codAggr)
    {
        for (Object saldoObj : ptfOrig.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            if (saldo.getCtv() <= 0.0)
                continue;

            ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.getInstance()
                    .getParametroCatalogo(saldo.getCodiceCatalogo());

            if (pc != null && pc.isFamigliaPZ())
            {
                // Among PZ balances, matching is on the aggregate code only.
                if (codAggr.equals(saldo.getCodiceAggregante()))
                    return true;
            }
        }

        return false;
    }

    /**
     * Determina la movimentazione per codice di aggregazione
     * 
     * @param ptfDelta
     * @param codAggr
     *            codice di aggregazione
     * @return ctv totale
     */
    private double getDeltaAcquistoPolizze(PtfIsr ptfDelta, String codAggr)
    {
        double ctvTot = 0.0;

        for (Object saldoObj : ptfDelta.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            double ctv = saldo.getCtv();
            if (ctv <= 0.0 || Double.isNaN(ctv))
                continue;

            ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.getInstance()
                    .getParametroCatalogo(saldo.getCodiceCatalogo());

            if (pc != null && pc.isFamigliaPZ())
            {
                if (codAggr.equals(saldo.getCodiceAggregante()))
                    ctvTot += ctv;
            }
        }

        return ctvTot;
    }

    /**
     * Determina se la singola GP e' adeguata o meno
     * 
     * @return
     */
    private boolean isAdeguataSingolaGP()
    {
        // Builds a standalone three-portfolio test holding only this balance: original = current
        // value, delta = minimum lot, final = both. Example: value 50000 and minimum lot 10000
        // give delta 10000 and final 60000.
        PtfIsr ptfO = new PtfIsr();
        PtfIsr ptfD = new PtfIsr();
        PtfIsr ptfF = new PtfIsr();

        String codiceTitolo = saldo.getCodiceCompleto();
        ptfO.getSaldi().add(saldo);

        // acquisto minimo
        double ctvd = getLottoMinimoPerSimulazioniPreInit();
        double vrd = GestorePPEUtils.getValoreRichiesta(codiceTitolo, ctvd, 0.0);
        SaldoSuitability sD = new SaldoSuitability(codiceTitolo, ctvd, 0.0, vrd, null, null);
        GestorePPEUtils.updQty(richiesta54.getPortafoglioSelezionato(), sD, null);

        // acquisto minimo + ctv di partenza
        double ctvf = saldo.getCtv() + getLottoMinimoPerSimulazioniPreInit();
        double vrf = GestorePPEUtils.getValoreRichiesta(codiceTitolo, ctvf, 0.0);
        SaldoSuitability sF = new SaldoSuitability(codiceTitolo, ctvf, 0.0, vrf, null, null);
        GestorePPEUtils.updQty(richiesta54.getPortafoglioSelezionato(), sF, null);

        ptfD.getSaldi().add(sD);
        ptfF.getSaldi().add(sF);

        stampaPtfTestSuitability("LOTTI MINIMI SINGOLA GP", codiceTitolo, ptfO, ptfD, ptfF);
        Messaggio messaggio = GestorePostPicking21.creaRichiestaSuitability(richiesta54, ptfO, ptfD, ptfF);

        SupplierSuitability supp = new SupplierSuitability();
        try
        {
            // Goes through a new supplier and its own message, not through this class's
            // processaRichiesta313 on the request.
            supp.processaRichiesta313(messaggio);
        }
        catch (RiskEngineException e)
        {
            LOGGER.debug("Errore richiesta suitability per titolo " + saldo.getCodiceCompleto() + ": " + e.getMessage());
            return false; // In caso di errore, segnala come inadeguato
        }

        Richiesta313 reqSE = (Richiesta313) messaggio.getRichiesta();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Esito test " + codiceTitolo);
            for (RisultatoControlloCompleto rcc : reqSE.getRisultatiControlli())
            {
                RisultatoControllo rc = rcc.getRisultatoComplessivo();
                LOGGER.debug(rc.getCodice() + ": " + rc.getEsito());
            }
        }

        // As in the other checks, outcomes 0 and 1 mean adequate.
        return reqSE.getEsito() == 0
                || reqSE.getEsito() == 1;
    }

    /**
     * Determina l'indice TMD per l'uso da quest'area in cui il saldo non e' inizializzato. Devo quindi creare un saldo
     * fittizzio con le informazioni necessarie al calcolo del TMD.
     * 
     */
    @Override
    protected void determinaIndiceOrizzonteTemporalePerSimulazione()
    {
        SaldoSuitability saldoTMD = new SaldoSuitability();
        saldoTMD.setCodice(codiceCompleto);
        // The value is left as NaN because only code, properties and start date are filled in for
        // this simulated balance.
        saldoTMD.setCtv(Double.NaN);

        if (saldo != null)
            saldoTMD.setProperties(saldo.getProperties());

        // Devo prendere la data di inizio del saldo dal portafoglio
        for (Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();)
        {
            SaldoSuitability s = (SaldoSuitability) iterator.next();
            // The first balance whose code matches, ignoring case, supplies the start date.
            // Without a match the start date stays unset.
            if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto))
            {
                saldoTMD.setDataInizio(s.getDataInizio());
                break;
            }
        }

        double tempoResiduo = new CalcolatoreTMD21().calcolaTMD(saldoTMD, richiesta54.getParametriMifid()
                .getServizio());
        double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
        // Calcolo TMD Pac
        tempoResiduo = CalcolatoreTMD12.aggiornaTmdPac(saldoTMD, tempoResiduo);

        // The PAC-adjusted value is stored, and the horizon index is computed from that same
        // value.
        setOmdPac(tempoResiduo);
        setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,
                orizzontiTemporali));

    }

    /**
     * L'identificativo del catalogo corrisponde al codice Eltavan e non al codice
     * completo. Supero la deprecated getCodiceCompleto di Strategia
     * 
     */
    @Override
    protected boolean determinaTitoloInVincoloCommerciale()
    {
        Strategia strategia = richiesta54.getStrategiaEffettiva();
        if (strategia != null)
        {
            for (VincoloEsteso vincoloEsteso : strategia.getVincoli())
            {
                for (ItemVincolo itemVincolo : vincoloEsteso.getItems())
                {
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();

                    GestoreTitoli21 gt = (GestoreTitoli21) GestoreTitoliAbstract.getInstance();
                    String codiceTitolo = gt.getParteFissa(codiceCompleto);

                    // A null or blank attribute is treated as ISIN and matched, ignoring case,
                    // against the fixed part of the full code.
                    if (((attributo == null) || ("ISIN".equals(attributo)) || (attributo.trim().length() == 0))
                            && ((valore != null) && (valore.trim().length() != 0) && (valore
                                    .equalsIgnoreCase(codiceTitolo))))
                        return true;

                    // The first item with any other attribute decides the result, so later items
                    // and later constraints are not examined.
                    if (((attributo != null) && (attributo.trim().length() != 0))
                            && (!"ISIN".equals(attributo))
                            && ((valore != null) && (valore.trim().length() != 0))
                            && (pp != null))
                        return pp.isSelectable(attributo, valore);
                }
            }
        }

        return false;
    }

    @Override
    protected boolean isTitoloInPtf(PtfIsr ptf)
    {
        // Matching on the full code ignores case, as in the other portfolio lookups of this class.
        for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();)
        {
            SaldoSuitability s = (SaldoSuitability) iterator.next();
            if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto))
                return true;
        }
        return false;
    }

    @Override
    public ParametriProdotto getParametriProdottoTitolo() throws RiskEngineException
    {
        return pp;
    }

    /**
     * Controlla se un titolo selezionabile e' in vincolo esclusione nella richiesta di picking.
     * 
     * @return
     */
    @Override
    protected boolean isTitoloInVincoloEsclusioneInRichiesta()
    {
        boolean isTitoloInVincoloInRichiesta = false;

        List<Vincolo> listaVincoliInRichiesta = richiesta54.getVincoli();
        String codiceTitolo = codiceCompleto;

        if ((codiceTitolo != null) && (listaVincoliInRichiesta != null))
        {
            ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
            while (listaVincoliInRichiestaIterator.hasNext())
            {
                Vincolo vincolo = listaVincoliInRichiestaIterator.next();
                // Only constraints with both min and max equal to 0 count as exclusions.
                if ((EngineUtils.areEqual(vincolo.getMin(), 0.0)) && (EngineUtils.areEqual(vincolo.getMax(), 0.0)))
                {
                    List<ItemVincolo> iv = vincolo.getItems();
                    if (iv == null)
                        continue;
                    ListIterator<ItemVincolo> ivIterator = iv.listIterator();
                    while (ivIterator.hasNext())
                    {
                        ItemVincolo itemVincolo = ivIterator.next();
                        String attributo = itemVincolo.getAttributo();
                        String valore = itemVincolo.getValore();

                        // Unlike the commercial constraint check, the ISIN match here compares
                        // against the full code, not its fixed part.
                        if (((attributo == null) || ("ISIN".equals(attributo)) || (attributo.trim().length() == 0))
                                && ((valore != null) && (valore.trim().length() != 0))
                                && (valore.equalsIgnoreCase(codiceTitolo)))
                            return true;

                        // As in the commercial constraint check, the first item with a non-ISIN
                        // attribute decides and ends the search.
                        if (((attributo != null) && (attributo.trim().length() != 0))
                                && (!"ISIN".equals(attributo))
                                && ((valore != null) && (valore.trim().length() != 0))
                                && (pp != null))
                            return pp.isSelectable(attributo, valore);
                    }
                }
            }
        }
        return isTitoloInVincoloInRichiesta;
    }

    @Override
    protected boolean isTitoloInPtfDeltaVincolato()
    {
        for (Iterator iterator1 = richiesta54.getPtfDeltaVincolato().getSaldi().iterator(); iterator1.hasNext();)
        {
            SaldoSuitability saldoPtfDeltaVincolato = (SaldoSuitability) iterator1.next();
            if (saldoPtfDeltaVincolato.getCodiceCompleto().equalsIgnoreCase(codiceCompleto))
                return true;
        }
        return false;
    }

    public boolean isTitoloFuoriPerimetro()
    {
        return titoloFuoriPerimetro;
    }

    public void setTitoloFuoriPerimetro(boolean titoloFuoriPerimetro)
    {
        this.titoloFuoriPerimetro = titoloFuoriPerimetro;
    }
}
