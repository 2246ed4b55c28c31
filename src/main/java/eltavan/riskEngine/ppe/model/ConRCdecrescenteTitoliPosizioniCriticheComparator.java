/*
 * Orders InfoTitoloPosizioniCritiche entries by getConRC from largest to smallest; for example 2,
 * 7 and 4 sort to 7, 4, 2.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class ConRCdecrescenteTitoliPosizioniCriticheComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2)
    {
		double conRC1=((InfoTitoloPosizioniCritiche)o1).getConRC();
		double conRC2=((InfoTitoloPosizioniCritiche)o2).getConRC();
		//decrescente --> -compare
		return -Double.compare(conRC1,conRC2);
    }
}
