/*
 * Runs only the blacklist, whitelist and keep steps at construction, so illiquidity and expiry are
 * still false when the keep variant is evaluated. A whitelisted, non-blacklisted title is kept and
 * any other is sold.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class InfoCritiche18 extends InfoCritiche {

	public InfoCritiche18() {
	}

	public InfoCritiche18(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldoSuitability) {
		super(richiesta, pp, saldoSuitability);
	}

	@Override
	protected void initInfoCritiche() {

		initTitoloInBlackList();
		initTitoloInWhiteList();
		initMantieniDefault();
	}

	@Override
	protected void initMantieniDefault() {
		super.initMantieniDefault2ver();
	}

	@Override
	protected void initTitoloIlliquido() {
		titoloIlliquido = pp.isIlliquido("ILLIQUIDO", "1");
	}

	@Override
	protected void initDataScadenza() {
		super.initDataScadenza2ver();
	}
}
