/*
 * Supplies the hooks that AlgoritmoPropostaManualeAbstract leaves to the 16 variant.
 * checkFinaleSuitability walks the allocable entries, calls calcolaTMDTitoloInUscita to store each
 * entry's TMD, then runs the per-portfolio suitability test and zeroes ctvMassimo on failure, so
 * the TMD is always set before any zeroing. Here the TMD comes from the balance held by the shared
 * GestoreTitoli16 instance rather than from a temporary one. getListaSimulazioni returns six or
 * seven codes.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD16;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPropostaManuale16 extends AlgoritmoPropostaManualeAbstract {
    
	@Override
	protected void checkFinaleSuitability(Richiesta54 richiesta54, Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) throws RiskEngineException {
		
		
		// Entries are changed in place in the caller's map; an entry whose code has no
		// InfoTitoloSelezionabile in the request is skipped and keeps both its TMD and its
		// ctvMassimo.
		for ( TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values() ) {
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titoloMassimoAllocabile.getCodice());
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			
			final boolean checkControlloSuitabilityTest;
			final String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			final String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			final String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			// The amount is read before the TMD is stored, and this is the value the suitability
			// test checks.
			final double ctvMassimoArrotondato = titoloMassimoAllocabile.getCtvMassimo();

			titoloMassimoAllocabile.setTmd(calcolaTMDTitoloInUscita(richiesta54, titoloMassimoAllocabile));
	
			try {
				checkControlloSuitabilityTest = infoTitoloSelezionabile.
												checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(primoCodice, secondoCodice, codiceCompleto, ctvMassimoArrotondato);
				// A failed test sets ctvMassimo to 0 but leaves the TMD already stored on the
				// entry.
				if (!checkControlloSuitabilityTest) {
					titoloMassimoAllocabile.setCtvMassimo(0);
				}
				
			}
			catch (CloneNotSupportedException e) {
				LOGGER.error(e,e);
			}
		}
	}
	
	@Override
	protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titolo) {
		
		double tmd;
		String codiceCompleto = titolo.getCodice(); 
		
		
		// The balance is looked up by code in the shared instance, which must be a GestoreTitoli16
		// or the cast throws ClassCastException; the TMD is therefore computed from that stored
		// balance, not from titolo's ctvMassimo.
		final SaldoSuitability saldoIsrTmp = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getSaldo(codiceCompleto);
				
		CalcolatoreTMD16 calcolatoreTMD16 = new CalcolatoreTMD16();
		tmd = calcolatoreTMD16.calcolaTMD(saldoIsrTmp, richiesta54.getParametriMifid().getServizio());
		
		return tmd;
	}

    @Override
    protected List<String> getListaSimulazioni() {
        List<String> simulazioni = new ArrayList<String>();
        
        simulazioni.add("SIM_ESP_CON_16");
        simulazioni.add("SIM_RISCHIO_MKT_16");
        simulazioni.add("SIM_RISCHIO_CRT_16");
        simulazioni.add("SIM_TMD_16");
        simulazioni.add("SIM_RISCHIO_CONCENTRAZIONE_16");
        // This variant runs both SIM_RISCHIO_CONCENTRAZIONE_16 and
        // SIM_CONCENTRAZIONE_COMPLESSI_16.
        simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI_16");
        
        // SIM_ADERENZA_16 is appended last, and only while the global flag is true.
        if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
           simulazioni.add("SIM_ADERENZA_16");
        }
        
        return simulazioni;
    }  
    
}
