/*
 * Identifies a frequency threshold by risk profile and investable-amount band; equals and hashCode
 * compare all three fields, so the key can index GestoreSuitability's threshold map.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Objects;

/** Chiave di una soglia di frequenza: profilo di rischio e fascia di importo investibile (min, max]. */
public class SogliaFrequenzaKey {

	private final String rischio;
	/**
	 * The band is open at the bottom: getChiaveFrequenza accepts min < amount <= max, so a band
	 * from 0 to 50000 takes 50000 but not 0.
	 */
	private final double importoMin;
	private final double importoMax;

	public SogliaFrequenzaKey(String rischio, double importoMin, double importoMax) {
		this.rischio = rischio;
		this.importoMin = importoMin;
		this.importoMax = importoMax;
	}

	public String getRischio() { return rischio; }
	public double getImportoMin() { return importoMin; }
	public double getImportoMax() { return importoMax; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SogliaFrequenzaKey))
			return false;
		SogliaFrequenzaKey k = (SogliaFrequenzaKey) o;
		return Objects.equals(rischio, k.rischio) && importoMin == k.importoMin && importoMax == k.importoMax;
	}

	@Override
	public int hashCode() {
		return Objects.hash(rischio, importoMin, importoMax);
	}
}
