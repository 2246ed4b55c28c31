/*
 * Orders TitoloPrenotato objects by primoCodice, ignoring case, so codes differing only in letter
 * case compare as equal.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Comparator per TitoloPrenotato.
 *
 */
public class IsinTitoloPrenotatoComparator implements Comparator<Object> {

    /**
     * It compares two objects using primoCodice.
     */
    @Override
    public int compare(Object t1, Object t2) {
        // Any argument that is not a TitoloPrenotato makes this cast throw ClassCastException.
        String isinT1 = ((TitoloPrenotato) t1).getPrimoCodice();
        String isinT2 = ((TitoloPrenotato) t2).getPrimoCodice();

        return isinT1.compareToIgnoreCase(isinT2);
    }
}
