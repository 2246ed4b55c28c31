/*
 * Orders TitoloInScadenza entries by getCtvInEssereOriginale from smallest to largest; for example
 * 200, 50 and 120 sort to 50, 120, 200.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class CtvOriginaleTitoloInScadenzaComparator implements Comparator<Object> {

	public int compare(Object t1, Object t2)
    {
		double ctvT1=((TitoloInScadenza)t1).getCtvInEssereOriginale();
		double ctvT2=((TitoloInScadenza)t2).getCtvInEssereOriginale();
		//crescente => compare
		return Double.compare(ctvT1,ctvT2);
    }
}
