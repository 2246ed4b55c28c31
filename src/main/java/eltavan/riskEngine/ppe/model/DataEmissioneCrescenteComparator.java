/*
 * Casts both items to TitoloPrenotato and widens their int dates to double for Double.compare, so
 * earlier dates come first and equal dates tie.
 */
package eltavan.riskEngine.ppe.model;

/**
 * ordinamento per data emissione crescente
 * 
 *
 */
public class DataEmissioneCrescenteComparator implements java.util.Comparator<Object> {

	@Override
	public int compare(Object t1, Object t2) {
		int dataEmissione1 = ((TitoloPrenotato)t1).getDataEmissione();
		int dataEmissione2 = ((TitoloPrenotato)t2).getDataEmissione();		
		return Double.compare(dataEmissione1, dataEmissione2);
	}

}
