package it.eltavan.paaengine.model.impl;

import it.eltavan.paaengine.messaggio.AssetAllocationItemType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One item of an asset allocation: asset-type code, descriptions, weight, the asset type and the
 * titles that make it up (in insertion order).
 */
public class AssetAllocationItem implements AssetAllocationItemType {

	private String codice;
	private String descrizione;
	private String descrizioneBreve;
	private double peso;
	private AssetType assetType;
	private final Map<String, Constituent> constituents = new LinkedHashMap<String, Constituent>();

	public AssetAllocationItem() {
	}

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getDescrizioneBreve() {
		return descrizioneBreve;
	}

	public void setDescrizioneBreve(String descrizioneBreve) {
		this.descrizioneBreve = descrizioneBreve;
	}

	public double getPeso() {
		return peso;
	}

	public void setPeso(double peso) {
		this.peso = peso;
	}

	public AssetType getAssetType() {
		return assetType;
	}

	public void setAssetType(AssetType assetType) {
		this.assetType = assetType;
	}

	/** Adds a constituent; a code already present keeps its first constituent. */
	public void addConstituens(Constituent constituent) {
		if (!constituents.containsKey(constituent.getCodice())) {
			constituents.put(constituent.getCodice(), constituent);
		}
	}

	/** @return constituents by title code */
	public Map<String, Constituent> getConstituents() {
		return constituents;
	}

	/** @return constituents in insertion order */
	public List<Constituent> getCostituentsList() {
		return new ArrayList<Constituent>(constituents.values());
	}
}
