package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

/**
 * Comparatore di titoli, confronta due oggetti
 * TitoloConTipologiaCoerenteConProceduraRinnovoPO in base alla data di emissione
 * 
 * Questo comparatore imporrà ordine crescente es: [1 2 3]
 * 
 * 
 */

public class TitoloConTipologiaCoerenteConProceduraRinnovoPOcomparator implements Comparator<Object> {

	public int compare(Object t1, Object t2) {
		int dataEmissione1 = ((TitoloConTipologiaCoerenteConProceduraRinnovoPO)t1).getDataEmissione();
		int dataEmissione2 = ((TitoloConTipologiaCoerenteConProceduraRinnovoPO)t2).getDataEmissione();		
		// Widening the int dates to double is exact for every int, and unlike subtraction it
		// cannot overflow. Non-matching objects throw ClassCastException.
		return Double.compare(dataEmissione1, dataEmissione2);
	}

}
