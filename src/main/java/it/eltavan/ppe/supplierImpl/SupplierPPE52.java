/*
 * Handles request codes 53 and 55 itself and passes every other code to SupplierPPE9. Both
 * handlers load any preferred catalogue into the product and suitability managers. Code 53 then
 * asks the substitute-products manager to process the message, and code 55 runs
 * AlgoritmoPosizioniCritiche52. Unlike SupplierPPE3, neither handler resolves the grouping type
 * through GestoreIsr first.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche52;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class SupplierPPE52 extends SupplierPPE9 {

    /**
     * Codes 53 and 55 are handled here and never reach SupplierPPE9; a RiskEngineException is
     * rethrown unchanged.
     */
    @Override
    public void processRequest(Messaggio messaggio) throws RiskEngineException {
        try {
            RequestObject ro = messaggio.getRichiesta();
            if (ro.getCod().equals("53")) {
                processaRichiesta53(messaggio);
            }
            else if (ro.getCod().equals("55")) {
                processaRichiesta55(messaggio);
            }
            else {
                super.processRequest(messaggio);
            }
        }
        catch (RiskEngineException ree) {
            throw ree;
        }
    }


    /**
     * Only the catalogue is loaded here; the request's grouping type is left as it was received.
     */
    private void processaRichiesta53(Messaggio messaggio) throws RiskEngineException {
        Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();
        // carico catalogo preferenziale
        if (richiesta53.getCatalogoPreferenziale() != null && !richiesta53.getCatalogoPreferenziale().isEmpty()) {
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
        }
        // The whole message is handed over, so the substitute-products manager reads the request
        // from it.
        GestoreProdottiSostitutiviAbstract.getInstance().determinaProdottiSostitutivi(messaggio);
        
    }

    /**
     * The catalogue load is skipped when the catalogue is null or empty.
     */
    private void processaRichiesta55(Messaggio messaggio) throws RiskEngineException {
        Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();
        if (richiesta55.getCatalogoPreferenziale() != null && !richiesta55.getCatalogoPreferenziale().isEmpty()) {
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta55.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta55.getCatalogoPreferenziale());
        }
        // A new instance is created for each request, and it receives the whole message.
        AlgoritmoPPEI algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche52();

        algoritmoPosizioniCritiche.execute(messaggio);
    }
}
