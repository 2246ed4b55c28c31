/*
 * Builds a Richiesta53 on top of XMLReaderPPE. It reads the held titles with their substitution
 * data, the constraints and their items, the picking and MiFID parameters and the VaR target.
 * startElement opens a TitoloInEssereSostitutivi, a VincoloEsteso or an ItemVincolo. endElement
 * fills whichever object is non-null and adds it to the request on its end tag. The
 * portafoglioInEssereSostitutivi wrapper is consumed at both ends, so the parent never sees it,
 * and any other tag goes to the parent.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta53 extends XMLReaderPPE {

	/**
	 * The constraint being filled. Created as a VincoloEsteso, which allows the tipo cast.
	 */
	private Vincolo currentVincolo;
	/**
	 * The item of the open constraint. It is null outside an item, and the attributo and valore
	 * branches are guarded by that.
	 */
	private ItemVincolo currentItemVincolo;
	/**
	 * Non-null only between titoloInEssereSostitutivi tags. That test routes codice, ctv,
	 * ctvDelta, sostitutivo and vincoloMacroraggruppamento to the title before any other branch.
	 */
	private TitoloInEssereSostitutivi titoloInEssereSostitutivi;
	
	public XMLReaderRichiesta53() {
		super();
	}

	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {

		if ("richiesta53".equals(localName)) {
			// Only richiesta and richiestaSuitability are set here. endElement casts richiesta to
			// Richiesta53 directly.
			richiesta = new Richiesta53();
			richiestaSuitability = (RichiestaSuitability) richiesta;
		} else if ("vincolo".equals(localName)) {
			currentVincolo = new VincoloEsteso();
		} else if ("item".equals(localName)) {
			currentItemVincolo = new ItemVincolo();
		} else if ("titoloInEssereSostitutivi".equals(localName)) {
			titoloInEssereSostitutivi = new TitoloInEssereSostitutivi();
		} else if ("portafoglioInEssereSostitutivi".equals(localName)) {
			// The empty statement swallows the wrapper tag so the parent does not handle it.
			;
		} else {
			super.startElement(uri, localName, qname, attributes);
		}

	}

	public void endElement(String uri, String localName, String qname,
			XMLValore valore) throws SAXException {

		// The title branches come first, so codice and ctv inside a title are never taken by the
		// parent.
		if ("codice".equals(localName) && titoloInEssereSostitutivi != null) {
			titoloInEssereSostitutivi.setCodice(valore.getString());
		} else if ("ctv".equals(localName) && titoloInEssereSostitutivi != null) {
			titoloInEssereSostitutivi.setCtv(new Double(valore.getDouble()));
		} 
		  else if ("ctvDelta".equals(localName) && titoloInEssereSostitutivi != null) {
				titoloInEssereSostitutivi.setCtvDelta(new Double(valore.getDouble()));
		 }
        else if ("sostitutivo".equals(localName)
				&& titoloInEssereSostitutivi != null) {
			titoloInEssereSostitutivi.setSostitutivo(new Integer(valore
					.getInt()));
		} else if ("vincoloMacroraggruppamento".equals(localName)
				&& titoloInEssereSostitutivi != null) {
			titoloInEssereSostitutivi
					.setVincoloMacroraggruppamento(new Integer(valore.getInt()));
		} else if ("titoloInEssereSostitutivi".equals(localName)) {
			((Richiesta53) richiesta).getPortafoglioInEssereSostitutivi().add(
					titoloInEssereSostitutivi);
			// Resetting to null lets codice and ctv outside a title fall through to the later
			// branches or the parent.
			titoloInEssereSostitutivi = null;
		} else if ("vincolo".equals(localName)) {
			((Richiesta53) richiesta).getVincoli().add(currentVincolo);
			currentVincolo = null;
		} else if ("items".equals(localName)) {
			// An items end tag is always consumed here and drops any item still open.
			currentItemVincolo = null;
		} else if ("item".equals(localName) && currentItemVincolo != null) {
			// The item is added to the constraint open at that moment, so an item needs an
			// enclosing vincolo.
			currentVincolo.getItems().add(currentItemVincolo);
			currentItemVincolo = null;
		}
		else if ("min".equals(localName) && currentVincolo != null) {
			// The constraint fields apply only while a constraint is open. Otherwise they continue
			// down the chain.
			currentVincolo.setMin(new Double(valore.getDouble()));
		}
		else if ("max".equals(localName) && currentVincolo != null) {
			currentVincolo.setMax(new Double(valore.getDouble()));
		}
		else if ("unita".equals(localName) && currentVincolo != null) {
			currentVincolo.setUnita(valore.getString());
		}
		else if ("tipo".equals(localName) && currentVincolo != null) {
			((VincoloEsteso)currentVincolo).setTipo(valore.getString());
		} else if ("attributo".equals(localName) && currentVincolo != null
				&& currentItemVincolo != null) {
			// No maxac branch exists here, so a maxac tag goes to the parent.
			currentItemVincolo.setAttributo(valore.getString());
		} else if (("valore".equals(localName)) && currentVincolo != null
				&& currentItemVincolo != null) {
			currentItemVincolo.setValore(valore.getString());
		} else if ("bancaRete".equals(localName)) {
			((Richiesta53) richiesta).getParametriPicking().setBancaRete(
					valore.getString());
		} else if ("data".equals(localName)) {
			((Richiesta53) richiesta).getParametriPicking().setData(
					valore.getInt());
		} else if ("classeRicchezza".equals(localName)) {
			((Richiesta53) richiesta).getParametriPicking().setClasseRicchezza(
					valore.getString());
		} else if ("importoInvestibile".equals(localName)) {
			((Richiesta53) richiesta).getParametriPicking().setImportoInvestibile(
					valore.getDouble());
		} else if ("codiceStrategia".equals(localName)) {
			((Richiesta53) richiesta).getParametriPicking().setCodiceStrategia(
					valore.getString());
		} else if ("varTarget".equals(localName)) {
			((Richiesta53) richiesta).setVarTarget(valore.getDouble());
		} else if ("servizio".equals(localName)) {
			((Richiesta53) richiesta).getParametriMifid().setServizio(
					valore.getString());
		} else if ("portafoglioInEssereSostitutivi".equals(localName)){
			// Swallows the wrapper's end tag, mirroring the start tag.
			;
		} else {
			super.endElement(uri, localName, qname, valore);
		}

	}

}
