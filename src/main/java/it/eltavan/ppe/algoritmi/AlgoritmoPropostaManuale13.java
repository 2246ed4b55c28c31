/*
 * Family-13 manual proposal variant: it supplies the exit TMD of a title, computed by
 * CalcolatoreTMD13 on a temporary saldo valued at the title's maximum ctv, and the list of
 * family-13 simulations, which gains SIM_ADERENZA_13 when
 * PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA is true.
 */
package it.eltavan.ppe.algoritmi;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD13;

public class AlgoritmoPropostaManuale13 extends AlgoritmoPropostaManualeAbstract
{
    /**
     * The temporary saldo carries only the code and ctvMassimo, so the TMD is computed on the
     * maximum allocable amount; the service comes from the request's current profile.
     */
    @Override
    protected double calcolaTMDTitoloInUscita (Richiesta54 richiesta54, TitoloMassimoAllocabile titolo)
    {
        String codiceCompleto = titolo.getCodice();
        SaldoSuitability saldoIsrTmp = new SaldoSuitability(codiceCompleto, titolo
        .getCtvMassimo(), 0.0d, 0, null, null);
        return new CalcolatoreTMD13().calcolaTMD(saldoIsrTmp, richiesta54.getParametriMifid()
        .getServizio());
    }
    
    @Override
    protected List<String> getListaSimulazioni()
    {
        List<String> simulazioni = new ArrayList<String>();
        simulazioni.add("SIM_ESP_CON_13");
        simulazioni.add("SIM_RISCHIO_MKT_13");
        simulazioni.add("SIM_RISCHIO_CRT_13");
        simulazioni.add("SIM_TMD_13");
        simulazioni.add("SIM_RISCHIO_CONCENTRAZIONE_13");
        simulazioni.add("SIM_RISCHIO_LIQUIDITA_13");
        simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI_13");
        // The flag is read on every call, so the list has either seven or eight entries.
        if(PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
            simulazioni.add("SIM_ADERENZA_13");
        return simulazioni;
    }
}
