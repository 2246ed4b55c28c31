/*
 * Carries a bank code for the BancaReteI interface; getCodiceABI returns the same value as
 * getCodice, which is null until setCodice is called.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.suitabilityEngine.model.governance.BancaReteI;

public class BancaRete implements BancaReteI
{
	//ABI
	private String codice;
	
	public void setCodice(String codice)
	{
		this.codice = codice;
	}
	public String getCodice()
	{
		return codice;
	}
	public String getCodiceABI()
	{
		return getCodice();
	}


}
