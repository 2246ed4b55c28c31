/*
 * Solutions bean that holds the single AssetAllocationType of a PTF model response. The field
 * stays null until setAssetAllocation is called.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.SoluzioniType;

/**
 * Bean of SoluzioniType.
 */
public class SoluzioniTypeImpl implements SoluzioniType {

	private AssetAllocationType assetAllocation;

	public AssetAllocationType getAssetAllocation() {
		return assetAllocation;
	}

	public void setAssetAllocation(AssetAllocationType assetAllocation) {
		this.assetAllocation = assetAllocation;
	}
}
