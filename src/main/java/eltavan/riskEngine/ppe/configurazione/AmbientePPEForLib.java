/*
 * Sets up the PPE environment for library use with less than AmbientePPE. init never runs the risk
 * engine's initialization and never configures GestoreConfigurazioni. Its initPpeForLib only
 * builds and logs two paths before GestorePPE is requested. The dirProperties setting shapes only
 * the logged risk-engine path.
 */
package eltavan.riskEngine.ppe.configurazione;

import it.eltavan.ambiente.AmbienteApplicativoI;
import it.eltavan.ambiente.PromVariablesI;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.supplier.GestorePPE;

/**
 * 
 * <p>Title: AmbientePPEForLib</p>
 *
 */
public class AmbientePPEForLib implements
        AmbienteApplicativoI,
        Parameters {

    private static final Logger LOGGER = Logger
            .getLogger(AmbientePPEForLib.class);

    private String dirProperties = "ini/";

    private String fileNameProperties = "PPEEngine.ini";

    private String fileNamePropertiesLog = "PPEEngineLog.ini";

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

        // Calling this first adds nothing to the state GestorePPE sees, since this initPpeForLib
        // only logs.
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

    public void initPpeForLib(String dirIni) throws Exception {

        // Unlike AmbientePPE, the base directory is PAA_INI_DIR rather than dirIni, and no
        // separator is inserted, so that value must end with one for the path to be well formed.
        String ppConfig =
                PAAEngineVariablesI.PAA_INI_DIR.getValue()
                        + PAAEngineVariablesI.nomeParametriProdottoConfig
                                .getValue();

        // The path is built and logged but never used to load anything here.
        final String riskIni = dirIni + "/" + PPEVariablesI.riskEngineIni.getValue();

        LOGGER.info("PARAMETRI_PRODOTTO_CONFIG = '" + ppConfig + "'");
        LOGGER.info("RISK_ENGINE_INI = '" + riskIni + "'");
    }
}
