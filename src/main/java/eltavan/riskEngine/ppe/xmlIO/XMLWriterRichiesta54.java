/*
 * Serialises a richiesta54 request into XML on an XMLOutputStream, covering picking parameters,
 * selectable titoli, MiFID parameters, the target portfolio, the selected portfolio, constraints
 * and per-titolo maximum allocable amounts. appendRichiesta casts the request to Richiesta54 and
 * calls the section writers in a fixed order, ending with the global outcome. getListaTitoliPerPtf
 * is overridden so that titoli lists built by this writer carry the original ctv wherever one is
 * recorded. Each writer's null and emptiness checks decide whether an optional section is left out
 * or written empty.
 */
package eltavan.riskEngine.ppe.xmlIO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ParametriPicking;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.SaldoSuitabilityXML;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.xmlIO.XMLOutputStream;

public class XMLWriterRichiesta54  extends XMLWriterRichiesta42 {
	
	 public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) {
		// Order: call info, picking parameters, selectable titoli, MiFID parameters, target
		// portfolio, optional migliorativaAderenza, selected portfolio, constraints, maximum
		// allocable list, esito.
		xmlOS.append("<richiesta54>");
			appendInfoChiamata((RichiestaSuitability)richiesta, xmlOS);
			
			appendParametriPicking(((Richiesta54)richiesta).getParametriPicking(),xmlOS);
            
			appendListaTitoliSelezionabili(((Richiesta54)richiesta).getListaTitoliSelezionabili(), xmlOS);
			
			appendParametriMifid(((RichiestaSuitability)richiesta).getParametriMifid(),xmlOS);
			
			appendPortafoglioTarget(((Richiesta54)richiesta).getPtfTarget(),xmlOS);
				
			// migliorativaAderenza is written only when the request flags it as present, so a
			// value that was never set is not emitted.
			if (((Richiesta54)richiesta).isMigliorativaAderenzaPresenteInRichiesta()) {
				xmlOS.append("<migliorativaAderenza>");
				xmlOS.append(((Richiesta54)richiesta).getMigliorativaAderenza());
				xmlOS.append("</migliorativaAderenza>");
			}
			
		    // The portafoglioSelezionato tags are always written. The body is added only when a
		    // selected portfolio exists and has saldi, so a null or empty portfolio both give an
		    // empty element; its titoli go through the overridden getListaTitoliPerPtf.
		    xmlOS.append("<portafoglioSelezionato>");
		    if (((Richiesta54)richiesta).getPortafoglioSelezionato() != null && !((Richiesta54)richiesta).getPortafoglioSelezionato().getSaldi().isEmpty())
		    appendListaTitoliBody(((RichiestaSuitability)richiesta), getListaTitoliPerPtf(((Richiesta54)richiesta).getPortafoglioSelezionato()), xmlOS, false);
		    xmlOS.append("</portafoglioSelezionato>");
		    appendVincoli(((Richiesta54)richiesta).getVincoli(),xmlOS);
		    appendListaTitoliMassimoAllocabile(((Richiesta54)richiesta).getResultMap(),xmlOS);
		    
			
			xmlOS.append("<esito>");

			xmlOS.append(((Richiesta54)richiesta).getEsitoGlobale());

			xmlOS.append("</esito>");
		
		xmlOS.append("</richiesta54>");
	}

	 /**
	  * The wrapper is always written, and a null or empty map leaves it empty. Entries follow the
	  * iteration order of resultMap.values(), which depends on the Map implementation passed in.
	  * The map keys are not written.
	  */
	 protected void appendListaTitoliMassimoAllocabile(Map<String,TitoloMassimoAllocabile> resultMap, XMLOutputStream xmlOS) {
			xmlOS.append("<listaTitoliMassimoAllocabile>");
			 if (resultMap != null && !resultMap.values().isEmpty())
			for (Iterator<TitoloMassimoAllocabile> iterator = resultMap.values().iterator(); iterator.hasNext();) {
				TitoloMassimoAllocabile titoloMassimoAllocabile = iterator
						.next();
				xmlOS.append("<titoloMassimoAllocabile>");
				xmlOS.append("<codice>");
				xmlOS.append(titoloMassimoAllocabile.getCodice());
				xmlOS.append("</codice>");
				 xmlOS.append("<ctvMassimo>");
					xmlOS.append(titoloMassimoAllocabile.getCtvMassimo());
				xmlOS.append("</ctvMassimo>");
			  // ctv51 is unboxed only when non-null, while ctvMassimo and
			  // titoloInVincoloCommerciale are written for every entry.
			  if (titoloMassimoAllocabile.getCtv51() != null) {	
				  xmlOS.append("<ctv51>");
					xmlOS.append(titoloMassimoAllocabile.getCtv51().doubleValue());
				xmlOS.append("</ctv51>");
			  }
				xmlOS.append("<titoloInVincoloCommerciale>");
				 xmlOS.append(titoloMassimoAllocabile.getTitoloVincoloCommerciale());
				xmlOS.append("</titoloInVincoloCommerciale>");
		      xmlOS.append("</titoloMassimoAllocabile>");
			}
			xmlOS.append("</listaTitoliMassimoAllocabile>");
		}

	/**
	 * A null or empty list writes no listaTitoliSelezionabili element at all, rather than an empty
	 * one as the other sections do.
	 */
	protected void appendListaTitoliSelezionabili(List<ListaItem> listaTitoliSelezionabili, XMLOutputStream xmlOS) {
		if (listaTitoliSelezionabili != null && !listaTitoliSelezionabili.isEmpty()) {
			
			xmlOS.append("<listaTitoliSelezionabili>");
	
				for (@SuppressWarnings("rawtypes")
				Iterator iterator = listaTitoliSelezionabili.iterator(); iterator.hasNext();) {
					ListaItem listaItem = (ListaItem)iterator.next();
	
					xmlOS.append("<item>");
	
					   if (listaItem.getAttributo() != null) {
						xmlOS.append("<attributo>");
								xmlOS.append(listaItem.getAttributo());
						xmlOS.append("</attributo>");
					   }
	
					xmlOS.append("<valore>");
							xmlOS.append(listaItem.getValore());
					xmlOS.append("</valore>");
	
					// ctv51 appears only when set; attributo above follows the same null rule,
					// while valore is always written.
					if (listaItem.getCtv51() != null) {
					   xmlOS.append("<ctv51>");
								xmlOS.append(listaItem.getCtv51().doubleValue());
					   xmlOS.append("</ctv51>");
					}
	
					xmlOS.append("</item>");
				}	
			
			xmlOS.append("</listaTitoliSelezionabili>");
		}
	}
	
	/**
	 * Builds one SaldoSuitabilityXML per saldo in saldi order, casting each one to
	 * SaldoSuitability; three constructor positions receive Double.NaN. Because this method
	 * overrides, any inherited method that calls getListaTitoliPerPtf on this writer gets this
	 * list as well.
	 */
	@Override
	protected List<SaldoSuitabilityXML> getListaTitoliPerPtf(PTF ptf) {
		List<SaldoSuitabilityXML> titoli = new ArrayList<SaldoSuitabilityXML>();
		
		for(int i=0; i <ptf.getSaldi().size();i++) {
			SaldoSuitability saldo = (SaldoSuitability)ptf.getSaldi().get(i);
			
			// se presente e diverso, si usa il ctv originale
			double ctv = saldo.getCtv();
			// Example: a saldo with ctv 950.0 and ctvOrig 1000.0 yields 1000.0, while ctvOrig null
			// or 950.0 keeps 950.0.
			if ((saldo.getCtvOrig() != null) && (saldo.getCtvOrig() != saldo.getCtv())) {
				ctv = saldo.getCtvOrig();
			}
			
			SaldoSuitabilityXML saldoXML = new SaldoSuitabilityXML(saldo.getCodiceCompleto(), ctv, Double.NaN, saldo.getQuantita(), Double.NaN, saldo.getValoreRichiesta(), Double.NaN, saldo.getIlliquido(), saldo.getDataInizio());
			
			titoli.add(saldoXML);
		}
		
		return titoli;
	}
	
    /**
     * importoInvestibile is unboxed with doubleValue, so it must be non-null; the remaining fields
     * are appended as returned after the strategy code.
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
     * min and max are always written and unita only when non-null. No tipo is written and no cast
     * to VincoloEsteso is made, so any Vincolo in the list is accepted.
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

                                                
                                    // items is written even for a constraint without items, whose
                                    // list must still be non-null because it is iterated.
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

                                                     // Only an exact -1.0 suppresses maxac; values such
                                                     // as 0.0 or 1.5 are written.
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
