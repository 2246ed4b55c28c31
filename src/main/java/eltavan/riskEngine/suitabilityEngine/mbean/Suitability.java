package eltavan.riskEngine.suitabilityEngine.mbean;

/**
 * Stato del motore di suitability esposto per il monitoraggio: 0 avviato, 2 inizializzazione
 * fallita.
 */
public class Suitability {

	private volatile int status = -1;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
