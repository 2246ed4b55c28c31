/*
 * Reads a request that compares two portfolios. The root tag creates a Richiesta42, and a
 * portafoglio2 start tag switches the target. Each completed titolo balance is then resolved and
 * appended to portfolio 1 or 2. All other parsing is the parent's.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLReaderSuitability;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta42 extends XMLReaderSuitability {
	
	/**
	 * Starts true and is never set back, so each titolo before the first portafoglio2 tag goes to
	 * portfolio 1 and each one after it goes to portfolio 2.
	 */
	private boolean isPortafoglio1 = true;
	

	@Override
	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {

		if("richiesta42".equals(localName)) {
			isRichiestaVar = true;
			richiesta = new Richiesta42();
			richiestaSuitability = (RichiestaSuitability) richiesta;
		}

		if ("portafoglio2".equals(localName)) {
			isPortafoglio1 = false;
		}
		
		super.startElement(uri, localName, qname, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qname, XMLValore valore) throws SAXException {
		super.endElement(uri, localName, qname, valore);
	}
	
	/**
	 * The balance is resolved with trovaTitolo before it is stored, and the cast assumes lastSaldo
	 * holds a SaldoSuitability.
	 */
	protected void endElementTitolo() {
		((SaldoSuitability) lastSaldo).trovaTitolo();
		if (isPortafoglio1) {
			((Richiesta42) richiestaSuitability).getPortafoglio1().add(lastSaldo);
		} else {
			((Richiesta42) richiestaSuitability).getPortafoglio2().add(lastSaldo);
		}
	}
	
	
}
