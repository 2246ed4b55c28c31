/*
 * Orders TitoloSostituto objects by getAderenzaConTitoloSostituendo from highest to lowest by
 * negating Double.compare; any other argument type fails the cast.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class AderenzaTitoliSostitutiComparator implements Comparator {
	 public int compare(Object t1, Object t2)
	  {
		  double aderenza1 =  ((TitoloSostituto)t1).getAderenzaConTitoloSostituendo();
		  double aderenza2 =  ((TitoloSostituto)t2).getAderenzaConTitoloSostituendo();
		  // Descending
		  return -Double.compare(aderenza1,aderenza2);
	  }

}
