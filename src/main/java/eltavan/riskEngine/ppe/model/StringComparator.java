package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Ordina stringhe in ordine naturale; serve a comporre chiavi indipendenti dall'ordine dei saldi.
 */
public class StringComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2) {
		return ((String) o1).compareTo((String) o2);
	}
}
