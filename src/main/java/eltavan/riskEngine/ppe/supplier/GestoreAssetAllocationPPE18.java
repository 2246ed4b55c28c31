package eltavan.riskEngine.ppe.supplier;

import Jama.Matrix;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.model.impl.Constituent;
import it.eltavan.utility.NullLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Gestore Asset Allocation del Ptf Modello Ac 18.
 * 
 */
public class GestoreAssetAllocationPPE18 extends GestoreAssetAllocationPPEAbstract {

    static final int PORTAFOGLIO1 = 1;

    static final int PORTAFOGLIO2 = 2;

    static final String PTF_MODELLO_AC = "1"; // campo aa tipo

    static final String PTF_MODELLO_BISOGNI = "2"; // possibili valori per aa
                                                   // tipo

    private Set<String> modelliServizioSet;

    private static final Logger logger = Logger.getLogger(GestoreAssetAllocationPPE18.class);

    private static final int AA_CODICE_PTF_MODELLO = 1;

    private static final int AA_CODICE_SEGMENTO = 5;

    private static final int AA_CODICE_RISCHIO = 2;

    private static final int AA_CODICE_AC = 3;

    private static final int AA_PESO = 4;

    public GestoreAssetAllocationPPE18() {
        super();
        assetAllocationMap = new HashMap();
        modelliServizioSet = new HashSet();
        // Loading runs in the constructor, so the map and the set must be assigned first.
        loadPortafoglioTargetAC();

    }

    /**
     * Carica i portafogli con contenuto i codici AssetClass.
     * 
     */
    protected void loadPortafoglioTargetAC() {
        File file = new File(PAAEngineVariablesI.importPath.getValue() + PAAEngineVariablesI.ptfModelloFile.getValue());

        logger.info("Inizio caricamento PAAPortafogliModello.txt: " + file.getAbsolutePath());
        long start = System.currentTimeMillis();
        FileReader fr = null;
        try {

            fr = new FileReader(file);
            CSVParser parser = new CSVParser(fr, ';');

            String[][] ptfMatrix = parser.getAllValues();
            // An empty result returns early, before the closing timing log.
            if (ptfMatrix == null) {
                return;
            }

            // Each row needs at least six fields, with indices 1 to 5 read. A shorter row throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            for (int i = 0; i < ptfMatrix.length; i++) {
                String[] ptfRow = ptfMatrix[i];
                // The segment is recorded for every row, including rows whose item is later
                // dropped.
                modelliServizioSet.add(ptfRow[AA_CODICE_SEGMENTO]);
                // The key is the plain concatenation of model code, segment and risk with no
                // separator. createPtfTargetKey builds it in the same order, so lookups must pass
                // the parts in that order.
                String key = ptfRow[AA_CODICE_PTF_MODELLO] + ptfRow[AA_CODICE_SEGMENTO] + ptfRow[AA_CODICE_RISCHIO];
                AssetAllocation assetAllocation = assetAllocationMap.get(key);
                // Only the first row for a key sets type, code, segment and risk. Later rows with
                // the same key only append items.
                if (assetAllocation == null) {

                    AssetAllocation aa = new AssetAllocation();
                    aa.setTipo(PTF_MODELLO_AC); // per il modello ac
                    aa.setCodice(ptfRow[AA_CODICE_PTF_MODELLO]);
                    aa.setSegmento(ptfRow[AA_CODICE_SEGMENTO]);
                    aa.setRischio(ptfRow[AA_CODICE_RISCHIO]);
                    addAssetAllocationItem(ptfRow, aa);

                    // The allocation is stored even if its first item was dropped for a bad
                    // weight, so a key can map to an allocation with no items.
                    assetAllocationMap.put(key, aa);

                } else {

                    addAssetAllocationItem(ptfRow, assetAllocation);

                }

            }

            fr.close();
        } catch (FileNotFoundException e) {
            // A missing file is only warned about. The map stays empty and construction still
            // succeeds.
            NullLogger.getLogger("").debug(e);
            logger.warn("Unable to load: " + file.getAbsolutePath());

        } catch (BadDelimiterException e) {
            logger.error("Error in file: " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            logger.error("Error in file: " + file.getAbsolutePath(), e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    NullLogger.getLogger("").debug(e);
                }
            }
        }
        logger.info("Fine caricamento PAAPortafogliModello.txt in: " + new Long(System.currentTimeMillis() - start));
    }

    /**
     * Aggiunge a un Asset Allocation le informazioni estratte dal portafoglio modello riferite ad un item.
     * 
     * @param ptfRow
     *            informazioni estratte dal file e rappresentative di un item di un portafoglio modello
     * @param aa
     *            asset allocation cui aggiungere item
     */
    private void addAssetAllocationItem(String[] ptfRow, AssetAllocation aa) {

        try {
            AssetType at = (AssetType) GestoreAssetType.getInstance().getAssetTypeMap().get(ptfRow[AA_CODICE_AC]);

            String descrizione = null;
            // An unknown asset class code still produces an item, with a null description.
            if (at != null) {
                descrizione = at.getAssetType();
            } else {
                logger.warn("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: asset type non trovata per determinare la descrizione");
                descrizione = null;
            }

            AssetAllocationItem aai = new AssetAllocationItem();
            aai.setCodice(ptfRow[AA_CODICE_AC]);
            aai.setDescrizione(descrizione);
            // The item is added only after the weight parses. A non-numeric weight drops just this
            // item.
            aai.setPeso(Double.valueOf(ptfRow[AA_PESO]));

            aa.getAssetAllocationItems().add(aai);

        } catch (NumberFormatException e) {
            logger.error("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: " + e.getMessage());
        }

    }

    /**
     * Elabora il portafoglio di picking di un cliente. Per ogni strumento finanziario del portafoglio viene determinato il/i relativo/i Asset Allocation Item, con peso
     * proporzionale al controvalore del saldo rispetto all'importo investibile. Per ogni item viene registrato un Constituent per ciascun titolo che vi contribuisce.
     * 
     * @param ptf
     *            portafoglio di picking del cliente
     * @param importoInvestibile
     *            importo investibile del cliente
     * @return List asset allocation items del portafoglio di picking
     */
    @Override
    public List<it.eltavan.paaengine.model.impl.AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile) {

        List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems = new ArrayList<it.eltavan.paaengine.model.impl.AssetAllocationItem>();

        GestoreTitoli gestoreTitoli = GestoreTitoli.getInstance();

        String isins = "";

        // scorre i saldi del portafoglio
        for (Object saldoObject : ptf.getSaldi()) {

            SaldoSuitability saldo = (SaldoSuitability) saldoObject;

            String codiceCompleto = saldo.getCodiceCompleto();

            it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(gestoreTitoli.getCodiceMappatura(codiceCompleto), true);
            Iterator iter = aa.getAssetAllocationItem().iterator();
            while (iter.hasNext()) {
                it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
                it.eltavan.paaengine.model.impl.AssetAllocationItem aai = new it.eltavan.paaengine.model.impl.AssetAllocationItem();

                String codice = aaiPAA.getCodice();
                String descrizione = aaiPAA.getDescrizione();

                AssetType assetType = new AssetType();
                aai.setAssetType(assetType);
                aai.setCodice(codice);
                // isins accumulates across every balance and item and is never reset. Each new
                // item's short description holds every code seen so far, repeats included.
                isins += gestoreTitoli.getCodiceMappatura(codiceCompleto) + ",";
                aai.setDescrizione(descrizione);
                aai.setDescrizioneBreve(isins);

                // The weight is scaled by the balance's share of the investable amount. For
                // example, 0.4 * (5000 / 20000) = 0.1. An investable amount of zero gives an
                // infinite or NaN weight, because this is double division.
                double peso = aaiPAA.getPeso() * (saldo.getCtv() / importoInvestibile);
                aai.setPeso(peso);

                // If an item with the same asset class code is already in the list, the weight is
                // summed there and this new item is discarded. So the result holds at most one
                // item per code.
                if (!aggiornaAssetAllocationItemsPAA(gestoreTitoli.getCodiceMappatura(codiceCompleto), aaiPAA, peso, assetAllocationItems)) {
                    assetAllocationItems.add(aai);
                    // The constituent keeps the unscaled weight from the title's mapping, not the
                    // share of the investable amount.
                    Constituent c = new Constituent(gestoreTitoli.getCodiceMappatura(codiceCompleto), aaiPAA.getPeso());
                    aai.addConstituens(c);
                }

            }
        }

        return assetAllocationItems;
    }

    /**
     * Se picking o ptf modello sono nulli o vuoti lancia notifica di errore, altrimenti richiama il metodo pubblico getAderenzaConMatriceIdentita.
     * 
     * @param richiesta42
     * @param assetAllocationPicking
     * @param assetAllocationPtfModello
     * @return double
     * @throws RiskEngineException
     */
    public double getAderenzaConMatriceIdentita42(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello) throws RiskEngineException {
        // Both allocations must be non-null with at least one item. Otherwise error 5 is thrown.
        if ((assetAllocationPicking != null) && (assetAllocationPtfModello != null) && (assetAllocationPicking.getAssetAllocationItem().size() > 0)
                && (assetAllocationPtfModello.getAssetAllocationItem().size() > 0)) {
            return getAderenzaConMatriceIdentita(richiesta42, assetAllocationPicking, assetAllocationPtfModello);
        } else {
            throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
        }

    }

    /**
     * Somma il peso aggiunto agli item con lo stesso codice di aaiPAA, registrando il Constituent del titolo se non già presente.
     * 
     * @param key
     *            codice del titolo
     * @param aaiPAA
     *            item di riferimento
     * @param pesoAggiunto
     *            peso da aggiungere
     * @param assetAllocationItems
     *            item da aggiornare
     * @return true se almeno un item è stato aggiornato
     */
    public boolean aggiornaAssetAllocationItemsPAA(String key, it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto,
            List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems) {
        boolean valoreAggiornato = false;
        // A null item or a null or empty list returns false, so the caller adds a new item.
        if (aaiPAA != null && assetAllocationItems != null && !(assetAllocationItems.isEmpty())) {
            it.eltavan.paaengine.model.impl.AssetAllocationItem aai;
            ListIterator<it.eltavan.paaengine.model.impl.AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
            for (; listIterator.hasNext();) {
                aai = listIterator.next();

                // Every matching item is updated, not only the first.
                if (aai.getCodice().equals(aaiPAA.getCodice())) {

                    double peso = aai.getPeso() + pesoAggiunto;

                    aai.setPeso(peso);

                    // Constituents are keyed by title code. A title met again adds weight but
                    // keeps its first constituent weight.
                    if (!aai.getConstituents().containsKey(key)) {
                        Constituent c = new Constituent(key, aaiPAA.getPeso());
                        aai.addConstituens(c);
                    }
                    valoreAggiornato = true;
                }

            }

        }

        return valoreAggiornato;
    }

    /**
     * Calcola aderenza tra il ptf picking e il ptf modello utilizzando la matrice identità.
     * 
     * @param extraInfoRichiesta
     * @param assetAllocationPicking
     * @param assetAllocationPtfModello
     * @return double aderenza
     */
    public double getAderenzaConMatriceIdentita(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello) throws RiskEngineException {

        double pesiPtfModello[] = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

        int n = pesiPtfModello.length;

        // The identity size comes from the model's weight array length.
        double[][] identityMatrix = Matrix.identity(n, n).getArray();

        // No limit is passed here, unlike getAderenza.
        return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, identityMatrix, (double[][]) null, null);

    }

    /**
     * Metodo di utilità per calcolare aderenza: restituisce x' * A * x.
     */
    public double prodottoArrayMatriceArrayTrasposto(double[] array, double[][] matrix) {

        // Jama packs the array by columns with the given row count, giving an n x 1 column vector.
        Matrix M1 = new Matrix(array, array.length);
        Matrix M2 = new Matrix(matrix);

        // This is x' * A * x, a 1 x 1 matrix. For x = [0.5, 0.5] and A = identity, the result is
        // 0.5. A must be n x n, or Jama throws IllegalArgumentException.
        Matrix M3 = M1.transpose().times(M2).times(M1);

        return M3.getArray()[0][0];
    }

    /**
     * Crea una chiave di ricerca univoca per un portafoglio obiettivo.
     * 
     * @param codicePtfModello
     *            codice definitivo di portafoglio modello definito per il cliente
     * @param codiceModelloServizio
     *            modello di servizio definito per il cliente
     * @param codiceRischio
     *            classe di rischio definita per il cliente
     */
    public String createPtfTargetKey(String codicePtfModello, String codiceModelloServizio, String codiceRischio) {

        return codicePtfModello + codiceModelloServizio + codiceRischio;

    }

    /**
     * Determina se il portafoglio si trova espresso per Asset Class o per Strumenti Finanziari. Tale informazione può essere utilizzata per la determinazione del limite di
     * aderenza.
     * 
     * @param pPtfPicking
     *            portafoglio su cui effettuare l'analisi
     * @param pPtfModello
     *            portafoglio modello
     * @return int informazione circa la modalità di espressione del portafoglio, -1 se uno dei portafogli è nullo
     */
    public int determinaPtfModelloPerLimiteAderenza(PtfIsr pPtfPicking, PtfIsr pPtfModello) {

        int ptfModelloPerLimiteAderenza = -1;

        // The model is only null-checked. The choice depends on the picking portfolio alone.
        if ((pPtfPicking != null) && (pPtfModello != null)) {

            boolean risultatoAnalisi = isPtfEspressoInAssetClass(pPtfPicking);

            // A picking portfolio with no balances counts as expressed in asset classes and yields
            // PORTAFOGLIO1.
            if (risultatoAnalisi)
                ptfModelloPerLimiteAderenza = PORTAFOGLIO1;
            else
                ptfModelloPerLimiteAderenza = PORTAFOGLIO2;

        }

        return ptfModelloPerLimiteAderenza;

    }

    /**
     * Verifica se il portafoglio è elaborato per asset class
     * 
     * @param pPortafoglio
     *            portafoglio da analizzare
     * @return boolean informazione circa l'espressione del portafoglio per Asset Class o StrumentiFinanziari
     */
    private boolean isPtfEspressoInAssetClass(PtfIsr pPortafoglio) {
        boolean rst = false;

        if (pPortafoglio != null) {

            rst = true;

            // scorre il ptf alla ricerca dell'informazione
            for (Object saldoObject : pPortafoglio.getSaldi()) {

                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                // This uses the short code, not the full code used for mapping in
                // calcolaMappaturaPAA.
                String codice = saldo.getCodice();

                AssetType assetType = GestoreAssetType.getInstance().getAssetType(codice);
                if (assetType != null)
                    rst = true;
                else {
                    rst = false;
                    break;
                }
            }

        }

        return rst;

    }

    /**
     * Se picking o ptf modello sono nulli o vuoti lancia notifica di errore, altrimenti richiama il metodo pubblico getAderenza.
     * 
     * @param richiesta42
     * @param assetAllocationPicking
     * @param assetAllocationPtfModello
     * @return double
     * @throws RiskEngineException
     */
    public double getAderenza42(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, int ptfModelloPerLimiteAderenza) throws RiskEngineException {

        if ((assetAllocationPicking != null) && (assetAllocationPtfModello != null) && (assetAllocationPicking.getAssetAllocationItem().size() > 0)
                && (assetAllocationPtfModello.getAssetAllocationItem().size() > 0)) {
            // No original is passed, so only the picking or model weight branches apply. A value
            // of -1 or any value other than PORTAFOGLIO1 uses the model weights.
            return getAderenza(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null, ptfModelloPerLimiteAderenza);

        } else {
            logger.debug("ptfmodello o ptfpicking vuoti");
            throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
        }
    }

    /**
     * Calcola aderenza tra il ptf picking e il ptf modello utilizzando la matrice varianza/covarianza dei rendimenti reali, valorizzando nella richiesta il limite di aderenza e la
     * tev.
     * 
     * @param extraInfoRichiesta
     * @param assetAllocationPicking
     * @param assetAllocationPtfModello
     * @param assetAllocationPtfModelloOrigAderenzaMigl
     * @param ptfModelloPerLimiteAderenza
     * @return double aderenza
     */
    public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, int ptfModelloPerLimiteAderenza) throws RiskEngineException {

        // vettore dei pesi per il limite di aderenza
        double pesiPtfModello[] = null;

        // se passato l'originale, i pesi sono quelli del ptf modello e l'aderenza viene calcolata rispetto all'originale
        if (assetAllocationPtfModelloOrigAderenzaMigl != null) {

            // The limit uses the adjusted model's weights, while TEV and adherence below are
            // computed against the original.
            pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

            assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;

        } else if (ptfModelloPerLimiteAderenza == PORTAFOGLIO1) {

            // With PORTAFOGLIO1 the limit is the variance of the picking portfolio itself.
            pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();

        } else {

            pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

        }

        double AA[][] = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

        double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, AA);

        double varianzaPtfModello;

        varianzaPtfModello = prodottoPesiMatriceVarCovPesiTrasposto;

        // The limit is the variance w' * Σ * w of the chosen weights. It is not a square root.
        double limiteAderenza = varianzaPtfModello;

        extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);

        extraInfoRichiesta.setTevMatriceVarCov(GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, AA));

        return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, AA, (double[][]) null, limiteAderenza);

    }

}
