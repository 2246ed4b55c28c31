package eltavan.riskEngine.var.dataObject;

/**
 * Misure di rischio di mercato di un titolo, di un'aggregazione o di una posizione.
 * var e' una frazione (0.0123), varp e cvarp sono in percentuale (1.23). Per una posizione
 * marginalCVar e' il contributo al CVaR del portafoglio di riferimento (in percentuale del suo
 * valore) e marginalVarp la sua quota percentuale sul totale dei contributi.
 */
public class Misure implements Cloneable
{
	private double var;
	private double varp;
	private double cvarp;
	private double risksize;
	private double marginalCVar;
	private double marginalVarp;
	private double mVarC;

	public double getVar() {
		return var;
	}
	public void setVar(double var) {
		this.var = var;
	}
	public double getVarp() {
		return varp;
	}
	public void setVarp(double varp) {
		this.varp = varp;
	}
	public double getCVarp() {
		return cvarp;
	}
	public void setCVarp(double cvarp) {
		this.cvarp = cvarp;
	}
	/**
	 * Deviazione standard percentuale dei rendimenti di scenario all'orizzonte di calcolo.
	 */
	public double getRisksize() {
		return risksize;
	}
	public void setRisksize(double risksize) {
		this.risksize = risksize;
	}
	public double getMarginalCVar() {
		return marginalCVar;
	}
	public void setMarginalCVar(double marginalCVar) {
		this.marginalCVar = marginalCVar;
	}
	public double getMarginalVarp() {
		return marginalVarp;
	}
	public void setMarginalVarp(double marginalVarp) {
		this.marginalVarp = marginalVarp;
	}
	/**
	 * Varp calcolato con un secondo livello di confidenza (la richiesta 21 vi pone il varp al 95%).
	 */
	public double getMVarC() {
		return mVarC;
	}
	public void setMVarC(double mVarC) {
		this.mVarC = mVarC;
	}

	@Override
	public Misure clone() {
		try {
			return (Misure) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
