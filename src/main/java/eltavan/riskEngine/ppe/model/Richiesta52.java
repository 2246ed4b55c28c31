/*
 * Holds a code "52" multi-project request: per-project info, partitioned portfolios, the picking
 * session and the partition outcome, with its own XML reader and writer.
 * checkParametriMultiprogetto fills the picking session by running the picking engine over the
 * request, using the codes from getAssetTypeRealiCodeList.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.pickingEngine.logic.GestorePicking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.ppe.supplier.GestorePickingEngine;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta52;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterRichiesta52;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.xmlIO.XMLReader;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta52 extends RichiestaPPE {

	public static final String COD = "52";

	private List<InfoProgetto> infoProgetti = new ArrayList<InfoProgetto>();

	private List<PTF> ptfPartizionati = new ArrayList<PTF>();

	private SessionePickingMultiprogetto sessionePickingMultiprogetto = new SessionePickingMultiprogetto();
	
	private String esitoRipartizione;

	public XMLWriter getXMLWriter() {
		return new XMLWriterRichiesta52();
	}

	public static XMLReader getXMLReader() {
		return new XMLReaderRichiesta52();
	}

	@Override
	public String getCod() {
		return COD;
	}

	public void setInfoProgetti(List<InfoProgetto> infoProgetti) {
		this.infoProgetti = infoProgetti;
	}

	public List<InfoProgetto> getInfoProgetti() {
		return infoProgetti;
	}

	public void setPtfPartizionati(List<PTF> ptfPartizionati) {
		this.ptfPartizionati = ptfPartizionati;
	}

	public List<PTF> getPtfPartizionati() {
		return ptfPartizionati;
	}

	public void setSessionePickingMultiprogetto(SessionePickingMultiprogetto sessionePickingMultiprogetto) {
		this.sessionePickingMultiprogetto = sessionePickingMultiprogetto;
	}

	public SessionePickingMultiprogetto getSessionePickingMultiprogetto() {
		return sessionePickingMultiprogetto;
	}
	
	/**
	 * Builds a fresh session from this request, configures a new GestorePicking through
	 * GestorePickingEngine, runs multiprogetto and only then stores the session; if any step
	 * throws, the previous session stays in place.
	 */
	public void checkParametriMultiprogetto() throws Exception {
		SessionePickingMultiprogetto spm = new SessionePickingMultiprogetto();
		spm.initSessioneMultiprogetto(this);
		GestorePicking gestorePicking = new GestorePicking();
		GestorePickingEngine gestorePickingEngine = new GestorePickingEngine();
		// May be null when no asset type is configured, and that null is passed on to
		// initGestorePicking.
		String[] assetTypeArray = this.getAssetTypeArray();
		gestorePickingEngine.initGestorePicking(gestorePicking, assetTypeArray);
		gestorePicking.multiprogetto(spm);
		this.setSessionePickingMultiprogetto(spm);
	}
	
	// Codes of the real asset types, or null when no asset type is configured
	private String[] getAssetTypeArray() {
		Map assetTypeMap = GestoreAssetType.getInstance().getAssetTypeMap();
		// The emptiness test is on the asset type map, but the codes come from
		// getAssetTypeRealiCodeList, so a non-empty map with an empty code list yields an empty
		// array, not null.
		if (!assetTypeMap.isEmpty()) {
			Object[] keyArray = GestoreAssetType.getInstance().getAssetTypeRealiCodeList().toArray();
			String[] assetTypeArray = new String[keyArray.length];
			// Copies each code as text in list order; for example, a list of A and B yields {"A",
			// "B"}.
			for (int i = 0; i < keyArray.length; i++) {
				String key = String.valueOf(keyArray[i]);
				assetTypeArray[i] = key;
			}
			return assetTypeArray;
		}
		return null;
	}

	public void setEsitoRipartizione(String esitoRipartizione) {
		this.esitoRipartizione = esitoRipartizione;
	}

	public String getEsitoRipartizione() {
		return esitoRipartizione;
	}

}
