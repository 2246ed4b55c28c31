package it.eltavan.paaengine.messaggio;

/**
 * Solutions of a model-portfolio answer: the model allocation.
 */
public interface SoluzioniType {

	AssetAllocationType getAssetAllocation();

	void setAssetAllocation(AssetAllocationType assetAllocation);
}
