package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

public class ClientePPEUtils {
	
	/**
	 * Restituisce la soglia di rischio mercato per il cliente della richiesta
	 */
	public static double getSogliaRMPerCliente(Richiesta51 richiesta51){		
		
		// For this client the rischio field is parsed as the market threshold itself and capped at
		// 100. A non-numeric value throws NumberFormatException.
		if(Util.isCliente4()) {
			//Return il valore fisso di soglia di rischio mercato
			return Math.min(100, new Double(richiesta51.getParametriMifid().getRischio()).doubleValue());
		}
		else {
			String codiceProfilo = richiesta51.getParametriMifid().getRischio();
			double rischioMercato = 0.0;
			ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(codiceProfilo);
			double hpPrevalente = richiesta51.getParametriMifid().getHpPrevalente();
			//Calcolo il bucket da usare per il calcolo risk mercato in base all'hp prevalente
			BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
			// Stays 0.0 when either the profile code or the holding-period bucket is unknown for
			// the bank.
			if (profiloTolleranza != null && bucket != null) {
				rischioMercato = profiloTolleranza.getSogliaVarPerHP(bucket);
			}
			// For this client the overall VaR threshold replaces the per-bucket one whenever the
			// profile exists, even when no bucket was found.
			if (Util.isCliente1() && profiloTolleranza != null) {
				rischioMercato = profiloTolleranza.getSogliaVar();
			}
			return rischioMercato;
		}
	}	

	
	/**
	 * Restituisce la soglia di liquidita' per il cliente della richiesta
	 */
	public static double getSogliaLiqPerCliente(Richiesta51 richiesta51){	
		
		String codiceProfilo = richiesta51.getParametriMifid().getRischio();
		
		// For this client rischio holds a number, not a profile code (see getSogliaRMPerCliente),
		// so profile "1" is looked up instead.
		if(Util.isCliente4()) {
			//Assegno un rischio fisso
			codiceProfilo="1";
		}
		
		//Recupero il valore effettivo
		ProfiloTolleranzaI profiloTolleranzaEffettivo = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(codiceProfilo);
		double sogliaLiq = 0.0;
		if (profiloTolleranzaEffettivo != null) {
			sogliaLiq= profiloTolleranzaEffettivo.getSogliaLiqCopertura();
		}
		
		return sogliaLiq;
	}
	
	/**
	 * Restituisce la soglia di rischio credito per il cliente della richiesta
	 */
	public static double getSogliaRCPerCliente(Richiesta51 richiesta51) {
		
		// Checked before isCliente4, so this client always gets 0.0 even if both flags are set.
		if (Util.isCliente6()) {
			return 0.0;
		}
		else {
			if(Util.isCliente4()) {
				//return il valore fisso di soglia di rischio credito
				return Math.min(100, new Double(richiesta51.getParametriMifid().getRischioCredito()).doubleValue());
			}
			
			else{
				String codiceProfilo = richiesta51.getParametriMifid().getRischio();
				double sogliaRC = 0.0;
				ProfiloTolleranzaI profiloTolleranzaEffettivo = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(codiceProfilo);
				// ritorno la soglia di RC
				if (profiloTolleranzaEffettivo != null) {
					sogliaRC = profiloTolleranzaEffettivo.getSogliaRC();
				}
				return sogliaRC;
			}
				
		}
	}

	public static double getExpectedLoss(SaldoIsr saldoPtf) {
		return saldoPtf.getMisureIsrSaldo().getEl1y_perc();
	}

	/**
	 * These two clients get the unexpected-loss percentage; all others get expected loss.
	 */
	public static double getExpectedLossPerCliente(SaldoIsr saldoPtf) {
		if (Util.isCliente4() || Util.isCliente3())
			return saldoPtf.getMisureIsrSaldo().getUl1y_perc();
		else
			return saldoPtf.getMisureIsrSaldo().getEl1y_perc();			
	}

}
