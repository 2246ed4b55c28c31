/*
 * Sorts TitoloPrenotato items by ascending getCtvInEssereOriginale value; Double.compare puts NaN
 * last and ranks -0.0 below 0.0.
 */
package eltavan.riskEngine.ppe.model;

public class CtvOriginaleTitoloPrenotatoComparator implements java.util.Comparator<Object> {

	@Override
	public int compare(Object t1, Object t2) {
		double ctvT1 = ((TitoloPrenotato)t1).getCtvInEssereOriginale();
		double ctvT2 = ((TitoloPrenotato)t2).getCtvInEssereOriginale();		
		return Double.compare(ctvT1, ctvT2);
	}

}
