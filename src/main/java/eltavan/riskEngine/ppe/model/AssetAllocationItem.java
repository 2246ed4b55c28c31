/*
 * Subclass of the engine's AssetAllocationItem that adds a convenience constructor and keeps no
 * state of its own.
 */
package eltavan.riskEngine.ppe.model;

public class AssetAllocationItem extends it.eltavan.paaengine.model.impl.AssetAllocationItem
{

	public AssetAllocationItem()
	{
		super();
	}

	/**
	 * Fills code, description, short description and weight through the inherited setters after
	 * the no-argument super constructor.
	 */
	public AssetAllocationItem(String codice, String descrizione, String descrizioneBreve, Double peso)
	{
		super();
		super.setCodice(codice);
		super.setDescrizione(descrizione);
		super.setDescrizioneBreve(descrizioneBreve);
		super.setPeso(peso);
	}

}
