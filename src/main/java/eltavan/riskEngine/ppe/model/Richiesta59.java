/*
 * Request model with code "59", built on RichiestaVar. It carries a map of picking session
 * parameters keyed by a Long. It is read and written through the parameter XML classes and
 * supplies a new SupplierPPE on each call.
 */
package eltavan.riskEngine.ppe.model;

import java.util.HashMap;
import java.util.Map;

import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderParametriPPE;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterParametriPPE;
import eltavan.riskEngine.var.dataObject.RichiestaVar;
import eltavan.riskEngine.xmlIO.XMLReader;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta59 extends RichiestaVar
{
	/**
	 * Mappa dei parametri di sessione picking per chiave numerica
	 */
	private Map<Long, ParametriSessionePicking> parametriPPE = new HashMap<Long, ParametriSessionePicking>();
	/**
	 * Also used by toString, which gives "richiesta 59".
	 */
	public static final String COD = "59";

	@Override
	public String getCod()
	{
		return COD;
	}

	@Override
	public String toString()
	{
		return "richiesta " + COD;
	}

	@Override
	public SupplierPPE getSupplier()
	{
		return new SupplierPPE();
	}

	/**
	 * Static, so the reader can be obtained before any request object exists.
	 */
	public static XMLReader getXMLReader()
	{
		return new XMLReaderParametriPPE ();
	}

	public XMLWriter getXMLWriter()
	{
		return new XMLWriterParametriPPE();
	}

	/**
	 * Replaces the whole map by reference; the default empty map is lost after this call.
	 */
	public void setParametriPPE(Map<Long, ParametriSessionePicking> parametriPPE)
	{
		this.parametriPPE = parametriPPE;
	}

	public Map<Long, ParametriSessionePicking> getParametriPPE()
	{
		return parametriPPE;
	}
}
