package it.eltavan.paaengine.pickingEngine.supplier;

/**
 * Conversioni delle misure di rischio usate dall'ottimizzazione.
 */
public class DatiOttimizzazione {

	/**
	 * Converte una soglia di perdita attesa (EL a 1 anno, frazione) nella perdita inattesa (UL)
	 * corrispondente, con perdita di Bernoulli a LGD pieno: UL = sqrt(EL (1 - EL)).
	 */
	public static double EL2UL(double el) {
		double p = Math.min(Math.max(el, 0), 1);
		return Math.sqrt(p * (1 - p));
	}
}
