package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Comparatore di titoli, confronta due oggetti TitoloSostituto
 * in base al tevFull
 * 
 * Questo comparatore imporrà ordine crescente
 * es: [1 2 3] 
 *
 */

public class TevFullTitoliSostitutiComparator implements Comparator {

	/**
	 * Raw Comparator: anything other than a TitoloSostituto throws ClassCastException.
	 * Double.compare sorts NaN last.
	 */
	public int compare(Object t1, Object t2) {
		double tevFull1 = ((TitoloSostituto)t1).getTevFull();
		double tevFull2 = ((TitoloSostituto)t2).getTevFull();
		return Double.compare(tevFull1, tevFull2);
	}
}
