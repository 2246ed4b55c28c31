package it.eltavan.ppe.gestori;

import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE1;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.utility.RiskEngineException;

/**
 * Gestore dei portafogli modello in asset class.
 * Il metodo caricaPortafoglioTarget() ricava il portafoglio target dalla chiave composta da:
 * <ul>
 * <li>codice portafoglio modello</li>
 * <li>servizio</li>
 * <li>rischio</li>
 * </ul>
 */

public class GestorePortafogliModelloAssetClass1 extends GestorePortafogliModelloAssetClass18 {

    /**
     * Restituisce il portafoglio target in asset class.
     * 
     * @param codicePtfModello
     *            il codice del portafoglio modello.
     * @param rischio
     *            il rischio.
     * @param servizio
     *            il servizio.
     * @return il portafoglio target in asset class.
     * @throws RiskEngineException
     *             in caso di errori.
     */
    @Override
    public PortafoglioTarget caricaPortafoglioTarget(
                    final String codicePtfModello,
                    final String rischio, final String servizio) throws RiskEngineException {
        // Null arguments fail fast here, before any key is built.
        if (codicePtfModello == null) {
            throw new NullPointerException("codicePtfModello is null");
        }
        if (rischio == null) {
            throw new NullPointerException("rischio is null");
        }
        if (servizio == null) {
            throw new NullPointerException("servizio is null");
        }
        // Class Factory
        GestoreAssetAllocationPPE1 gestoreAssetAllocationPPE = (GestoreAssetAllocationPPE1) GestoreAssetAllocationPPEAbstract
                        .getInstance();
        String key = gestoreAssetAllocationPPE.createPtfTargetKey(
                        codicePtfModello, servizio, rischio);
        // The key is built as codice, servizio, rischio, which is not the parameter order of this
        // method.
        PortafoglioTarget portafoglioAC = gestoreAssetAllocationPPE.getPtfTargetAC(key);
        return portafoglioAC;
    }

}
