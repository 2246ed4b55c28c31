/*
 * Writes a Richiesta60 request as one richiesta60 XML element: call info through the inherited
 * suitability writer, then servizio and bancaRete, then one strategia element per strategy. When
 * the debugRichieste system property is set to anything but "false", three fixed strategia
 * elements replace the request's own strategies. Within each strategy, the family and product
 * fields are written only when they are non-null.
 */
package eltavan.riskEngine.ppe.xmlIO;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLWriterSuitability;
import eltavan.riskEngine.xmlIO.XMLOutputStream;

public class XMLWriterRichiesta60 extends XMLWriterSuitability {
	/**
	 * The argument is cast to both RichiestaSuitability and Richiesta60, so any other
	 * RequestObject throws ClassCastException after the opening tag has already been appended.
	 */
	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS){
		xmlOS.append("<richiesta60>");
		appendInfoChiamata((RichiestaSuitability)richiesta, xmlOS);
		xmlOS.append("<servizio>"); xmlOS.append(((Richiesta60)richiesta).getServizio()); xmlOS.append("</servizio>");
		xmlOS.append("<bancaRete>"); xmlOS.append(((Richiesta60)richiesta).getBancaRete()); xmlOS.append("</bancaRete>");
		// Debug is on for any set value other than exactly "false": for example "true", "" or
		// "FALSE" turn it on, while an unset property or "false" leave it off.
		boolean debugRichieste = System.getProperty("debugRichieste")!=null && !("false".equals(System.getProperty("debugRichieste")));
		if(debugRichieste) {
			xmlOS.append("<strategia>" +
					"<codiceStrategia>TOPAFFBASE</codiceStrategia>" +
					"<descrizioneStrategia>Strategia base per il segmento top affluent</descrizioneStrategia>" +
					"<priorita>1</priorita>" +
					"</strategia>" +
					"<strategia>" +
					"<codiceStrategia>TOPAFFGESTITO</codiceStrategia>" +
					"<descrizioneStrategia>Strategia che prevede il collocamento di soli prodotti di risparimo gestito per il segmento top affluent</descrizioneStrategia>" +
					"<priorita>3</priorita>" +
					"</strategia>" + 
					"<strategia>" +
					"<codiceStrategia>TOPAFFASSICURATIVO</codiceStrategia>" +
					"<descrizioneStrategia>Strategia che prevede il collocamento di soli prodotti di risparimo assicurativo per il segmento top affluent</descrizioneStrategia>" +
					"<priorita>2</priorita>" +
					"</strategia>");
		} else {
			// Strategies are appended in the list's iteration order, and priorita values are
			// copied as they are rather than used for sorting.
			for (StrategiaRichiesta60 s : ((Richiesta60)richiesta).getStrategie()) {
				appendStrategia(s, xmlOS);
			}
		}
		xmlOS.append("</richiesta60>");
	}
	
	private void appendStrategia(StrategiaRichiesta60 s, XMLOutputStream xmlOS) {
		xmlOS.append("<strategia>");
			xmlOS.append("<codiceStrategia>"); xmlOS.append(s.getCodice()); xmlOS.append("</codiceStrategia>");
			xmlOS.append("<descrizioneStrategia>");xmlOS.append(s.getDescrizione()); xmlOS.append("</descrizioneStrategia>");
			xmlOS.append("<priorita>"); xmlOS.append(s.getPriorita()); xmlOS.append("</priorita>");
			// Family extras (filled for cliente6), in the form of the famigliaStrategie of the parametri PPE.
			if (s.getSegmento() != null) {
				xmlOS.append("<segmentoFamiglia>"); xmlOS.append(s.getSegmento()); xmlOS.append("</segmentoFamiglia>");
			}
			if (s.getStrategiaDedicataProdotto() != null) {
				xmlOS.append("<strategiaDedicataProdotto>"); xmlOS.append(s.getStrategiaDedicataProdotto()); xmlOS.append("</strategiaDedicataProdotto>");
			}
			// ramoPolizza, etaMassima and codiceCompagnia are nested under codiceProdotto, so a
			// strategy without a product code omits all three even when they are set. etaMassima
			// is always written once a product code exists.
			if (s.getCodiceProdotto() != null) {
				xmlOS.append("<codiceProdotto>"); xmlOS.append(s.getCodiceProdotto()); xmlOS.append("</codiceProdotto>");
				if (s.getRamoPolizza() != null) {
					xmlOS.append("<ramoPolizza>"); xmlOS.append(s.getRamoPolizza()); xmlOS.append("</ramoPolizza>");
				}
				xmlOS.append("<etaMassima>"); xmlOS.append(s.getEtaMassima()); xmlOS.append("</etaMassima>");
				if (s.getCodiceCompagnia() != null) {
					xmlOS.append("<codiceCompagnia>"); xmlOS.append(s.getCodiceCompagnia()); xmlOS.append("</codiceCompagnia>");
				}
			}
		xmlOS.append("</strategia>");
		
	}
}
