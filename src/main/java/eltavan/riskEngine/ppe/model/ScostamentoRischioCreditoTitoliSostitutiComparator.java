package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class ScostamentoRischioCreditoTitoliSostitutiComparator implements Comparator
{

	/**
	 * compare 2 TitoliSostituto esclusivamente sulla base dello scostamento dal rischio credito del titolo sostituendo.
	 */
	@Override
	public int compare(Object t1, Object t2)
	{
		double src1 = ((TitoloSostituto) t1).getScostamentoDaRischioCreditoTitoloSostituendo();
		double src2 = ((TitoloSostituto) t2).getScostamentoDaRischioCreditoTitoloSostituendo();
		// Ascending, so the smallest deviation comes first. Arguments that are not TitoloSostituto
		// throw ClassCastException.
		return Double.compare(src1, src2);		
	}

}
