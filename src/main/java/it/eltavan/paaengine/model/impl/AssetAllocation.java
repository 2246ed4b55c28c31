package it.eltavan.paaengine.model.impl;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.messaggio.AssetAllocationType;

import java.util.ArrayList;
import java.util.List;

/**
 * An allocation over asset types: a code and a live list of AssetAllocationItem. The two list
 * getters return the same list.
 */
public class AssetAllocation implements AssetAllocationType {

	private String codice;
	private List assetAllocationItemList = new ArrayList();

	public AssetAllocation() {
	}

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public List getAssetAllocationItem() {
		return assetAllocationItemList;
	}

	public List getAssetAllocationItemList() {
		return assetAllocationItemList;
	}

	public void setAssetAllocationItemList(List assetAllocationItemList) {
		this.assetAllocationItemList = assetAllocationItemList;
	}

	/**
	 * Appends an item; description and asset type come from GestoreAssetType when the code is
	 * known there.
	 */
	public void add(String codice, double peso) {
		AssetAllocationItem item = new AssetAllocationItem();
		AssetType assetType = GestoreAssetType.getInstance().getAssetType(codice);
		item.setCodice(codice);
		item.setPeso(peso);
		item.setAssetType(assetType);
		if (assetType != null) {
			item.setDescrizione(assetType.getAssetType());
			item.setDescrizioneBreve(assetType.getAssetType());
		}
		assetAllocationItemList.add(item);
	}

	/**
	 * Weights in the order of GestoreAssetType.getAssetTypeRealiCodeList(): items of the same
	 * code are summed, codes outside the list are ignored, missing codes weigh 0.
	 */
	public double[] getPesiArrayPerCalcoloAderenza() {
		List codici = GestoreAssetType.getInstance().getAssetTypeRealiCodeList();
		double[] pesi = new double[codici.size()];
		for (Object o : assetAllocationItemList) {
			AssetAllocationItemType item = (AssetAllocationItemType) o;
			int i = codici.indexOf(item.getCodice());
			if (i >= 0) {
				pesi[i] += item.getPeso();
			}
		}
		return pesi;
	}

	/**
	 * Neutral sensitivity: the exposure to each real asset type, with no risk weighting, as a
	 * one-column matrix (n x 1) in the order of the weight vector.
	 */
	public double[][] getMatriceSensitivityNeutra() {
		double[] pesi = getPesiArrayPerCalcoloAderenza();
		double[][] sensitivity = new double[pesi.length][1];
		for (int i = 0; i < pesi.length; i++) {
			sensitivity[i][0] = pesi[i];
		}
		return sensitivity;
	}
}
