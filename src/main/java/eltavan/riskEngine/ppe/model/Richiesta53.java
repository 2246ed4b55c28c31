/*
 * Request model with code "53", handled through RichiestaPPE. It carries the picking parameters,
 * the lists of substitution portfolios, constraints and titles to be replaced, a global outcome
 * string, a VaR target with a shared test portfolio, and a map of groups with equal components.
 * getTitoloMoke hands out the configured ISIN_TITOLI_MOKE codes in rotation, using a cursor kept
 * on each instance. isRichiestaBPI combines the GestoreSuitability singleton flag with the numeric
 * service of the MiFID parameters. Output goes through a new XMLWriterRichiesta53.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterRichiesta53;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta53  extends RichiestaPPE
{
	private static final Logger logger = Logger.getLogger(Richiesta53.class);

	public static final String COD = "53";

	/**
	 * Index of the next code getTitoloMoke returns from the configured list; it belongs to this
	 * instance and starts at 0.
	 */
	private int nextTitoloMoke = 0;

	@Override
	public String getCod()
	{
		return COD;
	}

	public String getTitoloMoke()
	{
		// The wrap check runs before the read, so the cursor also returns to 0 if the configured
		// list has become shorter than the stored index; with 3 codes, successive calls read
		// indexes 0, 1, 2, 0, 1.
		if (nextTitoloMoke >= PPEVariablesI.ISIN_TITOLI_MOKE.getVectorValues().size())
		{
			nextTitoloMoke = 0;
		}

		String codiceTitoloMoke = PPEVariablesI.ISIN_TITOLI_MOKE.getVectorValues().get(nextTitoloMoke);
		nextTitoloMoke++;
		return codiceTitoloMoke;
	}

	@Override
	public boolean isRichiestaBPI()
	{
		// Starts at 0 and is only used after a successful parse, because a failed parse returns
		// early.
		int modelloServizio = 0;
		try
		{
			// A non-numeric or null service makes Integer.valueOf throw NumberFormatException,
			// which is treated as "not BPI".
			modelloServizio = Integer.valueOf(getParametriMifid().getServizio());
		} catch (NumberFormatException e)
		{
			return false;
		}
		// Both conditions are needed: service "12" with the BPI flag gives true, while "16", "10"
		// or any value with the flag off gives false; the range 11..15 is inclusive.
		if (GestoreSuitability.getInstance().isBPI() && modelloServizio <= 15 && modelloServizio >= 11)
		{
			return true;
		}
		return false;
	}
	/**
	 * Every list and holder below starts non-null and empty, so the getters return null only after
	 * a setter has been passed null; the setters store the given reference as is.
	 */
	private ParametriPicking parametriPicking = new ParametriPicking();

	private List<TitoloInEssereSostitutivi> portafoglioInEssereSostitutivi = new ArrayList<TitoloInEssereSostitutivi>();
	private List<Vincolo> vincoli = new ArrayList<Vincolo>();
	private List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi = new ArrayList<TitoloPickingSostitutivi>();
	private List<TitoloSostituendo> titoliSostituendi = new ArrayList<TitoloSostituendo>();

	private String esitoGlobale;

	public void setParametriPicking(ParametriPicking parametriPicking)
	{
		this.parametriPicking = parametriPicking;
	}

	public ParametriPicking getParametriPicking()
	{
		return parametriPicking;
	}

	public void setVincoli(List<Vincolo> vincoli)
	{
		this.vincoli = vincoli;
	}

	public List<Vincolo> getVincoli()
	{
		return vincoli;
	}

	public void setPortafoglioInEssereSostitutivi(List<TitoloInEssereSostitutivi> portafoglioInEssereSostitutivi)
	{
		this.portafoglioInEssereSostitutivi = portafoglioInEssereSostitutivi;
	}

	public List<TitoloInEssereSostitutivi> getPortafoglioInEssereSostitutivi()
	{
		return portafoglioInEssereSostitutivi;
	}

	public void setPortafoglioPickingSostitutivi(List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi)
	{
		this.portafoglioPickingSostitutivi = portafoglioPickingSostitutivi;
	}

	public List<TitoloPickingSostitutivi> getPortafoglioPickingSostitutivi()
	{
		return portafoglioPickingSostitutivi;
	}

	public void setTitoliSostituendi(List<TitoloSostituendo> titoliSostituendi)
	{
		this.titoliSostituendi = titoliSostituendi;
	}

	public List<TitoloSostituendo> getTitoliSostituendi()
	{
		return titoliSostituendi;
	}

	public void setEsitoGlobale(String esito)
	{
		esitoGlobale = esito;
	}

	public String getEsitoGlobale()
	{
		return esitoGlobale;
	}

	/**
	 * A new writer is built on each call, so no writer state carries over between serialisations.
	 */
	public XMLWriter getXMLWriter()
	{
		return new XMLWriterRichiesta53();
	}

	/*
	 * memorizza il rischio di mercato, in ottica migliorativa, del portafoglio iniziale
	 */
	private double varTarget;

	public double getVarTarget()
	{
		return varTarget;
	}

	public void setVarTarget(double varTarget)
	{
		this.varTarget = varTarget;
	}

	/**
	 * Test portfolio used when checking against varTarget; set and read by the callers, and shared
	 * by reference because the setter keeps the object it is given.
	 */
	private PtfIsr ptfTestCondivisoPerCheckVarTarget;

	public PtfIsr getPtfTestCondivisoPerCheckVarTarget()
	{
		return ptfTestCondivisoPerCheckVarTarget;
	}

	public void setPtfTestCondivisoPerCheckVarTarget(PtfIsr ptfTest)
	{
		ptfTestCondivisoPerCheckVarTarget = ptfTest;
	}

	/******
	 * memorizza, in fase di sostituzione, le mappe dei gruppi con componenti uguali
	 */
	private Map<String, Set<String>> mapCompTp = new HashMap<String, Set<String>>();

	/**
	 * Returns the live map, so callers that add groups modify this request's state directly.
	 */
	public Map<String, Set<String>> getMapCompTp()
	{
		return this.mapCompTp;
	}

	public void setMapCompTp(Map<String, Set<String>> mapCompTp)
	{
		this.mapCompTp = mapCompTp;
	}
}
