/*
 * Describes one complex-instrument concentration threshold and decides whether it applies to a
 * request. match combines alternateMatch, which compares risk profile, complexity and service,
 * with a wealth band open at the bottom and closed at the top. equals and hashCode cover all five
 * fields, so the key can index GestoreSuitability's map of threshold values.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Objects;

/**
 * Soglia di concentrazione in titoli complessi per profilo di rischio, modello di servizio (null =
 * tutti), complessita' e fascia di patrimonio (min, max].
 */
public class SogliaConcentrazioneComplessiKey implements SogliaConcentrazioneComplessiKeyI {

	private final String rischio;
	private final String servizio;
	private final String complessita;
	private final double livelloPatrimonioMin;
	private final double livelloPatrimonioMax;

	public SogliaConcentrazioneComplessiKey(String rischio, String servizio, String complessita,
			double livelloPatrimonioMin, double livelloPatrimonioMax) {
		this.rischio = rischio;
		this.servizio = servizio;
		this.complessita = complessita;
		this.livelloPatrimonioMin = livelloPatrimonioMin;
		this.livelloPatrimonioMax = livelloPatrimonioMax;
	}

	/**
	 * With min 0 and max 100000, a total of 100000 matches, while a total of 0 does not.
	 */
	public boolean match(String rischio, double ctvTotale, String servizio, String complessita) {
		return alternateMatch(rischio, servizio, complessita) && ctvTotale > livelloPatrimonioMin
				&& ctvTotale <= livelloPatrimonioMax;
	}

	/** Come match, per qualunque fascia di patrimonio. */
	public boolean alternateMatch(String rischio, String servizio, String complessita) {
		// Risk and complexity must be equal, and two nulls count as equal; a null service on
		// either side matches any service.
		return Objects.equals(this.rischio, rischio) && Objects.equals(this.complessita, complessita)
				&& (servizio == null || this.servizio == null || this.servizio.equals(servizio));
	}

	public double getLivelloPatrimonioMin() { return livelloPatrimonioMin; }
	public double getLivelloPatrimonioMax() { return livelloPatrimonioMax; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SogliaConcentrazioneComplessiKey))
			return false;
		SogliaConcentrazioneComplessiKey k = (SogliaConcentrazioneComplessiKey) o;
		return Objects.equals(rischio, k.rischio) && Objects.equals(servizio, k.servizio)
				&& Objects.equals(complessita, k.complessita) && livelloPatrimonioMin == k.livelloPatrimonioMin
				&& livelloPatrimonioMax == k.livelloPatrimonioMax;
	}

	@Override
	public int hashCode() {
		return Objects.hash(rischio, servizio, complessita, livelloPatrimonioMin, livelloPatrimonioMax);
	}
}
