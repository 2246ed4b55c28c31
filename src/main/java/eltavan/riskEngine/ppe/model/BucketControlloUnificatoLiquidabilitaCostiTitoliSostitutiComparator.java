/*
 * Orders TitoloSostituto objects by getBucketControlloCosti alone, highest first, by negating
 * Double.compare; other argument types fail the cast.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class BucketControlloUnificatoLiquidabilitaCostiTitoliSostitutiComparator implements Comparator {
	 public int compare(Object t1, Object t2)
	  {
		  double bcc1 =  ((TitoloSostituto)t1).getBucketControlloCosti();
		  double bcc2 =  ((TitoloSostituto)t2).getBucketControlloCosti();
		  // Descending
		  return -Double.compare(bcc1,bcc2);
	  }

}
