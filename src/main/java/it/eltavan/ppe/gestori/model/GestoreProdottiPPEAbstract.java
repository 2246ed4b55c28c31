/*
 * Resolves product parameters (ParametriProdotto) for the PPE engine through a singleton built by
 * a factory and completed by subclasses. Lookups by key first consult a per-thread preferential
 * catalog and then fall back to the shared GestoreProdotti catalog. Lookups by full code or by
 * SaldoSuitability first turn their input into a ParametriProdottoKey, which only a subclass can
 * do because the base key builders throw. A second, static catalog keyed by the first four CSV
 * columns is filled by loadProdotti from a semicolon-separated file. cleanUp drops every thread's
 * preferential catalog and the singleton, so the next getInstance builds and registers a new one.
 */
package it.eltavan.ppe.gestori.model;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreConfigurazioni;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.factory.GestoreProdottiPPEFactory;
import it.eltavan.utility.engines.StackGestori;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public abstract class GestoreProdottiPPEAbstract implements
        GestoreProdottiPPEI {

    protected final static Logger LOGGER = Logger.getLogger(GestoreProdottiPPEAbstract.class);

    //campi costanti da ridefinire con i valori specifici del cliente
    protected final static String CODICE_ADEGUATEZZA    = "";
    protected final static String CODICE_MAF            = "";
    protected final static String CODICE_SOTTOPRODOTTO  = "";
    protected final static String CODICE_ISIN           = "";
    /**
     * One preferential catalog per thread; a thread that never set a map reads null and goes
     * straight to the shared catalog.
     */
    protected static ThreadLocal<Map<ParametriProdottoKey, ParametriProdotto>> catalogoPreferenzialeTL = new ThreadLocal<Map<ParametriProdottoKey, ParametriProdotto>>();
    /**
     * Static and shared by all instances; filled by loadProdotti and not emptied by cleanUp, so a
     * repeated load overwrites entries with equal keys and keeps the rest.
     */
    protected static Map<String, ParametriProdotto> catalogoPerBrGbMds = new HashMap<String, ParametriProdotto>();
    
    /**
     * Built eagerly when the class loads; getInstance goes back to the factory only after cleanUp
     * has set this to null.
     */
    private static volatile GestoreProdottiPPEAbstract instance=GestoreProdottiPPEFactory.getInstance().getGestoreProdottiPPEImpl();
    
    /**
     * Double-checked lazy creation, with the volatile field making the new instance visible to
     * other threads; registration with StackGestori happens only on the path where the instance
     * was found null.
     */
    public static GestoreProdottiPPEAbstract getInstance() {
        if (instance==null) {
            synchronized(GestoreProdottiPPEAbstract.class) {
                if (instance==null) {
                    instance=GestoreProdottiPPEFactory.getInstance().getGestoreProdottiPPEImpl();
                }
            }
            StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }
    
    public abstract ParametriProdotto getParametriProdottoPerPerBrGbMds(String codiceBr, String codiceGb, String codiceMds, String codiceExtra);
    
    public abstract void loadCatalogoPreferenziale(Map catalogo);



    public ParametriProdotto getParametriProdotto(ParametriProdottoKey ppk) {
        Map<ParametriProdottoKey, ParametriProdotto> catalogoPreferenziale = catalogoPreferenzialeTL.get();
        // A key that is present in the preferential map but mapped to null also falls through to
        // the shared catalog.
        if (catalogoPreferenziale != null && catalogoPreferenziale.get(ppk) != null) {
            return catalogoPreferenziale.get(ppk);
        }
        else {
            return GestoreProdotti.getInstance().getParametriProdotto(ppk);
        }
    }

    public ParametriProdotto getParametriProdotto(String codiceCompleto) {
        if (codiceCompleto == null || codiceCompleto.trim().length() == 0) {
            return null;
        }
        else{
            // The lookup goes through the current singleton rather than through this object, so
            // the singleton's preferential catalog and overrides apply.
            GestoreProdottiPPEAbstract gp = GestoreProdottiPPEAbstract.getInstance();
            ParametriProdottoKey ppk = createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
            return gp.getParametriProdotto(ppk);
        }
    }

    public ParametriProdotto getParametriProdotto(SaldoSuitability saldo) {
        return getParametriProdotto(createParametriProdottoKey(saldo));
    }
    
    public ParametriProdottoKey createParametriProdottoKeyByCodiceCompleto(String codiceCompleto) {
        // The full code is wrapped in an otherwise empty saldo so that the subclass key builder
        // can be reused; only the codice field is set.
        SaldoSuitability ss = new SaldoSuitability();
        ss.setCodice(codiceCompleto);
        return createParametriProdottoKey(ss);
    }
    
    /**
     * Throws unless a subclass overrides it, so both getParametriProdotto(String) and
     * getParametriProdotto(SaldoSuitability) depend on that override.
     */
    public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
        throw new UnsupportedOperationException("missing custumer implementation");
    }

    public String extractCodiceCompleto(ParametriProdottoKey ppk) {
        throw new UnsupportedOperationException("missing custumer implementation");
    }
    
    /**
     * Builds parametri prodotto key
     *
     * @param codiceAdeguatezza
     * @param codiceInterno
     * @param codiceIsin
     * @param codiceMaf
     * @param codiceSottoprodotto
     */
    protected static ParametriProdottoKey createParametriProdottoKey(String codiceAdeguatezza,
            String codiceInterno,
            String codiceIsin,
            String codiceMaf,
            String codiceSottoprodotto) {

        ParametriProdottoKey ppk = new ParametriProdottoKey();

        ppk.setCodiceAdeguatezza(codiceAdeguatezza);
        ppk.setCodiceInterno(codiceInterno);
        ppk.setCodiceIsin(codiceIsin);
        ppk.setCodiceMaf(codiceMaf);
        ppk.setCodiceSottoprodotto(codiceSottoprodotto);

        return ppk;
    }
    
    
    /**
     * Dato un oggetto SaldoSuitability,
     * costruisce la chiave per accedere al catalogo prodotti
     *
     * @param saldo
     */
    protected static ParametriProdottoKey createParametriProdottoKeyCorretta(SaldoSuitability saldo) {

        ParametriProdottoKey pChiave = new ParametriProdottoKey();

        // The configuration must return a TreeMap or this cast throws ClassCastException; with a
        // null map the key comes back with no field set.
        TreeMap<String, String> parametriProdottoKeys = (TreeMap) GestoreConfigurazioni.getInstance().getParametriProdottoKeys();
        if (parametriProdottoKeys != null) {
            List<String> chiaviProdottoList = new ArrayList<String>(parametriProdottoKeys.keySet());
            // Keys are walked from last to first in sorted order, but each recognized field name
            // always takes the same saldo value, so the order does not change the result; unknown
            // names are skipped, and the ISIN and adequacy codes both come from getCodiceRischio.
            for (int i = chiaviProdottoList.size() - 1; i >= 0; i--) {
                String chiaveProdotto = chiaviProdottoList.get(i);
                String campoChiave = parametriProdottoKeys.get(chiaveProdotto);
                if ("CODICE_INTERNO".equalsIgnoreCase(campoChiave)) {
                    pChiave.setCodiceInterno(saldo.getCodiceCatalogo());
                } else if ("CODICE_ADEGUATEZZA".equalsIgnoreCase(campoChiave)) {
                    pChiave.setCodiceAdeguatezza(saldo.getCodiceRischio());
                } else if ("CODICE_ISIN".equalsIgnoreCase(campoChiave)) {
                    pChiave.setCodiceIsin(saldo.getCodiceRischio());
                } else if ("CODICE_MAF".equalsIgnoreCase(campoChiave)) {
                    pChiave.setCodiceMaf(saldo.getCodiceMappatura());
                } else if ("CODICE_SOTTOPRODOTTO".equalsIgnoreCase(campoChiave)) {
                    pChiave.setCodiceSottoprodotto(saldo.getCodiceTipoRapporto());
                }
            }
        }

        return pChiave;

    }
    
    /**
     * Azzera il catalogo preferenziale e l'istanza del gestore
     */
    public static void cleanUp() {
        // Replacing the ThreadLocal, rather than calling remove, drops the preferential catalog
        // for every thread at once, not just for the caller.
        catalogoPreferenzialeTL = new ThreadLocal<Map<ParametriProdottoKey, ParametriProdotto>>();
        instance = null;
    }

    
    
    public Map<String, ParametriProdotto> getCatalogoPerBrGbMds() {
        return catalogoPerBrGbMds;
    }
    
    /**
     * Carica il catalogo PAAParametriProdotti2.txt nella mappa catalogoPerBrGbMds.
     */
    protected void loadProdotti() {
        
        // The two configured values are concatenated as they are, so the import path must end with
        // a separator.
        File file = new File(PAAEngineVariablesI.importPath.getValue() + PAAEngineVariablesI.parametriProdottiFile2.getValue());
        
        LOGGER.info("Inizio caricamento PAAParametriProdotti2.txt: " + file.getAbsolutePath());
        
        long start = System.currentTimeMillis();
        FileReader fr = null;
        try {
            
            fr = new FileReader(file);
            
            CSVParser parser = new CSVParser(fr, ';');
            String[][] ppMatrix = parser.getAllValues();
            // Returning here still runs the finally block that closes the reader, but it skips the
            // end-of-load log.
            if (ppMatrix == null) {
                return;
            }
            
            // Header nella prima riga
            String[] header = ppMatrix[0];
            String[] row;
            
            // Prodotti ...

            for (int i = 1; i < ppMatrix.length; i++) {
            
                row = ppMatrix[i];

                ParametriProdotto pp = new ParametriProdotto();
                Map prodottoMap = new HashMap(header.length + 1);
                pp.setParametriProdottoMap(prodottoMap);

                // ... un campo alla volta
                for (int j = 0; j < header.length; j++) {
                    String element = header[j].intern();
                    // A null cell, or one missing at the end of a short row, is stored as an empty
                    // string; intern lets equal values across rows share one String.
                    pp.getParametriProdottoMap().put(element, j < row.length && row[j] != null ? row[j].intern() : "");
                }

                // A later row with the same key replaces an earlier one, and rows whose key is
                // null all share the null key, so only the last of them is kept.
                catalogoPerBrGbMds.put(getChiavePerPAA2(row), pp);
                
            }

        } catch (FileNotFoundException e) {
            // Errors are logged and not rethrown; getAllValues reads everything before the loop,
            // so a failed parse adds nothing to catalogoPerBrGbMds.
            LOGGER.warn("Unable to load: " + file.getAbsolutePath(), e);
        } catch (BadDelimiterException e) {
            LOGGER.error("erro in file: " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            LOGGER.error("erro in file: " + file.getAbsolutePath(), e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    LOGGER.error("erro in file: " + file.getAbsolutePath(), e);
                }
            }
        }

        LOGGER.info("Fine caricamento PAAParametriProdotti2.txt in: " + Long.valueOf(System.currentTimeMillis() - start));

    }

    /**
     * Joins the first four cells with no separator, e.g. "01","02","A1","X" gives "0102A1X"; a row
     * with fewer than four cells, or with a null among them, gives null.
     */
    private String getChiavePerPAA2(String[] row) {
        if(row.length > 3 && row[0] != null && row[1] != null && row[2] != null && row[3] != null){
            return row[0].concat(row[1]).concat(row[2]).concat(row[3]);
        }
        else{
            return null;
        }
    }
    
}
