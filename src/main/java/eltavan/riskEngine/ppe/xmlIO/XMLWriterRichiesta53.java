/*
 * Serialises a richiesta53 request, which carries picking parameters, substitute lists and
 * constraints, into XML on an XMLOutputStream, building on XMLWriterRichiesta42 and its inherited
 * writers such as appendInfoChiamata, appendParametriMifid and appendCodiceStrategia.
 * appendRichiesta casts the request to Richiesta53 and calls the protected section writers in a
 * fixed order, closing with the global outcome. Optional numeric fields use -1 to mark absence and
 * are then left out, while optional objects are left out when null.
 */
package eltavan.riskEngine.ppe.xmlIO;

import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriPicking;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloPickingSostitutivi;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.xmlIO.XMLOutputStream;

public class XMLWriterRichiesta53 extends XMLWriterRichiesta42 {

	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) {
		// Order: call info, picking parameters, MiFID parameters, in-essere substitutes, picking
		// substitutes, constraints, esito from getEsitoGlobale; the request must be a Richiesta53
		// or the casts fail.
		xmlOS.append("<richiesta53>");

			appendInfoChiamata((RichiestaSuitability)richiesta, xmlOS);

			appendParametriPicking(((Richiesta53)richiesta).getParametriPicking(),xmlOS);

			appendParametriMifid(((RichiestaSuitability)richiesta).getParametriMifid(),xmlOS);

			appendPortafoglioInEssereSostitutivi(((Richiesta53)richiesta).getPortafoglioInEssereSostitutivi(),xmlOS);
			
			appendPortafoglioPickingSostitutivi(((Richiesta53)richiesta).getPortafoglioPickingSostitutivi(),xmlOS);

			appendVincoli(((Richiesta53)richiesta).getVincoli(), xmlOS);

			xmlOS.append("<esito>");

				xmlOS.append(((Richiesta53)richiesta).getEsitoGlobale());

		    xmlOS.append("</esito>");
				
		xmlOS.append("</richiesta53>");
	}

	/**
	 * The list is iterated directly, so it must be non-null; an empty list writes an empty
	 * portafoglioInEssereSostitutivi element. codice, ctv and ctvDelta are written for every
	 * entry.
	 */
	protected void appendPortafoglioInEssereSostitutivi(List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi, XMLOutputStream xmlOS) {
		xmlOS.append("<portafoglioInEssereSostitutivi>");

			for (@SuppressWarnings("rawtypes")
			Iterator iterator = listaTitoliInEssereSostitutivi.iterator(); iterator.hasNext();) {
				TitoloInEssereSostitutivi titoloInEssereSostitutivi = (TitoloInEssereSostitutivi)iterator.next();

				xmlOS.append("<titoloInEssereSostitutivi>");

					xmlOS.append("<codice>");
						xmlOS.append(titoloInEssereSostitutivi.getCodice());
					xmlOS.append("</codice>");

					xmlOS.append("<ctv>");
						xmlOS.append(titoloInEssereSostitutivi.getCtv());
					xmlOS.append("</ctv>");

					xmlOS.append("<ctvDelta>");
						xmlOS.append(titoloInEssereSostitutivi.getCtvDelta());
					xmlOS.append("</ctvDelta>");

					// -1 means no substitute: a value of 3 writes <sostitutivo>3</sostitutivo>,
					// while -1 writes nothing. vincoloMacroraggruppamento below follows the same
					// rule.
					if (titoloInEssereSostitutivi.getSostitutivo() != -1) {
						xmlOS.append("<sostitutivo>");
							xmlOS.append(titoloInEssereSostitutivi.getSostitutivo());
						xmlOS.append("</sostitutivo>");    
					}
					
					if (titoloInEssereSostitutivi.getVincoloMacroraggruppamento() != -1) {
						xmlOS.append("<vincoloMacroraggruppamento>");
							xmlOS.append(titoloInEssereSostitutivi.getVincoloMacroraggruppamento());
						xmlOS.append("</vincoloMacroraggruppamento>");
					}

				xmlOS.append("</titoloInEssereSostitutivi>");
			}
		xmlOS.append("</portafoglioInEssereSostitutivi>");
	}
	
	/**
	 * A null list is accepted here and yields an empty portafoglioPickingSostitutivi element,
	 * unlike the in-essere list above.
	 */
	protected void appendPortafoglioPickingSostitutivi(List<TitoloPickingSostitutivi> listaTitoliPickingSostitutivi, XMLOutputStream xmlOS) {
		xmlOS.append("<portafoglioPickingSostitutivi>");
		
			if (listaTitoliPickingSostitutivi != null) {
				for (@SuppressWarnings("rawtypes")
				Iterator iterator = listaTitoliPickingSostitutivi.iterator(); iterator.hasNext();) {
					TitoloPickingSostitutivi titoloPickingSostitutivi = (TitoloPickingSostitutivi)iterator.next();

					xmlOS.append("<titoloPickingSostitutivi>");

						xmlOS.append("<codice>");
							xmlOS.append(titoloPickingSostitutivi.getCodice());
						xmlOS.append("</codice>");

						// titoliSostitutivi is written for every entry and left empty when its
						// list is null or empty, so each titoloPickingSostitutivi has the same
						// children.
						xmlOS.append("<titoliSostitutivi>");
							if ((titoloPickingSostitutivi.getTitoliSostitutivi() != null) && !titoloPickingSostitutivi.getTitoliSostitutivi().isEmpty()) {
								List<String> listaTitoliSostitutivi = titoloPickingSostitutivi.getTitoliSostitutivi();

								for (@SuppressWarnings("rawtypes")
								Iterator iterator1 = listaTitoliSostitutivi.iterator(); iterator1.hasNext();) {
									String titoloSostitutivo = (String)iterator1.next();

									xmlOS.append("<titoloSostitutivo>");

										xmlOS.append(titoloSostitutivo);

									xmlOS.append("</titoloSostitutivo>");    
								}
							}
						xmlOS.append("</titoliSostitutivi>");

					xmlOS.append("</titoloPickingSostitutivi>");
				}
			}
	    	
		xmlOS.append("</portafoglioPickingSostitutivi>");
	}

	/**
	 * importoInvestibile is unboxed with doubleValue, so it must be non-null. bancaRete, data and
	 * classeRicchezza are appended as returned, after the strategy code.
	 */
	protected void appendParametriPicking(ParametriPicking parametriPicking, XMLOutputStream xmlOS) {
		xmlOS.append("<parametriPicking>");

			appendCodiceStrategia(parametriPicking.getCodiceStrategia(), xmlOS);
			
			xmlOS.append("<bancaRete>");
				xmlOS.append(parametriPicking.getBancaRete());
			xmlOS.append("</bancaRete>");
			
			xmlOS.append("<data>");
				xmlOS.append(parametriPicking.getData());
			xmlOS.append("</data>");
			
			xmlOS.append("<classeRicchezza>");
				xmlOS.append(parametriPicking.getClasseRicchezza());
			xmlOS.append("</classeRicchezza>");
			
			xmlOS.append("<importoInvestibile>");
				xmlOS.append(parametriPicking.getImportoInvestibile().doubleValue());
			xmlOS.append("</importoInvestibile>");
			
		xmlOS.append("</parametriPicking>");
	}

	
	/**
	 * Every Vincolo is cast to VincoloEsteso to read tipo, so each element of the list must be a
	 * VincoloEsteso. min and max are always written, while unita and tipo are written only when
	 * non-null.
	 */
	protected void appendVincoli(List<Vincolo> vincoli, XMLOutputStream xmlOS) {
		xmlOS.append("<vincoli>");
		
			for (@SuppressWarnings("rawtypes")
			Iterator iterator = vincoli.iterator(); iterator.hasNext();) {
				Vincolo vincolo = (Vincolo)iterator.next();

				xmlOS.append("<vincolo>");
					xmlOS.append("<min>");
							xmlOS.append(vincolo.getMin());
					xmlOS.append("</min>");
	
					xmlOS.append("<max>");
							xmlOS.append(vincolo.getMax());
					xmlOS.append("</max>");

 				   if (vincolo.getUnita() != null) {
 					xmlOS.append("<unita>");
 							xmlOS.append(vincolo.getUnita());
 					xmlOS.append("</unita>");
 				   }

	                if (((VincoloEsteso)vincolo).getTipo() != null) {
		                xmlOS.append("<tipo>");
		                        xmlOS.append(((VincoloEsteso)vincolo).getTipo());
		                xmlOS.append("</tipo>");
	                }
	                
					// items is written even for a constraint with no items; getItems must still be
					// non-null because it is iterated.
					xmlOS.append("<items>");
								
						for (@SuppressWarnings("rawtypes")
						Iterator iterator1 = vincolo.getItems().iterator(); iterator1.hasNext();) {
							ItemVincolo item = (ItemVincolo)iterator1.next();
							
							xmlOS.append("<item>");
		    				   if (item.getAttributo() != null) {
		    					xmlOS.append("<attributo>");
		    							xmlOS.append(item.getAttributo());
		    					xmlOS.append("</attributo>");
		    				   }

		 					xmlOS.append("<valore>");
		 							xmlOS.append(item.getValore());
		 					xmlOS.append("</valore>");

		    				   // maxac is compared exactly with -1.0: 0.25 is written, -1.0 is
		    				   // skipped, and any other negative value is still written.
		    				   if (item.getMaxac() != -1.) {
			    				   xmlOS.append("<maxac>");
			    				   xmlOS.append(item.getMaxac());
			    				   xmlOS.append("</maxac>");
		    				   }
							xmlOS.append("</item>");
						}
					xmlOS.append("</items>");
				xmlOS.append("</vincolo>");	
			}

			xmlOS.append("</vincoli>");
	}

}
