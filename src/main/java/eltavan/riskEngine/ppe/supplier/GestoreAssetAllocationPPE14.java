package eltavan.riskEngine.ppe.supplier;

import Jama.Matrix;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetType;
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
 * Questa classe si occupa di caricare in memoria i portafogli modello
 * (portafoglio modello-segmento-rischio) con le relative asset allocation e di
 * calcolare l'aderenza di un portafoglio rispetto al portafoglio modello.
 */
public class GestoreAssetAllocationPPE14 extends GestoreAssetAllocationPPEAbstract {

    /**
     * Return codes of determinaPtfModelloPerLimiteAderenza. getAderenza takes the limit weights
     * from the picking allocation only for PORTAFOGLIO1, and from the model allocation for any
     * other value, -1 included.
     */
    static final int PORTAFOGLIO1 = 1;

    static final int PORTAFOGLIO2 = 2;

    /**
     * Tipo stamped on every allocation built from the model file; this class sets only
     * PTF_MODELLO_AC.
     */
    static final String PTF_MODELLO_AC = "1";

    static final String PTF_MODELLO_BISOGNI = "2";

    /**
     * Filled with the segment column of every data row. A repeated segment is kept once.
     */
    private Set<String> modelliServizioSet; // Set di modelli di servizio

    private static final Logger logger = Logger.getLogger(GestoreAssetAllocationPPE14.class);

    // ### Indici di colonna del file dei portafogli modello
    private static final int AA_CODICE_PTF_MODELLO = 0;
    /**
     * Column layout of the ';' separated model file: model code, segment, risk, asset class,
     * weight. Every data row needs at least five fields, or the array access throws out of the
     * constructor.
     */
    private static final int AA_CODICE_SEGMENTO = 1;
    private static final int AA_CODICE_RISCHIO = 2;
    private static final int AA_CODICE_AC = 3;
    private static final int AA_PESO = 4;

    public GestoreAssetAllocationPPE14() {
        super();
        // The map is created fresh before loading, so it holds only what this instance's load
        // reads.
        this.assetAllocationMap = new HashMap<String, AssetAllocation>();
        this.modelliServizioSet = new HashSet<String>();
        // Loading runs inside the constructor. A missing or unparsable file is only logged, and
        // the object is still built with an empty map.
        loadPortafoglioTargetAC();
    }

    /**
     * Carica dal file dei portafogli modello le asset allocation, raggruppate per
     * portafoglio modello, segmento e rischio.
     */
    private void loadPortafoglioTargetAC() {
        AssetAllocation assetAllocation = null;
        AssetAllocation aa = null;
        // The path is the plain concatenation of the two configured values, so importPath must end
        // with a separator.
        File file = new File(PAAEngineVariablesI.importPath.getValue() + PAAEngineVariablesI.ptfModelloFile.getValue());
        logger.info("Inizio caricamento PAAPortafogliModello.txt: " + file.getAbsolutePath());
        long start = System.currentTimeMillis();
        FileReader fr = null;
        try {
            fr = new FileReader(file);
            CSVParser parser = new CSVParser(fr, ';');
            String[][] ptfMatrix = parser.getAllValues();

            if (ptfMatrix == null)
                return;

            String[] ptfRow = null;
            // Row 0 is the header and is never read as data. A file with only the header yields an
            // empty map.
            for (int i = 1; i < ptfMatrix.length; i++) { // i=1 -> salto intestazione colonne
                ptfRow = ptfMatrix[i];

                this.modelliServizioSet.add(ptfRow[AA_CODICE_SEGMENTO]);
                // The key joins model code, segment and risk with no separator, e.g. "P1", "S2",
                // "3" give "P1S23". createPtfTargetKey builds the same form, so lookups must pass
                // the parts in this order.
                String key = ptfRow[AA_CODICE_PTF_MODELLO] + ptfRow[AA_CODICE_SEGMENTO] + ptfRow[AA_CODICE_RISCHIO];
                assetAllocation = this.assetAllocationMap.get(key);
                // Later rows with the same key append items to the allocation created by the first
                // row. Codice, segmento and rischio come from that first row only.
                if (assetAllocation != null) {
                    addAssetAllocationItem(ptfRow, assetAllocation);
                } else { // aggiungo la asset allocation
                    aa = new AssetAllocation();
                    aa.setTipo(PTF_MODELLO_AC);
                    aa.setCodice(ptfRow[AA_CODICE_PTF_MODELLO]);
                    aa.setSegmento(ptfRow[AA_CODICE_SEGMENTO]);
                    aa.setRischio(ptfRow[AA_CODICE_RISCHIO]);
                    // The allocation goes into the map even if its first item is dropped for a bad
                    // weight, so it can start with no items.
                    addAssetAllocationItem(ptfRow, aa);
                    this.assetAllocationMap.put(key, aa);
                }
            }
            fr.close();
        } catch (FileNotFoundException e) {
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
                    logger.warn("Unable to close: " + file.getAbsolutePath(), e);
                }
            }
        }
        logger.info("Fine caricamento PAAPortafogliModello.txt in: " + new Long(System.currentTimeMillis() - start));
    }

    private void addAssetAllocationItem(String[] ptfRow, AssetAllocation aa) {
        String descrizione = null;
        AssetAllocationItem aai = null;
        try {
            // The description comes from the asset-type registry, keyed on the asset-class column.
            AssetType at = (AssetType) GestoreAssetType.getInstance().getAssetTypeMap().get(ptfRow[AA_CODICE_AC]);
            if (at != null)
                descrizione = at.getAssetType();
            else { // niente asset type -> descrizione null
                logger.warn("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow)
                        + "' causato da: asset type non trovata per determinare la descrizione");
                // An unknown asset class does not drop the row: the item is still added, with a
                // null description.
                descrizione = null;
            }

            aai = new AssetAllocationItem();
            aai.setCodice(ptfRow[AA_CODICE_AC]);
            aai.setDescrizione(descrizione);
            // Double.valueOf expects a '.' decimal point. "0.25" parses, but "0,25" throws
            // NumberFormatException, and the row is then logged and skipped with no item added.
            aai.setPeso(Double.valueOf(ptfRow[AA_PESO]));
            aa.getAssetAllocationItems().add(aai);
        } catch (NumberFormatException e) {

            logger.error("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: "
                    + e.getMessage());
        }
    }

    /**
     * Calcola la mappatura del portafoglio passato in input. Gli asset allocation
     * item dei titoli in portafoglio vengono pesati sul controvalore del saldo
     * rispetto all'importo investibile; i pesi degli item con lo stesso codice
     * vengono sommati.
     * 
     * @param ptf,                portafoglio da analizzare
     * @param importoInvestibile, in euro
     * @return la lista degli asset allocation item del portafoglio
     */
    @Override
    public List<it.eltavan.paaengine.model.impl.AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf,
            double importoInvestibile) {
        // lista di items della ptf in cui viene aggiunta la nuova allocazione calcolata
        List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems = new ArrayList<it.eltavan.paaengine.model.impl.AssetAllocationItem>();

        // Gestore dei titoli usato per ricavare il codice mappatura del titolo
        GestoreTitoli gestoreTitoli = GestoreTitoli.getInstance();

        // Ciclo sui saldi (i titoli) in portafoglio
        for (Object saldoObject : ptf.getSaldi()) {
            // Every entry of getSaldi must be a SaldoSuitability, or the cast throws
            // ClassCastException.
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            String codiceCompleto = saldo.getCodiceCompleto();

            // Effettuo la getAATitolo con il codice mappatura del titolo. Ottengo gli asset allocation item del titolo (solo AA) in corso di analisi
            it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance()
                    .getAATitolo(gestoreTitoli.getCodiceMappatura(codiceCompleto), false);

            // Holdings with no mapping contribute nothing, so the returned weights can sum to less
            // than total ctv / importoInvestibile.
            if (aa != null) {

                for (Iterator iter = aa.getAssetAllocationItem().iterator(); iter.hasNext();) {
                    it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter
                            .next();

                    // Definizione di aai con la struttura dettagliata del titolo in esame
                    it.eltavan.paaengine.model.impl.AssetAllocationItem aai = new it.eltavan.paaengine.model.impl.AssetAllocationItem();

                    // Asset allocation item recuperato dalla mappatura
                    String codice = aaiPAA.getCodice();
                    String descrizione = aaiPAA.getDescrizione();
                    String descrizioneBreve = aaiPAA.getDescrizioneBreve();

                    // Definizione di nuovi aai da inserire nella mappatura
                    AssetType assetType = new AssetType();
                    aai.setAssetType(assetType);
                    aai.setCodice(codice);
                    aai.setDescrizione(descrizione);
                    aai.setDescrizioneBreve(descrizioneBreve);

                    // Peso dell'aai in relazione allo specifico rapporto analizzato e al suo peso
                    // rispetto al totale del portafoglio
                    double peso = aaiPAA.getPeso() * (saldo.getCtv() / importoInvestibile);
                    aai.setPeso(peso);
                    // The merge must run before the add. If an item with the same code is already
                    // listed, it absorbs peso and the new aai is discarded. Codes therefore stay
                    // unique: two holdings mapping 0.12 and 0.05 to one code end as a single 0.17
                    // item.
                    boolean containsAA = aggiornaAssetAllocationItemsPAA(aaiPAA, peso, assetAllocationItems);
                    if (!containsAA)
                        assetAllocationItems.add(aai);

                }
            }
        }
        // Items appear in the order each code was first met across the holdings.
        return assetAllocationItems;
    }

    /**
     * Se la lista passata in input contiene già un asset allocation item con lo
     * stesso codice di aaiPAA, ne incrementa il peso.
     * 
     * @param aaiPAA,               aai da cercare nella lista
     * @param pesoAggiunto,         peso da aggiungere all'aai in esame
     * @param assetAllocationItems, lista di aai presenti nella PTF utente
     * @return true,                se l'aai era gia presente nella lista,
     *         false, altrimenti
     */
    public boolean aggiornaAssetAllocationItemsPAA(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA,
            double pesoAggiunto, List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems) {
        // The loop does not stop at the first match: every listed item with an equal code receives
        // pesoAggiunto. With the unique codes built by calcolaMappaturaPAA there is at most one
        // match.
        boolean valoreAggiornato = false;

        // Se aai e' nullo e/o se la lista di items e' nulla o vuota il metodo e' un NO-OP
        if (aaiPAA != null && (assetAllocationItems != null && !assetAllocationItems.isEmpty())) {
            ListIterator<it.eltavan.paaengine.model.impl.AssetAllocationItem> listIterator = assetAllocationItems
                    .listIterator();
            while (listIterator.hasNext()) {
                it.eltavan.paaengine.model.impl.AssetAllocationItem aai = listIterator
                        .next();
                // equals is called on the listed item's code, so listed items need a non-null
                // code.
                if (aai.getCodice().equals(aaiPAA.getCodice())) {
                    double peso = aai.getPeso();
                    peso += pesoAggiunto;
                    aai.setPeso(peso);
                    valoreAggiornato = true;
                }
            }
        }
        return valoreAggiornato;
    }

    /**
     * Returns w' * M * w for the weight vector w and matrix M. M must be n x n for n =
     * array.length, or Jama throws IllegalArgumentException. Example: w = [0.5, 0.5] and M =
     * [[0.04, 0.01], [0.01, 0.09]] give 0.01 + 0.005 + 0.0225 = 0.0375.
     */
    public double prodottoArrayMatriceArrayTrasposto(double[] array, double[][] matrix) {
        // With the row count equal to the array length, this builds an n x 1 column vector.
        Matrix m = new Matrix(array, array.length);
        Matrix n = new Matrix(matrix);
        Matrix o = ((m.transpose().times(n)).times(m));
        // The 1 x 1 result holds the scalar.
        return o.getArray()[0][0];
    }

    /**
     * Same concatenation as the loader's map key, so the parts must come in the order model,
     * segment, risk.
     */
    public String createPtfTargetKey(String codicePtfModello, String codiceModelloServizio, String codiceRischio) {
        return codicePtfModello + codiceModelloServizio + codiceRischio;
    }

    /**
     * @return PORTAFOGLIO1 se portafoglio1 e' espresso in asset class, PORTAFOGLIO2
     *         altrimenti, -1 se uno dei due portafogli e' nullo
     */
    public int determinaPtfModelloPerLimiteAderenza(PtfIsr portafoglio1, PtfIsr portafoglio2) {
        // Only portafoglio1 is inspected; portafoglio2 is only checked for null.
        if (portafoglio1 != null && portafoglio2 != null) {
            if (isPtfEspressoInAssetClass(portafoglio1))
                return PORTAFOGLIO1;
            return PORTAFOGLIO2;
        }
        return -1;
    }

    /**
     * Verifica se il portafoglio in input è espresso in AC. Per ogni titolo
     * all'interno del portafoglio ne viene verificata l'appartenenza alle asset
     * class. In caso un solo titolo non faccia riferimento ad un AC allora il
     * portafoglio in input non è espresso in asset class.
     * 
     * @param portafoglio, portafoglio da analizzare
     * @return true, se tutti i titoli del portafoglio sono riconducibili alle asset
     *         class, false altrimenti
     */
    private boolean isPtfEspressoInAssetClass(PtfIsr portafoglio) {
        if (portafoglio != null) {

            // An empty portfolio has no holding that can fail the test, so it counts as expressed
            // in asset classes.
            for (Object saldoObject : portafoglio.getSaldi()) {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                // The asset-type lookup uses getCodice, while the mapping uses getCodiceCompleto.
                String codice = saldo.getCodice();

                if (GestoreAssetType.getInstance().getAssetType(codice) == null)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Metodo che calcola l'aderenza del portafoglio 42 rispetto al suo portafoglio
     * target (portafoglio in compasso).
     * 
     * @param richiesta42,                 richiesta in cui vengono salvati limite di
     *                                     aderenza e tev
     * @param assetAllocationPicking,      asset allocation del portafoglio picking
     * @param assetAllocationPtfModello,   asset allocation del portafoglio modello
     * @param ptfModelloPerLimiteAderenza, indica il ptf in base al quale viene
     *                                     calcolato il limite di aderenza
     * @return aderenza, restituisce il valore dell'aderenza del portafoglio
     * @throws RiskEngineException se una delle due asset allocation e' nulla o vuota
     */
    public double getAderenza42(Richiesta42 richiesta42,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello,
            int ptfModelloPerLimiteAderenza) throws RiskEngineException {
        // Both allocations must be non-null and hold at least one item, otherwise
        // RiskEngineException with code 5 is thrown. Null is passed as the original model, so the
        // limit weights follow ptfModelloPerLimiteAderenza.
        if ((assetAllocationPicking != null && assetAllocationPtfModello != null)
                && (assetAllocationPicking.getAssetAllocationItem().size() > 0
                        && assetAllocationPtfModello.getAssetAllocationItem().size() > 0))
            return getAderenza(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null,
                    ptfModelloPerLimiteAderenza);

        logger.debug("ptfmodello o ptfpicking vuoti");
        throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
    }

    /**
     * @param extraInfoRichiesta,                        richiesta in cui vengono
     *                                                   salvati limite di aderenza
     *                                                   e tev
     * @param assetAllocationPicking,                    asset allocation del
     *                                                   portafoglio picking
     * @param assetAllocationPtfModello,                 asset allocation del
     *                                                   portafoglio modello
     * @param assetAllocationPtfModelloOrigAderenzaMigl, asset allocation del ptf
     *                                                   modello originale, usata
     *                                                   quando si migliora
     *                                                   l'aderenza
     * @param ptfModelloPerLimiteAderenza,               indica il ptf in base al
     *                                                   quale viene calcolato il
     *                                                   limite di aderenza
     * @return double il valore dell'aderenza calcolato
     * @throws RiskEngineException
     */
    public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello,
            it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl,
            int ptfModelloPerLimiteAderenza) throws RiskEngineException {
        double[] pesiPtfModello;
        // With an original model given, the limit uses the weights of the model passed in, while
        // TEV and aderenza are computed against the original. The weights must be read before the
        // reassignment below.
        if (assetAllocationPtfModelloOrigAderenzaMigl != null) {
            // entro qui quando miglioro l'aderenza di un portafoglio 42
            pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
            assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;
        } else if (ptfModelloPerLimiteAderenza == PORTAFOGLIO1)
            pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
        else
            pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

        // The matrix is read once and shared by limit, TEV and aderenza, so all three use the same
        // values.
        double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

        // limite di aderenza: pesi' * matrice varcov * pesi
        double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);

        double limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
        // Limit and TEV are stored on the request before aderenza is computed, so
        // extraInfoRichiesta must be non-null.
        extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
        extraInfoRichiesta.setTevMatriceVarCov(
                GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix));

        return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello,
                varCovMatrix, (double[][]) null, limiteAderenza);
    }
}
