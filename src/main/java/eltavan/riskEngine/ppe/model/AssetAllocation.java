/*
 * Extends the engine's AssetAllocation with three free-text attributes (tipo, segmento, rischio).
 * It exposes the inherited item list under a second pair of names typed to this package's
 * AssetAllocationItem.
 */
package eltavan.riskEngine.ppe.model;

import java.util.List;

public class AssetAllocation extends  it.eltavan.paaengine.model.impl.AssetAllocation
{
	private String tipo;
	private String segmento;
	private String rischio;

	public AssetAllocation()
	{
		super();
	}

	public void setTipo(String tipo)
	{
		this.tipo = tipo;
	}

	public String getTipo()
	{
		return tipo;
	}

	public void setSegmento(String segmento)
	{
		this.segmento = segmento;
	}

	public String getSegmento()
	{
		return segmento;
	}

	public String getRischio()
	{
		return rischio;
	}

	public void setRischio(String rischio)
	{
		this.rischio = rischio;
	}

	/**
	 * Keeps no field of its own: the list goes straight to the inherited
	 * setAssetAllocationItemList and is read back through getAssetAllocationItemList.
	 */
	public void setAssetAllocationItems(List<AssetAllocationItem> assetAllocationItems)
	{
		super.setAssetAllocationItemList(assetAllocationItems);
	}

	public List<AssetAllocationItem> getAssetAllocationItems()
	{
		return super.getAssetAllocationItemList();
	}

}
