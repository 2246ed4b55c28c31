/*
 * Orders TitoloInScadenza entries by getCtvInEssereDecurtato from largest to smallest; for example
 * 200, 50 and 120 sort to 200, 120, 50.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class CtvDecurtatoTitoloInScadenzaComparator implements Comparator<Object> {

	public int compare(Object t1, Object t2)
    {
		double ctvT1=((TitoloInScadenza)t1).getCtvInEssereDecurtato();
		double ctvT2=((TitoloInScadenza)t2).getCtvInEssereDecurtato();
		//decrescente => -compare
		return -Double.compare(ctvT1,ctvT2);
    }
}
