package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Comparator per TitoloPPE.
 *
 */
public class IsinTitoloPPEcomparator implements Comparator {

    /**
     * It compares two objects using codice.
     */
    @Override
    public int compare(Object t1, Object t2) {
        // Both arguments must be TitoloPPE with non-null codice. Codes differing only in case
        // compare equal.
        String isinT1 = ((TitoloPPE) t1).getCodice();
        String isinT2 = ((TitoloPPE) t2).getCodice();

        return isinT1.compareToIgnoreCase(isinT2);
    }
}
