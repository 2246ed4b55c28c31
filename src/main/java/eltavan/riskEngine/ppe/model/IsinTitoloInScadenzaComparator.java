/*
 * Orders TitoloInScadenza objects by primoCodice, ignoring case, so codes differing only in letter
 * case compare as equal.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Comparator per TitoloInScadenza.
 *
 */
public class IsinTitoloInScadenzaComparator implements Comparator<Object> {

    /**
     * It compares two objects using primoCodice.
     */
    @Override
    public int compare(Object t1, Object t2) {
        // Any argument that is not a TitoloInScadenza makes this cast throw ClassCastException.
        String isinT1 = ((TitoloInScadenza) t1).getPrimoCodice();
        String isinT2 = ((TitoloInScadenza) t2).getPrimoCodice();

        return isinT1.compareToIgnoreCase(isinT2);
    }
}
