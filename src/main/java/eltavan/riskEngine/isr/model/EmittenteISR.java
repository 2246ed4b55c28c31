package eltavan.riskEngine.isr.model;

/**
 * Emittente: probabilita' di default a un anno, LGD e correlazione con il fattore sistematico
 * usata per la correlazione di default tra emittenti.
 */
public class EmittenteISR
{
	private String idEmittente;
	private double pd;
	private double lgd;
	private double correlazione;

	public EmittenteISR(String idEmittente, double pd, double lgd, double correlazione) {
		this.idEmittente = idEmittente;
		this.pd = pd;
		this.lgd = lgd;
		this.correlazione = correlazione;
	}
	public String getIdEmittente() {
		return idEmittente;
	}
	public double getPd() {
		return pd;
	}
	public double getLgd() {
		return lgd;
	}
	public double getCorrelazione() {
		return correlazione;
	}
}
