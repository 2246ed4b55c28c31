package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.List;

import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;

/**
 * Liquidabilita' del cliente 13 (TMDMIGL_13): come il controllo unificato, con soglia per
 * bucket pari alla maggiore tra quella MiFID e quella del portafoglio originale, arrotondate a
 * quattro decimali.
 */
public class ControlloRischioLiquidabilita13 extends ControlloUnificatoLiquidabilitaCosti {

	public ControlloRischioLiquidabilita13() {
		super("TMDMIGL_13");
	}

	protected double[] soglieCumulate(ParametriMifid mifid, List<BucketI> buckets, double[] orig) {
		double[] soglie = super.soglieCumulate(mifid, buckets, orig);
		for (int i = 0; i < soglie.length; i++) {
			soglie[i] = roundDouble4TMD(Math.max(soglie[i], orig[i]));
		}
		return soglie;
	}

	public static double roundDouble4TMD(double valore) {
		return Math.round(valore * 10000d) / 10000d;
	}
}
