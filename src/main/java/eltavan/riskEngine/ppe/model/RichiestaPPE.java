/*
 * Abstract base for PPE requests. It returns a new SupplierPPE on each getSupplier call and holds
 * an adherence type string that defaults to empty rather than null.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.supplier.Supplier;

public abstract class RichiestaPPE extends RichiestaSuitability
{
	@Override
	public Supplier getSupplier()
	{
		return new SupplierPPE();
	}

	/**
	 * Starts as an empty string, so comparisons on the getter's result work without a null check
	 * unless null is set explicitly.
	 */
	private String tipoAderenza = "";

	public void setTipoAderenza(String tipoAderenza)
	{
		this.tipoAderenza = tipoAderenza;
	}

	public String getTipoAderenza()
	{
		return tipoAderenza;
	}
}
