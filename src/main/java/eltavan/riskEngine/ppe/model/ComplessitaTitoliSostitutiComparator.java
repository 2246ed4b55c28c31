/*
 * Orders objects by getComplessita from lowest to highest; it casts to TitoloSostituto3, so other
 * types fail the cast.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class ComplessitaTitoliSostitutiComparator implements Comparator {
	 public int compare(Object t1, Object t2)
	  {
		  double srm1 =  ((TitoloSostituto3)t1).getComplessita();
		  double srm2 =  ((TitoloSostituto3)t2).getComplessita();
		  // Ascending
		  return Double.compare(srm1,srm2);
	  }

}
