package eltavan.riskEngine.ppe.model;

import java.util.Comparator;

public class ScostamentoRischioMercatoTitoliSostitutiComparator implements Comparator
{

	/**
	 * compare 2 TitoliSostituto esclusivamente sulla base dello scostamento dal rischio mercato del titolo sostituendo.
	 */
	@Override
	public int compare(Object t1, Object t2)
	{
		double srm1 = ((TitoloSostituto) t1).getScostamentoDaRischioMercatoTitoloSostituendo();
		double srm2 = ((TitoloSostituto) t2).getScostamentoDaRischioMercatoTitoloSostituendo();
		// Ascending, so the smallest deviation comes first. Arguments that are not TitoloSostituto
		// throw ClassCastException.
		return Double.compare(srm1, srm2);
	}

}
