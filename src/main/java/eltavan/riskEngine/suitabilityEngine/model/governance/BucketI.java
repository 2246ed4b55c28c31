package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Bucket di orizzonte temporale: holding period in anni nell'intervallo (minimo, massimo]. */
public interface BucketI {

	String getCodice();

	double getMinimo();

	double getMassimo();
}
