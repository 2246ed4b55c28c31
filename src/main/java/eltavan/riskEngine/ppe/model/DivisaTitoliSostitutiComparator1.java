/*
 * Orders TitoloSostituto items by the getDivisa() of their product parameters, ignoring case; a
 * null value on either side throws NullPointerException.
 */
package eltavan.riskEngine.ppe.model;

public class DivisaTitoliSostitutiComparator1 implements java.util.Comparator<Object> {

	@Override
	public int compare(Object t1, Object t2) {
		String divisa1 = ((TitoloSostituto)t1).getParametriProdotto().getDivisa();
		String divisa2 = ((TitoloSostituto)t2).getParametriProdotto().getDivisa();
		return divisa1.compareToIgnoreCase(divisa2);
	}

}
