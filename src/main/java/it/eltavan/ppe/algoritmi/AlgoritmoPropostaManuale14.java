/*
 * Supplies the hooks that AlgoritmoPropostaManualeAbstract leaves to the 14 variant.
 * calcolaTMDTitoloInUscita computes a TMD with CalcolatoreTMD14 on a temporary SaldoSuitability
 * built from the entry's code and maximum amount. getListaSimulazioni returns the simulation codes
 * to run, in a fixed order.
 */
package it.eltavan.ppe.algoritmi;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD14;

public class AlgoritmoPropostaManuale14 extends AlgoritmoPropostaManualeAbstract {
    
	@Override
	protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titolo) {
		
		double tmd;
		String codiceCompleto = titolo.getCodice(); 
		
		// The temporary balance takes only the code and the current ctvMassimo, with zeros and
		// nulls in the other fields, so the calculator sees just that amount.
		SaldoSuitability saldoIsrTmp = new SaldoSuitability(codiceCompleto, titolo.getCtvMassimo(), 0, 0, null, null);
		CalcolatoreTMD14 calcolatoreTMD14 = new CalcolatoreTMD14();
		tmd = calcolatoreTMD14.calcolaTMD(saldoIsrTmp, richiesta54.getParametriMifid().getServizio());
		
		return tmd;
	}

    @Override
    protected List<String> getListaSimulazioni() {
        List<String> simulazioni = new ArrayList<String>();
        
        simulazioni.add("SIM_ESP_CON_14");
        simulazioni.add("SIM_RISCHIO_MKT_14");
        simulazioni.add("SIM_RISCHIO_CRT_14");
        simulazioni.add("SIM_TMD_14");
        simulazioni.add("SIM_RISCHIO_CONCENTRAZIONE_14");
        
        // booleanValue unboxes the global flag, so a null flag throws NullPointerException; when
        // true, SIM_ADERENZA_14 is appended last, giving six codes instead of five.
        if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
           simulazioni.add("SIM_ADERENZA_14");
        }
        
        return simulazioni;
    }  
}
