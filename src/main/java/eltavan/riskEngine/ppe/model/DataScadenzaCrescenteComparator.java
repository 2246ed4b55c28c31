/*
 * Casts both items to TitoloInScadenza and compares their int expiry dates with Double.compare, so
 * the earliest expiry comes first and equal dates tie.
 */
package eltavan.riskEngine.ppe.model;

/**
 * ordinamento per data scadenza crescente
 * 
 *
 */
public class DataScadenzaCrescenteComparator implements java.util.Comparator<Object> {

	@Override
	public int compare(Object t1, Object t2) {
		int dataScadenza1 = ((TitoloInScadenza)t1).getDataScadenza();
		int dataScadenza2 = ((TitoloInScadenza)t2).getDataScadenza();		
		return Double.compare(dataScadenza1, dataScadenza2);
	}

}
