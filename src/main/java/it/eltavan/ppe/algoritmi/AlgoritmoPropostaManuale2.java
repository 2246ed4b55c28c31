/*
 * Supplies the hooks that AlgoritmoPropostaManualeAbstract leaves to the 2 variant.
 * calcolaTMDTitoloInUscita computes a TMD with CalcolatoreTMD2 on a temporary SaldoSuitability
 * built from the entry's code and maximum amount. getListaSimulazioni returns the simulation
 * codes, five or six.
 */
package it.eltavan.ppe.algoritmi;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD2;

public class AlgoritmoPropostaManuale2 extends AlgoritmoPropostaManualeAbstract {
    
	@Override
	protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titolo) {
		
		double tmd;
		
		String codiceCompleto = titolo.getCodice(); 
		
		// The temporary balance carries only the code and the current ctvMassimo, so a ctvMassimo
		// already zeroed gives a balance of 0.
		SaldoSuitability saldoIsrTmp = new SaldoSuitability(codiceCompleto, titolo.getCtvMassimo(), 0, 0, null, null);
		CalcolatoreTMD2 calcolatoreTMD2 = new CalcolatoreTMD2();
		tmd = calcolatoreTMD2.calcolaTMD(saldoIsrTmp, richiesta54.getParametriMifid().getServizio());
		
		return tmd;
	}

    @Override
    protected List<String> getListaSimulazioni() {
        List<String> simulazioni = new ArrayList<String>();
        
        simulazioni.add("SIM_ESP_CON_2");
        simulazioni.add("SIM_RISCHIO_MKT_2");
        simulazioni.add("SIM_RISCHIO_CRT_2");
        simulazioni.add("SIM_TMD_2");
        // As in the 18 variant, this list has SIM_CONCENTRAZIONE_COMPLESSI_2 and no
        // SIM_RISCHIO_CONCENTRAZIONE entry.
        simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI_2");
        
        // SIM_ADERENZA_2 is appended last, and only while the global flag is true.
        if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
           simulazioni.add("SIM_ADERENZA_2");
        }
        
        return simulazioni;
    }  
    
}
