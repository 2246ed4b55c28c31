/*
 * Request model with code "60" for suitability processing. It holds a network bank, a service
 * string, an "evoluta" flag and two lists: strategies and extended strategy families. Both lists
 * start empty and non-null. The request is read by a static XMLReaderRichiesta60 and written by a
 * new XMLWriterRichiesta60, and each getSupplier call returns a new SupplierPPE.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta60;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterRichiesta60;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.xmlIO.XMLReader;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta60 extends RichiestaSuitability {
	public static final String COD = "60";

	private String bancaRete;
	private String servizio;
	private boolean evoluta;
	/**
	 * Initialised empty, so a request read without strategies returns an empty list rather than
	 * null, unless the setter is given null.
	 */
	private List<StrategiaRichiesta60> strategie = new ArrayList<StrategiaRichiesta60>();
	private List<FamigliaStrategieEstesa> listaFamigliaStrategieEstesa = new ArrayList<FamigliaStrategieEstesa>();

	public List<FamigliaStrategieEstesa> getListaFamigliaStrategieEstesa() {
		return listaFamigliaStrategieEstesa;
	}

	/**
	 * Stores the given list by reference, replacing the empty default.
	 */
	public void setListaFamigliaStrategieEstesa(List<FamigliaStrategieEstesa> listaFamigliaStrategieVar) {
		this.listaFamigliaStrategieEstesa = listaFamigliaStrategieVar;
	}

	public boolean isEvoluta() {
		return evoluta;
	}

	public void setEvoluta(boolean evoluta) {
		this.evoluta = evoluta;
	}

	public XMLWriter getXMLWriter()
	{
		return new XMLWriterRichiesta60 ();
	}

	/**
	 * Static, unlike getXMLWriter, so it can be called before a request instance exists.
	 */
	public static XMLReader getXMLReader()
	{
		return new XMLReaderRichiesta60();
	}

	@Override
	public String getCod() {
		return COD;
	}

	/**
	 * Narrows the return type to SupplierPPE, so callers of this class get the concrete supplier
	 * without a cast.
	 */
	@Override
	public SupplierPPE getSupplier() {
		return new SupplierPPE();
	}

	public void setServizio(String servizio) {
		this.servizio = servizio;
	}

	public String getServizio() {
		return servizio;
	}

	public void setBancaRete(String bancaRete) {
		this.bancaRete = bancaRete;
	}

	public String getBancaRete() {
		return bancaRete;
	}

	public void setStrategie(List<StrategiaRichiesta60> strategie) {
		this.strategie = strategie;
	}

	public List<StrategiaRichiesta60> getStrategie() {
		return strategie;
	}

}
