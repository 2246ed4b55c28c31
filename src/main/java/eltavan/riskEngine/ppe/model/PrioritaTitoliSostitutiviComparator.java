/*
 * Sorts substitute securities by ascending getPrioritaSostituendi, reading it after a cast to
 * TitoloSostituto1.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Description: classe comparatrice per ordinare l'array di titoli sostituti
 */
public class PrioritaTitoliSostitutiviComparator implements Comparator<TitoloSostituto>{
 
    @Override
    public int compare(TitoloSostituto t1, TitoloSostituto t2) {
        int priorita1 = ((TitoloSostituto1)t1).getPrioritaSostituendi();
        int priorita2 = ((TitoloSostituto1)t2).getPrioritaSostituendi();
        
        // Subtraction gives ascending order: priorities 2 and 5 yield -3, so the first sorts
        // earlier.
        return priorita1-priorita2;
    }
}
