/*
 * Casts both items to CtvCumulatoPerDataScadenza and negates Double.compare on their int dates, so
 * the latest date comes first and equal dates return 0.
 */
package eltavan.riskEngine.ppe.model;

/**
 * ordinamento per data scadenza decrescente
 * 
 *
 */
public class DataScadenzaDecrescenteComparator implements java.util.Comparator<Object> {

	@Override
	public int compare(Object c1, Object c2) {
		int dataScadenza1 = ((CtvCumulatoPerDataScadenza)c1).getDataScadenza();
		int dataScadenza2 = ((CtvCumulatoPerDataScadenza)c2).getDataScadenza();		
		return -Double.compare(dataScadenza1, dataScadenza2);
	}

}
