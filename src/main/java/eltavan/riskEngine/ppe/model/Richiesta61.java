/*
 * Request model with code "61" that wraps a Richiesta51 reference, passed in at construction and
 * replaceable through the setter, and adds no other state.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;

public class Richiesta61 extends RichiestaSuitability
{
	public static final String COD = "61";
	private Richiesta51 richiesta51;

	/**
	 * Stores the given object itself, so changes made through either reference are seen by both.
	 */
	public Richiesta61(Richiesta51 richiesta51)
	{
		this.richiesta51 = richiesta51;
	}

	public Richiesta51 getRichiesta51()
	{
		return richiesta51;
	}

	public void setRichiesta51(Richiesta51 richiesta51)
	{
		this.richiesta51 = richiesta51;
	}

	@Override
	public String getCod()
	{
		return COD;
	}
}
