/*
 * Orders InfoTitoloPosizioniCritiche entries by getCTev from largest to smallest; for example 0.3,
 * 0.9 and 0.5 sort to 0.9, 0.5, 0.3.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class CTEVdecrescenteTitoliPosizioniCriticheComparator implements Comparator<Object> {

	public int compare(Object arg1, Object arg2)
    {
		double ctev1=((InfoTitoloPosizioniCritiche)arg1).getCTev();
		double ctev2=((InfoTitoloPosizioniCritiche)arg2).getCTev();
		//decrescente --> -compare
		return -Double.compare(ctev1,ctev2);
    }
}
