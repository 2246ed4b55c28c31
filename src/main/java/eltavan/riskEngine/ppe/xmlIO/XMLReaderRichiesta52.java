/*
 * Reads a Richiesta52 on top of XMLReaderSuitability. It collects project information blocks, each
 * with a list of assigned instruments. startElement creates objects for richiesta52, infoProgetto
 * and strumentoAssegnato. endElement fills the instrument or project that is open and attaches it
 * on its end tag, and passes every tag it does not match to the parent.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.InfoProgetto;
import eltavan.riskEngine.ppe.model.Richiesta52;
import eltavan.riskEngine.ppe.model.StrumentoAssegnato;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLReaderSuitability;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta52 extends XMLReaderSuitability {

	private InfoProgetto infoProgettoCorrente = null;
	private boolean isInfoProgetto = false;
	private StrumentoAssegnato strAssegnato = null;
	private boolean isStrAssegnato = false;
	
	public XMLReaderRichiesta52() {
		super();
	}
	
	public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
		// The three tests are separate ifs, not an else chain. Every start tag, matched or not,
		// also reaches the parent's startElement below.
		if ("richiesta52".equals(localName)) {
			isRichiestaVar = true;
			richiesta = new Richiesta52();
			richiestaSuitability = (RichiestaSuitability) richiesta;
		}
		
		if ("infoProgetto".equals(localName)) {
			infoProgettoCorrente = new InfoProgetto();
			isInfoProgetto = true;
		}
		
		if ("strumentoAssegnato".equals(localName)) {
			strAssegnato = new StrumentoAssegnato();
			isStrAssegnato = true;
		}
		
		super.startElement(uri,localName,qname,attributes);
	}
	
	public void endElement(String uri, String localName, String qname,XMLValore valore) throws SAXException { 
					
		// The instrument tests come first, so codice and ctv inside an instrument never reach the
		// project branches or the parent.
		if (isStrAssegnato && "codice".equals(localName))
			strAssegnato.setCodice(valore.getString());
		else if (isStrAssegnato && "ctv".equals(localName))
			strAssegnato.setCtv(new Double(valore.getDouble()));
		else if ("strumentoAssegnato".equals(localName)) {
			// The instrument joins the project currently open, so strumentoAssegnato needs an
			// enclosing infoProgetto. The field is replaced on the next start tag rather than
			// cleared here.
			infoProgettoCorrente.getStrumentiAssegnati().add(strAssegnato);
			isStrAssegnato = false;
		}
		else if (isInfoProgetto && "rischio".equals(localName)) 
			infoProgettoCorrente.setRischio(valore.getString());
		else if (isInfoProgetto && "hpPrevalente".equals(localName)) 
			infoProgettoCorrente.setHpPrevalente(new Integer(valore.getInt()));
		else if (isInfoProgetto && "capitale".equals(localName)) 
			infoProgettoCorrente.setCapitale(new Double(valore.getDouble()));
		else if (isInfoProgetto && "finalita".equals(localName)) 
			infoProgettoCorrente.setFinalita(valore.getString());
		else if (isInfoProgetto && "priorita".equals(localName)) 
			infoProgettoCorrente.setPriorita(new Double(valore.getDouble()));
		else if ("infoProgetto".equals(localName)) {
			((Richiesta52)richiesta).getInfoProgetti().add(infoProgettoCorrente);
			// Once the flag is cleared, rischio, capitale and the other project tags outside a
			// project go to the parent.
			isInfoProgetto = false;
		}
		else 
			super.endElement(uri,localName,qname,valore);
	}
	
}
