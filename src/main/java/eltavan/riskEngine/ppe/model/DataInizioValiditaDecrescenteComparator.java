/*
 * Casts both items to Strategia and negates Double.compare on their int start dates, so the
 * strategy with the latest date comes first and equal dates tie.
 */
package eltavan.riskEngine.ppe.model;

/**
 * ordinamento per data inizio validità strategia decrescente
 * 
 *
 */
public class DataInizioValiditaDecrescenteComparator implements java.util.Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		int dataInizioValidita1 = ((Strategia)o1).getDataInizioValidita();
		int dataInizioValidita2 = ((Strategia)o2).getDataInizioValidita();		
		return -Double.compare(dataInizioValidita1, dataInizioValidita2);
	}

}
