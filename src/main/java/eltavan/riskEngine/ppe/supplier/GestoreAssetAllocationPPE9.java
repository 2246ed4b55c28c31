/*
 * Loads a semicolon-separated target-allocation table into AssetAllocation objects and computes
 * how closely a portfolio follows a model portfolio, as a tracking measure over a
 * variance-covariance matrix. The constructor fills the inherited assetAllocationMap and the set
 * of segment codes once, and later calls only read them. getAderenza42 checks its inputs and
 * delegates to getAderenza, which picks a weight vector, turns its quadratic form w'Σw into a
 * limit, stores that limit and the TEV on the request, and returns the result from
 * GestoreAderenza. The remaining methods turn holdings or model portfolios into PAA asset
 * allocations through the GestoreAssetType, GestoreMappatura and GestoreTitoli singletons.
 */
package eltavan.riskEngine.ppe.supplier;

import Jama.Matrix;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreChiamate;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.HeaderMessaggioType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;
import it.eltavan.paaengine.messaggio.RichiestaType;
import it.eltavan.paaengine.messaggio.RispostaType;
import it.eltavan.paaengine.messaggio.SoluzioniType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.messaggio.impl.BodyMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.HeaderMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.MessaggioImpl;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RispostaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.StrumentoTypeImpl;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.NullLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 *
 * Eredita da GestoreAssetAllocationPPEAbstract la struttura portante del
 * calcolo dell'Asset Allocation. Detiene in più la situazione della
 * tabella dei portafogli target per poterla interrogare durante il calcolo.
 *
 */
public class GestoreAssetAllocationPPE9 extends GestoreAssetAllocationPPEAbstract {

    /**
     * Shared by all instances; it is also passed into RiskEngineException so thrown errors go to
     * this class's log.
     */
    private static final Logger logger = Logger.getLogger(GestoreAssetAllocationPPE9.class);
    /** Portafoglio da usare per il limite di aderenza */
    static final int PORTAFOGLIO1 = 1;
    /**
     * Returned by determinaPtfModelloPerLimiteAderenza and compared in getAderenza to choose whose
     * weights feed the limit: PORTAFOGLIO1 means the picking portfolio, any other value the model.
     */
    static final int PORTAFOGLIO2 = 2;
    /** Tipi di portafogli target */
    static final String PTF_MODELLO_AC = "1";
    /**
     * Only PTF_MODELLO_AC is written by this class, as the tipo of every allocation loaded from
     * the file.
     */
    static final String PTF_MODELLO_BISOGNI = "2";
    /**
     * set dei codici degli attuali modelli di servizio - preso dal file dei
     * portafogli target
     */
    private Set<String> modelliServizioSet;
    /**
     * Column indexes of one row of the target file: model code, segment, risk, asset class code
     * and weight, in that order. Every data row needs at least five columns.
     */
    private static final int AA_CODICE_PTF_MODELLO = 0;
    private static final int AA_CODICE_SEGMENTO = 1;
    private static final int AA_CODICE_RISCHIO = 2;
    private static final int AA_CODICE_AC = 3;
    private static final int AA_PESO = 4;

    /**
     * The map and the set must exist before loadPortafoglioTargetAC runs, because the loader
     * writes into both of them.
     */
    public GestoreAssetAllocationPPE9() {
        super();
        // assetAllocationMap is declared in the parent class; it is replaced here so that each
        // instance starts empty before loading.
        assetAllocationMap = new HashMap<>();
        modelliServizioSet = new HashSet<>();	// preservare l'ordine è irrilevante
        loadPortafoglioTargetAC();
    }

    /**
     * Caricamento della tabella dei portafogli target (target allocation) in un
     * oggetto di tipo AssetAllocation
     */
    private void loadPortafoglioTargetAC() {

        /** scorrere il file dei portafogli modello */
        File file = new File(PAAEngineVariablesI.importPath.getValue() + PAAEngineVariablesI.ptfModelloFile.getValue());
        // The path is the configured import directory joined directly to the file name, so the
        // directory value must end with a separator.
        logger.info("Inizio caricamento PAAPortafogliModello.txt: " + file.getAbsolutePath());
        long start = System.currentTimeMillis();
        try {

            // The reader is closed in the inner finally, so it is released after a successful
            // load, a null result or a parse error.
            FileReader fr = new FileReader(file);
            try {
            CSVParser parser = new CSVParser(fr, ';');
            // getAllValues may return null; the early return then leaves both the map and the set
            // empty.
            String[][] ptfMatrix = parser.getAllValues();
            if (ptfMatrix == null) {
                return;
            }
            // Starts at 1, so the first row is always skipped as a header.
            for (int i = 1; i < ptfMatrix.length; i++) {
                String[] ptfRow = ptfMatrix[i];
                // Collects every segment code in the file, with duplicates removed by the set.
                modelliServizioSet.add(ptfRow[AA_CODICE_SEGMENTO]);
                // Rows sharing model code, segment and risk build the same key and accumulate
                // items in one allocation. For example, rows "M;S;3;AZ;0.6" and "M;S;3;OB;0.4"
                // give key "MS3" holding items AZ 0.6 and OB 0.4. The key format must stay the
                // same as in createPtfTargetKey.
                String key = ptfRow[AA_CODICE_PTF_MODELLO] + ptfRow[AA_CODICE_SEGMENTO] + ptfRow[AA_CODICE_RISCHIO];
                AssetAllocation assetAllocation = (assetAllocationMap.get(key));
                if (assetAllocation == null) {
                    AssetAllocation aa = new AssetAllocation();
                    aa.setTipo(PTF_MODELLO_AC); // portafoglio modello per asset class
                    aa.setCodice(ptfRow[AA_CODICE_PTF_MODELLO]);
                    aa.setSegmento(ptfRow[AA_CODICE_SEGMENTO]);
                    aa.setRischio(ptfRow[AA_CODICE_RISCHIO]);
                    addAssetAllocationItem(ptfRow, aa);
                    // The allocation is stored even when addAssetAllocationItem dropped the row's
                    // item, so a key can map to an allocation with no items.
                    assetAllocationMap.put(key, aa);
                } else {
                    addAssetAllocationItem(ptfRow, assetAllocation);
                }
            }
            } finally {
                fr.close();
            }

        } catch (FileNotFoundException e) {
            // A missing file is not fatal: the engine starts with an empty target table and only a
            // warning.
            NullLogger.getLogger("").debug(e);
            logger.warn("Unable to load: " + file.getAbsolutePath());
        } catch (BadDelimiterException e) {
            logger.error("Error in file: " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            logger.error("Error in file: " + file.getAbsolutePath(), e);
        }
        // Logs the elapsed time in milliseconds, measured from before the file was opened; it runs
        // whatever the outcome.
        logger.info("Fine caricamento PAAPortafogliModello.txt in: " + Long.valueOf(System.currentTimeMillis() - start));
    }

    /**
     * Funzione di semplificazione della ridondanza nella creazione di un
     * AssetAllocationItem
     *
     * @param ptfRow riga di interesse nel file dei portafogli target
     * @param aa componente aggiunta dell'asset allocation
     */
    private void addAssetAllocationItem(String[] ptfRow, AssetAllocation aa) {
        try {
            // The asset class code in column 3 is looked up in the asset type registry only to get
            // a description; an unknown code still yields an item, with a null description.
            AssetType at = (AssetType) (GestoreAssetType.getInstance()).getAssetTypeMap().get(ptfRow[AA_CODICE_AC]);
            String descrizione = null;
            if (at != null) {
                descrizione = at.getAssetType();
            } else {
                logger.warn("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: "
                        + "asset type non trovata per determinare la descrizione");
                descrizione = null;
            }
            AssetAllocationItem aai = new AssetAllocationItem();
            aai.setCodice(ptfRow[AA_CODICE_AC]);
            aai.setDescrizione(descrizione);
            // A weight that does not parse as a double throws NumberFormatException. The catch
            // below logs it and adds no item for this row, while the other rows load normally.
            aai.setPeso(Double.valueOf(ptfRow[AA_PESO]));
            aa.getAssetAllocationItems().add(aai);
        } catch (NumberFormatException e) {
            logger.error("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: " + e.getMessage());
        }
    }

    /**
     * Funzione per la creazione della chiave asociata alla componente di un
     * portafoglio target
     *
     * @param codicePtfModello il codice del portafoglio modello
     * @param codiceModelloServizio il servizio di riferimento
     * @param codiceRischio il livello di rischio del cliente
     * @return la stringa di caratteri che permette di recuperare il record di
     * interesse
     */
    public String createPtfTargetKey(
            String codicePtfModello,
            String codiceModelloServizio,
            String codiceRischio) {
        // Plain concatenation with no separator, the same scheme the loader uses; for example "M",
        // "S" and "3" give "MS3".
        return codicePtfModello + codiceModelloServizio + codiceRischio;
    }

    /**
     * Throws RiskEngineException with code 5 when either allocation is null or has no items.
     * Otherwise it passes null as the original model, so getAderenza chooses the weights from
     * ptfModelloPerLimiteAderenza.
     */
    public double getAderenza42(
            Richiesta42 richiesta42,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello,
            int ptfModelloPerLimiteAderenza
    ) throws RiskEngineException {
        if (assetAllocationPicking == null
                || assetAllocationPtfModello == null
                || (assetAllocationPicking.getAssetAllocationItem().size() <= 0)
                || (assetAllocationPtfModello.getAssetAllocationItem().size() <= 0)) {
            logger.debug("ptfmodello o ptfpicking vuoti");
            throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
        }
        return getAderenza(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null, ptfModelloPerLimiteAderenza);
    }

    /**
     * Side effects: writes the chosen limit and the TEV into extraInfoRichiesta before returning
     * the aderenza value, so callers read those two values from the request object.
     */
    public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl,
            int ptfModelloPerLimiteAderenza
    ) throws RiskEngineException {
        //  ATTENZIONE QUESTO PARAMETRO rilevante solo se assetAllocationPtfModelloOrigAderenzaMigl == null

        double[] pesiPtfModello;
        // When an original model is given, the weights come from the passed model, but the
        // original then replaces it for the TEV and aderenza calls below. The two roles of the
        // model are split here.
        if (assetAllocationPtfModelloOrigAderenzaMigl != null) {
            pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
            assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;
        } else {
            if (ptfModelloPerLimiteAderenza == GestoreAssetAllocationPPE9.PORTAFOGLIO1) {
                // limite di aderenza calcolato sul portafoglio picking
                pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
            } else {
                // limite di aderenza calcolato sul portafoglio modello
                pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
            }
        }

        // The same matrix is used for the limit, the TEV and the aderenza, so all three are
        // computed on one scale.
        double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

        double limiteAderenza;
        // Quadratic form w'Σw of the chosen weights, that is the variance of that portfolio under
        // the matrix.
        double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
        // A non-zero configured floor overrides the computed limit entirely, and then the
        // correction flag below has no effect.
        if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0) {
            limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
        } else {
            limiteAderenza = this.calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
            // With the correction flag set to "1", the stepped value from calcolaLimiteAderenza is
            // discarded and the raw variance is used, as calcolaLimiteAderenzaPreOttimizzazione
            // also returns.
            if ("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())) {
                limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
            }
        }
        extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
        extraInfoRichiesta.setTevMatriceVarCov(GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix));
        // The null argument passes no second matrix; the result is whatever GestoreAderenza
        // computes from both allocations and the limit.
        return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, (double[][]) null, limiteAderenza);
    }

    /**
     * Maps a variance onto the next step of the reference table, or keeps it unchanged at or above
     * the top value. For example, 0.0001 gives 1.1·v = 0.00011, which first exceeds index 1 when
     * scanning down, so index 2 (0.000116256558) is returned. For 0.00035, 1.1·v exceeds the top
     * value and index 5 is returned. Negative or NaN input falls to the default.
     */
    public double calcolaLimiteAderenza(double prodottoPesiMatriceVarCovPesiTrasposto) {
        // limite aderenza minima: varianze dei portafogli di riferimento, in ordine crescente
        double[] VARIANZE_PTF = {1.0948051e-05, 3.1839303e-05, 0.000116256558, 0.000180386812, 0.000265325823, 0.000376116766};
        double limiteMappaturaNulla = 0;
        // A variance at or above the largest table value is returned unchanged.
        if (prodottoPesiMatriceVarCovPesiTrasposto < VARIANZE_PTF[VARIANZE_PTF.length - 1]) {
            // Default when 1.1·v exceeds no table value, for example v = 5e-6: the result is index
            // 1, not index 0, so index 0 is never returned.
            limiteMappaturaNulla = VARIANZE_PTF[1];
            for (int i = VARIANZE_PTF.length - 1; i >= 0; i--) {
                // The 10% margin moves values just below a step up to that step. The scan runs
                // from the top down, so the highest exceeded index wins.
                if (1.1 * prodottoPesiMatriceVarCovPesiTrasposto > VARIANZE_PTF[i]) {
                    // Math.min caps the index at the last entry when the top value itself is
                    // exceeded.
                    limiteMappaturaNulla = VARIANZE_PTF[Math.min(i + 1, VARIANZE_PTF.length - 1)];
                    return limiteMappaturaNulla;
                }
            }
            return limiteMappaturaNulla;
        }
        limiteMappaturaNulla = prodottoPesiMatriceVarCovPesiTrasposto;
        return limiteMappaturaNulla;

    }

    /**
     * Returns -1 when either portfolio is null. Otherwise it returns PORTAFOGLIO1 when the first
     * portfolio is made only of known asset class codes, including the case where it has no
     * holdings, and PORTAFOGLIO2 in all other cases. The second portfolio is never inspected.
     */
    public int determinaPtfModelloPerLimiteAderenza(PtfIsr portafoglio1, PtfIsr portafoglio2) {
        if (portafoglio1 == null || portafoglio2 == null) {
            return -1;
        }
        if (isPtfEspressoInAssetClass(portafoglio1)) {
            return PORTAFOGLIO1;
        } else {
            return PORTAFOGLIO2;
        }
    }

    /**
     * Funzione che verifica a livello del singolo portafoglio se questo è
     * espresso in asset classes.
     *
     * @param portafoglio il portafoglio preso in esame
     * @return true se e solo se tutti i titoli del portafoglio hanno asset
     * class nota; false se il portafoglio è nullo
     *
     */
    private boolean isPtfEspressoInAssetClass(PtfIsr portafoglio) {
        // A portfolio with no holdings passes through the loop and returns true.
        if (portafoglio != null) {
            Collection saldi = portafoglio.getSaldi();
            for (Object saldoObject : saldi) {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                String codice = saldo.getCodice();
                // One holding whose code is not a registered asset type is enough to return false.
                if (GestoreAssetType.getInstance().getAssetType(codice) == null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Percorre la richiesta del calcolo dell'Aderenza del portafoglio
     * rispondendo con un portafoglio modello quando lo acquisisce dal
     * PAA-RiskEngine
     *
     * @param richiesta42 richiesta per il calcolo dell'Aderenza
     * @return un portafoglio modello preso come benchmark
     * @throws RiskEngineException viene propagata dal PAA-RiskEngine
     */
    @Deprecated
    public PtfIsr caricaPtfModello(Richiesta42 richiesta42)
            throws RiskEngineException {

        // servizio and rischio must be numeric strings, because parseInt below throws
        // NumberFormatException otherwise.
        String servizio = richiesta42.getParametriMifid().getServizio();
        String rischio = richiesta42.getParametriMifid().getRischio();
        double hpPrevalente = richiesta42.getParametriMifid().getHpPrevalente();
        BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
        // The horizon is the code of the bucket that holds the prevalent holding period, and it
        // must also parse as an integer.
        int orizzonteTemporale = Integer.valueOf(bucket.getCodice()).intValue();

        int areaBisogno = Integer.parseInt(servizio);
        int tolleranzaRischio = Integer.parseInt(rischio);


        MessaggioImpl inputM = new MessaggioImpl();		// messaggio in input
        MessaggioImpl outputM = new MessaggioImpl();		// messaggio in output

        // Header del messaggio
        HeaderMessaggioType pHeaderMessaggio = new HeaderMessaggioTypeImpl();
        // Body del messaggio
        BodyMessaggioType pBodyMessaggio = new BodyMessaggioTypeImpl();
        // Valori Header
        String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
        // Client and IP in the header come from configuration, not from the request.
        String pIp = PPEVariablesI.VALORE_IP.getValue();
        pHeaderMessaggio.setCliente(pCliente);
        pHeaderMessaggio.setIp(pIp);

        // RichiestaPTFModello
        RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();

        // ParametriPTFModello
        ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
        // impostazione dei parametri per il portafoglio modello
        parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
        parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
        parametriPTFModello.setAreaBisogno(areaBisogno);
        pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);

        RichiestaType pRichiesta = new RichiestaTypeImpl();
        pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);

        // popolo il body del messaggio in input
        pBodyMessaggio.setRichiesta(pRichiesta);
        inputM.setHeaderMessaggio(pHeaderMessaggio);
        inputM.setBodyMessaggio(pBodyMessaggio);

        RispostaType pRisposta = new RispostaTypeImpl();

        // Input and output messages share the same header and body objects, so the request and the
        // empty response travel together in one body.
        pBodyMessaggio.setRisposta(pRisposta);
        outputM.setHeaderMessaggio(pHeaderMessaggio);
        outputM.setBodyMessaggio(pBodyMessaggio);

        // Fills the response inside outputM, and sets the error level in the shared header when
        // the request fails.
        GestoreChiamate.getInstance().creaRispostaPTFModello(outputM, inputM);

        BodyMessaggioType bodyMessaggio = outputM.getBodyMessaggio();
        // Any positive error level becomes a RiskEngineException with code 4, carrying the error
        // description returned in the header.
        if (outputM.getHeaderMessaggio().getErrorLevel() > 0) {
            throw new RiskEngineException(logger, 4,
                    outputM.getHeaderMessaggio().getErrorDescription());
        }

        SoluzioniType soluzioni = bodyMessaggio.getRisposta().getRispostaPTFModello().getSoluzioni();
        PtfIsr ptfModello = new PtfIsr();
        // Without solutions, an empty PtfIsr is returned and no exception is thrown.
        if (soluzioni != null) {
            AssetAllocationType assetAllocation = soluzioni.getAssetAllocation();
            PortafoglioTarget ptfTarget = new PortafoglioTarget();
            ptfTarget.setCodice(assetAllocation.getCodice());
            // ottengo tutta la lista di asset allocation item
            List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
            ListIterator<Object> listIterator = objectItemList.listIterator();
            while (listIterator.hasNext()) {
                Object objectItem = listIterator.next();
                Class<? extends Object> clazz = objectItem.getClass();
                objectItem = clazz.cast(objectItem);
                it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
                // Only list entries of the PAA AssetAllocationItem class are converted; entries of
                // other classes are skipped.
                if (clazz.isInstance(assetAllocationItemPAA)) {
                    assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) objectItem;
                    SaldoSuitability saldo = new SaldoSuitability();
                    String codice = assetAllocationItemPAA.getCodice();
                    saldo.setCodice(codice);
                    // The model weight is stored as the holding's ctv, so the returned portfolio
                    // is expressed in weights, not amounts.
                    Double ctv = assetAllocationItemPAA.getPeso();
                    saldo.setCtv(ctv);
                    ptfModello.add(saldo);

                }
            }
        }
        return ptfModello;
    }

    public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51)
            throws RiskEngineException {
        it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello;
        // The PAA allocation of the model is built once and cached on the request, so later calls
        // reuse the same object.
        if (richiesta51.getAssetAllocationPAApftModelloOriginale() != null) {
            assetAllocationPtfModello = richiesta51.getAssetAllocationPAApftModelloOriginale();
        } else {
            PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
            assetAllocationPtfModello = creaAssetAllocationPAAPerPtfModello(ptfModello);
            richiesta51.setAssetAllocationPAApftModelloOriginale(assetAllocationPtfModello);
        }
        double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
        double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
        // Returns the raw variance w'Σw of the original model, without the stepping applied by
        // calcolaLimiteAderenza.
        return prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);


    }

    @Override
    public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException {
        it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA = new it.eltavan.paaengine.model.impl.AssetAllocation();

        // A null model or one with no items throws RiskEngineException with code 4. Otherwise each
        // code and weight pair is copied in list order.
        if (ptfModello != null && ptfModello.getAssetAllocationItem().size() > 0) {
            List<? extends PortafoglioItem> listPortafoglioItem = ptfModello.getAssetAllocationItem();
            ListIterator<? extends PortafoglioItem> listPortafoglioItemIterator = listPortafoglioItem.listIterator();
            while (listPortafoglioItemIterator.hasNext()) {
                PortafoglioItem portafoglioItem = listPortafoglioItemIterator.next();
                String codice = portafoglioItem.getCodice();
                double peso = portafoglioItem.getPeso();
                assetAllocationPAA.add(codice, peso);
            }
        } else // portafoglio modello assente o vuoto
        {
            throw new RiskEngineException(logger, 4, "Portafoglio Modello non disponibile");
        }
        return assetAllocationPAA;
    }

    public double prodottoArrayMatriceArrayTrasposto(double[] array, double[][] matrix) {
        // Builds an n×1 column vector from the array. The matrix must be n×n, or Jama rejects the
        // products with an IllegalArgumentException.
        Matrix m = new Matrix(array, array.length);
        Matrix n = new Matrix(matrix);
        // The product (1×n)(n×n)(n×1) gives a 1×1 matrix. For example, w = [0.5, 0.5] with a
        // diagonal matrix of 0.01 and 0.04 gives 0.25·0.01 + 0.25·0.04 = 0.0125.
        Matrix o = (m.transpose()).times(n).times(m);
        return o.getArray()[0][0];
    }

    @Override
    public List<it.eltavan.paaengine.model.impl.AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile) {
        List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems = new ArrayList<it.eltavan.paaengine.model.impl.AssetAllocationItem>();
        GestoreTitoli gestoreTitoli = GestoreTitoli.getInstance();
        Collection saldi = ptf.getSaldi();
        for (Object saldoObject : saldi) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            String codiceCompleto = saldo.getCodiceCompleto();
            // asset allocation del titolo ricavata dalla mappatura
            final it.eltavan.paaengine.model.impl.AssetAllocation aa;
            final String codiceA = saldo.getCodice();
            // The asset type check takes priority: the mapping below is fetched for every holding
            // but used only when the code is not an asset type.
            final AssetType at = GestoreAssetType.getInstance().getAssetType(codiceA);
            boolean assetTypeB = at != null;
            aa = GestoreMappatura.getInstance().getAATitolo(
                    gestoreTitoli.getCodiceMappatura(codiceCompleto),
                    false);
            // saldi senza mappatura e senza asset type nota vengono ignorati
            if (aa != null || assetTypeB) {
                if (!assetTypeB) {
                    Iterator iter = aa.getAssetAllocationItem().iterator();
                    while (iter.hasNext()) {
                        it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
                        it.eltavan.paaengine.model.impl.AssetAllocationItem aai = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
                        String codice = aaiPAA.getCodice();
                        String descrizione = aaiPAA.getDescrizione();
                        String descrizioneBreve = aaiPAA.getDescrizioneBreve();
                        AssetType assetType = new AssetType();
                        aai.setAssetType(assetType);
                        aai.setCodice(codice);
                        aai.setDescrizione(descrizione);
                        aai.setDescrizioneBreve(descrizioneBreve);
                        // Each mapped component is scaled by the holding's share of the investable
                        // amount. For example, a 40% component of a 5000 holding with 20000
                        // investable gives 0.4 × 0.25 = 0.1. A zero investable amount makes the
                        // weights infinite or NaN.
                        double peso = aaiPAA.getPeso() * (saldo.getCtv() / importoInvestibile);
                        aai.setPeso(peso);
                        // A component already in the list is merged by adding its weight there,
                        // and the new item is dropped; it is appended only when no item with that
                        // code exists.
                        if (!aggiornaAssetAllocationItemsPAA(aaiPAA, peso, assetAllocationItems)) {
                            assetAllocationItems.add(aai);
                        }
                    }
                } else {
                    it.eltavan.paaengine.model.impl.AssetAllocationItem aai = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
                    String descrizione = at.getAssetType();
                    String descrizioneBreve = at.getAssetType();
                    AssetType assetType = new AssetType();
                    aai.setAssetType(assetType);
                    aai.setCodice(codiceA);
                    aai.setDescrizione(descrizione);
                    aai.setDescrizioneBreve(descrizioneBreve);
                    // The weight is the holding's share of the investable amount, as for mapped
                    // items, and the item is always appended without merging.
                    double peso = saldo.getCtv() / importoInvestibile;
                    aai.setPeso(peso);
                    assetAllocationItems.add(aai);
                }
            } else {
                continue;
            }


        }
        return assetAllocationItems;
    }

    public boolean aggiornaAssetAllocationItemsPAA(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems) {
        boolean valoreAggiornato = false;
        // With a null item, a null list or an empty list, nothing is updated and false is
        // returned.
        if (aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()) {
            ListIterator<it.eltavan.paaengine.model.impl.AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
            while (listIterator.hasNext()) {
                it.eltavan.paaengine.model.impl.AssetAllocationItem aai = listIterator.next();
                // The weight is added to every item with a matching code, and the result is true
                // when at least one item matched.
                if (aai.getCodice().equals(aaiPAA.getCodice())) {
                    double peso = aai.getPeso() + pesoAggiunto;
                    aai.setPeso(peso);
                    valoreAggiornato = true;
                }
            }
        }
        return valoreAggiornato;
    }

    @Override
    public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtf(PtfIsr ptf) {
        it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA = new it.eltavan.paaengine.model.impl.AssetAllocation();
        // A null portfolio, null holdings or no holdings give an empty allocation instead of an
        // exception.
        if (ptf != null && ptf.getSaldi() != null && ptf.getSaldi().size() > 0) {
            // collez gli strumenti con capitale e quantita
            Collection<StrumentoType> collectionStrumenti = new ArrayList<StrumentoType>();
            Collection saldi = ptf.getSaldi();
            for (Object saldoObject : saldi) {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                // The cast requires the GestoreTitoliAbstract singleton to be a GestoreTitoli9, or
                // a ClassCastException is thrown; holdings it reports as liquidity are left out of
                // the allocation.
                if (((GestoreTitoli9) GestoreTitoliAbstract.getInstance())
                        .isLiquidita(saldo.getCodiceCompleto())) {
                    continue;
                }
                StrumentoType strumento = new StrumentoTypeImpl();
                double pCapitale = saldo.getCtv();
                double pValore = saldo.getQuantita();
                BigDecimal pValoreDecimal = BigDecimal.valueOf(pValore);
                ProdottiKeyType pChiave = new ProdottiKeyTypeImpl();
                String codicePerMappatura = saldo.getCodiceMappatura();
                // The ISIN field of the key carries the holding's mapping code, which the mapping
                // service uses to find the instrument's breakdown.
                pChiave.setCodiceIsin(codicePerMappatura);
                strumento.setChiave(pChiave);
                // The capital is the holding's value and the valore is its quantity, converted to
                // BigDecimal as the message type requires.
                strumento.setCapitale(pCapitale);
                strumento.setValore(pValoreDecimal);
                collectionStrumenti.add(strumento);
            }

            // creo il mio modello di PAA
            List<StrumentoType> listaStrumenti = new ArrayList<StrumentoType>();
            listaStrumenti.addAll(collectionStrumenti);
            // The allocation built by the mapping service replaces the empty one created at the
            // start, and is returned as it is.
            assetAllocationPAA = GestoreMappatura.getInstance().creaAssetAllocation(listaStrumenti);
        }
        return assetAllocationPAA;
    }
}
