package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloEsperienzaI;

/** Profilo di esperienza e conoscenza. */
public class ProfiloEsperienza implements ProfiloEsperienzaI {

	private final String codice;
	private final int indice;
	private final double sogliaMaxFrequenza;

	public ProfiloEsperienza(String codice, int indice, double sogliaMaxFrequenza) {
		this.codice = codice;
		this.indice = indice;
		this.sogliaMaxFrequenza = sogliaMaxFrequenza;
	}

	public String getCodice() { return codice; }
	public int getIndice() { return indice; }
	public double getSogliaMaxFrequenza() { return sogliaMaxFrequenza; }
}
