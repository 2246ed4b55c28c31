/*
 * Orders TitoloSostituto objects by getCodiceTitoloSostituto, ascending and ignoring case, so
 * "abc" and "ABC" compare equal; a null code throws NullPointerException.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class CodiceTitoloSostitutoComparator implements Comparator<Object>
{
	public int compare(Object t1, Object t2)
	  {
		String codiceT1 =  ((TitoloSostituto)t1).getCodiceTitoloSostituto();
		String codiceT2 =  ((TitoloSostituto)t2).getCodiceTitoloSostituto();

		// Ascending
		return codiceT1.compareToIgnoreCase(codiceT2);
	  }
}
