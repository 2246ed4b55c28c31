package it.eltavan.paaengine.pickingEngine.model;

/**
 * Risposta del motore di picking: status, ottimizzatore che l'ha prodotto, tipo di lotti e
 * diagnostici della soluzione.
 */
public class Risposta implements RispostaType {

	private Status status;
	/** "Uryasev" per i motori CVaR, "QP" per quelli quadratici. */
	private String ottimizzatore;
	/** 1 se sono stati usati i lotti commerciali. */
	private int tipoLotti;
	private Double aderenza;
	/** Tracking error (matrice del motore). */
	private Double credito;
	/** Tracking error con matrice identita'. */
	private double cvar = Double.NaN;
	/** Tracking error con matrice varianza-covarianza. */
	private double corrMod = Double.NaN;

	@Override
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getOttimizzatore() {
		return ottimizzatore;
	}

	public void setOttimizzatore(String ottimizzatore) {
		this.ottimizzatore = ottimizzatore;
	}

	public int getTipoLotti() {
		return tipoLotti;
	}

	public void setTipoLotti(int tipoLotti) {
		this.tipoLotti = tipoLotti;
	}

	public Double getAderenza() {
		return aderenza;
	}

	public void setAderenza(Double aderenza) {
		this.aderenza = aderenza;
	}

	public Double getCredito() {
		return credito;
	}

	public void setCredito(Double credito) {
		this.credito = credito;
	}

	public double getCvar() {
		return cvar;
	}

	public void setCvar(double cvar) {
		this.cvar = cvar;
	}

	public double getCorrMod() {
		return corrMod;
	}

	public void setCorrMod(double corrMod) {
		this.corrMod = corrMod;
	}
}
