/*
 * Extends GestorePortafogliModelloAssetClass18, changing only how the stored target portfolio is
 * looked up and which diagnostics routine runs.
 */
package it.eltavan.ppe.gestori;

import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE21;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.utility.RiskEngineException;

public class GestorePortafogliModelloAssetClass21 extends GestorePortafogliModelloAssetClass18 {

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public PortafoglioTarget caricaPortafoglioTarget(String codicePtfModello, String rischio, String servizio) throws RiskEngineException {

		if (codicePtfModello == null) {
			throw new NullPointerException("codicePtfModello is null");
		}
		if (rischio == null) {
			throw new NullPointerException("rischio is null");
		}
		if (servizio == null) {
			throw new NullPointerException("servizio is null");
		}

		// The configured asset-allocation manager must be a GestoreAssetAllocationPPE21, or the
		// cast throws ClassCastException; the key passes servizio before rischio.
		GestoreAssetAllocationPPE21 gestoreAssetAllocationPPE = (GestoreAssetAllocationPPE21) GestoreAssetAllocationPPEAbstract.getInstance();
		String key = gestoreAssetAllocationPPE.createPtfTargetKey(codicePtfModello, servizio, rischio);
		PortafoglioTarget portafoglioAC = gestoreAssetAllocationPPE.getPtfTargetAC(key);
		return portafoglioAC;

	}

	@Override
	public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException {
		// Diagnostics here use the calcolaDiagnosticiCorretta routine in place of the parent's.
		GestorePPEUtils.calcolaDiagnosticiCorretta(richiesta);

	}

}
