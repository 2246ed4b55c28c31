/*
 * Request with code "41" describing a model portfolio: its code and typology, one target portfolio
 * and lists of asset-class and needs targets. It joins the generic request handling by supplying
 * an XML writer, a static XML reader and a new SupplierPPE on each getSupplier call. The
 * constructor makes the target and both lists non-null; setters can later replace them with any
 * value, null included.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta41;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterRichiesta41;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.supplier.Supplier;
import eltavan.riskEngine.xmlIO.XMLReader;
import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Description: classe che definisce la richiesta 41 (il PTF Modello)
 * 
 */
public class Richiesta41 extends RichiestaSuitability {


	/**
	 * Value returned by getCod to identify this request type.
	 */
	public static final String COD = "41";

	public static final String tipologiaPtfModelloAC = "AC";
	public static final String tipologiaPtfModelloBI = "BI";

	public static final String PTF_MODELLO_AC = "1";
	public static final String PTF_MODELLO_BISOGNI = "2";

	
	
	private String codicePtfModello;

	private String tipologiaPtfModello;

	private PortafoglioTarget ptfTarget;

	private List<PortafoglioTarget> listaPtfTargetAC;					// possono essere piu' di uno
	
	private List<PortafoglioTarget> listaPtfTargetBisogni;
	/**
	 * Description: costruttore della classe
	 */
	public Richiesta41() {
		super();
		// Allocated up front so the getters return usable objects before any setter runs.
		ptfTarget = new PortafoglioTarget();
		listaPtfTargetAC = new ArrayList<>();
		listaPtfTargetBisogni = new ArrayList<>();
	}

	public XMLWriter getXMLWriter() {
		return new XMLWriterRichiesta41();
	}

	/**
	 * Static, so the reader can be obtained without a request instance.
	 */
	public static XMLReader getXMLReader() {
		return new XMLReaderRichiesta41();
	}

	/**
	 * Description: restituisce un nuovo supplier per la richiesta
	 * @return Supplier
	 */
	@Override
	public Supplier getSupplier() {
		// Each call builds a new supplier; no instance is shared between calls.
		return new SupplierPPE();
	}



	/**
	 * Description: restituisce il codice della richiesta
	 * 
	 * @return String
	 */
	@Override
	public String getCod() {
		return COD;
	}


	public void setPtfTarget(PortafoglioTarget ptfTarget) {
		this.ptfTarget = ptfTarget;
	}

	public PortafoglioTarget getPtfTarget() {
		return ptfTarget;
	}


	public void setCodicePtfModello(String codicePtfModello) {
		this.codicePtfModello = codicePtfModello;
	}

	public String getCodicePtfModello() {
		return codicePtfModello;
	}

	public void setTipologiaPtfModello(String tipologiaPtfModello) {
		this.tipologiaPtfModello = tipologiaPtfModello;
	}

	public String getTipologiaPtfModello() {
		return tipologiaPtfModello;
	}

	public void setListaPtfTargetAC(List<PortafoglioTarget> listaPtfTargetAC) {
		this.listaPtfTargetAC = listaPtfTargetAC;
	}

	public List<PortafoglioTarget> getListaPtfTargetAC() {
		return listaPtfTargetAC;
	}

	public void setListaPtfTargetBisogni(List<PortafoglioTarget> listaPtfTargetBisogni) {
		this.listaPtfTargetBisogni = listaPtfTargetBisogni;
	}

	public List<PortafoglioTarget> getListaPtfTargetBisogni() {
		return listaPtfTargetBisogni;
	}

}
