/*
 * Identifies a concentration threshold by issuer type, an inclusive rating range and complexity
 * level. GestoreSuitability looks up threshold values with these keys and scans them in load order
 * to classify a title, with "*" in issuer type or complexity matching any value.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Objects;

/**
 * Chiave di una soglia di concentrazione: tipologia emittente, intervallo di rating e livello di
 * complessita'.
 */
public class SogliaConcentrazioneKey {

	private final String codTipologiaEmittente;
	private final int codiceRatingMin;
	/**
	 * getChiaveConcentrazione accepts a rating r when min <= r <= max, so min 3 and max 5 accept
	 * 3, 4 and 5.
	 */
	private final int codiceRatingMax;
	private final String livelloComplessita;

	public SogliaConcentrazioneKey(String codTipologiaEmittente, int codiceRatingMin, int codiceRatingMax,
			String livelloComplessita) {
		this.codTipologiaEmittente = codTipologiaEmittente;
		this.codiceRatingMin = codiceRatingMin;
		this.codiceRatingMax = codiceRatingMax;
		this.livelloComplessita = livelloComplessita;
	}

	public String getCodTipologiaEmittente() { return codTipologiaEmittente; }
	public int getCodiceRatingMin() { return codiceRatingMin; }
	public int getCodiceRatingMax() { return codiceRatingMax; }
	public String getLivelloComplessita() { return livelloComplessita; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SogliaConcentrazioneKey))
			return false;
		SogliaConcentrazioneKey k = (SogliaConcentrazioneKey) o;
		// All four fields take part, as in hashCode, so equal keys find the same map entry.
		return codiceRatingMin == k.codiceRatingMin && codiceRatingMax == k.codiceRatingMax
				&& Objects.equals(codTipologiaEmittente, k.codTipologiaEmittente)
				&& Objects.equals(livelloComplessita, k.livelloComplessita);
	}

	@Override
	public int hashCode() {
		return Objects.hash(codTipologiaEmittente, codiceRatingMin, codiceRatingMax, livelloComplessita);
	}
}
