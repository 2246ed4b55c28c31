/*
 * Sorts TitoloPPE items with the latest emission date first, reading each date from the product
 * parameters under the HEADER_DATA_EMISSIONE_INT key and converting it with
 * GestorePPEUtils.getDataInt.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;

public class DataEmissioneDecrescenteComparator implements java.util.Comparator {

	@Override
	public int compare(Object t1, Object t2) {
		int dataEmissione1 = GestorePPEUtils.getDataInt(((TitoloPPE)t1).getParametriProdottoTitolo().getValore(PPEVariablesI.HEADER_DATA_EMISSIONE_INT.getValue()));
		int dataEmissione2 = GestorePPEUtils.getDataInt(((TitoloPPE)t2).getParametriProdottoTitolo().getValore(PPEVariablesI.HEADER_DATA_EMISSIONE_INT.getValue()));		
		// The minus sign turns the ascending Double.compare result into descending order, so a
		// later date sorts before an earlier one.
		return -Double.compare(dataEmissione1, dataEmissione2);
	}

}
