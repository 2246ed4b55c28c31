/*
 * Routes request codes 31, 53 and 55 and passes every other code to the inherited suitability
 * handling. Code 31 goes to the inherited processaRichiesta31. Codes 53 and 55 both resolve the
 * grouping type through GestoreIsr and load any preferred catalogue into the product and
 * suitability managers before handing off. Code 53 then asks the substitute-products manager to
 * fill the message, and code 55 runs AlgoritmoPosizioniCritiche3 on it.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche3;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

public class SupplierPPE3 extends SupplierSuitability {

    /**
     * Only RiskEngineException is caught, and it is rethrown unchanged, so any other exception
     * also reaches the caller.
     */
    @Override
    public void processRequest(Messaggio messaggio) throws RiskEngineException {
        try {
            RequestObject ro = messaggio.getRichiesta();
            if (ro.getCod().equals("31")) {
                processaRichiesta31(messaggio);
            }
            else if (ro.getCod().equals("53")) {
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
     * The grouping type is resolved before the catalogue is loaded and the algorithm runs, so the
     * algorithm reads the value already resolved.
     */
    protected void processaRichiesta55(Messaggio messaggio) throws RiskEngineException{
        Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();
        richiesta55.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(
                richiesta55.getTipologiaRaggruppamento()));
        if (richiesta55.getCatalogoPreferenziale() != null && !richiesta55.getCatalogoPreferenziale().isEmpty()) {
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta55.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta55.getCatalogoPreferenziale());
        }

        // A new algorithm object is created for each request, so no state is kept on it between
        // messages.
        AlgoritmoPPEI algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche3();

        algoritmoPosizioniCritiche.execute(messaggio);
    }

    /**
     * processa la richiesta di calcolo dei titoli sostitutivi
     * 
     * @param messaggio
     * @throws RiskEngineException
     */
    protected void processaRichiesta53(Messaggio messaggio) throws RiskEngineException {
        Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();
        // The grouping type is resolved through GestoreIsr in the same way as for request 55.
        richiesta53.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(
                richiesta53.getTipologiaRaggruppamento()));
        if (richiesta53.getCatalogoPreferenziale() != null && !richiesta53.getCatalogoPreferenziale().isEmpty()) {
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
        }
        // The substitute-products manager receives the whole message, after the catalogue has been
        // loaded.
        GestoreProdottiSostitutiviAbstract.getInstance().determinaProdottiSostitutivi(messaggio);
    }
}
