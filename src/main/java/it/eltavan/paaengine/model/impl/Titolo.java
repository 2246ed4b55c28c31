package it.eltavan.paaengine.model.impl;

/**
 * A mapped title: its allocation over the asset types.
 */
public class Titolo {

	private final AssetAllocation assetAllocation;

	public Titolo(AssetAllocation assetAllocation) {
		this.assetAllocation = assetAllocation;
	}

	public AssetAllocation getAssetAllocation() {
		return assetAllocation;
	}
}
