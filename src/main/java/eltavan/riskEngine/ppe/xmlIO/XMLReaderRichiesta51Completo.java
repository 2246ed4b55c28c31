/*
 * Reads the same requests as XMLReaderRichiesta51 but routes titles found inside
 * portafoglioPicking to the picking portfolio list. The flag set and cleared by the
 * portafoglioPicking tags is read in endElementTitolo. Titles inside that block skip the held,
 * delta and sum lists, and all other tags behave as in the parent.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta51Completo extends XMLReaderRichiesta51 {

	private boolean isInsidePortafoglioPicking;
	
	public XMLReaderRichiesta51Completo() {
		super();
	}

	
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {
		if ("portafoglioPicking".equals(localName)) {
			isInsidePortafoglioPicking = true;
		} else { 
			super.startElement(uri,localName,qname,attributes);
		}
	}
	
	public void endElement(String uri, String localName, String qname,
			XMLValore valore) throws SAXException {
		if ("portafoglioPicking".equals(localName)) {
			isInsidePortafoglioPicking = false;
		} else {
			super.endElement(uri,localName,qname,valore);
		}
	}
	
	protected void endElementTitolo() {
		// Outside portafoglioPicking, the parent's version runs and builds the held, delta and sum
		// entries.
		if (isInsidePortafoglioPicking) {
			((Richiesta51) richiestaPPE).getPtfPicking().add(lastSaldo);
		} else {
			super.endElementTitolo();
		}
	}
	

}
