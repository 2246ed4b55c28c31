package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Description: classe comparatrice per ordinare l'array di titoli sostituenti per priorita' decrescente
 *
 */
public class PrioritaTitoliSostitutiComparator implements Comparator{

	@Override
	public int compare(Object t1, Object t2) {
        double priorita1 = ((TitoloSostituto)t1).getPriorita();
        double priorita2 = ((TitoloSostituto)t2).getPriorita();
 
        // The comparison is negated, so higher priority comes first: 0.9 sorts before 0.3.
        // Elements must be TitoloSostituto.
        return -Double.compare(priorita1, priorita2);
    }
}
