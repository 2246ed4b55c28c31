/*
 * Loads needs-based model portfolios from a semicolon-separated file when an instance is built and
 * serves them to the engine's request checks. Each row adds one weighted item to an asset
 * allocation keyed by portfolio code, service model and type. Allocations go into a map shared by
 * all instances, and service models go into a per-instance set. Lookups turn a stored allocation
 * into a new PortafoglioTarget, and the target check also requires its weights to sum to 1. Other
 * methods map ISR balances onto need codes and compare current weights against reference
 * thresholds.
 */
package it.eltavan.ppe.gestori;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestorePortafogliBisognoAbstract;
import it.eltavan.utility.CodeUtility;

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
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Gestore dei portafogli in bisogni.
 */
public class GestorePortafogliBisogno8 extends GestorePortafogliBisognoAbstract {

    /** The Logger instance. */
    private Logger logger = Logger.getLogger(this.getClass().getName());

    /** The PAAPortafogliBisogni key is composed by:
     * "codice" + "segmento" + "indicatorePtfModello".
     */    
    private static Map<String, AssetAllocation> map = new HashMap<String, AssetAllocation>();

    /** Insieme dei modelli servizio. */
    private Set<String> modelliServizioSet = new HashSet<String>();

    // indicatorePtfModello
    static final String PTF_MODELLO_AC = "1";
    /**
     * Third part of every key built in determinaPortafogliModelloBisogni, matching the type column
     * of the file rows.
     */
    static final String PTF_MODELLO_BISOGNI = "2";

    /**
     * Costruttore che consente di caricare i portafogli bisogni da file.
     */
    public GestorePortafogliBisogno8() {
        super();
        // The load runs inside the constructor, so the shared map and the service-model set are
        // filled before any lookup on this instance; load errors are only logged and leave them
        // empty or partly filled.
        loadPortafogliBisogno();
    }

    /**
     * Determina i portafogli di tipo modello per i bisogni associati ad un portafoglio di partenza.
     * 
     * @param richiesta41
     *             la richiesta41.
     * 
     */
    public void determinaPortafogliModelloBisogni(Richiesta41 richiesta41) throws RiskEngineException {
        // When Util.isCliente6() is false, the method returns without touching the request or
        // throwing.
        if (Util.isCliente6()) {
            String tipoPtfModello = richiesta41.getTipologiaPtfModello();
            // A null type counts as the needs type; any other value except "2" (compared ignoring
            // case) goes to the exception branch, including "1".
            if (tipoPtfModello == null || tipoPtfModello.equalsIgnoreCase(PTF_MODELLO_BISOGNI)) {
                PortafoglioTarget ptfTargetBisogni = new PortafoglioTarget();  
                String codicePtfModello = richiesta41.getCodicePtfModello();
                // Tries the code against every service model read from the file, e.g. code "P01",
                // model "MS" gives key "P01MS2", so one code can add several targets to the
                // request.
                Iterator iterator = modelliServizioSet.iterator();
                while (iterator.hasNext()) {
                    String modelloServizio = (String) iterator.next();
                    String key = codicePtfModello + modelloServizio + PTF_MODELLO_BISOGNI;
                    ptfTargetBisogni = getPtfBisogni(key);
                    if (ptfTargetBisogni != null) {
                        richiesta41.getListaPtfTargetBisogni().add(ptfTargetBisogni);
                    }
                }
                // The size check runs on the request's list, so items already in it before this
                // call also satisfy it.
                if (richiesta41.getListaPtfTargetBisogni().size() == 0) {
                    throw new RiskEngineException(logger, 1,
                                    "Controllo preliminare fallito: "
                                    + "non e' possibile individuare un portafoglio modello valido per il codice ed il tipo indicati");
                }
            } else {
                throw new RiskEngineException(logger, 1,
                                "Controllo preliminare fallito: il valore di tipo portafoglio non e' corretto");
            }
        }
    }


    /**
     * Determina i bisogni da non considerare.
     * @return l'insieme dei bisogni da non considerare.
     */
    @Override
    public Set<String> determinaBisogniDaNonConsiderare() {
        // Splits on commas without trimming, so "A, B" yields "A" and " B"; a null or blank
        // setting gives an empty set.
        Set<String> bisogniDaNonConsiderareSet = new HashSet<String>();
        String bisogniDaNonConsiderareStr = 
            PPEVariablesI.BISOGNI_DA_NON_CONSIDERARE.getValue();
        if (bisogniDaNonConsiderareStr != null 
            && bisogniDaNonConsiderareStr.trim().length() != 0) {
            String[] bisogniDaNonConsiderare = bisogniDaNonConsiderareStr.split(",");
            for (int i = 0; i < bisogniDaNonConsiderare.length; i++) {
                bisogniDaNonConsiderareSet.add(bisogniDaNonConsiderare[i]);
            }
        }
        return bisogniDaNonConsiderareSet;
    }



    /**
     * Restituisce il portafoglioTarget per i bisogni.
     * 
     * @param extraInfoRichiesta2I
     *             le extraInfo della richiesta dell'engine.
     * @return il portafoglioTarget.
     */
    @Override
    public PortafoglioTarget determinaPtfTargetBisogni(ExtraInfoRichiesta2I extraInfoRichiesta2I) 
    throws RiskEngineException {
        // When Util.isCliente6() is false, the method returns null with no checks.
        if (Util.isCliente6()) {

            // Determina ptfTarget e parametri mifid.
            PortafoglioTarget ptfPerBisogni = null;
            ParametriMifid paramMifid = null;
            // Only these four request types supply the target and MiFID parameters; for any other
            // type both stay null and the getServizio call below throws NullPointerException.
            if (extraInfoRichiesta2I instanceof Richiesta51) {
                ptfPerBisogni = ((Richiesta51) extraInfoRichiesta2I).getPtfTargetBisogni();
                paramMifid = ((Richiesta51) extraInfoRichiesta2I).getParametriMifid();
            } else if (extraInfoRichiesta2I instanceof Richiesta54) {
                ptfPerBisogni = ((Richiesta54) extraInfoRichiesta2I).getPtfTargetBisogni();
                paramMifid = ((Richiesta54) extraInfoRichiesta2I).getParametriMifid();
            } else if (extraInfoRichiesta2I instanceof Richiesta55) {
                ptfPerBisogni = ((Richiesta55) extraInfoRichiesta2I).getPtfTargetBisogni();
                paramMifid = ((Richiesta55) extraInfoRichiesta2I).getParametriMifid();
            } else if (extraInfoRichiesta2I instanceof Richiesta43) {
                ptfPerBisogni = ((Richiesta43) extraInfoRichiesta2I).getPtfTargetBisogni();
                paramMifid = ((Richiesta43) extraInfoRichiesta2I).getParametriMifid();
            }

            // Se il ptfTarget e' vuoto, lo carica dai portafogli bisogni gia' letti.
            String servizio = paramMifid.getServizio();
            // A target that exists but has an empty item list is replaced by the stored allocation
            // for code + service + type; if that key is absent, the target becomes null.
            if (ptfPerBisogni != null 
                && ptfPerBisogni.getAssetAllocationItems() != null
                && ptfPerBisogni.getAssetAllocationItems().size() == 0) {
                String key = ptfPerBisogni.getCodice() + servizio + ptfPerBisogni.getTipo();
                // getInstance comes from the superclass and is cast to this class, so the
                // configured instance must be a GestorePortafogliBisogno8 or a ClassCastException
                // follows.
                GestorePortafogliBisogno8 gestorePtfBisogni = (GestorePortafogliBisogno8) getInstance();
                ptfPerBisogni = gestorePtfBisogni.getPtfBisogni(key);
            }

            // CONTROLLO DI CONSISTENZA.
            if (!(extraInfoRichiesta2I instanceof Richiesta55) 
                    && !(servizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue())) 
                    && !(servizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))) {
                // Se non esiste un ptfTarget per i bisogni oppure se e' vuoto
                // solleva un'eccezione.
                if (ptfPerBisogni == null 
                    || (ptfPerBisogni.getAssetAllocationItems() != null 
                    && ptfPerBisogni.getAssetAllocationItems().size() == 0)) {
                    // Checks run only for non-Richiesta55 requests whose service is neither the
                    // private nor the corporate value; those other cases return the target
                    // unchecked, possibly null or empty.
                    throw new RiskEngineException(logger, 1, 
                        "Controllo preliminare fallito: non e' possibile associare un portafoglio modello in Bisogni");
                } else {
                    // The absolute sum must lie strictly between 0.99999 and 1.00001: weights 0.5,
                    // 0.3 and 0.2 pass, while 0.5, 0.3 and 0.19999 sum to 0.99999 and fail.
                    double sommaPesi = Math.abs(getSommaPesi(ptfPerBisogni.getAssetAllocationItems()));
                    if (sommaPesi <= 0.99999 || sommaPesi >= 1.00001) {
                        throw new RiskEngineException(logger, 1, 
                           "Controllo preliminare fallito: il portafoglio modello in Bisogni non e' corretto");
                    }
                }
            }

            // Returns the possibly reloaded target, so callers get the stored one when the
            // request's target was empty.
            return ptfPerBisogni;
        }
        return null;
    }

    /**
     * Restituisce la sommaPesi di una lista di asset allocation item.
     * @param aai la lista di aai.
     * @return la sommaPesi.
     */
    private double getSommaPesi(List<AssetAllocationItem> aai) {
        // Plain sum with no per-item absolute value, so negative weights lower the total before
        // the caller's Math.abs.
        double sommaPesi = 0;
        for (Iterator iterator = aai.iterator(); iterator.hasNext();) {
            AssetAllocationItem assetAllocationItem = (AssetAllocationItem) iterator.next();
            sommaPesi += assetAllocationItem.getPeso();
        }
        return sommaPesi;
    }

    /**
     * Restituisce il portafoglioTarget in Bisogni.
     * 
     * @param key
     *            la chiave della mappa.
     * @return il portafoglioTarget in Bisogni.
     */
    public PortafoglioTarget getPtfBisogni(final String key) {

        // Restituisce ptfBisogni.
        AssetAllocation aa = map.get(key);
        // An unknown key gives null; the returned target takes the stored items, code and type,
        // but not the segment.
        if (aa != null) {
            PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
            portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
            portafoglioTarget.setCodice(aa.getCodice());
            portafoglioTarget.setTipo(aa.getTipo());
            return portafoglioTarget;
        } 
        return null;
    }

    /**
     * Caricamento portafogli bisogni.
     */
    private void loadPortafogliBisogno() {

        // Read from file.
        File file = new File(PAAEngineVariablesI.importPath.getValue() 
                + PPEVariablesI.portafogliBisognoFile.getValue());
        // The path is the import path and file name joined with no separator added, so the import
        // path must end with one.
        logger.info("Inizio caricamento PAAPortafogliBisogni.txt: " + file.getAbsolutePath());
        long start = System.currentTimeMillis();

        FileReader fr = null;
        try {
            fr = new FileReader(file);
            CSVParser parser = new CSVParser(fr, ';');
            String[][] ppMatrix = parser.getAllValues();
            // A null matrix ends the load with nothing stored; the finally block still closes the
            // reader.
            if (ppMatrix == null) {
                return;
            }
            //  Data structure example:
            // [0]=[CodicePortafoglio - CodiceModelloServizio - Tipo - CodiceItem - PesoItem] 
            for (int i = 1; i < ppMatrix.length; i++) {

                String[] row = ppMatrix[i];
                // Every data row's service model is recorded, even when its weight later fails to
                // parse. Starting the loop at 1 skips the header row, and a row with fewer than
                // five fields throws ArrayIndexOutOfBoundsException, which none of these catch
                // blocks handle.
                modelliServizioSet.add(row[1]);
                // Example: fields "P01", "MS", "2" give key "P01MS2", the same form the lookup
                // methods build.
                String key = row[0] + row[1] + row[2];

                // The first row for a key creates the allocation with code, segment and type;
                // later rows with that key only add items to it.
                if (map.get(key) == null) {      

                    AssetAllocation aa = new AssetAllocation();
                    aa.setCodice(row[0]);
                    aa.setSegmento(row[1]);
                    aa.setTipo(row[2]);
                    addAssetAllocationItem(row, aa);

                    map.put(key, aa);
                } else {

                    AssetAllocation aa = map.get(key);
                    addAssetAllocationItem(row, aa);
                }
            }

            fr.close();
        } catch (FileNotFoundException e) {
            // A missing file only logs a warning; lookups then return null, and
            // determinaPortafogliModelloBisogni throws for every code.
            logger.warn("Unable to load: " + file.getAbsolutePath());
        } catch (BadDelimiterException e) {
            logger.error("erro in file: " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            logger.error("erro in file: " + file.getAbsolutePath(), e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    logger.warn("Unable to close: " + file.getAbsolutePath());
                }
            }
        }
        // Logs the elapsed load time in milliseconds.
        logger.info("Fine caricamento PAAPortafogliBisogno.txt in: " + (System.currentTimeMillis() - start));
    }

    /**
     * Aggiunge l'assetAllocationItem all'assetAllocation.
     * @param row la riga del file.
     * @param aa l'assetAllocation.
     */
    private void addAssetAllocationItem(final String[] row, AssetAllocation aa) {
        try {
            AssetAllocationItem aai = new AssetAllocationItem();
            aai.setCodice(row[3]);
            // A weight such as "0,25" makes Double.valueOf throw; the row is logged and its item
            // skipped, but an allocation already created for the key stays in the map, even with
            // no items.
            aai.setPeso(Double.valueOf(row[4]));
            aa.getAssetAllocationItems().add(aai);
        } catch (NumberFormatException e) {
            logger.error("Errore nel caricamento dei dati per '" + Arrays.toString(row) + "' causato da: " + e.getMessage());
        }
    }

    /**
     * Metodo per il calcolo della mappatura necessaria per il portafogli in bisogni.
     * @param ptf proveniente da ISR
     * @param importoInvestibile l'importo investibile
     * @return l'asset allocation del portafoglio
     */
    @Override
    public AssetAllocation calcolaMappaturaBisogni(PtfIsr ptf, final double importoInvestibile) {
        // Builds an allocation from ISR balances, using each product's need code as the item code.
        List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
        // per ogni saldo di ISR
        for (Object saldoObject: ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            String codicePerMappatura = saldo.getCodiceCatalogo();
            ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
            prodottiKeyType.setCodiceIsin(codicePerMappatura);
            ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);

            // Balances whose catalog code, looked up as an ISIN, has no product parameters are
            // skipped, as are products with a null or empty need code.
            if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
                ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
                String codiceBisognoTitolo = pp.getCodiceBisogno();
                if ((codiceBisognoTitolo != null) && (!codiceBisognoTitolo.equalsIgnoreCase(""))) {
                    AssetAllocationItem aai = new AssetAllocationItem();

                    // Weight is the balance value over the investable amount, e.g. 2500 / 10000 =
                    // 0.25; with an investable amount of zero, double division gives infinity or
                    // NaN.
                    double peso = saldo.getCtv() / importoInvestibile;
                    aai.setCodice(codiceBisognoTitolo);
                    aai.setPeso(peso);
                    aai.setDescrizione(codiceBisognoTitolo);
                    aai.setDescrizioneBreve(codiceBisognoTitolo);

                    // The item is appended only when aggiornaAssetAllocationItemsPAA returns false
                    // for it against the list built so far.
                    if (!aggiornaAssetAllocationItemsPAA(aai, peso, assetAllocationItems)) {
                        assetAllocationItems.add(aai);
                    }

                }
            } 
        }

        // The result carries only items: no code or type is set.
        AssetAllocation assetAllocation = new AssetAllocation();        
        assetAllocation.getAssetAllocationItems().addAll(assetAllocationItems);

        return assetAllocation;
    }

    /**
     * Comparo la situazione corrente del ptf con quella richiesta per Portafoglio per Bisogni
     * @return codice dell'esito
     */
    @Override
    public int checkSogliePerBisogni(Richiesta43 richiesta43, List<AssetAllocationItem> aaToCheck, List<AssetAllocationItem> aaRiferimento, 
        List<AssetAllocationItem> aaRifConTolleranza, double tolleranza, Boolean migliorativaApplicabile) {

        // Marco il parametro come utilizzato in questo client.
        CodeUtility.fakeParamsUsage(new Object[] { migliorativaApplicabile });

        // Spotto le asset class con peso superiore
        for (AssetAllocationItem itemToCheck: aaToCheck) {
            // sogliaRifConTolleranza_AC: peso di riferimento dell'asset class della lista con tolleranza
            double sogliaRifConTolleranza = 0;
            // Matches codes ignoring case and takes the first match; an asset class absent from a
            // list keeps threshold 0.
            for (AssetAllocationItem itemTarget: aaRifConTolleranza) {
                if (itemTarget.getCodice().equalsIgnoreCase(itemToCheck.getCodice())) {
                    sogliaRifConTolleranza = itemTarget.getPeso();
                    break;
                }
            }

            // sogliaRif_AC: peso di riferimento dell'asset class della lista
            double sogliaRif = 0;
            for (AssetAllocationItem itemRiferimento: aaRiferimento) {
                if (itemRiferimento.getCodice().equalsIgnoreCase(itemToCheck.getCodice())) {
                    sogliaRif = itemRiferimento.getPeso();
                    break;
                }
            }

            // A breach needs the weight above both thresholds: with weight 0.30, reference 0.25,
            // tolerance-list weight 0.27 and tolerance 0.02, 0.30 exceeds 0.25 and 0.29, so it
            // breaches; 0.28 does not.
            if (!(itemToCheck.getPeso() <= (sogliaRif))
                && !(itemToCheck.getPeso() <= (sogliaRifConTolleranza + tolleranza))) {

                Set<String> bisogniDaNonConsiderareSet = 
                    richiesta43.getBisogniDaNonConsiderareSet();
                // A breach returns 2 only when the request's excluded set is non-null and lacks
                // the code; with a null set, breaches are ignored. The first qualifying breach
                // ends the scan.
                if (bisogniDaNonConsiderareSet != null 
                    && !bisogniDaNonConsiderareSet.contains(itemToCheck.getCodice())) {
                    return 2;
                }
            }
        }

        // 0 means no asset class exceeded its thresholds, or every one that did was excluded.
        return 0;
    }

    
}
