package eltavan.riskEngine.isr.model;

/**
 * Parametri del feed di rischio emittente: LGD media e sua deviazione standard.
 */
public class ParametroFeed
{
	private double lgd;
	private double sigmaLgd;

	public ParametroFeed(double lgd, double sigmaLgd) {
		this.lgd = lgd;
		this.sigmaLgd = sigmaLgd;
	}
	public double getLgd() {
		return lgd;
	}
	public double getSigmaLgd() {
		return sigmaLgd;
	}
}
