/*
 * Serialises a portfolio-partition request (richiesta52) into XML on an XMLOutputStream, reusing
 * the element writers inherited from XMLWriterSuitability for call info, MiFID parameters and
 * titoli lists. appendRichiesta writes the elements in a fixed order and hands each project and
 * each partitioned portfolio to the private helpers. The request is cast to both
 * RichiestaSuitability and Richiesta52, so it must be a Richiesta52 or the casts fail. A system
 * property can replace the partitioned-portfolio section with a fixed literal block.
 */
package eltavan.riskEngine.ppe.xmlIO;

import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.model.InfoProgetto;
import eltavan.riskEngine.ppe.model.Richiesta52;
import eltavan.riskEngine.ppe.model.StrumentoAssegnato;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.xmlIO.SaldoSuitabilityXML;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLWriterSuitability;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.xmlIO.XMLOutputStream;

public class XMLWriterRichiesta52 extends XMLWriterSuitability{
	public XMLWriterRichiesta52() {
	}
	
	/*
	 * Richiesta di partizione del portafoglio.
	 * */
	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) {
		// Element order is fixed: call info, MiFID parameters, the request's own portfolio, one
		// infoProgetto per project, the partitioned portfolios, then esito.
		xmlOS.append("<richiesta52>");

			appendInfoChiamata((RichiestaSuitability)richiesta, xmlOS);

			appendParametriMifid(((RichiestaSuitability)richiesta).getParametriMifid(),xmlOS);

			xmlOS.append("<portafoglio>");

				PTF ptf = ((RichiestaSuitability)richiesta).getPtf();
				
				// The request's own portfolio is converted by getListaTitoliPerPtf and its titoli
				// are written between the portafoglio tags opened and closed by this method.
				appendListaTitoliBody((RichiestaSuitability)richiesta, getListaTitoliPerPtf(ptf), xmlOS, true);

			xmlOS.append("</portafoglio>");

			// Projects are written in the order of getInfoProgetti, which must be non-null because
			// it is iterated directly; an empty list writes no infoProgetto element.
			for (@SuppressWarnings("rawtypes")
			Iterator iterator = ((Richiesta52)richiesta).getInfoProgetti().iterator(); iterator.hasNext();) {
				InfoProgetto infoProgetto = (InfoProgetto)iterator.next();

				appendInfoProgetto(infoProgetto, xmlOS);
			}
			
			// Debug mode is on when the property exists and is not exactly "false"; any other
			// value, such as "true" or "FALSE", turns it on, because equals is case-sensitive.
			boolean debugRichieste = (System.getProperty("debugRichieste") != null && !System.getProperty("debugRichieste").equals("false"));
			if (debugRichieste) {
				// Fixed block of three ptfPartizionato entries in which each ctv equals the sum of
				// its titoli, e.g. 6000 + 2000 + 2000 = 10000 for the first and 2000 + 10000 +
				// 3000 = 15000 for the second.
				String ptfDummy = "<listaPtfPartizionati>" + 
					                  "<ptfPartizionato>" + 
					                      "<ctv>10000.0</ctv>" + 
				  	                      "<listaTitoli>" + 
				                              "<titolo>" +
					                              "<codice>IT0001036414</codice>" + 
				                                  "<ctv>6000.0</ctv>" +
				                              "</titolo>" + 
				  	                          "<titolo>" +
					                              "<codice>IT0003242424</codice>" + 
				                                  "<ctv>2000.0</ctv>" +
				                              "</titolo>" + 
				                              "<titolo>" +
					                              "<codice>IT0003724082</codice>" + 
				                                  "<ctv>2000.0</ctv>" +
				                              "</titolo>" +
  	                                      "</listaTitoli>" +
	                                  "</ptfPartizionato>" + 
  	                                  "<ptfPartizionato>" + 
                                          "<ctv>15000.0</ctv>" + 
  	                                      "<listaTitoli>" + 
                                              "<titolo>" +
                                                  "<codice>IT0001036414</codice>" + 
                                                  "<ctv>2000.0</ctv>" +
                                              "</titolo>" + 
                                              "<titolo>" +
                                                   "<codice>IT0003242424</codice>" + 
                                                   "<ctv>10000.0</ctv>" +
                                               "</titolo>" + 
                                               "<titolo>" +
                                                   "<codice>IT0003724082</codice>" + 
                                                   "<ctv>3000.0</ctv>" +
                                               "</titolo>" +
                                           "</listaTitoli>" +
                                      "</ptfPartizionato>" + 
           	                          "<ptfPartizionato>" + 
                                          "<ctv>20000.0</ctv>" + 
		                                  "<listaTitoli>" + 
		                                      "<titolo>" +
		                                          "<codice>IT0001036414</codice>" + 
		                                          "<ctv>2000.0</ctv>" +
		                                      "</titolo>" + 
		                                      "<titolo>" +
		                                          "<codice>IT0003242424</codice>" + 
		                                          "<ctv>3000.0</ctv>" +
		                                      "</titolo>" + 
		                                      "<titolo>" +
		                                          "<codice>IT0003724082</codice>" + 
		                                          "<ctv>15000.0</ctv>" +
		                                      "</titolo>" +
		                                 "</listaTitoli>" +
		                             "</ptfPartizionato>" + 	                                  
	                             "</listaPtfPartizionati>";
				
				xmlOS.append(ptfDummy);
			} else {
				// Normal path: the request's own partitions are written, subject to the count rule
				// in appendListaPortafogliPartizionati.
				appendListaPortafogliPartizionati((RichiestaSuitability)richiesta, ((Richiesta52)richiesta).getPtfPartizionati(), xmlOS);
			}

			xmlOS.append("<esito>");

				// esito holds getEsitoRipartizione as returned and always comes after the
				// partition section.
				xmlOS.append(((Richiesta52)richiesta).getEsitoRipartizione());

			xmlOS.append("</esito>");

		xmlOS.append("</richiesta52>");
	}

	/**
	 * Outside the 1-to-3 range no listaPtfPartizionati element appears, not even an empty one;
	 * e.g. a list of 4 fails the upper bound and the whole section is dropped. The list must be
	 * non-null because size() is called on it.
	 */
	private void appendListaPortafogliPartizionati(RichiestaSuitability richiesta, List<PTF> ptfPartizionati, XMLOutputStream xmlOS) {
		// la lista viene scritta solo con un numero di portafogli partizionati tra 1 e 3
		if (ptfPartizionati.size() >= 1 && ptfPartizionati.size() <= 3) {
			xmlOS.append("<listaPtfPartizionati>");
			
				for (@SuppressWarnings("rawtypes")
				Iterator iterator = ptfPartizionati.iterator(); iterator.hasNext();) {
				    PTF ptfPartizionato = (PTF)iterator.next();
						
				    appendPtfPartizionato(richiesta, ptfPartizionato, xmlOS);
				}
				
			xmlOS.append("</listaPtfPartizionati>");
		}
	}

	/**
	 * Each partition's ctv is recomputed from its saldi by GestorePortafogliSE.calcolaCtvTotale,
	 * and its titoli follow through the inherited appendListaTitoli.
	 */
	private void appendPtfPartizionato(RichiestaSuitability richiesta, PTF ptf, XMLOutputStream xmlOS) {
		xmlOS.append("<ptfPartizionato>");
		
			double ctv = GestorePortafogliSE.calcolaCtvTotale(ptf.getSaldi());
			xmlOS.append("<ctv>");
				xmlOS.append(ctv);
			xmlOS.append("</ctv>");
			
			appendListaTitoli(richiesta, getListaTitoliPerPtf(ptf), xmlOS, true);

		xmlOS.append("</ptfPartizionato>");
	}

	/**
	 * hpPrevalente, capitale and priorita are unboxed with intValue or doubleValue, so they must
	 * be non-null; rischio and finalita are appended as returned.
	 */
	private void appendInfoProgetto(InfoProgetto infoProgetto, XMLOutputStream xmlOS) {
		xmlOS.append("<infoProgetto>");

			xmlOS.append("<rischio>");
				xmlOS.append(infoProgetto.getRischio());
			xmlOS.append("</rischio>");

			xmlOS.append("<hpPrevalente>");
				xmlOS.append(infoProgetto.getHpPrevalente().intValue());
			xmlOS.append("</hpPrevalente>");

			xmlOS.append("<capitale>");
				xmlOS.append(infoProgetto.getCapitale().doubleValue());
			xmlOS.append("</capitale>");

			xmlOS.append("<finalita>");
				xmlOS.append(infoProgetto.getFinalita());
			xmlOS.append("</finalita>");

			xmlOS.append("<priorita>");
				xmlOS.append(infoProgetto.getPriorita().doubleValue());
			xmlOS.append("</priorita>");

			// All assigned instruments share one strumentoAssegnato element holding consecutive
			// codice/ctv pairs. A null list omits the element and an empty list writes it empty. A
			// null ctv drops only that ctv, leaving its codice standing alone.
			if (infoProgetto.getStrumentiAssegnati() != null) {
				xmlOS.append("<strumentoAssegnato>");

					for (@SuppressWarnings("rawtypes")
					Iterator iterator = infoProgetto.getStrumentiAssegnati().iterator(); iterator.hasNext();) {
						StrumentoAssegnato strumento = (StrumentoAssegnato)iterator.next();

						xmlOS.append("<codice>");
							xmlOS.append(strumento.getCodice());
						xmlOS.append("</codice>");
						
						if (strumento.getCtv() != null) {
							xmlOS.append("<ctv>");
								xmlOS.append(strumento.getCtv().doubleValue());
							xmlOS.append("</ctv>");
						}
					}
				xmlOS.append("</strumentoAssegnato>");
			}

		xmlOS.append("</infoProgetto>");
	}
	
	/**
	 * Each titolo gets its own element, and everything inside it comes from the inherited
	 * appendAttributiTitolo.
	 */
	protected void appendTitolo(RichiestaSuitability richiesta, SaldoSuitabilityXML titolo, XMLOutputStream xmlOS) {
		xmlOS.append("<titolo>");
		
	    	appendAttributiTitolo(richiesta, titolo, xmlOS);
		
		xmlOS.append("</titolo>");
	}
	
}
