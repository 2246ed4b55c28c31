/*
 * Orders InfoTitoloPosizioniCritiche objects by MVarP from largest to smallest by negating
 * Double.compare; any other object type fails the cast.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class MvarpDecrescenteTitoliPosizioniCriticheComparator implements Comparator<Object> {

   public int compare(Object o1, Object o2) {
	   double MVarP1 = ((InfoTitoloPosizioniCritiche) o1).getMVarP();
	   double MVarP2 = ((InfoTitoloPosizioniCritiche) o2).getMVarP();
       return -Double.compare(MVarP1, MVarP2);
   }

}
