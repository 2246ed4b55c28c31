/*
 * Reuses the suitability SAX reader, but each "titolo" start tag begins fresh SaldoPPE objects for
 * the balance and its delta and marks the parser as inside a titolo; every other start tag goes to
 * the parent.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.RichiestaPPE;
import eltavan.riskEngine.ppe.model.SaldoPPE;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLReaderSuitability;

public class XMLReaderPPE extends XMLReaderSuitability {
	
	protected RichiestaPPE richiestaPPE;

	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {
		
		if("titolo".equals(localName)){
			lastSaldo = new SaldoPPE();
			lastSaldoDelta = new SaldoPPE();
			isInsideTitolo = true;
		}else{
			super.startElement(uri, localName, qname, attributes);
		}
	}
	
	
}
