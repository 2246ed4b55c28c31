/*
 * Sets up the PPE application environment from a configurable directory and file names. init runs
 * the risk engine's GestoreInizializzazione unless excludeREini is set, then configures the
 * library and loads product parameters in initPpeForLib, then creates the GestorePPE instance. The
 * order matters: the library configuration and the product configuration load come before the
 * getInstance calls.
 */
package eltavan.riskEngine.ppe.configurazione;

import it.eltavan.ambiente.AmbienteApplicativoI;
import it.eltavan.ambiente.PromVariablesI;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAssetAllocationOttimale;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreConfigurazioni;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.logic.Util;

import org.apache.log4j.Logger;

import eltavan.riskEngine.GestoreInizializzazione;
import eltavan.riskEngine.ppe.supplier.GestorePPE;

/**
 * 
 * <p>Title: AmbientePPE</p>
 */
public class AmbientePPE implements
        AmbienteApplicativoI,
        Parameters {

    private static final Logger LOGGER = Logger.getLogger(AmbientePPE.class);

    private String dirProperties = "ini/";

    private String fileNameProperties = "PPEEngine.ini";

    private String fileNamePropertiesLog = "PPEEngineLog.ini";

    /**
     * Defaults to false, so init also sets up the risk engine unless this is set to true before
     * init.
     */
    private boolean excludeREini = false;

    public Class<? extends PromVariablesI> getDefaultPromVariables() {
        return PPEVariablesI.class;
    }

    public String getDirProperties() {
        return dirProperties;
    }

    public void setDirProperties(String dirProperties) {
        this.dirProperties = dirProperties;
    }

    public String getFileNameProperties() {
        return fileNameProperties;
    }

    public void setFileNameProperties(String fileNameProperties) {
        this.fileNameProperties = fileNameProperties;
    }

    public String getFileNamePropertiesLog() {
        return fileNamePropertiesLog;
    }

    public void setFileNamePropertiesLog(String fileNamePropertiesLog) {
        this.fileNamePropertiesLog = fileNamePropertiesLog;
    }

    /**
     * Istanza degli oggetti necessari alle librerie
     * 
     */
    public void init() throws Exception {

        //se excludeREini è impostato evito di inizializzare il RE
        if(!excludeREini)
            GestoreInizializzazione.init();
        
        // Runs before initParametriPPE, so the configuration is already loaded when GestorePPE is
        // first requested.
        initPpeForLib(getDirProperties());
        initParametriPPE();
    }

    public void initParametriPPE() {
        // The returned instance is discarded; the call is made only to trigger its creation.
        GestorePPE.getInstance();
    }

    public void resetDefaultVariables() throws Exception {
        // non previsto
    }

    /**
     * Builds three paths from dirIni. The product-parameter file name comes from
     * PAAEngineVariablesI, the risk-engine ini name from PPEVariablesI, and the PPE ini from
     * getFileNameProperties, so the setter affects this path. The risk-engine path is only logged
     * here.
     */
    public void initPpeForLib(String dirIni) throws Exception {
        
        String ppConfig = dirIni
                + "/"
                + PAAEngineVariablesI.nomeParametriProdottoConfig
                        .getValue();

        final String riskIni = dirIni + "/" + PPEVariablesI.riskEngineIni.getValue();
        final String ppeIni = dirIni + "/" + getFileNameProperties();

        LOGGER.info("PARAMETRI_PRODOTTO_CONFIG = '" + ppConfig + "'");
        LOGGER.info("RISK_ENGINE_INI = '" + riskIni + "'");
        LOGGER.info("PPE_INI = '" + ppeIni + "'");

        Util.printVersioneProgetti(new String[] { "PPEMIFID" });

        // The library is configured with the directory and PPE ini before the product-parameter
        // file is loaded.
        GestoreConfigurazioni.getInstance().configureLibrary(dirIni, ppeIni);
        GestoreConfigurazioni.getInstance().loadConfigurazioni(ppConfig);

        
        // These calls come after the configuration load and discard their results; they are made
        // only for instance creation.
        GestoreAssetType.getInstance();
        GestoreMappatura.getInstance();
        GestoreProdotti.getInstance();
        GestoreAssetAllocationOttimale.getInstance();
    }

    public boolean isExcludeREini() {
        return excludeREini;
    }

    public void setExcludeREini(boolean excludeREini) {
        this.excludeREini = excludeREini;
    }
}
