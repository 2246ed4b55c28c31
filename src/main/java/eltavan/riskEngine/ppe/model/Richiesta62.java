/*
 * Request model with code "62" for PPE. It holds an input portfolio, a switch-out portfolio, an
 * investable amount, a target portfolio and a model portfolio. It implements ExtraInfoRichiesta2I
 * but ignores the effective strategy. The input, switch-out and model portfolios start as new
 * empty objects, while the target portfolio stays null until set.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.isr.model.PtfIsr;

public class Richiesta62 extends RichiestaPPE implements ExtraInfoRichiesta2I
{
	public static final String COD = "62";

	private PtfIsr ptfInput;
	private PtfIsr ptfSwitchOut = new PtfIsr();
	/**
	 * Defaults to 0.0 until set.
	 */
	private double importoInvestibile;
	/**
	 * The only portfolio field with no default object: getPtfTarget returns null until
	 * setPtfTarget is called.
	 */
	private PortafoglioTarget ptfTarget;
	private PortafoglioModelloPPE ptfModello;

	/**
	 * la strategia non e' gestita da questa richiesta: il setter la ignora e il getter restituisce null
	 */
	
	@Override
	public void setStrategiaEffettiva(Strategia strategiaEffettiva)
	{
	}

	/**
	 * Always null, whatever was passed to the setter, so callers through the interface must handle
	 * a missing strategy.
	 */
	@Override
	public Strategia getStrategiaEffettiva()
	{
		return null;
	}

	/**
	 * Creates the input and model portfolios here; the switch-out portfolio is created at its
	 * declaration.
	 */
	public Richiesta62()
	{
		ptfInput = new PtfIsr();
		ptfModello = new PortafoglioModelloPPE();
	}

	public PtfIsr getPtfInput()
	{
		return ptfInput;
	}

	public void setPtfInput(PtfIsr ptfInput)
	{
		this.ptfInput = ptfInput;
	}

	@Override
	public PortafoglioModelloPPE getPtfModello()
	{
		return ptfModello;
	}

	@Override
	public void setPtfModello(PortafoglioModelloPPE ptfModelloPPE)
	{
		this.ptfModello = ptfModelloPPE;
	}

	public void setPtfTarget(PortafoglioTarget ptfTarget)
	{
		this.ptfTarget = ptfTarget;
	}

	@Override
	public PortafoglioTarget getPtfTarget()
	{
		return ptfTarget;
	}

	public double getImportoInvestibile()
	{
		return importoInvestibile;
	}

	public void setImportoInvestibile(double importoInvestibile)
	{
		this.importoInvestibile = importoInvestibile;
	}

	public PtfIsr getPtfSwitchOut()
	{
		return ptfSwitchOut;
	}

	public void setPtfSwitchOut(PtfIsr ptfSwitchOut)
	{
		this.ptfSwitchOut = ptfSwitchOut;
	}

	@Override
	public String getCod()
	{
		return COD;
	}

}
