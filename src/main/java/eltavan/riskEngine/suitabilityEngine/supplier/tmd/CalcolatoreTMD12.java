package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/** TMD residuo del cliente 12, con l'adeguamento dei piani di accumulo (PAC). */
public class CalcolatoreTMD12 extends CalcolatoreTMD {

	/** Per un PAC il TMD residuo dura almeno quanto il piano (proprieta' durataPiano, in anni). */
	public static double aggiornaTmdPac(SaldoSuitability saldo, double tmd) {
		if (saldo.isPac() && saldo.getProperties() != null) {
			for (InfoAggiuntivaSE ia : saldo.getProperties()) {
				if ("durataPiano".equalsIgnoreCase(ia.getKey())) {
					try {
						return Math.max(tmd, Double.parseDouble(ia.getValue()));
					} catch (NumberFormatException e) {
						return tmd;
					}
				}
			}
		}
		return tmd;
	}
}
