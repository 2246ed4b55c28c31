/*
 * Parses a richiesta60 request through SAX callbacks, building a Richiesta60 in the inherited
 * suitability fields and collecting its strategia entries; every element it does not handle on
 * close is passed to the inherited reader.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLReaderSuitability;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta60 extends XMLReaderSuitability {
	/**
	 * Strategy being filled between a strategia start and its end, replaced at each new strategia
	 * start; the field setters in endElement rely on that start having come first, since the field
	 * is null until then.
	 */
	StrategiaRichiesta60 strategiaCorrente = null;
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("richiesta60".equals(localName)) {
			isRichiestaVar = true;
			// Both inherited fields point to this one object, so the later casts of
			// richiestaSuitability back to Richiesta60 succeed.
			richiesta = new Richiesta60();
			richiestaSuitability = (RichiestaSuitability) richiesta;
		} else if ("strategia".equals(localName))
			strategiaCorrente = new StrategiaRichiesta60();
		// Runs for every element, including the two handled above, so the inherited reader still
		// sees each start.
		super.startElement(uri, localName, qName, attributes);
	}

	public void endElement(String uri, String localName, String qName,
			XMLValore valore) throws SAXException {
		// On close of strategia the finished object is appended; its code, description and
		// priority were set earlier as their own closing tags arrived. Names handled here are not
		// forwarded to super.
		if("strategia".equals(localName))
			((Richiesta60)richiestaSuitability).getStrategie().add(strategiaCorrente);
		else if("codiceStrategia".equals(localName))
			strategiaCorrente.setCodice(valore.getString());
		else if("descrizioneStrategia".equals(localName))
			strategiaCorrente.setDescrizione(valore.getString());
		else if("priorita".equals(localName))
			strategiaCorrente.setPriorita(valore.getInt());
		else if("servizio".equals(localName))
			((Richiesta60)richiestaSuitability).setServizio(valore.getString());
		else if ("bancaRete".equals(localName))
			((Richiesta60)richiestaSuitability).setBancaRete(valore.getString());
		else
			super.endElement(uri, localName, qName, valore);		
	}	



}
