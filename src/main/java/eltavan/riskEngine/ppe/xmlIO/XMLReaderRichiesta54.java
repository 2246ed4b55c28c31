/*
 * Builds a Richiesta54 on top of XMLReaderPPE. It reads selectable titles, a target portfolio with
 * asset allocation items, constraints with items, and the picking and MiFID parameters. It also
 * keeps a list of the MiFID parameter objects and the migliorativaAderenza value. The tag item has
 * two meanings: inside listaTitoliSelezionabili it starts a ListaItem, and elsewhere it starts a
 * constraint ItemVincolo. The flags and current objects set in startElement decide, in endElement,
 * which object a value goes to. Titles are also added to the selected portfolio lists.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta54 extends XMLReaderPPE {
	
	private boolean insidePortafoglioTarget = false;
	private boolean insideAssetAllocationItem = false;
	/**
	 * True between listaTitoliSelezionabili tags. It decides which kind of object an item tag
	 * creates.
	 */
	private boolean insideListaTitoliSelezionabili = false;
	/**
	 * True while a selectable-title item is open, so that its attributo and valore are not treated
	 * as constraint fields.
	 */
	private boolean insideItemInListaTitoliSelezionabili = false;
	private AssetAllocationItem currentAsset;
	/**
	 * The selectable-title entry being filled.
	 */
	private ListaItem listaItem;
	/**
	 * The constraint being filled. Created as a VincoloEsteso, which allows the tipo cast.
	 */
	private Vincolo currentVincolo;
	private ItemVincolo currentItemVincolo;
	

	public XMLReaderRichiesta54() {
		super();
	}
		
	public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
		
		if ("richiesta54".equals(localName)) {
			richiesta = new Richiesta54();
			richiestaSuitability = (RichiestaSuitability) richiesta;
		}else if ("listaTitoliSelezionabili".equals(localName)) {
			insideListaTitoliSelezionabili = true;
		}else if ("item".equals(localName) && insideListaTitoliSelezionabili) {
			insideItemInListaTitoliSelezionabili = true;
			listaItem = new ListaItem();
		} else if ("portafoglioTarget".equals(localName)) {
			insidePortafoglioTarget = true;
	    	}	
		  else if ("assetAllocationItem".equals(localName)) {
			insideAssetAllocationItem = true;
			currentAsset = new AssetAllocationItem();
	    	}
		else if ("vincolo".equals(localName)) {
			currentVincolo = new VincoloEsteso();
		} else if ("item".equals(localName)) {
			currentItemVincolo = new ItemVincolo();
		} else { 
		super.startElement(uri,localName,qname,attributes);
		// After the parent has processed parametriMifid, whatever object getParametriMifid then
		// returns is appended to the list, once per parametriMifid element.
		if ("parametriMifid".equals(localName)) ((Richiesta54) richiesta).getListaMifidInt().add(richiestaSuitability.getParametriMifid());
		}

	
	}
	
	public void endElement(String uri, String localName, String qname,	XMLValore valore) throws SAXException { 
		if ("listaTitoliSelezionabili".equals(localName)) {
			insideListaTitoliSelezionabili = false;
	    	}else if ("attributo".equals(localName) && insideListaTitoliSelezionabili && insideItemInListaTitoliSelezionabili)  {
			listaItem.setAttributo(valore.getString());
	    	}else if (("valore".equals(localName)) && insideListaTitoliSelezionabili && insideItemInListaTitoliSelezionabili)  {
			listaItem.setValore(valore.getString());
	    	}  else if ("ctv51".equals(localName) && insideListaTitoliSelezionabili && insideItemInListaTitoliSelezionabili) {
			listaItem.setCtv51(new Double(valore.getDouble()));
			 
		} 
		else if ("item".equals(localName) && insideListaTitoliSelezionabili) {
			((Richiesta54)richiesta).getListaTitoliSelezionabili().add(listaItem);
			listaItem = null;
			insideItemInListaTitoliSelezionabili = false;
		}
		else if ("migliorativaAderenza".equals(localName))		{
			((Richiesta54)richiesta).setMigliorativaAderenzaPresenteInRichiesta(true);
			((Richiesta54) richiesta).setMigliorativaAderenza(valore.getInt());
		}else if ("codice".equals(localName) && insidePortafoglioTarget && !insideAssetAllocationItem) {
			((Richiesta54) richiesta).getPtfTarget().setCodice(valore.getString());
		} else if ("assetAllocationItem".equals(localName)) {
			((Richiesta54) richiesta).getPtfTarget().getAssetAllocationItems().add(currentAsset);
			insideAssetAllocationItem = false;
			currentAsset = null;
		} else if ("codice".equals(localName) && currentAsset != null) {
			currentAsset.setCodice(valore.getString());
		} else if ("descrizione".equals(localName) && currentAsset != null) { 
			currentAsset.setDescrizione(valore.getString());
		} else if ("descrizioneBreve".equals(localName) && currentAsset != null) { 
			currentAsset.setDescrizioneBreve(valore.getString());
		} else if ("peso".equals(localName) && currentAsset != null) { 
			currentAsset.setPeso(new Double(valore.getDouble()));
		} else if ("portafoglioTarget".equals(localName)) {
			insidePortafoglioTarget = false;
		} else if ("vincolo".equals(localName)) {
			((Richiesta54) richiesta).getVincoli().add(currentVincolo);
			currentVincolo = null;
		} else if ("items".equals(localName) && currentItemVincolo != null) {
			currentItemVincolo = null;
		} else if ("item".equals(localName) && currentItemVincolo != null) {
			// The item is attached to the constraint open at that moment, so an item needs an
			// enclosing vincolo.
			currentVincolo.getItems().add(currentItemVincolo);
			currentItemVincolo = null;
		}
		else if ("min".equals(localName) && currentVincolo != null) {
			// The constraint fields apply only while a constraint is open.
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
		} else if ("attributo".equals(localName)
				&& currentVincolo != null && currentItemVincolo != null) {
			currentItemVincolo.setAttributo(valore.getString());
		}
		  else if ("maxac".equals(localName)
				&& currentVincolo != null && currentItemVincolo != null) {
			currentItemVincolo.setMaxac(valore.getDouble());
		} 
		else if ("valore".equals(localName)
				&& currentVincolo != null && currentItemVincolo != null) {
			currentItemVincolo.setValore(valore.getString());
		} else if ("bancaRete".equals(localName)) {
			((Richiesta54) richiesta).getParametriPicking().setBancaRete(
					valore.getString());
		} else if ("data".equals(localName)) {
			((Richiesta54) richiesta).getParametriPicking().setData(
					valore.getInt());
		} else if ("classeRicchezza".equals(localName)) {
			((Richiesta54) richiesta).getParametriPicking()
					.setClasseRicchezza(valore.getString());
		} else if ("importoInvestibile".equals(localName)) {
			((Richiesta54) richiesta).getParametriPicking()
					.setImportoInvestibile(valore.getDouble());
		} else if ("codiceStrategia".equals(localName)) {
			((Richiesta54) richiesta).getParametriPicking()
					.setCodiceStrategia(valore.getString());
		} else if ("servizio".equals(localName)) {
			((Richiesta54) richiesta).getParametriMifid().setServizio(
					valore.getString());
		} else {
	    	super.endElement(uri,localName,qname,valore);
		}
	}
	
	/**
	 * Titoli go into the selected portfolio and its delta list, and through the parent into the
	 * original, delta and final portfolios.
	 */
	protected void endElementTitolo() {
		// lastSaldo and lastSaldoDelta are read after the parent call, and the same objects are
		// then added to the selected portfolio lists.
		super.endElementTitolo();
		((Richiesta54) richiesta).getPortafoglioSelezionato().add(lastSaldo);
		
		((Richiesta54) richiesta).getPortafoglioSelezionatoDelta().add(lastSaldoDelta);
		
	}

}
