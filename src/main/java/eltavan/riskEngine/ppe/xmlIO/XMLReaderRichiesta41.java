/*
 * Parses a type-41 request with the suitability reader: the root tag creates a Richiesta41 and
 * exposes it as both the generic and the suitability request. The model-portfolio code and type
 * are read here, and every other tag goes to the parent.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLReaderSuitability;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta41 extends XMLReaderSuitability {

	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {

		if("richiesta41".equals(localName)) {
			isRichiestaVar = true;
			richiesta = new Richiesta41();
			richiestaSuitability = (RichiestaSuitability) richiesta;
		}
		
		// The parent still receives every start tag, including the root one, once the request
		// exists.
		super.startElement(uri, localName, qname, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qname,
			XMLValore valore) throws SAXException {

		// The casts need the richiesta41 root to have opened first, since richiesta is set only
		// there.
		if ("codicePtfModello".equals(localName))
			((Richiesta41) richiesta).setCodicePtfModello(valore.getString());
		else if ("tipologiaPtfModello".equals(localName))
			((Richiesta41) richiesta).setTipologiaPtfModello(valore.getString());
		else
			super.endElement(uri, localName, qname, valore);
		
	}
	
	
}
