/*
 * Orders TitoloSostituto objects by getBucketControlloLiquidabilita from highest to lowest by
 * negating Double.compare; other argument types fail the cast.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class BucketControlloLiquidabilitaTitoliSostitutiComparator implements Comparator {
	 public int compare(Object t1, Object t2)
	  {
		  double bcl1 =  ((TitoloSostituto)t1).getBucketControlloLiquidabilita();
		  double bcl2 =  ((TitoloSostituto)t2).getBucketControlloLiquidabilita();
		  // Descending
		  return -Double.compare(bcl1,bcl2);
	  }

}
