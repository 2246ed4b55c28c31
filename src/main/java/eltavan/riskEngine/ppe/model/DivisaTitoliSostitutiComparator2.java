/*
 * Puts first the TitoloSostituto whose own getDivisa() matches that of its TitoloSostituendo, but
 * only when both replaced titles share one non-null, non-empty divisa; every other pair ties at 0.
 */
package eltavan.riskEngine.ppe.model;

public class DivisaTitoliSostitutiComparator2 implements java.util.Comparator<Object> {

  @Override
  public int compare(Object t1, Object t2) {
    TitoloSostituendo ts1 = ((TitoloSostituto)t1).getTitoloSostituendo();
    TitoloSostituendo ts2 = ((TitoloSostituto)t2).getTitoloSostituendo();

    String divTs1 = ts1.getParametriProdotto().getDivisa();
    String divTs2 = ts2.getParametriProdotto().getDivisa();


    if (divTs1 != null && divTs2 != null && !"".equalsIgnoreCase(divTs1) && !"".equalsIgnoreCase(divTs2) && divTs1.equalsIgnoreCase(divTs2)) {

      String divT1 = ((TitoloSostituto)t1).getParametriProdotto().getDivisa();
      String divT2 = ((TitoloSostituto)t2).getParametriProdotto().getDivisa();

      // For example, with both replaced titles in EUR, t1 in EUR and t2 in USD gives -1, and the
      // reverse gives 1.
      if (divTs1.equalsIgnoreCase(divT1)
          && !divTs2.equalsIgnoreCase(divT2)) return -1;
      
      if (!divTs1.equalsIgnoreCase(divT1)
          && divTs2.equalsIgnoreCase(divT2)) return 1;
      
    }
    
    return 0;
  }


}
