/*
 * Computes blacklist and whitelist as the base class does and takes illiquidity from
 * pp.isIlliquido with the ILLIQUIDO key. The keep variant runs without the PAC or liquidity-class
 * checks, and the expiry variant has no lower date bound. The override sets only titoloIlliquido,
 * so the liquid and partial flags stay false.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class InfoCritiche14 extends InfoCritiche {

	public InfoCritiche14() {
	}

	public InfoCritiche14(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldoSuitability) {
		super(richiesta, pp, saldoSuitability);
	}

	@Override
	protected void initInfoCritiche() {
		initTitoloInBlackList();
		initTitoloInWhiteList();
		initTitoloIlliquido();
		initDataScadenza();
		initMantieniDefault();

	}

	@Override
	protected void initTitoloIlliquido() {
		titoloIlliquido = pp.isIlliquido("ILLIQUIDO", "1");
	}

	@Override
	protected void initDataScadenza() {
		super.initDataScadenza2ver();
	}

	@Override
	protected void initMantieniDefault() {
		super.initMantieniDefault2ver();
	}
}
